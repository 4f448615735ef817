/*
 * Empty list item bean with no fields of its own.
 */
package filemanger.manager.iostudio.manager.bean;

public class SimpleBean extends BaseBean {
}
