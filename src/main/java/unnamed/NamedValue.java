/*
 * Mutable pair of a string name and a string value. Both are null until set.
 */
package unnamed;

public class NamedValue {

    private String name;
    private String value;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
