/*
 * Mutable holder for one text value, which starts as null.
 */
package unnamed;

public class TextValue {
    public String text;
}
