/*
 * Shows the device's videos grouped by parent folder inside a VideoTabFragment. Loading reads the
 * shared video list from FileListCache, or fetches it with MediaLoadTask and stores it there. It
 * then groups and sorts on a background thread and hands the groups to the adapter on the UI
 * thread. A content observer and a sort event only set flags (dirty, needsRefresh). onResume acts
 * on them, reloading on media changes or re-sorting the shown groups on a sort change, and the
 * first resume does the initial load.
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
import filemanger.manager.iostudio.manager.func.video.MediaLoadTask;
import filemanger.manager.iostudio.manager.utils.MediaUtils;
import filemanger.manager.iostudio.manager.utils.SortUtils;

import org.greenrobot.eventbus.Subscribe;

import java.util.ArrayList;
import java.util.List;

public class FolderFragment extends AbstractFileListFragment {

    /**
     * False until the first onResume has started a load; later resumes act only on the change
     * flags.
     */
    private boolean loaded;
    /**
     * Set by the video sort event and cleared when onResume re-sorts.
     */
    private boolean needsRefresh;
    private VideoFolderAdapter adapter;

    @Override
    protected void onViewInflated(View contentView) {
        super.onViewInflated(contentView);
        // The observer only marks the list dirty; reloading waits for the next onResume.
        contentObserver = new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange, Uri uri) {
                dirty = true;
            }

            @Override
            public boolean deliverSelfNotifications() {
                // Returning true makes changes this app itself writes to the media store also mark
                // the list dirty.
                return true;
            }
        };
        // Passing true also reports changes to any URI beneath the videos URI.
        MyApplication.getInstance().getContentResolver().registerContentObserver(MediaUtils.getVideosUri(), true, contentObserver);
    }

    private void loadVideos() {
        setRefreshing(true);
        final Fragment parentFragment = getParentFragment();
        if (parentFragment instanceof VideoTabFragment) {
            // A null entry means the list was never loaded or was removed by onDataChanged; any
            // other list, even an empty one, is grouped without querying again.
            final List<FileEntry> cached = FileListCache.getInstance().getMedia(FileListCache.MediaType.VIDEO);
            if (cached == null) {
                new MediaLoadTask(new LoadCallback<FileEntry>() {
                    @Override
                    public void onLoaded(List<FileEntry> items) {
                    }

                    @Override
                    public void onLoadedFrom(List<FileEntry> cached, LoadCallback.DataSource source) {
                        MyApplication.getInstance().runInBackground(() -> applyLoaded(cached, parentFragment));
                    }

                    private void applyLoaded(List<FileEntry> files, Fragment parentFragment) {
                        // Later loads reuse this cached list until onDataChanged removes it.
                        FileListCache.getInstance().putMedia(FileListCache.MediaType.VIDEO, files);
                        ((VideoTabFragment) parentFragment).setVideos(files);
                        final List<FileGroup> groups = groupByFolder(files);
                        sortGroups(groups);
                        displayGroups(groups);
                    }

                    @Override
                    public void onCountChanged(int count) {
                    }
                }).load();
            } else {
                MyApplication.getInstance().runInBackground(() -> showGroups(cached));
            }
        }
    }

    private void showGroups(List<FileEntry> cached) {
        List<FileGroup> groups = groupByFolder(cached);
        sortGroups(groups);
        displayGroups(groups);
    }

    @Override
    public void onDataChanged() {
        if (getParentFragment() instanceof VideoTabFragment) {
            FileListCache.getInstance().removeMedia(FileListCache.MediaType.VIDEO);
            loadVideos();
        }
    }

    /**
     * Groups keep the order in which each folder first appears, and each file is matched against
     * the groups one by one, so the cost grows with files times folders. For example, a/1, b/2,
     * a/3 gives a:[1, 3] then b:[2], each with summed length and latest modified time. Parent
     * paths are compared case-sensitively, and null input yields null.
     */
    private List<FileGroup> groupByFolder(List<FileEntry> files) {
        if (files == null) {
            return null;
        }
        final List<FileGroup> groups = new ArrayList<>();
        for (FileEntry bean : files) {
            final String parentPath = bean.source.getParentPath();
            if (groups.size() == 0) {
                final FileGroup group = new FileGroup();
                group.items = new ArrayList<>();
                group.items.add(bean);
                group.addTotal(bean.getLength());
                group.setLatestModified(bean.getLastModified());
                group.path = parentPath;
                groups.add(group);
            } else {
                boolean appended = false;
                for (FileGroup group : groups) {
                    if (parentPath.equals(group.path)) {
                        group.items.add(bean);
                        group.addTotal(bean.getLength());
                        group.setLatestModified(bean.getLastModified());
                        appended = true;
                        break;
                    }
                }
                if (!appended) {
                    final FileGroup group = new FileGroup();
                    group.items = new ArrayList<>();
                    group.items.add(bean);
                    group.addTotal(bean.getLength());
                    group.setLatestModified(bean.getLastModified());
                    group.path = parentPath;
                    groups.add(group);
                }
            }
        }
        return groups;
    }

    @Override
    public void onDataLoaded() {
        resortGroups();
    }

    /**
     * Re-sorts the list the adapter already holds, in place, then refreshes the view on the main
     * thread; nothing is reloaded.
     */
    private void resortGroups() {
        sortShownGroups();
        MyApplication.getInstance().runOnMainThread(this::notifyAdapter);
    }

    private void notifyAdapter() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    private void sortShownGroups() {
        if (adapter != null && adapter.getItems() != null) {
            sortGroups(adapter.getItems());
        }
    }

    private void sortGroups(List<FileGroup> groups) {
        // Sorts in place.
        SortUtils.sortFolderBeans(SortUtils.getVideoSort(), SortUtils.getVideoSubSort(), groups);
    }

    private void displayGroups(List<FileGroup> groups) {
        // Results for a fragment that is no longer active are dropped.
        if (!isActiveFragment()) {
            return;
        }
        getActivity().runOnUiThread(() -> updateAdapter(groups));
    }

    private void updateAdapter(List<FileGroup> groups) {
        setRefreshing(false);
        adapter.setItems(groups);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onResume() {
        super.onResume();
        // A pending media change wins over a pending sort change, since the reload sorts its
        // groups anyway.
        if (loaded) {
            if (dirty) {
                onDataChanged();
                dirty = false;
            } else if (needsRefresh) {
                onDataLoaded();
                needsRefresh = false;
            }
        } else {
            loadVideos();
            loaded = true;
        }
    }

    @Override
    protected BaseFileAdapter createAdapter() {
        // One adapter is kept for the fragment's life, so its items survive repeated createAdapter
        // calls.
        if (adapter == null) {
            adapter = new VideoFolderAdapter(this);
        }
        return adapter;
    }

    @Override
    protected RecyclerView.LayoutManager createLayoutManager() {
        return new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false);
    }

    @Override
    protected String getPathTitle() {
        return "VideoFolderFragment";
    }

    @Override
    public void onSelectionCleared() {
        // While items are selected the parent tab's swiping is disabled, and it is re-enabled once
        // the selection is cleared.
        Fragment parent = getParentFragment();
        if (parent instanceof VideoTabFragment) {
            ((VideoTabFragment) parent).enableSlide();
        }
    }

    @Override
    public void onSelectionChanged() {
        Fragment parent = getParentFragment();
        if (parent instanceof VideoTabFragment) {
            ((VideoTabFragment) parent).disableSlide();
        }
    }

    @Subscribe
    public void onSortVideo(CategoryFilter event) {
        // Only video sort events count; the new order is applied on the next onResume.
        if (event.type == CategoryFilter.MediaType.VIDEO) {
            needsRefresh = true;
        }
    }
}
