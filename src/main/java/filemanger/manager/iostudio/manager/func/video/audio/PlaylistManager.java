/*
 * Keeps the process-wide playlist as an ordered list of FileEntry items with one current index
 * that the player and the audio service move through. Navigation methods return the item they land
 * on, or return null and keep the old index when the move would leave the list. The index can also
 * sit outside the list, for example at 0 after clear, and then getCurrentItem returns null.
 */
package filemanger.manager.iostudio.manager.func.video.audio;

import android.text.TextUtils;

import filemanger.manager.iostudio.manager.bean.FileEntry;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class PlaylistManager {

    private static PlaylistManager instance = new PlaylistManager();
    private List<FileEntry> items;
    private int index;

    private PlaylistManager() {
        items = new ArrayList<>();
    }

    public static PlaylistManager getInstance() {
        return instance;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setCurrentItem(FileEntry item) {
        if (items == null || items.isEmpty()) {
            return;
        }
        for (FileEntry x : items) {
            // The first item whose path matches exactly wins; a path not in the list leaves the
            // index unchanged.
            if (TextUtils.equals(item.getPath(), x.getPath())) {
                setIndex(items.indexOf(x));
                break;
            }
        }
    }

    public FileEntry getCurrentItem() {
        if (isIndexOutOfRange()) {
            return null;
        }
        return items.get(index);
    }

    public int getIndex() {
        return index;
    }

    private boolean isIndexOutOfRange() {
        return this.index >= this.items.size() || this.index < 0;
    }

    public FileEntry next() {
        // Example: with three items at index 2, index becomes 3, is out of range, is restored to
        // 2, and null is returned.
        int old = index++;
        if (isIndexOutOfRange()) {
            index = old;
            return null;
        }
        return getCurrentItem();
    }

    public FileEntry getItemByPath(String path) {
        if (TextUtils.isEmpty(path) || size() == 0) return null;
        for (FileEntry entry : items) {
            if (TextUtils.equals(path, entry.getPath())) {
                return entry;
            }
        }

        return null;
    }

    public FileEntry previous() {
        int old = index--;
        if (isIndexOutOfRange()) {
            index = old;
            return null;
        }
        return getCurrentItem();
    }

    public FileEntry getItemAt(int position) {
        if (position > items.size() - 1 || position < 0) {
            return null;
        }
        return items.get(position);
    }

    public int size() {
        return items.size();
    }

    /**
     * An empty list returns getCurrentItem, which is null there since every index is out of range.
     */
    public FileEntry randomItem() {
        if (items.size() == 0) {
            return getCurrentItem();
        }

        int prev = index;
        Random random = new Random();
        index = random.nextInt(items.size());
        // Draws again until the pick differs from the previous index, unless only one item exists,
        // in which case that item is returned.
        while (isIndexOutOfRange() || (items.size() > 1 && index == prev)) {
            index = random.nextInt(items.size());
        }
        return getCurrentItem();
    }

    public boolean isFirst() {
        return index == 0;
    }

    public boolean isLast() {
        // On an empty list this is true only when the index is -1.
        return index == items.size() - 1;
    }

    public void selectByPath(String path) {
        for (FileEntry entry : items) {
            // Unlike setCurrentItem, matching ignores case and skips entries with a null path.
            if (entry.getPath() != null && entry.getPath().equalsIgnoreCase(path)) {
                setIndex(items.indexOf(entry));
                break;
            }
        }
    }

    public void addItem(FileEntry item) {
        items.add(item);
    }

    public void addItems(List<FileEntry> entries) {
        items.addAll(entries);
    }

    public void removeAt(int pos) {
        // The index moves back when an item before the current position is removed, so the same
        // item stays current.
        if (pos >= items.size()) return;
        items.remove(pos);
        // Removing the current item itself leaves the index on the item that followed it.
        if (pos < index) {
            index--;
        }
    }

    public void clear() {
        items.clear();
        index = 0;
    }

    public boolean containsPath(String playlistPath) {
        if (playlistPath != null) {
            for (FileEntry item : items) {
                if (item.getPath().equals(playlistPath)) {
                    return true;
                }
            }
        }
        return false;
    }

    public List<FileEntry> copyItems() {
        // Returns a new list that callers can change without affecting the playlist; the entries
        // themselves are shared.
        List<FileEntry> entries = new ArrayList<>();
        entries.addAll(items);
        return entries;
    }
}
