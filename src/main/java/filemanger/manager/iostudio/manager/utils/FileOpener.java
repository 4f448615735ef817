package filemanger.manager.iostudio.manager.utils;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.inshot.inplayer.bean.VideoPlayListBean;
import com.inshot.xplayer.activities.PlayerActivity;

import filemanger.manager.iostudio.manager.R;
import filemanger.manager.iostudio.manager.bean.FileEntry;
import filemanger.manager.iostudio.manager.func.video.PlayQueue;
import filemanger.manager.iostudio.manager.func.video.audio.AudioPlayActivity;
import filemanger.manager.iostudio.manager.func.video.audio.PlaylistManager;
import filemanger.manager.iostudio.manager.func.video.image.ImageActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import unnamed.Analytics;
import unnamed.JavaFileEntry;
import unnamed.TempFileStore;
import unnamed.VersionUtil;

public class FileOpener {

    /**
     * A negative index does nothing; an index past the end of list throws from list.get.
     */
    public static void openMediaAt(List<FileEntry> list, int index, Activity activity) {
        if (index < 0) return;
        final File file = list.get(index).source.getFile();
        // Only the path's extension decides the in-app player; the else branch asks for a video
        // MIME type whatever the extension.
        if (SettingsUtils.getUseVideo() && StorageFiles.hasVideoExtension(file.getAbsolutePath())) {
            Analytics.logEvent("OpenFileFormat", com.blankj.utilcode.util.FileUtils.getFileExtension(file));
            Intent intent = new Intent(activity, PlayerActivity.class);

            // Cleared first so the queue holds exactly this list, in the same order, which keeps
            // index pointing at the clicked entry.
            PlayQueue.getInstance().clear();
            PlayQueue.getInstance().addToQueue(toPlayList(list));
            // The start index travels under this extra key, the same key openFileAt uses.
            intent.putExtra("usk31vfX", index);
            activity.startActivity(intent);
        } else {
            String mimeType = StorageFiles.getVideoMimeType(file.getAbsolutePath());
            Pair<String , String > saved = SettingsUtils.loadRecord(mimeType);
            // The saved pair is used only while its first value is an installed package name;
            // otherwise the system chooser route is taken.
            if (saved != null && VersionUtil.isPackageInstalled(activity, saved.first)) {
                FileIntents.openFileWithComponent(file, mimeType, saved.first, saved.second , activity);
            } else {
                FileIntents.openFile(file, mimeType, activity);
            }
        }
    }

    /**
     * Same flow as openMediaAt but for plain File lists, whose play list beans carry nothing from
     * entry metadata.
     */
    public static void openFileAt(List<File> list, int index, Activity activity) {
        if (index < 0) return;
        final File file = list.get(index);

        if (SettingsUtils.getUseVideo() && StorageFiles.hasVideoExtension(file.getAbsolutePath())) {
            Analytics.logEvent("OpenFileFormat", com.blankj.utilcode.util.FileUtils.getFileExtension(file));
            Intent intent = new Intent(activity, PlayerActivity.class);

            PlayQueue.getInstance().clear();
            PlayQueue.getInstance().addToQueue(toPlayListFromFiles(list));
            intent.putExtra("usk31vfX", index);
            activity.startActivity(intent);
        } else {
            String mimeType = StorageFiles.getVideoMimeType(file.getAbsolutePath());
            Pair<String,String> saved = SettingsUtils.loadRecord(mimeType);
            if (saved != null && VersionUtil.isPackageInstalled(activity, saved.first)) {

                FileIntents.openFileWithComponent(file, mimeType, saved.first, saved.second, activity);
                return;
            } else {
                FileIntents.openFile(file, StorageFiles.getVideoMimeType(file.getAbsolutePath()), activity);

            }


        }
    }

