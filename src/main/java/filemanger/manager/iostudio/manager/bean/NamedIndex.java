/*
 * List item bean pairing a name with an integer index, both public and mutable.
 */
package filemanger.manager.iostudio.manager.bean;

public class NamedIndex extends BaseBean {

    public NamedIndex(String name, int index) {
        this.name = name;
        this.index = index;
    }

    public NamedIndex() {
    }

    public String name;
    public int index;
}
