package filemanger.manager.iostudio.manager.utils;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.blankj.utilcode.util.FileUtils;
import com.inshot.inplayer.bean.VideoPlayListBean;
import com.inshot.xplayer.activities.PlayerActivity;

import filemanger.manager.iostudio.manager.MyApplication;
import filemanger.manager.iostudio.manager.R;
import filemanger.manager.iostudio.manager.SortedActivity;
import filemanger.manager.iostudio.manager.bean.FileEntry;
import filemanger.manager.iostudio.manager.func.video.PlayQueue;
import filemanger.manager.iostudio.manager.func.video.audio.AudioPlayActivity;
import filemanger.manager.iostudio.manager.func.video.audio.PlaylistManager;
import filemanger.manager.iostudio.manager.func.video.image.ImageActivity;
import filemanger.manager.iostudio.manager.view.UnzipController;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Stack;

import unnamed.Analytics;
import unnamed.FileEntry2;
import unnamed.JavaFileEntry;
import unnamed.TempFileStore;
import unnamed.VersionUtil;

public class FileOpener2 {
    /**
     * Opens the entry at position within fileEntry2s, and does nothing for a negative position.
     * Video files go to PlayerActivity only when getUseVideo is true; every other case, including
     * videos with the setting off, takes the saved-component-or-generic path.
     */
    public static void openFileAt(List<FileEntry2> fileEntry2s, int position, Activity activity) {
        if (position < 0) {
            return;
        }

        FileEntry2 item = fileEntry2s.get(position);
        if (SettingsUtils.getUseVideo()
                && StorageFiles.hasVideoExtension(item.getAbsolutePath())) {
            Analytics.logEvent("OpenFileFormat", FileUtils.getFileExtension(item.getAbsolutePath()));
            Intent intent = new Intent(activity, PlayerActivity.class);
            // The queue is cleared and refilled with the whole list in its original order, so the
            // position passed as an extra indexes the same entry in the queue; e.g. tapping the
            // third of five files queues all five and sends 2.
            PlayQueue.getInstance().clear();
            PlayQueue.getInstance().addToQueue(toPlayList(fileEntry2s));
            intent.putExtra("usk31vfX", position);
            activity.startActivity(intent);
        } else {
            String mimetype = StorageFiles.getVideoMimeType(item.getAbsolutePath());
            // loadRecord yields a (package, class) pair remembered for this MIME type. It is used
            // only if that package is still installed; otherwise the generic openFile path is
            // taken.
            Pair<String, String> componentName = SettingsUtils.loadRecord(mimetype);
            if (componentName != null
                    && VersionUtil.isAppInstalled(activity, componentName.first)) {
                FileIntents.openFileWithComponent(item,
                        mimetype, componentName.first, componentName.second, activity);
            } else {
                FileIntents.openFile(item, StorageFiles.getVideoMimeType(item.getAbsolutePath()), activity);
            }
        }
    }

    /**
     * Returns true when every entry is a JavaFileEntry, including for an empty list. Returns false
     * for a null list, or as soon as one entry is some other FileEntry2 type.
     */
    public static boolean areAllFolders(List<FileEntry2> files) {
        if (files != null) {
            for (FileEntry2 file : files) {
                if (!(file instanceof JavaFileEntry)) {
                    return false;
                }
            }
            return true;
        }

        return false;
    }

    /**
     * Maps each entry to its File in order; null input gives null rather than an empty list.
     */
    public static List<File> toFileList(List<FileEntry2> files) {
        if (files != null) {
            ArrayList<File> fileList = new ArrayList<>();
            for (FileEntry2 file : files) {
                fileList.add(file.getFile());
            }
            return fileList;
        } else {
            return null;
        }
    }

