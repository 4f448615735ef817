/*
 * Abstract list-adapter base that turns a tap on a file row into the right opening action, plus
 * static helpers that label storage folders from a path string. openItem checks the tapped entry's
 * type in a fixed order. APKs go to the fragment's installer. Videos, audio and images open
 * together with the other entries of the same type from getData, so the viewer can page through
 * them. Archives go either to the in-app unzip view or to an external opener. isAlreadySelected
 * reads the fragment's selection list, and the two static helpers use no adapter state.
 */
package unnamed;

import android.os.Environment;
import android.text.TextUtils;
import android.view.View;
import android.widget.CompoundButton;

import androidx.annotation.NonNull;

import com.blankj.utilcode.util.FileUtils;
import com.managertask.phoenix.R;

import filemanger.manager.iostudio.manager.SortedActivity;
import filemanger.manager.iostudio.manager.bean.FileEntry;
import filemanger.manager.iostudio.manager.utils.DiskUtils;
import filemanger.manager.iostudio.manager.utils.FileOpener;
import filemanger.manager.iostudio.manager.utils.FileOpener2;
import filemanger.manager.iostudio.manager.utils.FileIntents;
import filemanger.manager.iostudio.manager.utils.RateUtils;
import filemanger.manager.iostudio.manager.utils.SettingsUtils;
import filemanger.manager.iostudio.manager.utils.StorageFiles;
import filemanger.manager.iostudio.manager.view.UnzipController;

import java.util.ArrayList;
import java.util.List;