    /**
     * Builds one bean per entry in list order, so positions match the index passed to the player.
     */
    private static ArrayList<VideoPlayListBean> toPlayList(List<FileEntry> list) {
        ArrayList<VideoPlayListBean> listBeans = new ArrayList<>();

        for (FileEntry fileEntry : list) {
            VideoPlayListBean bean = new VideoPlayListBean();
            bean.c = fileEntry.getName();
            bean.a = fileEntry.source.getAbsolutePath();

            // Without metadata, the duration stays at the bean's default; meta.size holds the
            // video duration.
            if (fileEntry.meta != null) {
                bean.b = fileEntry.meta.size;
            }

            listBeans.add(bean);
        }
        return listBeans;
    }

    private static ArrayList<VideoPlayListBean> toPlayListFromFiles(List<File> list) {
        ArrayList<VideoPlayListBean> listBeans = new ArrayList<>();

        for (File file : list) {
            VideoPlayListBean bean = new VideoPlayListBean();
            bean.c = file.getName();
            bean.a = file.getAbsolutePath();
            listBeans.add(bean);
        }
        return listBeans;
    }

    /**
     * With in-app audio on, file becomes the current item of a playlist rebuilt from list;
     * otherwise it opens externally through file.source.
     */
    public static void openAudioList(List<FileEntry> list, FileEntry file, Activity activity) {
        if (SettingsUtils.getUseAudio()) {
            if (file.source != null) {
                // The extension for analytics comes from the source path when there is one, else
                // from the uri path.
                Analytics.logEvent("OpenFileFormat", com.blankj.utilcode.util.FileUtils.getFileExtension(file.source.getAbsolutePath()));

            } else if (file.uri != null) {
                Analytics.logEvent("OpenFileFormat", com.blankj.utilcode.util.FileUtils.getFileExtension(file.uri.getPath()));

            }
            PlaylistManager.getInstance().clear();
            if (list != null) {
                PlaylistManager.getInstance().addItems(list);
            }
            // Makes sure the playlist holds file even when list is null or lacks it, before it is
            // made the current item.
            if (!PlaylistManager.getInstance().containsPath(file.getPath())) {
                PlaylistManager.getInstance().addItem(file);
            }

            PlaylistManager.getInstance().setCurrentItem(file);
            AudioPlayActivity.start(activity, file);
        } else {
            String mimeType = StorageFiles.getAudioMimeType(file.getPath());
            Pair<String, String> result = SettingsUtils.loadRecord(mimeType);
            if (result != null && VersionUtil.isPackageInstalled(activity, result.first)) {
                FileIntents.openFileWithComponent(file.source, mimeType, result.first, result.second, activity);
            } else {
                FileIntents.openFile(file.source, mimeType, activity);
            }
        }

    }

    /**
     * In-app, file only supplies the logged extension and index is passed on; the dialog below
     * fills TempFileStore with one entry and passes 0.
     */
    public static void openImage(File file, Activity activity, int index) {
        if (SettingsUtils.getUseImage()) {
            Analytics.logEvent("OpenFileFormat", com.blankj.utilcode.util.FileUtils.getFileExtension(file));
            ImageActivity.start(activity, index);
        } else {
            String mimeType = StorageFiles.getImageMimeType(file.getAbsolutePath());
            Pair<String, String> result = SettingsUtils.loadRecord(mimeType);
            if (result != null && VersionUtil.isPackageInstalled(activity, result.first)) {
                FileIntents.openFileWithComponent(file, mimeType, result.first, result.second, activity);
            } else {
                FileIntents.openFile(file, mimeType, activity);
            }
        }

    }

    /**
     * Returns silently when the activity is null, finishing or destroyed; a null or empty mime is
     * guessed from the path.
     */
    public static void openFileWithMime(@NonNull File file, String mime, Activity activity) {
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            return;
        }

        String mimeType;
        if (TextUtils.isEmpty(mime)) {
            mimeType = StorageFiles.getMimeType(file.getAbsolutePath());
        } else {
            mimeType = mime;
        }

