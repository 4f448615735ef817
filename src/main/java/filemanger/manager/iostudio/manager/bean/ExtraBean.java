package filemanger.manager.iostudio.manager.bean;

/**
 * 额外的
 */
public class ExtraBean extends BaseBean {
}
