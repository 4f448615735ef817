/*
 * Holds the latest result of an asynchronous recent-files scan and pushes it to registered
 * listeners on the main thread. startScan sets the scanning flag and gives onScanFinished to
 * MediaUtils as the completion callback. A non-null result replaces the stored contents and
 * triggers notification, while a null result only clears the flag and keeps the previous files.
 */
package unnamed;

import filemanger.manager.iostudio.manager.MyApplication;
import filemanger.manager.iostudio.manager.utils.MediaUtils;

import java.util.ArrayList;
import java.util.List;

public class FileScanner {
    private final ArrayList<FileEntry2> files = new ArrayList<>();
    private final List<Listener> listeners = new ArrayList<>();
    private boolean scanning;
    private long lastScanTime;

    public static FileScanner getInstance() {
        return FileScanner.SingletonHolder.INSTANCE;
    }

    private FileScanner() {

    }

    public void startScan() {
        scanning = true;
        MediaUtils.loadRecentFilesAsync(this::onScanFinished);
    }

    private void onScanFinished(ArrayList<FileEntry2> matched) {
        scanning = false;
        if(matched != null) {
            lastScanTime = System.currentTimeMillis();
            // The list is cleared and refilled in place. The list from getFiles and the one passed
            // to listeners are the same object, and each scan changes it.
            files.clear();
            files.addAll(matched);
            MyApplication.getInstance().runOnMainThread(this::notifyListeners);
        }
    }

    public boolean isScanning() {
        return scanning;
    }

    private void notifyListeners() {
        for(Listener listener : listeners) {
            listener.onFilesUpdated(files);
        }
    }

    public ArrayList<FileEntry2> getFiles() {
        return files;
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    public interface Listener {
        void onFilesUpdated(ArrayList<FileEntry2> files);
    }

    static class SingletonHolder {
        private static final FileScanner INSTANCE = new FileScanner();
    }
}
