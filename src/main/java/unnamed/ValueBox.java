/*
 * Mutable holder for one string, set through its constructor.
 */
package unnamed;

public class ValueBox {
    public String value;

    public ValueBox(String s) {
        this.value = s;
    }
}