    /**
     * Builds one VideoPlayListBean per entry, copying the name and absolute path, in list order so
     * indices match the caller's list.
     */
    private static ArrayList<VideoPlayListBean> toPlayList(List<FileEntry2> fileEntry2s) {
        ArrayList<VideoPlayListBean> playListBeans = new ArrayList<>();
        for (FileEntry2 file : fileEntry2s) {
            VideoPlayListBean playListBean = new VideoPlayListBean();
            playListBean.c = file.getName();
            playListBean.a = file.getAbsolutePath();
            playListBeans.add(playListBean);
        }
        return playListBeans;
    }

    /**
     * Sums sizeOf over the list, returning 0 for null or empty; directories count as the total
     * length of all files beneath them.
     */
    public static long totalSize(List<FileEntry2> files) {
        if (files == null || files.size() == 0) {
            return 0;
        }

        long size = 0;
        for (FileEntry2 file : files) {
            size += sizeOf(file);
        }
        return size;
    }

    /**
     * Returns 0 for a missing entry, the entry's own length for a file, and the tree total for
     * anything else.
     */
    public static long sizeOf(FileEntry2 directory) {
        if (!directory.exists()) {
            return 0;
        } else {
            if (directory.isFile()) {
                return directory.getLength();
            } else {
                return computeTreeSize(directory);
            }
        }
    }

    /**
     * Walks the tree depth-first with an explicit stack instead of recursion, adding getLength of
     * each file and pushing the children of each directory. A directory whose listFiles returns
     * null contributes nothing. Example: for a folder holding a 10-byte file and a subfolder with
     * a 20-byte file, the folder is popped, both children are pushed, and the result is 30.
     */
    private static long computeTreeSize(FileEntry2 tree) {
        if (!tree.exists()) {
            return 0;
        }
        Stack<FileEntry2> branches = new Stack<>();
        long treeSize = 0;
        branches.push(tree);
        while (!branches.isEmpty()) {
            FileEntry2 branch = branches.pop();
            if (branch.isFile()) {
                treeSize += branch.getLength();
                continue;
            }
            FileEntry2[] list = branch.listFiles();
            if (list == null) {
                continue;
            }
            for (int i = 0; i < list.length; i++) {
                branches.push(list[i]);
            }
        }
        return treeSize;
    }

    /**
     * Returns the given entries plus every descendant, breadth-first: all input entries come
     * first, then their children, then grandchildren. Directories are included as well as files.
     * Example: [A], where A holds file b and folder C with file d, yields A, b, C, d (children in
     * listFiles order). Null input returns null.
     */
    public static List<FileEntry2> flattenTree(List<FileEntry2> fileEntry2s) {
        if (fileEntry2s == null) {
            return null;
        }
        List<FileEntry2> files = new ArrayList<>();
        LinkedList<FileEntry2> queue = new LinkedList<>();
        for (FileEntry2 fileEntry2 : fileEntry2s) {
            queue.offer(fileEntry2);
        }
        FileEntry2 dir = null;
        // The loop ends when poll returns null on an empty queue.
        while ((dir = queue.poll()) != null) {
            files.add(dir);
            if (dir.isFile()) {
                continue;
            }
            FileEntry2[] list = dir.listFiles();
            if (list != null && list.length > 0) {
                for (FileEntry2 fileEntry2 : list) {
                    queue.offer(fileEntry2);
                }
            }
        }

        return files;
    }


    /**
     * When getUseAudio is true, logs the extension from source, or from the uri path if there is
     * no source, then starts AudioPlayActivity with the entry. Otherwise the MIME type comes from
     * entry.getPath() and the entry's source file is handed to FileIntents, with the saved
     * component preferred when its package is installed.
     */
    public static void openAudio(FileEntry entry, Activity activity) {
        if (SettingsUtils.getUseAudio()) {
            if (entry.source != null) {
                Analytics.logEvent("OpenFileFormat", FileUtils.getFileExtension(entry.source.getAbsolutePath()));
            } else if (entry.uri != null) {
                Analytics.logEvent("OpenFileFormat", FileUtils.getFileExtension(entry.uri.getPath()));
            }
            AudioPlayActivity.start(activity, entry);
        } else {
            String mimeType = StorageFiles.getAudioMimeType(entry.getPath());
            Pair<String, String> componentName = SettingsUtils.loadRecord(mimeType);
            if (componentName != null
                    && VersionUtil.isAppInstalled(activity, componentName.first)) {
                FileIntents.openFileWithComponent(entry.source,
                        mimeType, componentName.first, componentName.second, activity);
            } else {
                FileIntents.openFile(entry.source, mimeType, activity);
            }
        }
    }

