/*
 * Builds and shows the app's "properties" dialogs for files, content URIs, storage entries and
 * multi-selections, plus a feedback dialog. Each property dialog inflates the same property
 * layout, hides rows that don't apply, and fills cheap fields on the calling thread. Slow lookups
 * (size, duration, resolution, folder contents, MediaStore queries) go to MyApplication's
 * background runner, and their results are posted back through runOnMainThread into views captured
 * as finals. The dialog is shown at once, so those rows fill in after it appears.
 * showPagePropertiesFeedback wraps a page tag in a FeedbackMessageSource for showFeedbackDialog,
 * which inflates through inflateViewSafely and keeps submit disabled while the text box is empty.
 */
package filemanger.manager.iostudio.manager.utils;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.documentfile.provider.DocumentFile;

import com.blankj.utilcode.util.FileUtils;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import filemanger.manager.iostudio.manager.MyApplication;
import filemanger.manager.iostudio.manager.R;
import filemanger.manager.iostudio.manager.bean.FileEntry;

import java.io.File;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import unnamed.VersionUtil;
import unnamed.ToastHelper;
import unnamed.FeedbackUtils;
import unnamed.FileEntry2;
import unnamed.JavaFileEntry;
import unnamed.HideFileDb;
import unnamed.RecycleBin;

/**
 * Only static helpers; the class keeps no fields, so all state lives in the views and entries
 * captured by each call's runnables.
 */
public class PropertyDialogs {
    /**
     * Opens the feedback dialog with an extra "page:<str>" message, or with no extra message when
     * str is null or empty; no cancel listener is passed.
     */
    public static void showPagePropertiesFeedback(Activity activity, String str) {
        FeedbackMessageSource messageSource = new FeedbackMessageSource() {
            @Override
            public String getFeedbackExMessage() {
                return toPageTag(str);
            }
        };
        // The source is asked once here only to test for null; showFeedbackDialog asks it again at
        // submit time. Example: str "home" gives "page:home", while str "" makes toPageTag return
        // null, so a null source is passed.
        showFeedbackDialog(activity, messageSource.getFeedbackExMessage() == null ? null : messageSource, null);
    }

    /**
     * Returns null for null or empty input, which callers read as "no extra message".
     */
    private static String toPageTag(String str) {
        if (!TextUtils.isEmpty(str)) {
            return "page:" + str;
        }
        return null;
    }

