/*
 * Immutable from outside: the text is set once and only read back.
 */
package unnamed;

public class TextWrapper {

    String text;

    public TextWrapper(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
