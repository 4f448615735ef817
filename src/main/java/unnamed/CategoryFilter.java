/*
 * Holds one of four fixed media types in a public, mutable field.
 */
package unnamed;

public class CategoryFilter {

    public enum MediaType {
        IMAGE, VIDEO, AUDIO, APP
    }

    public MediaType type;

    public CategoryFilter(MediaType type) {
        this.type = type;
    }
}
