/*
 * List item bean with a duration and a visibility flag, both public.
 */
package filemanger.manager.iostudio.manager.bean;

public class RecordBean extends BaseBean {

    public long duration;

    public boolean visible;
}