public  abstract class  BaseFileListAdapter extends BaseCleanerAdapter<FileEntry2>
    implements View.OnClickListener, View.OnLongClickListener,
    CompoundButton.OnCheckedChangeListener {

    /**
     * Host fragment that supplies the activity, selection list, selection-mode view and install
     * helper; every open path goes through it.
     */
    protected FileListFragment fragment;

    public BaseFileListAdapter(FileListFragment fragment) {
        this.fragment = fragment;
    }




    /**
     * Logs the open under one of two event groups, chosen by whether the path starts with the
     * public Download folder. Then it runs exactly one type branch and calls countLaunch after
     * whichever branch ran.
     */
    protected void openItem(FileEntry2 fileEntry) {

        Analytics.logEvent(fileEntry.getAbsolutePath().startsWith(getDownloadDir()) ? "DownloadManage" : "StorageFileManage", "OpenClick");
        if (StorageFiles.isApk(fileEntry.getAbsolutePath())) {
            fragment.getFragmentHelper().installApk(fileEntry.getAbsolutePath());
        } else if (StorageFiles.isVideo(fileEntry.getAbsolutePath())) {
            // Only videos from the current list are passed, so the start index is the tapped
            // entry's position among videos, not its row: rows [a.mp4, b.txt, c.mp4] with c tapped
            // give index 1.
            ArrayList<FileEntry2> videos = new ArrayList<>();

            for (FileEntry2 file : getData()) {
                if (StorageFiles.isVideo(file.getAbsolutePath())) {
                    videos.add(file);
                }
            }
            FileOpener2.openFileAt(videos, videos.indexOf(fileEntry), fragment.getActivity());
        } else if (StorageFiles.isAudio(fileEntry.getAbsolutePath())) {
            List<FileEntry2> data = getData();
            // Audio entries are wrapped in new FileEntry objects, so the tapped one is found again
            // by path among the wrappers rather than by identity.
            ArrayList<FileEntry> audios = new ArrayList<>();

            for (FileEntry2 file : data) {
                if (StorageFiles.isAudio(file.getAbsolutePath())) {
                    audios.add(new FileEntry(file));
                }
            }
            FileEntry selected = null;

            for (FileEntry f : audios) {
                if (f.getPath().equals(fileEntry.getAbsolutePath())) {
                    selected = f;
                    break;
                }
            }
            // If no wrapper's path matches, no player is opened.
            if (selected != null)
                FileOpener.openAudioList(audios, selected, fragment.getActivity());
        } else if (StorageFiles.isImage(fileEntry.getAbsolutePath())) {
            ArrayList<FileEntry> images = new ArrayList<>();

            for (FileEntry2 file : getData()) {
                if (StorageFiles.isImage(file.getAbsolutePath())) {
                    images.add(new FileEntry(file));
                }
            }
            // Stays 0 when no path matches, so the viewer then starts at the first image.
            int index = 0;

            for (FileEntry image : images) {
                if (image.getPath().equals(fileEntry.getAbsolutePath())) {
                    index = images.indexOf(image);
                    break;
                }
            }
            // The image list replaces whatever TempFileStore held before the viewer opens, and
            // index points into that staged list.
            TempFileStore.clearItems();
            TempFileStore.addItems(images);
            FileOpener2.openImage(fileEntry, fragment.getActivity(), index);
        } else if (StorageFiles.isArchive(fileEntry.getAbsolutePath())) {
            // Compressed archives use the in-app viewer only while the zip setting is on; those
            // under the recycle bin directory go to the generic opener with no MIME type instead.
            if (StorageFiles.isCompressed(fileEntry.getAbsolutePath()) && SettingsUtils.getUseZip()) {
                if (fileEntry.getAbsolutePath().startsWith(StorageFiles.getRecycleBinDirectory().getAbsolutePath())) {
                    FileOpener2.openFile(fileEntry, null, fragment.getActivity());
                } else {
                    openWithViewer(fragment.getSelectionModeView(), fileEntry);
                }
            } else {
                // Otherwise the archive's MIME type is passed, along with a flag that is true only
                // for archives that are not compressed.
                FileOpener2.openFile(fileEntry, StorageFiles.getMimeType(fileEntry.getAbsolutePath()),
                    fragment.getActivity(), !StorageFiles.isCompressed(fileEntry.getAbsolutePath()));
            }
        } else {
            FileOpener2.openFile(fileEntry, null, fragment.getActivity());
        }
        RateUtils.countLaunch();
    }

    /**
     * True when the entry is in the selection list by equals, or when any selected entry has the
     * same absolute path, so a different object for the same file still counts as selected.
     */
    protected boolean isAlreadySelected(FileEntry2 fileEntry2) {
        List<FileEntry2> selectedItems = fragment.getItems();


        if (selectedItems.contains(fileEntry2)) {
            return true;
        } else {
            for (FileEntry2 file : selectedItems) {

                if (TextUtils.equals(file.getAbsolutePath(), fileEntry2.getAbsolutePath())) {
                    return true;
                } else {
                    continue;
                }
            }
            return false;
        }
    }



    /**
     * Sets the viewer's output path to the archive's own path and logs its extension. It then
     * starts SortedActivity with type 13, code 4 and a one-element path list, the same extras
     * FavoriteAdapter sends for an archive.
     */
    public void openWithViewer(@NonNull UnzipController selectionModeView, FileEntry2 fileEntry) {
        selectionModeView.setOutputPath(fileEntry.getAbsolutePath());
        Analytics.logEvent("OpenFileFormat", FileUtils.getFileExtension(fileEntry.getAbsolutePath()));
        ArrayList<String> selectedFiles = new ArrayList<>();
        selectedFiles.add(fileEntry.getAbsolutePath());
        fragment.startActivity(FileIntents.createAppIntent(fragment.getContext(), SortedActivity.class).
            putExtra("type", 13).putExtra("code", 4).putStringArrayListExtra("list", selectedFiles));
    }

    /**
     * Absolute path of the shared public Downloads directory, used here only as a prefix test when
     * choosing the log event.
     */
    protected String getDownloadDir() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
    }




    // Icon of a well-known folder that lies directly in a storage root, or -1
    public static int getIconForPath(String filePath) {
        // A null or empty path gives -1 at once. Otherwise the name is matched case-sensitively,
        // and only when its parent is a storage root: /root/DCIM gives the DCIM icon,
        // /root/Photos/DCIM gives -1.
        if (!TextUtils.isEmpty(filePath)) {
            FileEntry2 fileEntry = new JavaFileEntry(filePath);

            if (DiskUtils.isStoragePath(fileEntry.getParentPath(), true)) {
                switch (fileEntry.getName()) {
                    case "Android":
                        return R.drawable.ic_icon_app_android;
                    case "DCIM":
                        return R.drawable.ic_icon_app_dcim;
                    case "Documents":
                        return R.drawable.ic_icon_app_documents;
                    case "Download":
                        return R.drawable.ic_icon_app_download;
                    case "Music":
                    // Music and Ringtones share one icon.
                    case "Ringtones":
                        return R.drawable.ic_icon_app_music;
                    case "Movies":
                        return R.drawable.ic_icon_app_movies;
                    case "Pictures":
                        return R.drawable.ic_icon_app_pictures;
                }
            }
        }
        return -1;
    }




    // Name of an entry two levels below a storage root's "Android" folder, otherwise empty
    public static String getRootFolderName(String filePath) {
        // Stays empty unless every check below passes.
        String emptyString = "";

        if (!TextUtils.isEmpty(filePath)) {
            FileEntry2 fileEntry = new JavaFileEntry(filePath);
            FileEntry2 parent = fileEntry.getParentFile();

            if (parent != null) {
                FileEntry2 rootFile = parent.getParentFile();

                // For /root/Android/data/pkg the parent is data, rootFile is Android and its
                // parent is the root, so the result is pkg; a grandparent with any other name
                // gives empty.
                if (rootFile != null && "Android".equals(rootFile.getName())) {
                    if (DiskUtils.isStoragePath(rootFile.getParentPath(), true)) {
                        emptyString = fileEntry.getName();
                    }
                }
            }
        }
        return emptyString;
    }


}
