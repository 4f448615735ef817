/*
 * List item bean holding one text label set at construction.
 */
package filemanger.manager.iostudio.manager.bean;

public class LabelBean extends BaseBean {
    public LabelBean(String label) {
        this.label=label;
    }

    public String label;
}
