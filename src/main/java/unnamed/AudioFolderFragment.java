/*
 * Shows audio files grouped by parent folder as a vertical list, as a tab page nested under
 * AudioFragment. On the first resume, loadFolders takes the cached audio list from FileListCache
 * or, when none is cached, runs AudioLoader, whose result is cached and handed to the parent.
 * Either way the list is grouped by groupByFolder, sorted with the stored audio sort settings and
 * applied to the adapter on the UI thread. The content observer on the audio media URI only marks
 * the data dirty, and a CategoryFilter event only marks a sort as pending. Both are acted on at
 * the next onResume, where a reload takes priority over a re-sort.
 */
package unnamed;

import android.database.ContentObserver;
import android.net.Uri;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import filemanger.manager.iostudio.manager.MyApplication;
import filemanger.manager.iostudio.manager.bean.FileEntry;
import filemanger.manager.iostudio.manager.bean.FileGroup;
import filemanger.manager.iostudio.manager.func.video.audio.AudioLoader;
import filemanger.manager.iostudio.manager.utils.MediaUtils;
import filemanger.manager.iostudio.manager.utils.SortUtils;

import org.greenrobot.eventbus.Subscribe;

import java.util.ArrayList;
import java.util.List;

public class AudioFolderFragment extends AbstractFileListFragment {
    /**
     * Set by onSortAudio when an audio sort event arrives, and cleared in onResume once the shown
     * folders have been re-sorted.
     */
    private boolean sortPending;
    private OpenFolderFragment adapter;
    /**
     * False until the first onResume starts a load; after that, onResume only reloads or re-sorts.
     */
    private boolean loaded;

    @Override
    protected void onViewInflated(View root) {
        super.onViewInflated(root);
        // With a null handler, onChange is called on whichever thread delivers the notification,
        // so it does no work beyond setting the dirty flag and leaves the reload to onResume.
        contentObserver = new ContentObserver(null) {
            @Override
            public boolean deliverSelfNotifications() {
                return true;
            }

            @Override
            public void onChange(boolean selfChange, Uri uri) {
                dirty = true;
            }
        };
        // Passing true also reports changes to descendant URIs, such as single items under the
        // audio collection.
        MyApplication.getInstance().getContentResolver()
                .registerContentObserver(MediaUtils.getAudioUri(), true, contentObserver);
    }

    @Override
    public void onDataChanged() {
        Fragment fragment = getParentFragment();
        // Only when nested in AudioFragment: the shared audio cache is dropped first so
        // loadFolders reloads from the loader instead of reusing stale entries.
        if (fragment instanceof AudioFragment) {
            FileListCache.getInstance().removeMedia(FileListCache.MediaType.AUDIO);
            loadFolders();
        }
    }

    /**
     * Turns on the refresh indicator and then resolves the audio list; no data is loaded unless
     * the parent is AudioFragment.
     */
    private void loadFolders() {
        setRefreshing(true);
        Fragment parent = getParentFragment();
        if (parent instanceof AudioFragment) {
            List<FileEntry> list = FileListCache.getInstance().getMedia(FileListCache.MediaType.AUDIO);
            // A null entry means no list is held, either on the first load or after onDataChanged
            // removed it, so AudioLoader runs; otherwise the cached list is grouped on a
            // background thread.
            if (list == null) {
                new AudioLoader(new LoadCallback<FileEntry>() {
                    @Override
                    public void onCountChanged(int count) {

                    }

                    @Override
                    public void onLoaded(List<FileEntry> data) {

                    }

                    @Override
                    public void onLoadedFrom(List<FileEntry> data, DataSource source) {
                        // Only this callback acts on the result: the list is cached for later
                        // loads and given to AudioFragment, whose search action needs it.
                        FileListCache.getInstance().putMedia(FileListCache.MediaType.AUDIO, data);
                        ((AudioFragment) parent).setSongs(data);
                        List<FileGroup> beans = groupByFolder(data);
                        sortFolders(beans);
                        publishFolders(beans);
                    }
                }).load();
            } else {
                MyApplication.getInstance().runInBackground(() -> showAudioList(list));
            }
        }
    }

    private void showAudioList(List<FileEntry> result) {
        List<FileGroup> beans = groupByFolder(result);
        sortFolders(beans);
        publishFolders(beans);
    }

