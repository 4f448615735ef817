/*
 * Opens entries from a USB file listing according to their file type, as the shared base for
 * adapters over a `UsbExploreFragment`. For a video, audio or image file it first gathers every
 * entry of that same kind from the adapter's data, so the viewer gets a list and a start position.
 * Archives go either to an external opener or to `SortedActivity` through the fragment's search
 * helper. A name with no usable extension opens a dialog where the user picks the type. The
 * fragment reference and the `selectable` flag are kept for subclasses.
 */
package unnamed;

import android.text.TextUtils;
import android.view.View;
import android.widget.CompoundButton;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.managertask.phoenix.R;

import filemanger.manager.iostudio.manager.SortedActivity;
import filemanger.manager.iostudio.manager.bean.FileEntry;
import filemanger.manager.iostudio.manager.func.video.audio.PlaylistManager;
import filemanger.manager.iostudio.manager.utils.FileOpener2;
import filemanger.manager.iostudio.manager.utils.FileIntents;
import filemanger.manager.iostudio.manager.utils.StorageFiles;
import filemanger.manager.iostudio.manager.view.UnzipController;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseUsbFileAdapter extends BaseCleanerAdapter<FileEntry2>
        implements View.OnClickListener, View.OnLongClickListener, CompoundButton.OnCheckedChangeListener {

    protected boolean selectable;
    protected UsbExploreFragment fragment;

    /**
     * An entry counts as present if the fragment's list holds an equal object, or failing that any
     * entry with the same absolute path. So a separate `FileEntry2` instance for the same file
     * still matches. `TextUtils.equals` treats two null paths as equal.
     */
    protected boolean containsFile(FileEntry2 fileEntry){
        List<FileEntry2> items = fragment.getItems();
        if(items.contains(fileEntry)){
            return true;
        }
        for(FileEntry2 p : items){
            if(TextUtils.equals(p.getAbsolutePath(), fileEntry.getAbsolutePath())){
                return true;
            }
        }
        return false;
    }

    public BaseUsbFileAdapter(UsbExploreFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * Checks the name in a fixed order: apk, video, audio, image, archive, then the fallback. The
     * first match wins, so a name matching two checks takes the earlier branch.
     */
    protected void openItem(FileEntry2 file) {
        if (StorageFiles.isApk(file.getName())) {
            fragment.getActivityResultHelper().installApk(file.getAbsolutePath());
        } else if (StorageFiles.isVideo(file.getName())) {
            // The video list keeps the adapter's order. The start index comes from `indexOf`,
            // which uses `equals`; a file missing from `getData()` gives -1.
            ArrayList<FileEntry2> videoFiles = new ArrayList<>();
            for (FileEntry2 p : getData()) {
                if (StorageFiles.isVideo(p.getName())) {
                    videoFiles.add(p);
                }
            }
            FileOpener2.openFileAt(videoFiles, videoFiles.indexOf(file), fragment.getActivity());
        } else if (StorageFiles.isAudio(file.getName())) {
            // The shared playlist is emptied and refilled with only this folder's audio files.
            // Each one is wrapped in a new `FileEntry`, so the clicked file is found again below
            // by path rather than by identity.
            PlaylistManager.getInstance().clear();
            for (FileEntry2 p : getData()) {
                if (StorageFiles.isAudio(p.getName())) {
                    PlaylistManager.getInstance().addItem(new FileEntry(p));
                }
            }
            FileEntry targetFile = null;
            for (FileEntry p : PlaylistManager.getInstance().copyItems()) {
                if (p.getPath().equals(file.getAbsolutePath())) {
                    targetFile = p;
                    break;
                }
            }
            // When no playlist entry has the clicked path, nothing is opened and the playlist
            // stays refilled.
            if (targetFile != null) {
                PlaylistManager.getInstance().setIndex(PlaylistManager.getInstance().copyItems().indexOf(targetFile));
                FileOpener2.openAudio(targetFile, fragment.getActivity());
            }
        } else if (StorageFiles.isImage(file.getName())) {
            ArrayList<FileEntry> files = new ArrayList<>();
            for (FileEntry2 p : getData()) {
                if (StorageFiles.isImage(p.getName())) {
                    files.add(new FileEntry(p));
                }
            }
            // The position stays 0 if no wrapped image has the clicked path. `TempFileStore` is
            // cleared before the new list is added, so images from an earlier open are not mixed
            // in.
            int pos = 0;
            for (FileEntry p : files) {
                if (p.getPath().equals(file.getAbsolutePath())) {
                    pos = files.indexOf(p);
                    break;
                }
            }
            TempFileStore.clearItems();
            TempFileStore.addItems(files);
            FileOpener2.openImage(file, fragment.getActivity(), pos);
        } else if (StorageFiles.isArchive(file.getName())) {
            String suffix = StorageFiles.getExtension(file.getName());
            // Only 7z, rar and jar go to `openFile` with a MIME type and `true`. Any other archive
            // extension goes to `openFolderSorted`.
            if ("7z".equalsIgnoreCase(suffix) || "rar".equalsIgnoreCase(suffix) || "jar".equalsIgnoreCase(suffix)) {
                FileOpener2.openFile(file, StorageFiles.getMimeType(file.getName()), fragment.getActivity(), true);
            } else {
                openFolderSorted(fragment.getSearchHelper(), file);
            }
        } else {
            String fileName = file.getName();
            // A dot that is present but not first counts as an extension. For example, "notes.txt"
            // opens directly with a null MIME type, while ".nomedia" and "README" both go to the
            // dialog.
            if (fileName.contains(".") && !fileName.startsWith(".")) {
                FileOpener2.openFile(file, null, fragment.getActivity());
            } else {
                // No extension: let the user choose how to open it
                showOpenAsDialog(file);
            }
        }
    }

    /**
     * Points the controller's output path at the archive itself, then starts `SortedActivity` with
     * type 13, code 4 and a one-element path list. These extras are passed as literal values.
     */
    public void openFolderSorted(@NonNull UnzipController unzipController, FileEntry2 entry) {
        unzipController.setOutputPath(entry.getAbsolutePath());
        ArrayList<String> list = new ArrayList<>();
        list.add(entry.getAbsolutePath());
        fragment.startActivity(
                FileIntents.createAppIntent(fragment.getContext(), SortedActivity.class)
                        .putExtra("type", 13)
                        .putExtra("code", 4)
                        .putStringArrayListExtra("list", list));
    }

    /**
     * The buttons are looked up only after `show()`, because the dialog's content view is not
     * inflated before then.
     */
    private void showOpenAsDialog(FileEntry2 data) {
        AlertDialog dialog = new AlertDialog.Builder(fragment.getContext())
                .setView(R.layout.open_as_layout)
                .setTitle(R.string.open_as)
                .show();
        dialog.findViewById(R.id.video).setOnClickListener(new OpenAsClickListener(data, fragment, dialog));
        dialog.findViewById(R.id.audio).setOnClickListener(new OpenAsClickListener(data, fragment, dialog));
        dialog.findViewById(com.obrobex.rate.R.id.image).setOnClickListener(new OpenAsClickListener(data, fragment, dialog));
        dialog.findViewById(R.id.doc).setOnClickListener(new OpenAsClickListener(data, fragment, dialog));
        dialog.findViewById(R.id.other).setOnClickListener(new OpenAsClickListener(data, fragment, dialog));
    }

    /**
     * Every dialog button gets its own listener holding the same entry, fragment and dialog. The
     * listener dismisses the dialog first, then opens the entry as the type of the clicked button.
     */
    static class OpenAsClickListener implements View.OnClickListener {
        FileEntry2 item;
        Fragment fragment;
        AlertDialog dialog;

        public OpenAsClickListener(FileEntry2 item, Fragment fragment, AlertDialog dialog) {
            this.item = item;
            this.fragment = fragment;
            this.dialog = dialog;
        }

        @Override
        public void onClick(View v) {
            dialog.dismiss();
            switch (v.getId()) {
                // Opens a one-item video list at index 0.
                case R.id.video:
                    ArrayList<FileEntry2> items = new ArrayList<>();
                    items.add(item);
                    FileOpener2.openFileAt(items, 0, fragment.getActivity());
                    break;
                // Replaces the whole shared playlist with just this file and starts at index 0.
                case R.id.audio:
                    FileEntry targetFile = new FileEntry(item);
                    PlaylistManager.getInstance().clear();
                    PlaylistManager.getInstance().addItem(targetFile);
                    PlaylistManager.getInstance().setIndex(0);
                    FileOpener2.openAudio(targetFile, fragment.getActivity());
                    break;
                case com.obrobex.rate.R.id.image:
                    // `TempFileStore` now holds only this image, matching position 0 passed to
                    // `openImage`.
                    TempFileStore.clearItems();
                    ArrayList<FileEntry> imgs = new ArrayList<>();
                    imgs.add(new FileEntry(item));
                    TempFileStore.addItems(imgs);
                    FileOpener2.openImage(item, fragment.getActivity(), 0);
                    break;
                case R.id.doc:
                    FileIntents.openFile(item, "text/*", fragment.getActivity());
                    break;
                // The "other" button, and any id not listed above, opens with the wildcard MIME
                // type.
                default:
                    FileIntents.openFile(item, "*/*", fragment.getActivity());
                    break;
            }
        }
    }
}
