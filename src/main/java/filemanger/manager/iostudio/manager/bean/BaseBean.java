/*
 * Empty common supertype extended by the label, selection, record, storage and placeholder beans.
 */
package filemanger.manager.iostudio.manager.bean;

public class BaseBean {
}
