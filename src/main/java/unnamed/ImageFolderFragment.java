/*
 * Shows images grouped into folder albums in a grid. On the first onResume, loadFolders takes the
 * image list from FileListCache, or loads it through MediaUtils and caches it and passes it to the
 * parent ImageTabFragment. The list is grouped by parent folder, sorted by date and posted to the
 * adapter on the UI thread. A ContentObserver on the images URI only marks the data dirty, and a
 * later resume then drops the cache and reloads. Selection changes call the parent's disableSlide
 * and enableSlide, and the grid uses 3 columns in portrait and 7 in landscape.
 */
package unnamed;

import android.content.res.Configuration;
import android.database.ContentObserver;
import android.net.Uri;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import filemanger.manager.iostudio.manager.MyApplication;
import filemanger.manager.iostudio.manager.bean.FileEntry;
import filemanger.manager.iostudio.manager.bean.FileGroup;
import filemanger.manager.iostudio.manager.bean.MediaLoadListener;
import filemanger.manager.iostudio.manager.utils.MediaUtils;
import filemanger.manager.iostudio.manager.utils.SortUtils;

import java.util.ArrayList;
import java.util.List;

public class ImageFolderFragment extends AbstractFileListFragment {
    /**
     * Becomes true after the first onResume has started a load; from then on, resumes reload only
     * when dirty is set.
     */
    private boolean loaded;
    private AlbumAdapter adapter;

    @Override
    protected void onViewInflated(View view) {
        super.onViewInflated(view);
        // The observer does no loading itself and just sets the flag. The reload waits for the
        // next onResume.
        contentObserver = new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange, Uri uri) {
                dirty = true;
            }

            @Override
            public boolean deliverSelfNotifications() {
                return true;
            }
        };
        // Registered with descendants included, so changes under the images URI also mark the list
        // dirty.
        MyApplication.getInstance().getContentResolver().registerContentObserver(
                MediaUtils.getImagesUri(), true, contentObserver);
    }

    @Override
    public void onDataChanged() {
        Fragment parent = getParentFragment();
        if (parent instanceof ImageTabFragment) {
            // Dropping the cached image list forces loadFolders to query the media again instead
            // of reusing stale data.
            FileListCache.getInstance().removeMedia(FileListCache.MediaType.IMAGE);
            loadFolders();
        }
    }


    @Override
    protected RecyclerView.ItemDecoration createItemDecoration() {
        return new GridEdgeDecoration(15, 15, 25, 25, 18);
    }

    private void loadFolders() {
        setRefreshing(true);
        final Fragment parent = getParentFragment();
        // Loading happens only under an ImageTabFragment parent, because onImagesLoaded casts the
        // parent to that type.
        if (parent instanceof ImageTabFragment) {
            List list = FileListCache.getInstance().getMedia(FileListCache.MediaType.IMAGE);
            if (list == null) {
                MediaUtils.loadImagesAsync((MediaLoadListener<FileEntry>) result -> onImagesLoaded(parent, result));
            } else {
                // On a cache hit, the grouping and sorting still run off the main thread.
                MyApplication.getInstance().runInBackground(new Runnable() {
                    @Override
                    public void run() {
                        showFolders(list);
                    }
                });
            }
        }
    }

    private void onImagesLoaded(Fragment parent, ArrayList result) {
        // The fresh result is cached and handed to the parent before grouping, so both use the
        // same list.
        FileListCache.getInstance().putMedia(FileListCache.MediaType.IMAGE, result);
        ((ImageTabFragment) parent).setItems(result);
        List list = groupByFolder(result);
        publishFolders(list);
    }

    private void showFolders(List items) {
        List list = groupByFolder(items);
        publishFolders(list);
    }

    // Groups images by their parent folder; later images are put at the front of their group.
    private List<FileGroup> groupByFolder(List<FileEntry> items) {
        // A null item list gives a null result.
        if (items == null) return null;
        final ArrayList<FileGroup> list = new ArrayList<>();
        // Each item is matched against existing groups by a linear search on the parent path. For
        // items a/1, b/2, a/3 the result is group a holding [3, 1] and group b holding [2].
        for (FileEntry item : items) {
            String folderPath = item.source.getParentPath();
            if (list.size() == 0) {
                FileGroup fg = new FileGroup();
                fg.items = new ArrayList();
                fg.items.add(item);
                fg.setLatestModified(item.getLastModified());
                fg.path = folderPath;
                list.add(fg);
            } else {
                boolean added = false;
                for (FileGroup group : list) {
                    if (folderPath.equals(group.path)) {
                        group.items.add(0, item);
                        group.setLatestModified(item.getLastModified());
                        added = true;
                        break;
                    }
                }
                if (!added) {
                    FileGroup fg = new FileGroup();
                    fg.items = new ArrayList();
                    fg.items.add(item);
                    fg.setLatestModified(item.getLastModified());
                    fg.path = folderPath;
                    list.add(fg);
                }
            }
        }
        return list;
    }

    private void publishFolders(final List<FileGroup> list) {
        // Skipped once the fragment is detached, because getActivity is used just below.
        if (!isAlive()) return;
        // Sorting runs on the calling background thread; only the adapter update is posted to the
        // UI thread.
        SortUtils.sortFoldersByDate(list, true);
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setRefreshing(false);
                adapter.setItems(list);
                adapter.notifyDataSetChanged();
            }
        });
    }


    @Override
    public void onResume() {
        super.onResume();
        // The first resume always loads. Later resumes reload only if the observer marked the data
        // dirty, and the flag is reset after the reload starts.
        if (loaded) {
            if (dirty) {
                onDataChanged();
                dirty = false;
            }
            return;
        }
        loadFolders();
        loaded = true;
    }

    @Override
    public void onSelectionCleared() {
        Fragment fg = getParentFragment();
        if (fg instanceof ImageTabFragment) {
            ((ImageTabFragment) fg).enableSlide();
        }
    }

    @Override
    public void onSelectionChanged() {
        Fragment parent = getParentFragment();
        if (parent instanceof ImageTabFragment) {
            ((ImageTabFragment) parent).disableSlide();
        }
    }

    @Override
    protected String getPathTitle() {
        return "ImageFolderFragment";
    }

    @Override
    protected BaseFileAdapter createAdapter() {
        if (adapter == null) {
            adapter = new AlbumAdapter(this);
        }
        return adapter;
    }

    @Override
    protected RecyclerView.LayoutManager createLayoutManager() {
        return new GridLayoutManager(getActivity(), getSpanCount(), RecyclerView.VERTICAL, false);
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // On rotation, the item decoration is rebuilt and the span count is switched to match the
        // new orientation.
        updateGridDecoration(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE);
    }

    private void updateGridDecoration(boolean isLandscape) {
        int count = recyclerView.getItemDecorationCount();
        for (int i = 0; i < count; i++) {
            recyclerView.removeItemDecorationAt(i);
        }
        recyclerView.addItemDecoration(createItemDecoration());
        GridLayoutManager lm = (GridLayoutManager) recyclerView.getLayoutManager();
        // These values match getSpanCount: 7 columns in landscape and 3 in portrait.
        int spanCount = isLandscape ? 7 : 3;
        lm.setSpanCount(spanCount);
    }

    private int getSpanCount() {
        return isLandscape() ? 7 : 3;
    }

    private boolean isLandscape() {
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }
}
