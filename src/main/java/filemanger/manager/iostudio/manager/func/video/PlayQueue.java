/*
 * Process-wide queue of playlist beans, created lazily through a holder class on the first
 * getInstance call.
 */
package filemanger.manager.iostudio.manager.func.video;

import com.inshot.inplayer.bean.VideoPlayListBean;

import java.util.ArrayList;
import java.util.List;

public class PlayQueue {
    public static PlayQueue getInstance() { return PlayQueueHolder.INSTANCE; }
    private PlayQueue() {}

    private List<VideoPlayListBean> queue = new ArrayList<>();

    public void addToQueue(List<VideoPlayListBean> list) { queue.addAll(list); }
    public void clear() { queue.clear(); }
    /**
     * Returns a new list, so changes made by callers never reach the internal queue.
     */
    public ArrayList<VideoPlayListBean> getQueue() { return new ArrayList<>(queue); }

    static class PlayQueueHolder {
        private static final PlayQueue INSTANCE = new PlayQueue();
    }
}