    /**
     * With getUseImage true, ImageActivity.start receives only the position; item is used just for
     * logging. With it false, the saved-component-or-generic path runs on item.
     */
    public static void openImage(FileEntry2 item, Activity activity, int position) {
        if (SettingsUtils.getUseImage()) {
            Analytics.logEvent("OpenFileFormat", FileUtils.getFileExtension(item.getAbsolutePath()));
            ImageActivity.start(activity, position);

        } else {
            String mimeType = StorageFiles.getImageMimeType(item.getAbsolutePath());
            Pair<String, String> componentName = SettingsUtils.loadRecord(mimeType);
            if (componentName != null
                    && VersionUtil.isAppInstalled(activity, componentName.first)) {
                FileIntents.openFileWithComponent(item,
                        mimeType, componentName.first, componentName.second, activity);
            } else {
                FileIntents.openFile(item, mimeType, activity);
            }
        }
    }

    /**
     * Does nothing when the controller has no output path. Otherwise starts SortedActivity with
     * the calling activity's class name and a one-element path list holding the output path.
     */
    public static void openInSortedPage(@NonNull UnzipController uc, Activity activity) {
        String path = uc.getOutputPath();
        if (TextUtils.isEmpty(path))
            return;
        Analytics.logEvent("OpenFileFormat", FileUtils.getFileExtension(path));
        ArrayList<String> list = new ArrayList<>();
        list.add(path);
        Intent intent = FileIntents.createAppIntent(activity, SortedActivity.class)
                .putExtra("fromPage", activity.getLocalClassName())
                .putExtra("type", 13)
                .putExtra("code", 4)
                .putStringArrayListExtra("list", list);
        activity.startActivity(intent);
    }

    public static void openFile(FileEntry2 fileEntry, String mimeType, Activity activity, boolean forceChooser) {
        openFileWithType(fileEntry, mimeType, activity, forceChooser, null);
    }

    /**
     * Returns early if the activity is null, finishing or destroyed, so no dialog or intent is
     * launched from an activity that is going away.
     */
    public static void openFileWithType(FileEntry2 fileEntry, String mimeType, Activity activity, boolean forceChooser, String typeOfOpen) {
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        if (TextUtils.isEmpty(mimeType)) {
            mimeType = StorageFiles.getMimeType(fileEntry.getAbsolutePath());
        }
        if (mimeType == null) {
            if (MediaUtils.isDocument(fileEntry.getAbsolutePath())) {
                mimeType = "text/*";
            } else if ("7z".equals(FileUtils.getFileExtension(fileEntry.getName()))) {
                mimeType = "application/x-7z-compressed";
            } else {
                mimeType = "*/*";
            }
        }
        if ("*/*".equals(mimeType)) {
            showOpenAsDialog(activity, fileEntry, typeOfOpen);
        } else {
            Pair<String, String> componentName = SettingsUtils.loadRecord(mimeType);

            // The remembered component is used when its package is installed, except when it is
            // this app itself and forceChooser is true. Example: if the record names this app's
            // package and forceChooser is true, the first two checks pass, the third fails, and
            // FileIntents.openFile runs with forceChooser set.
            if (componentName != null
                    && VersionUtil.isAppInstalled(activity, componentName.first)
                    && (!MyApplication.getInstance().getPackageName().equals(componentName.first) || !forceChooser)) {
                FileIntents.openFileWithComponent(fileEntry,
                        mimeType, componentName.first, componentName.second, activity, typeOfOpen);
            } else {
                FileIntents.openFile(fileEntry, mimeType, activity, forceChooser, typeOfOpen);
            }
        }
    }