        if (mimeType == null) {
            if (MediaUtils.isDocument(file.getAbsolutePath())) {
                mimeType = "text/*";
            } else {
                if ("7z".equals(com.blankj.utilcode.util.FileUtils.getFileExtension(file))) {
                    mimeType = "application/x-7z-compressed";

                } else if (StorageFiles.isArchive(file.getAbsolutePath())) {
                    mimeType = "application/zip";

                } else {
                    mimeType = "*/*";
                }

            }

        }

        // A wildcard type, guessed or passed in, never goes to the saved-app lookup; the user
        // picks a type in the dialog instead.
        if ("*/*".equals(mimeType)) {
            showOpenAsDialog(activity, file);
        } else {
            Pair<String, String> result = SettingsUtils.loadRecord(mimeType);
            if (result != null && VersionUtil.isPackageInstalled(activity, result.first)) {
                FileIntents.openFileWithComponent(file, mimeType, result.first, result.second, activity);
            } else {
                FileIntents.openFile(file, mimeType, activity);
            }
        }


    }

    public static void showOpenAsDialog(final Activity activity, final File file) {
        // The views are looked up after show(), since that is when the layout set by resource id
        // is inflated; before it findViewById returns null.
        AlertDialog dialog = (new AlertDialog.Builder(activity)).setView(R.layout.open_as_layout).setTitle(R.string.open_as).show();
        // One listener serves all five buttons and tells them apart by view id.
        DialogClickListener clickListener = new DialogClickListener(file, activity, dialog);
        dialog.findViewById(R.id.video).setOnClickListener(clickListener);
        dialog.findViewById(R.id.audio).setOnClickListener(clickListener);
        dialog.findViewById(R.id.image).setOnClickListener(clickListener);
        dialog.findViewById(R.id.doc).setOnClickListener(clickListener);
        dialog.findViewById(R.id.other).setOnClickListener(clickListener);
    }

    private static class DialogClickListener implements View.OnClickListener {
        File file;

        Activity activity;

        AlertDialog dialog;

        private DialogClickListener(File file, Activity activity, AlertDialog dialog) {
            this.file = file;
            this.activity = activity;
            this.dialog = dialog;
        }

        @Override
        public void onClick(View v) {
            // Dismissed first, so the dialog closes whichever route is then taken.
            dialog.dismiss();

            switch (v.getId()) {
                case R.id.audio:
                    if (SettingsUtils.getUseAudio()) {
                        FileEntry fileEntry = new FileEntry(new JavaFileEntry(file));
                        PlaylistManager.getInstance().clear();
                        PlaylistManager.getInstance().addItem(fileEntry);
                        // openAudioList clears the playlist again and re-adds fileEntry through
                        // its containsPath check, so the final playlist holds just this entry.
                        PlaylistManager.getInstance().setIndex(0);
                        FileOpener.openAudioList(null, fileEntry, activity);
                    } else {
                        // Each external branch forces the type the user chose, so outside apps see
                        // it instead of a guessed type.
                        FileIntents.openFile(file, "audio/*", activity);
                    }
                    break;

                case R.id.image:
                    if (SettingsUtils.getUseImage()) {
                        TempFileStore.clearItems();
                        ArrayList<FileEntry> list = new ArrayList<>();
                        list.add(new FileEntry(new JavaFileEntry(file)));
                        TempFileStore.addItems(list);
                        FileOpener.openImage(file, activity, 0);
                    } else {
                        FileIntents.openFile(file, "image/*", activity);
                    }
                    break;

                case R.id.video:
                    if (SettingsUtils.getUseVideo()) {
                        ArrayList list = new ArrayList();
                        list.add(file);
                        FileOpener.openFileAt(list, 0, activity);
                    } else {
                        FileIntents.openFile(file, "video/*", activity);
                    }
                    break;

                case R.id.doc:
                    FileIntents.openFile(file, "text/*", activity);
                    break;
                // Covers the other button and any id not listed above.
                default:
                    FileIntents.openFile(file, "*/*", activity);

            }


        }
    }

}