    /**
     * Shows view in a bottom sheet and returns the shown dialog, or null without showing anything
     * when activity or view is null.
     */
    public static BottomSheetDialog showBottomSheet(Activity activity, View view, DialogInterface.OnDismissListener onDismissListener) {
        if (activity == null || view == null) {
            return null;
        }
        BottomSheetDialog dialog = new BottomSheetDialog(activity);
        dialog.setContentView(view);
        // After setContentView the view's parent is the sheet container inside the dialog's
        // CoordinatorLayout; BottomSheetBehavior.from needs that container, since it throws for a
        // view whose params carry no bottom sheet behavior.
        View parent = (View) view.getParent();
        BottomSheetBehavior behavior = BottomSheetBehavior.from(parent);
        // A 0 measure spec is UNSPECIFIED with size 0, so the view reports its natural height;
        // using that as peek height makes the sheet open with all of the content in view instead
        // of the default peek.
        view.measure(0, 0);
        behavior.setPeekHeight(view.getMeasuredHeight());
        // The cast holds because the container's parent is a CoordinatorLayout; the changed
        // gravity only takes effect once the params are set back on the view.
        CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) parent.getLayoutParams();
        layoutParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        parent.setLayoutParams(layoutParams);
        // A null listener is accepted and simply means no dismiss callback.
        dialog.setOnDismissListener(onDismissListener);
        dialog.show();
        return dialog;
    }

    /**
     * Properties for a FileEntry; a null entry returns without showing anything.
     */
    public static void showFileProperties(Context context, final FileEntry fileEntry) {
        if (fileEntry == null) {
            return;
        }
        // Recycle-bin membership is a plain path-prefix test; it decides whether the location row
        // shows the pre-deletion folder.
        boolean inRecycleBin = fileEntry.getPath().startsWith(StorageFiles.getRecycleBinDirectory().getAbsolutePath());
        final View viewInflate = LayoutInflater.from(context).inflate(R.layout.layout_property_music, null, false);
        ((TextView) viewInflate.findViewById(R.id.value_name)).setText(fileEntry.getName());
        ((TextView) viewInflate.findViewById(R.id.value_location)).setText(new File(fileEntry.getPath()).getParent());
        // A zero length means the size is unknown and has to be looked up off the main thread.
        if (fileEntry.getLength() == 0) {
            // The spinner stays visible until the background size lookup posts its result.
            viewInflate.findViewById(R.id.progress_size).setVisibility(View.VISIBLE);
            MyApplication.getInstance().runInBackground(new Runnable() {
                @Override // java.lang.Runnable
                public final void run() {
                    // Runs off the main thread; the result is a byte count that the posted
                    // runnable formats.
                    final long size = DocumentUriHelper.getFileSize(fileEntry.getPath());
                    MyApplication.getInstance().runOnMainThread(new Runnable() {
                        @Override // java.lang.Runnable
                        public final void run() {
                            // The size text is "<formatted size> (<raw count> bytes)", with the
                            // raw count grouped in US style whatever the app locale; for example
                            // 1536 bytes shows its raw part as "1,536".
                            viewInflate.findViewById(R.id.progress_size).setVisibility(View.GONE);
                            ((TextView) viewInflate.findViewById(R.id.value_size)).setText(String.format(MyApplication.getInstance().getLocale(), "%s (%s bytes)", VersionUtil.formatSize(size), NumberFormat.getNumberInstance(Locale.US).format(size)));
                        }
                    });
                }
            });
        } else {
            ((TextView) viewInflate.findViewById(R.id.value_size)).setText(String.format(MyApplication.getInstance().getLocale(), "%s (%s bytes)", VersionUtil.formatSize(fileEntry.getLength()), NumberFormat.getNumberInstance(Locale.US).format(fileEntry.getLength())));
        }
        ((TextView) viewInflate.findViewById(R.id.value_date)).setText(DateFormat.getDateTimeInstance().format(new Date(fileEntry.getLastModified())));
        // The value_length row holds a play duration, not a byte length.
        final TextView textView = viewInflate.findViewById(R.id.value_length);
        // meta.size acts as a cached duration; it is written with the duration result below, not a
        // file size.
        FileEntry.FileMeta fileMeta = fileEntry.meta;
        // A missing meta or a non-positive cached value triggers a fresh lookup, so a duration of
        // 0 is looked up again on every opening.
        if (fileMeta == null || fileMeta.size <= 0) {
            MyApplication.getInstance().runInBackground(new Runnable() {
                @Override // java.lang.Runnable
                public final void run() {
                    // The duration lookup runs for any path, not only videos.
                    final long videoDuration = MediaUtils.getVideoDuration(fileEntry.getPath());
                    // The result is stored on the entry from the background thread, so a later
                    // dialog for the same entry with a positive duration takes the cached branch.
                    if (fileEntry.meta == null) {
                        fileEntry.meta = new FileEntry.FileMeta();
                    }
                    fileEntry.meta.size = videoDuration;
                    MyApplication.getInstance().runOnMainThread(new Runnable() {
                        @Override // java.lang.Runnable
                        public final void run() {
                            // Skips the update when the view reports no context.
                            if (textView.getContext() != null) {
                                textView.setText(FeedbackUtils.formatDuration(videoDuration));
                            }
                        }
                    });
                }
            });
        } else {
            // A cached positive duration is shown directly with no background work.
            textView.setText(FeedbackUtils.formatDuration(fileMeta.size));
        }
        // Overwrites the location written from the path a few lines above, so this branch decides
        // what the row finally shows.
        final TextView textView3 = viewInflate.findViewById(R.id.value_location);
        if (inRecycleBin) {
            // toOriginalPath maps the recycle-bin path back to where the file lived, and the row
            // shows that original parent folder.
            String originalPath = RecycleBin.getInstance().toOriginalPath(fileEntry.getPath());
            textView3.setText(new File(originalPath).getParent());
        } else {
            // Outside the recycle bin the row shows the parent path reported by the entry's
            // source.
            textView3.setText(fileEntry.source.getParentPath());
        }
        // Copies whatever the location row currently shows (a folder, not the file's own path),
        // using the same text as clip label and content; "clipboard" is the system clipboard
        // service name.
        viewInflate.findViewById(R.id.copy_path).setOnClickListener(new View.OnClickListener() {
            @Override // android.view.View.OnClickListener
            public final void onClick(View view) {
                ((ClipboardManager) view.getContext().getSystemService("clipboard")).setPrimaryClip(ClipData.newPlainText(textView3.getText(), textView3.getText()));
                ToastHelper.show(R.string.copy_des);
            }
        });
        ((TextView) viewInflate.findViewById(R.id.value_hidden)).setText(fileEntry.getName().startsWith(".") ? R.string.yes : R.string.no);
        // This dialog never shows a resolution, even for images or videos.
        viewInflate.findViewById(R.id.resolution_layout).setVisibility(View.GONE);
        // Permissions come from the source; when it is neither readable nor writable, no branch
        // matches and the row keeps the layout's default text.
        final TextView textView5 = viewInflate.findViewById(R.id.value_perm);
        if (fileEntry.source.canWrite() && fileEntry.source.canRead()) {
            textView5.setText("r/w");
        } else if (fileEntry.source.canRead()) {
            textView5.setText("r");
        } else if (fileEntry.source.canWrite()) {
            textView5.setText("w");
        }
        // Shown right away; the OK button has no listener and only dismisses, while the background
        // tasks above may still be filling rows.
        new AlertDialog.Builder(context).setTitle(R.string.properties).setView(viewInflate).setPositiveButton(R.string.ok, null).show();
    }

    /**
     * Properties for a content URI; name, folder and type are derived from the URI's decoded path,
     * and size and date come from a resolver query.
     */
    public static void showUriProperties(final Context context, final Uri uri) {
        if (uri == null) {
            return;
        }
        final View viewInflate = LayoutInflater.from(context).inflate(R.layout.layout_property_music, null, false);
        // The decoded path drives everything else; for example an encoded path "/a%20b/c.jpg"
        // decodes to "/a b/c.jpg", giving name "c.jpg".
        String decodedPath = Uri.decode(uri.getEncodedPath());
        final String name = FileUtils.getFileName(decodedPath);
        ((TextView) viewInflate.findViewById(R.id.value_name)).setText(name);
        ((TextView) viewInflate.findViewById(R.id.value_location)).setText(FileUtils.getDirName(decodedPath));
        // A URI has no copyable path or permission info here, so both rows are hidden.
        viewInflate.findViewById(R.id.copy_path).setVisibility(View.GONE);
        viewInflate.findViewById(R.id.perm_layout).setVisibility(View.GONE);
        // Without a file name the hidden-file row can't be decided, so it is hidden rather than
        // left blank.
        if (name == null) {
            viewInflate.findViewById(R.id.hidden_layout).setVisibility(View.GONE);
        } else {
            ((TextView) viewInflate.findViewById(R.id.value_hidden)).setText(name.startsWith(".") ? R.string.yes : R.string.no);
        }
        final ContentResolver contentResolver = context.getContentResolver();
        // The spinner is shown for all three branches below; each branch's posted runnable hides
        // it.
        viewInflate.findViewById(R.id.progress_size).setVisibility(View.VISIBLE);
        final TextView sizeTv = viewInflate.findViewById(R.id.value_size);
        final TextView textView = viewInflate.findViewById(R.id.value_date);
        // The type test on the decoded path picks one of three branches: images add a resolution,
        // audio adds a duration, and any other type shows only size and date.
        if (MediaUtils.isImage(decodedPath)) {
            viewInflate.findViewById(R.id.length_layout).setVisibility(View.GONE);
            final TextView textView2 = viewInflate.findViewById(R.id.value_resolution);
            MyApplication.getInstance().runInBackground(new Runnable() {
                @Override // java.lang.Runnable
                public final void run() {
                    long size = 0;
                    String resolution = null;
                    long dateModified = 0;
                    try {
                        // Queries only _size and date_modified; a missing column (index -1) or an
                        // empty cursor leaves the value at 0, which the UI shows as 0 bytes or as
                        // the unknown date.
                        Cursor cursorQuery = contentResolver.query(uri, new String[]{"_size", "date_modified"}, null, null, null);
                        if (cursorQuery != null && cursorQuery.moveToFirst()) {
                            if (cursorQuery.getColumnIndex("_size") >= 0) {
                                size = cursorQuery.getLong(cursorQuery.getColumnIndex("_size"));
                            } else {
                                size = 0;
                            }
                            if (cursorQuery.getColumnIndex("date_modified") >= 0) {
                                dateModified = cursorQuery.getLong(cursorQuery.getColumnIndex("date_modified"));
                            } else {
                                dateModified = 0;
                            }
                        } else {
                            dateModified = 0;
                        }
                        // The cursor is closed before the slow bitmap decode.
                        StreamUtils.closeQuietly(cursorQuery);
                        // The bitmap is decoded fully only to read its width and height. If
                        // decoding fails, the catch leaves the resolution null; size and date
                        // have already been read.
                        Bitmap bitmap = MediaStore.Images.Media.getBitmap(contentResolver, uri);
                        // Gives text such as "1920 x 1080"; any exception from the query or decode
                        // lands in the catch and leaves resolution null.
                        resolution = bitmap.getWidth() + " x " + bitmap.getHeight();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Copies into finals so the main-thread runnable can capture them; size and
                    // date keep whatever was read before any exception.
                    final long finalSize = size;
                    final long finalDateModified = dateModified;
                    final String finalResolution = resolution;
                    MyApplication.getInstance().runOnMainThread(new Runnable() {
                        @Override // java.lang.Runnable
                        public final void run() {
                            viewInflate.findViewById(R.id.progress_size).setVisibility(View.GONE);
                            sizeTv.setText(String.format(MyApplication.getInstance().getLocale(), "%s (%s bytes)", VersionUtil.formatSize(finalSize), NumberFormat.getNumberInstance(Locale.US).format(finalSize)));
                            // MediaStore's date_modified is in seconds, so it is scaled to the
                            // milliseconds that Date expects.
                            textView.setText(finalDateModified == 0 ? context.getString(R.string.unknown) : DateFormat.getDateTimeInstance().format(new Date(finalDateModified * 1000L)));
                            // A null resolution, from a failed decode or query, shows the unknown
                            // string.
                            textView2.setText(finalResolution == null ? context.getString(R.string.unknown) : finalResolution);
                        }
                    });
                }
            });
        } else if (MediaUtils.isAudio(decodedPath)) {
            // Audio hides the resolution row and fills the length row instead.
            viewInflate.findViewById(R.id.resolution_layout).setVisibility(View.GONE);
            final TextView textView3 = viewInflate.findViewById(R.id.value_length);
            MyApplication.getInstance().runInBackground(new Runnable() {
                @Override // java.lang.Runnable
                public final void run() {
                    // The duration is read before and apart from the query, so a failed query
                    // still leaves a duration to show.
                    final long mediaDurationFromUri = MediaUtils.getMediaDurationFromUri(context, uri);
                    long size = 0;
                    long dateModified = 0;
                    try {
                        // Same projection and zero defaults as the image branch.
                        Cursor cursorQuery = contentResolver.query(uri, new String[]{"_size", "date_modified"}, null, null, null);
                        if (cursorQuery != null && cursorQuery.moveToFirst()) {
                            if (cursorQuery.getColumnIndex("_size") >= 0) {
                                size = cursorQuery.getLong(cursorQuery.getColumnIndex("_size"));
                            } else {
                                size = 0;
                            }
                            if (cursorQuery.getColumnIndex("date_modified") >= 0) {
                                dateModified = cursorQuery.getLong(cursorQuery.getColumnIndex("date_modified"));
                            } else {
                                dateModified = 0;
                            }
                        } else {
                            dateModified = 0;
                        }
                        StreamUtils.closeQuietly(cursorQuery);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Copies into finals for capture by the main-thread runnable.
                    final long finalSize = size;
                    final long finalDateModified = dateModified;
                    MyApplication.getInstance().runOnMainThread(new Runnable() {
                        @Override // java.lang.Runnable
                        public final void run() {
                            viewInflate.findViewById(R.id.progress_size).setVisibility(View.GONE);
                            sizeTv.setText(String.format(MyApplication.getInstance().getLocale(), "%s (%s bytes)", VersionUtil.formatSize(finalSize), NumberFormat.getNumberInstance(Locale.US).format(finalSize)));
                            textView.setText(finalDateModified == 0 ? context.getString(R.string.unknown) : DateFormat.getDateTimeInstance().format(new Date(finalDateModified * 1000L)));
                            // The duration is formatted without checking it; the formatter decides
                            // how a zero or failed value reads.
                            textView3.setText(FeedbackUtils.formatDuration(mediaDurationFromUri));
                        }
                    });
                }
            });
        } else {
            // Types that are neither image nor audio hide both media rows.
            viewInflate.findViewById(R.id.resolution_layout).setVisibility(View.GONE);
            viewInflate.findViewById(R.id.length_layout).setVisibility(View.GONE);
            MyApplication.getInstance().runInBackground(new Runnable() {
                @Override // java.lang.Runnable
                public final void run() {
                    long size = 0;
                    long dateModified = 0;
                    try {
                        // Same projection and zero defaults as the other branches.
                        Cursor cursorQuery = contentResolver.query(uri, new String[]{"_size", "date_modified"}, null, null, null);
                        if (cursorQuery != null && cursorQuery.moveToFirst()) {
                            if (cursorQuery.getColumnIndex("_size") >= 0) {
                                size = cursorQuery.getLong(cursorQuery.getColumnIndex("_size"));
                            } else {
                                size = 0;
                            }
                            if (cursorQuery.getColumnIndex("date_modified") >= 0) {
                                dateModified = cursorQuery.getLong(cursorQuery.getColumnIndex("date_modified"));
                            } else {
                                dateModified = 0;
                            }
                        } else {
                            dateModified = 0;
                        }
                        StreamUtils.closeQuietly(cursorQuery);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Copies into finals for capture by the main-thread runnable.
                    final long finalSize = size;
                    final long finalDateModified = dateModified;
                    MyApplication.getInstance().runOnMainThread(new Runnable() {
                        @Override // java.lang.Runnable
                        public final void run() {
                            viewInflate.findViewById(R.id.progress_size).setVisibility(View.GONE);
                            sizeTv.setText(String.format(MyApplication.getInstance().getLocale(), "%s (%s bytes)", VersionUtil.formatSize(finalSize), NumberFormat.getNumberInstance(Locale.US).format(finalSize)));
                            textView.setText(finalDateModified == 0 ? context.getString(R.string.unknown) : DateFormat.getDateTimeInstance().format(new Date(finalDateModified * 1000L)));
                        }
                    });
                }
            });
        }
        // Shown at once; the size and date rows update when the background query posts.
        new AlertDialog.Builder(context).setTitle(R.string.properties).setView(viewInflate).setPositiveButton(R.string.ok, null).show();
    }

    /**
     * Properties for a FileEntry2, which may be a plain file, a folder or a content-tree entry; a
     * null entry returns silently.
     */
    public static void showFileItemProperties(final Context context, final FileEntry2 fileEntry2) {
        if (fileEntry2 == null) {
            return;
        }
        // Computed before the audio check but only used by the non-audio path below.
        boolean inRecycleBin = fileEntry2.getAbsolutePath().startsWith(StorageFiles.getRecycleBinDirectory().getAbsolutePath());
        // Audio entries are wrapped in a FileEntry and handed to showFileProperties, which shows
        // duration and does its own recycle-bin check; nothing below runs for them.
        if (StorageFiles.isAudio(fileEntry2.getAbsolutePath())) {
            showFileProperties(context, new FileEntry(fileEntry2));
            return;
        }
        final View viewInflate = LayoutInflater.from(context).inflate(R.layout.layout_property_music, null, false);
        // Folders get a type label and the "contains" row, filled in by a background listing.
        if (fileEntry2.isDirectory2()) {
            ((TextView) viewInflate.findViewById(R.id.value_file_type)).setText(R.string.folder);
            viewInflate.findViewById(R.id.contain_layout).setVisibility(View.VISIBLE);
            MyApplication.getInstance().runInBackground(new Runnable() {
                @Override // java.lang.Runnable
                public final void run() {
                    // A null listing (for example an unreadable folder) posts nothing, so the
                    // contains row keeps its layout default.
                    FileEntry2[] children = fileEntry2.listFiles();
                    if (children != null) {
                        int fileCount = 0;
                        int folderCount = 0;
                        for (FileEntry2 child : children) {
                            // A child counts only if hidden files are shown or its name has no
                            // leading dot, and only if HideFileDb doesn't list it. Example with
                            // hidden files off: ".nomedia", "a.txt" and folder "Music" give 1 file
                            // and 1 folder.
                            if ((SettingsUtils.getShowHidden() || !child.getName().startsWith(".")) && !HideFileDb.getInstance().isHidden(child.getAbsolutePath())) {
                                if (child.isDirectory2()) {
                                    folderCount++;
                                } else {
                                    fileCount++;
                                }
                            }
                        }
                        final int files = fileCount;
                        final int folders = folderCount;
                        MyApplication.getInstance().runOnMainThread(new Runnable() {
                            @Override // java.lang.Runnable
                            public final void run() {
                                TextView textView = viewInflate.findViewById(R.id.value_contains);
                                // The format string takes the file count first and then the folder
                                // count.
                                textView.setText(context.getString(R.string.contains_file_dir, Integer.valueOf(files), Integer.valueOf(folders)));
                            }
                        });
                    }
                }
            });
        }
        ((TextView) viewInflate.findViewById(R.id.value_name)).setText(fileEntry2.getName());
        // This row shows the entry's full path, unlike showFileProperties, which shows the parent
        // folder.
        final TextView textView = viewInflate.findViewById(R.id.value_location);
        // Recycle-bin entries show the parent folder of their original location.
        if (inRecycleBin) {
            String originalPath = RecycleBin.getInstance().toOriginalPath(fileEntry2.getAbsolutePath());
            textView.setText(new File(originalPath).getParent());
        } else if (fileEntry2.getAbsolutePath().startsWith("content")) {
            // For content entries the tree root's path is stripped from the entry's path, and the
            // remainder is shown under a "usb" prefix; this needs the entry's path to be at least
            // as long as the root's, or substring throws.
            String path = DocumentFile.fromTreeUri(MyApplication.getInstance(), Uri.parse(fileEntry2.getAbsolutePath())).getUri().getPath();
            String path2 = Uri.parse(fileEntry2.getAbsolutePath()).getPath();
            String relativePath = path2.substring(path.length());
            // Ensures one leading slash; for example root "/r" with entry "/r/d/f.txt" shows
            // "usb/d/f.txt", and entry "/rd" gives "d", shown as "usb/d".
            if (!relativePath.startsWith("/")) {
                relativePath = "/" + relativePath;
            }
            textView.setText("usb" + relativePath);
        } else {
            textView.setText(fileEntry2.getAbsolutePath());
        }
        // The spinner stays until the background size lookup posts.
        viewInflate.findViewById(R.id.progress_size).setVisibility(View.VISIBLE);
        MyApplication.getInstance().runInBackground(new Runnable() {
            @Override // java.lang.Runnable
            public final void run() {
                long size;
                // JavaFileEntry is sized through its java.io.File; other entry types go through
                // FileOpener2.sizeOf.
                if (fileEntry2 instanceof JavaFileEntry) {
                    size = StorageFiles.getFileSize(fileEntry2.getFile());
                } else {
                    size = FileOpener2.sizeOf(fileEntry2);
                }
                // A zero result falls back to a lookup by path, so a truly empty file costs a
                // second lookup and still shows 0 bytes.
                if (size == 0) {
                    size = DocumentUriHelper.getFileSize(fileEntry2.getAbsolutePath());
                }
                final long finalSize = size;
                MyApplication.getInstance().runOnMainThread(new Runnable() {
                    @Override // java.lang.Runnable
                    public final void run() {
                        viewInflate.findViewById(R.id.progress_size).setVisibility(View.GONE);
                        ((TextView) viewInflate.findViewById(R.id.value_size)).setText(String.format(MyApplication.getInstance().getLocale(), "%s (%s bytes)", VersionUtil.formatSize(finalSize), NumberFormat.getNumberInstance(Locale.US).format(finalSize)));
                    }
                });
            }
        });
        ((TextView) viewInflate.findViewById(R.id.value_date)).setText(DateFormat.getDateTimeInstance().format(new Date(fileEntry2.getLastModified())));
        // Only videos get a duration; every other type hides the length row.
        if (StorageFiles.isVideo(fileEntry2.getAbsolutePath())) {
            final TextView textView2 = viewInflate.findViewById(R.id.value_length);
            MyApplication.getInstance().runInBackground(new Runnable() {
                @Override // java.lang.Runnable
                public final void run() {
                    // The duration lookup uses getPath, while the resolution lookups below use
                    // getAbsolutePath.
                    final long videoDuration = MediaUtils.getVideoDuration(fileEntry2.getPath());
                    MyApplication.getInstance().runOnMainThread(new Runnable() {
                        @Override // java.lang.Runnable
                        public final void run() {
                            if (textView2.getContext() != null) {
                                textView2.setText(FeedbackUtils.formatDuration(videoDuration));
                            }
                        }
                    });
                }
            });
        } else {
            viewInflate.findViewById(R.id.length_layout).setVisibility(View.GONE);
        }
        // Videos and images each get a resolution from their own helper; every other type hides
        // the row.
        final TextView textView3 = viewInflate.findViewById(R.id.value_resolution);
        if (StorageFiles.isVideo(fileEntry2.getAbsolutePath())) {
            MyApplication.getInstance().runInBackground(new Runnable() {
                @Override // java.lang.Runnable
                public final void run() {
                    final String videoResolution = MediaUtils.getVideoResolution(fileEntry2.getAbsolutePath());
                    MyApplication.getInstance().runOnMainThread(new Runnable() {
                        @Override // java.lang.Runnable
                        public final void run() {
                            if (textView3.getContext() != null) {
                                // A null or empty resolution shows the unknown string.
                                textView3.setText(TextUtils.isEmpty(videoResolution) ? textView3.getContext().getString(R.string.unknown) : videoResolution);
                            }
                        }
                    });
                }
            });
        } else if (StorageFiles.isImage(fileEntry2.getAbsolutePath())) {
            MyApplication.getInstance().runInBackground(new Runnable() {
                @Override // java.lang.Runnable
                public final void run() {
                    final String imageResolution = MediaUtils.getImageResolution(fileEntry2.getAbsolutePath());
                    MyApplication.getInstance().runOnMainThread(new Runnable() {
                        @Override // java.lang.Runnable
                        public final void run() {
                            if (textView3.getContext() != null) {
                                // A null or empty resolution shows the unknown string.
                                textView3.setText(TextUtils.isEmpty(imageResolution) ? textView3.getContext().getString(R.string.unknown) : imageResolution);
                            }
                        }
                    });
                }
            });
        } else {
            viewInflate.findViewById(R.id.resolution_layout).setVisibility(View.GONE);
        }
        // Copies the location row's current text, which may be the full path, the usb-relative
        // path or a recycle-bin item's original folder.
        viewInflate.findViewById(R.id.copy_path).setOnClickListener(new View.OnClickListener() {
            @Override // android.view.View.OnClickListener
            public final void onClick(View view) {
                ((ClipboardManager) view.getContext().getSystemService("clipboard")).setPrimaryClip(ClipData.newPlainText(textView.getText(), textView.getText()));
                ToastHelper.show(R.string.copy_des);
            }
        });
        ((TextView) viewInflate.findViewById(R.id.value_hidden)).setText(fileEntry2.getName().startsWith(".") ? R.string.yes : R.string.no);
        // Unlike showFileProperties, an entry that is neither readable nor writable shows the
        // unknown string.
        TextView textView4 = viewInflate.findViewById(R.id.value_perm);
        if (fileEntry2.canWrite() && fileEntry2.canRead()) {
            textView4.setText("r/w");
        } else if (fileEntry2.canRead()) {
            textView4.setText("r");
        } else if (fileEntry2.canWrite()) {
            textView4.setText("w");
        } else {
            textView4.setText(R.string.unknown);
        }
        // Shown at once; the size, contains, duration and resolution rows fill in as their tasks
        // post.
        new AlertDialog.Builder(context).setTitle(R.string.properties).setView(viewInflate).setPositiveButton(R.string.ok, null).show();
    }

    /**
     * Properties for a selection: the title row shows the item count and the size row the combined
     * size. A null list returns; an empty list shows a count of 0.
     */
    public static void showMultiItemProperties(Context context, final List<FileEntry2> list) {
        if (list == null) {
            return;
        }
        final View viewInflate = LayoutInflater.from(context).inflate(R.layout.layout_property_music, null, false);
        ((TextView) viewInflate.findViewById(R.id.value_name)).setText(context.getString(R.string.contains_file, Integer.valueOf(list.size())));
        viewInflate.findViewById(R.id.progress_size).setVisibility(View.VISIBLE);
        MyApplication.getInstance().runInBackground(new Runnable() {
            @Override // java.lang.Runnable
            public final void run() {
                final long totalSize;
                // When every item is a folder, the size is summed from java.io.File objects;
                // otherwise FileOpener2 sums the entries directly.
                if (FileOpener2.areAllFolders(list)) {
                    totalSize = StorageFiles.getTotalSize(FileOpener2.toFileList(list));
                } else {
                    totalSize = FileOpener2.totalSize(list);
                }
                MyApplication.getInstance().runOnMainThread(new Runnable() {
                    @Override // java.lang.Runnable
                    public final void run() {
                        viewInflate.findViewById(R.id.progress_size).setVisibility(View.GONE);
                        ((TextView) viewInflate.findViewById(R.id.value_size)).setText(String.format(MyApplication.getInstance().getLocale(), "%s (%s bytes)", VersionUtil.formatSize(totalSize), NumberFormat.getNumberInstance(Locale.US).format(totalSize)));
                    }
                });
            }
        });
        // Hides the rows that only make sense for a single item.
        viewInflate.findViewById(R.id.length_layout).setVisibility(View.GONE);
        viewInflate.findViewById(R.id.loc_layout).setVisibility(View.GONE);
        viewInflate.findViewById(R.id.date_layout).setVisibility(View.GONE);
        viewInflate.findViewById(R.id.perm_layout).setVisibility(View.GONE);
        viewInflate.findViewById(R.id.resolution_layout).setVisibility(View.GONE);
        viewInflate.findViewById(R.id.hidden_layout).setVisibility(View.GONE);
        new AlertDialog.Builder(context).setTitle(R.string.properties).setView(viewInflate).setPositiveButton(R.string.ok, null).show();
    }

    /**
     * Inflates layout i without a parent, retrying once with the same call if the first attempt
     * throws; when both throw it returns null.
     */
    public static View inflateViewSafely(Context context, int i) {
        View viewInflate = null;
        try {
            viewInflate = LayoutInflater.from(context).inflate(i, null);
            return viewInflate;
        } catch (Exception e) {
            e.printStackTrace();
            try {
                return LayoutInflater.from(context).inflate(i, null);
            } catch (Exception e2) {
                e2.printStackTrace();
                // viewInflate is still null here, because the assignment never completed in the
                // first try.
                return viewInflate;
            }
        }
    }

    /**
     * Shows the feedback form; submit and "not now" both dismiss and then call onCancelListener by
     * hand, so the caller gets the same callback for every way out.
     */
    public static void showFeedbackDialog(final Activity activity, final FeedbackMessageSource feedbackMessageSource, final DialogInterface.OnCancelListener onCancelListener) {
        View dialogView = inflateViewSafely(activity, R.layout.dialog_feedback);
        final EditText editText = dialogView.findViewById(R.id.suggest_feedback_et);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setView(dialogView).setPositiveButton(R.string.feedback_submit, new DialogInterface.OnClickListener() {
            @Override // android.content.DialogInterface.OnClickListener
            public final void onClick(DialogInterface dialogInterface, int i) {
                // The extra message is read from the source at click time, so a source whose value
                // changes after the dialog opens sends the newer value; the subject is the
                // feedback subject formatted with the app name.
                FeedbackUtils.sendFeedbackEmail(activity, editText.getText().toString(), feedbackMessageSource != null ? feedbackMessageSource.getFeedbackExMessage() : null, activity.getResources().getString(R.string.feedback_subject, activity.getResources().getString(R.string.app_name)));
                dialogInterface.dismiss();
                if (onCancelListener != null) {
                    onCancelListener.onCancel(dialogInterface);
                }
            }
        }).setNegativeButton(R.string.feedback_not_now, new DialogInterface.OnClickListener() {
            @Override // android.content.DialogInterface.OnClickListener
            public final void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                if (onCancelListener != null) {
                    onCancelListener.onCancel(dialogInterface);
                }
            }
        });
        // show() creates the dialog, so its buttons exist only from here on; getButton below must
        // stay after this line.
        AlertDialog alertDialog = builder.show();
        // Posting delays the focus and keyboard request until the text box has been attached and
        // laid out.
        editText.post(new Runnable() {
            @Override // java.lang.Runnable
            public final void run() {
                editText.requestFocus();
                CommonUtils.setSoftInputVisible(editText, true);
            }
        });
        final TextView submitButton = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        // Submit starts disabled, so an empty form can't be sent.
        submitButton.setEnabled(false);
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                // Any character, whitespace included, enables submit, and clearing the box
                // disables it again.
                if (charSequence.toString().length() > 0) {
                    submitButton.setEnabled(true);
                } else {
                    submitButton.setEnabled(false);
                }
            }
        });
        // Back-press or touch-outside cancels go straight to the listener, since neither button
        // handler runs in that case.
        if (onCancelListener != null) {
            alertDialog.setOnCancelListener(onCancelListener);
        }
    }

    /**
     * Walks down through android.view.ContextThemeWrapper layers to an Activity. Any other wrapper
     * type, a null context, or a chain that ends elsewhere gives null.
     */
    public static Activity getActivity(Context context) {
        if (context instanceof Activity) {
            return (Activity) context;
        }
        if (context instanceof ContextThemeWrapper) {
            return getActivity(((ContextThemeWrapper) context).getBaseContext());
        }
        return null;
    }

    /**
     * Supplies the extra text attached to feedback; null means no extra text.
     */
    public interface FeedbackMessageSource {
        String getFeedbackExMessage();
    }
}
