/*
 * Empty list item bean with no data, told apart only by its type.
 */
package filemanger.manager.iostudio.manager.bean;

public class PlaceholderBean extends BaseBean {
}