    public static void openFile(@NonNull FileEntry2 fileEntry, String mimeType, Activity activity) {
        openFile(fileEntry, mimeType, activity, false);
    }

    /**
     * Shows the open-as dialog and gives each of its five choice views its own listener bound to
     * the same item, activity, dialog and typeOfOpen; the listener tells the choices apart by view
     * id.
     */
    public static void showOpenAsDialog(Activity activity, FileEntry2 item, String typeOfOpen) {
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setView(R.layout.open_as_layout).setTitle(R.string.open_as).show();
        dialog.findViewById(R.id.video).setOnClickListener(new OpenAsClickListener(item, activity, dialog, typeOfOpen));
        dialog.findViewById(R.id.audio).setOnClickListener(new OpenAsClickListener(item, activity, dialog, typeOfOpen));
        dialog.findViewById(R.id.image).setOnClickListener(new OpenAsClickListener(item, activity, dialog, typeOfOpen));
        dialog.findViewById(R.id.doc).setOnClickListener(new OpenAsClickListener(item, activity, dialog, typeOfOpen));
        dialog.findViewById(R.id.other).setOnClickListener(new OpenAsClickListener(item, activity, dialog, typeOfOpen));
    }

    /**
     * Handles one choice in the open-as dialog. The field named mimeType actually holds the
     * typeOfOpen value and is passed on only in the default branch.
     */
    private static class OpenAsClickListener implements View.OnClickListener {
        FileEntry2 item;
        Activity activity;
        AlertDialog dialog;
        String mimeType;
        public OpenAsClickListener(FileEntry2 item, Activity activity, AlertDialog dialog, String typeOfOpen) {
            this.item = item;
            this.activity = activity;
            this.dialog = dialog;
            this.mimeType = typeOfOpen;
        }

        @Override
        public void onClick(View v) {
            // The dialog is dismissed before any branch runs, so it closes whichever open call
            // follows.
            dialog.dismiss();
            switch (v.getId()) {
                case R.id.video: {
                    if (SettingsUtils.getUseVideo()) {
                        // Wraps the single item in a one-element list so openFileAt can be called
                        // with position 0.
                        ArrayList<FileEntry2> list = new ArrayList<>();
                        list.add(item);
                        openFileAt(list, 0, activity);
                    } else {
                        FileIntents.openFile(item, "video/*", activity);
                    }
                    break;
                }
                case R.id.audio: {
                    if (SettingsUtils.getUseAudio()) {
                        // The audio playlist is reset so that it holds only this entry, at index
                        // 0, when openAudio runs.
                        FileEntry entry = new FileEntry(item);
                        PlaylistManager.getInstance().clear();
                        PlaylistManager.getInstance().addItem(entry);
                        PlaylistManager.getInstance().setIndex(0);
                        openAudio(entry, activity);
                    } else {
                        FileIntents.openFile(item, "audio/*", activity);
                    }
                    break;
                }
                case R.id.image: {
                    if (SettingsUtils.getUseImage()) {
                        // TempFileStore is replaced with this single entry before openImage is
                        // called with position 0.
                        TempFileStore.clearItems();
                        ArrayList<FileEntry> list = new ArrayList<>();
                        list.add(new FileEntry(item));
                        TempFileStore.addItems(list);
                        openImage(item, activity, 0);
                    } else {
                        FileIntents.openFile(item, "image/*", activity);
                    }
                    break;
                }
                case R.id.doc: {
                    FileIntents.openFile(item, "text/*", activity);
                    break;
                }
                default: {
                    // "other" and any unrecognised view
                    FileIntents.openFile(item, "*/*", activity, false, mimeType);
                    break;
                }
            }
        }
    }

}
