/*
 * Abstract Runnable base for loaders that report FileEntry results to a single LoadCallback. Each
 * deliver method hands its value to MyApplication.runOnMainThread, and the matching notify method
 * then calls the listener there. Each notify method skips the call when the listener is null, so a
 * task built without a listener still runs.
 */
package unnamed;

import filemanger.manager.iostudio.manager.MyApplication;
import filemanger.manager.iostudio.manager.bean.FileEntry;

import java.util.List;

public abstract class DataLoadTask implements Runnable {

    private LoadCallback<FileEntry> listener;

    public DataLoadTask(LoadCallback<FileEntry> listener) {
        this.listener = listener;
    }

    protected void deliverLoadedFrom(List<FileEntry> list, LoadCallback.DataSource source) {
        MyApplication.getInstance().runOnMainThread(() -> this.notifyLoadedFrom(list, source));
    }

    private void notifyLoadedFrom(List list, LoadCallback.DataSource source) {
        if (this.listener != null) {
            this.listener.onLoadedFrom(list, source);
        }
    }

    protected void deliverLoaded(List<FileEntry> list) {
        MyApplication.getInstance().runOnMainThread(() -> this.notifyLoaded(list));
    }

    private void notifyLoaded(List list) {
        if (this.listener != null) {
            this.listener.onLoaded(list);
        }
    }

    protected void deliverCount(final int count) {
        MyApplication.getInstance().runOnMainThread(() -> this.notifyCount(count));
    }

    private void notifyCount(int count) {
        if (this.listener != null) {
            this.listener.onCountChanged(count);
        }
    }
}