    /**
     * Groups entries by their source's parent path, in first-seen order, adding each file's length
     * to the group total and passing each modified time to setLatestModified. Each lookup scans
     * the groups linearly. Example: files in /a, /b and /a give two groups, /a with two items and
     * /b with one. Returns null for a null input.
     */
    private List<FileGroup> groupByFolder(List<FileEntry> audios) {
        if (audios != null) {
            ArrayList<FileGroup> beans = new ArrayList<>();
            for (FileEntry audio : audios) {
                boolean has = false;
                String path = audio.source.getParentPath();
                if (beans.size() == 0) {
                    FileGroup bean = new FileGroup();
                    bean.items = new ArrayList<>();
                    bean.items.add(audio);
                    bean.addTotal(audio.getLength());
                    bean.setLatestModified(audio.getLastModified());
                    bean.path = path;
                    beans.add(bean);
                } else {
                    for (int j = 0; j < beans.size(); j++) {
                        FileGroup b = beans.get(j);
                        if (path.equals(b.path)) {
                            has = true;
                            b.items.add(audio);
                            b.addTotal(audio.getLength());
                            b.setLatestModified(audio.getLastModified());
                            break;
                        }
                    }
                    if (!has) {
                        FileGroup bean = new FileGroup();
                        bean.items = new ArrayList<>();
                        bean.items.add(audio);
                        bean.addTotal(audio.getLength());
                        bean.setLatestModified(audio.getLastModified());
                        bean.path = path;
                        beans.add(bean);
                    }
                }
            }
            return beans;
        }
        return null;
    }

    @Override
    public void onDataLoaded() {
        // Re-sorting of the existing folders runs on the main thread, where the adapter reads its
        // items, and the adapter is notified right after.
        resortFolders();
    }

    private void resortFolders() {
        sortShownFolders();
        // The sort reorders the adapter's own list in place, so this notification is what makes
        // the view re-bind in the new order.
        MyApplication.getInstance().runOnMainThread(this::notifyAdapter);
    }

    @Override
    protected String getPathTitle() {
        return "AudioFolderFragment";
    }

    private void notifyAdapter() {
        adapter.notifyDataSetChanged();
    }

    /**
     * Does nothing until the adapter exists and holds items, for example before the first load has
     * been applied.
     */
    private void sortShownFolders() {
        if (adapter != null && adapter.getItems() != null) {
            sortFolders(adapter.getItems());
        }
    }

    /**
     * Both the sort key and the order come from the audio settings that AudioFragment's sort
     * dialog stores.
     */
    private void sortFolders(List<FileGroup> beans) {
        SortUtils.sortFolderBeans(SortUtils.getAudioSort(), SortUtils.getAudioSubSort(), beans);
    }

    private void publishFolders(List<FileGroup> folder) {
        // Drops the result when isActive reports false, before getActivity is used.
        if (!isActive()) {
            return;
        }
        getActivity().runOnUiThread(() -> applyFolders(folder));
    }

    /**
     * Runs on the UI thread: it hides the refresh indicator, swaps in the new groups and redraws.
     */
    private void applyFolders(List<FileGroup> folder) {
        setRefreshing(false);
        adapter.setItems(folder);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onResume() {
        super.onResume();
        // After the first load, a pending content change triggers a full reload and returns early,
        // leaving sortPending set. Otherwise a pending sort re-sorts the folders already shown.
        if (loaded) {
            if (dirty) {
                onDataChanged();
                dirty = false;
                return;
            }
            if (sortPending) {
                onDataLoaded();
                sortPending = false;
            }
            return;
        }
        loadFolders();
        loaded = true;
    }


    @Override
    protected BaseFileAdapter createAdapter() {
        // Built once and reused, because this same instance is sorted and notified later.
        if (adapter == null) {
            adapter = new OpenFolderFragment(this);
        }
        return adapter;
    }

    @Override
    protected RecyclerView.LayoutManager createLayoutManager() {
        return new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false);
    }

    @Override
    public void onSelectionChanged() {
        // While items are selected, the parent's tabs are hidden and paging is disabled;
        // onSelectionCleared restores both.
        Fragment parent = getParentFragment();
        if (parent instanceof AudioFragment) {
            ((AudioFragment) parent).hideTabs();
        }
    }

    @Override
    public void onSelectionCleared() {
        Fragment parent = getParentFragment();
        if (parent instanceof AudioFragment) {
            ((AudioFragment) parent).showTabs();
        }
    }

    @Subscribe
    public void onSortAudio(CategoryFilter event) {
        // Only records the request; the shown folders are re-sorted at the next onResume.
        if (event.type == CategoryFilter.MediaType.AUDIO) {
            sortPending = true;
        }
    }
}
