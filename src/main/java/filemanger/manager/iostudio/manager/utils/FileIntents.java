/*
 * Builds ACTION_VIEW and share intents for plain files and FileEntry2 entries, and launches them.
 * The openFile overloads build a view intent first. A background task then queries the package
 * manager for matching activities, drops entries whose label and package repeat, and caches the
 * list for generic types. The main thread then shows a bottom-sheet chooser that puts this app's
 * own handlers first, or drops them in converter mode. The share methods flatten directories into
 * files, cap the list at 100 URIs, and switch to a single ACTION_SEND with a guessed type when
 * only one file remains. Every intent built here carries a package-scoped in-app marker that
 * isFromApp checks.
 */
package filemanger.manager.iostudio.manager.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.blankj.utilcode.util.FileUtils;
import com.blankj.utilcode.util.Utils;

import filemanger.manager.iostudio.manager.MyApplication;
import filemanger.manager.iostudio.manager.R;
import filemanger.manager.iostudio.manager.adapter.layoutmanager.MaxHeightManager;
import filemanger.manager.iostudio.manager.view.BottomDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import unnamed.AppChooserAdapter;
import unnamed.Analytics;
import unnamed.DocumentFileEntry;
import unnamed.FileEntry2;
import unnamed.JavaFileEntry;
import unnamed.ToastHelper;

public class FileIntents {

    private static List<ResolveInfo> cachedViewApps;
    private static List<ResolveInfo> cachedSendApps;

    /**
     * Wraps the File in JavaFileEntry so it follows the same path as the FileEntry2 overloads. The
     * chooser appears asynchronously, so this returns before any app is launched.
     */
    public static void openFile(File file, String forceMimeType, Activity activity) {
        FileEntry2 fileEntry = new JavaFileEntry(file);
        Intent intent = createViewIntent(fileEntry, forceMimeType);
        postResolveAndOpen(intent, fileEntry, forceMimeType, activity);
        // 统计
        Analytics.logEvent("OpenFileFormat", FileUtils.getFileExtension(file.getAbsolutePath()));
    }

    // Open file from java File or DocumentFile
    public static void openFile(FileEntry2 file, String forceMimeType, Activity activity, boolean forConverter) {
        openFile(file, forceMimeType, activity, forConverter, null);
    }

    /**
     * `from` is carried through to the launched intent as the "pageId" extra. When forConverter is
     * true, this app's own handlers are removed from the chooser.
     */
    public static void openFile(FileEntry2 file, String forceMimeType, Activity activity, boolean forConverter, String from) {
        Intent intent = createViewIntent(file, forceMimeType);
        postResolveAndOpen(intent, file, forceMimeType, activity, forConverter, from);
        // 统计
        Analytics.logEvent("OpenFileFormat", FileUtils.getFileExtension(file.getPath()));
    }

    public static void openFile(FileEntry2 file, String forceMimeType, Activity activity) {
        openFile(file, forceMimeType, activity, false);
    }

    /**
     * Skips the chooser and targets one explicit activity. Any launch failure, including a missing
     * activity, is only printed.
     */
    public static void openFileWithComponent(File file, String forceMimeType, String activityPackageName, String activityClassName, Context context) {
        // 统计
        Analytics.logEvent("OpenFileFormat", FileUtils.getFileExtension(file));
        Intent intent = createViewIntentForApp(file, forceMimeType, activityPackageName, activityClassName);
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void openFileWithComponent(FileEntry2 file, String forceMimeType,
                                             String activityPackageName, String activityClassName, Context context) {
        openFileWithComponent(file, forceMimeType, activityPackageName, activityClassName, context, null);
    }

    public static void openFileWithComponent(FileEntry2 file, String forceMimeType,
                                             String activityPackageName, String activityClassName, Context context, String from) {
        // "fromPage" is added only when context is an Activity, because only an Activity has a
        // local class name to report.
        Intent intent = createViewIntentForApp(file, forceMimeType, activityPackageName, activityClassName);
        try {
            if (context instanceof Activity) {
                intent.putExtra("fromPage", ((Activity) context).getLocalClassName());
            }

            if (from != null) {
                intent.putExtra("pageId", from);
            }

            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Intent for an in-app screen. It carries the in-app marker so that isFromApp returns true for
     * it.
     */
    public static Intent createAppIntent(Context context, Class<?> cls) {
        Intent intent = new Intent(context, cls);
        intent.putExtra(EXTRA_FLAG_IN_APP, EXTRA_FLAG_IN_APP);
        return intent;
    }

    private static void postResolveAndOpen(Intent intent, FileEntry2 fileEntry, String forceMimeType, Activity activity, boolean forConverter) {
        postResolveAndOpen(intent, fileEntry, forceMimeType, activity, forConverter, null);
    }

    private static void postResolveAndOpen(Intent intent, FileEntry2 fileEntry, String forceMimeType, Activity activity, boolean forConverter, String from) {
        // The query and the label loading run off the main thread. resolveAndShowChooser then
        // posts the dialog back to the main thread.
        MyApplication.getInstance().runInBackground(() -> resolveAndShowChooser(forceMimeType, intent, activity, forConverter, fileEntry, from));
    }

    private static void postResolveAndOpen(Intent intent, FileEntry2 fileEntry, String forceMimeType, Activity activity) {
        postResolveAndOpen(intent, fileEntry, forceMimeType, activity, false);
    }

    private static void resolveAndShowChooser(String forceMimeType, Intent intent, Activity activity, boolean forConverter, FileEntry2 fileEntry, String from) {
        try {
            List<ResolveInfo> viewApps = null;
            if (forceMimeType == null || "*/*".equals(forceMimeType)) {
                if (Intent.ACTION_VIEW.equals(intent.getAction())) {
                    viewApps = cachedViewApps;
                } else if (Intent.ACTION_SEND.equals(intent.getAction())) {
                    viewApps = cachedSendApps;
                }
            }
            if (viewApps == null) {
                viewApps = MyApplication.getInstance().getPackageManager().queryIntentActivities(intent, 0);
                // 去除标签和包名都相同的重复项
                Set<Pair<String, String>> set = new HashSet<>(); // label -> package
                for (Iterator<ResolveInfo> iterator = viewApps.iterator(); iterator.hasNext(); ) {
                    ResolveInfo resolveInfo = iterator.next();
                    String label = resolveInfo.loadLabel(MyApplication.getInstance().getPackageManager()).toString();
                    boolean duplicated = false;
                    for (Pair<String, String> existing : set) {
                        if (existing.first.equals(label) && resolveInfo.activityInfo.packageName.equals(existing.second)) {
                            duplicated = true;
                            break;
                        }
                    }
                    if (duplicated) {
                        iterator.remove();
                    } else {
                        set.add(Pair.create(label, resolveInfo.activityInfo.packageName));
                    }
                }
                // The list is stored after deduplication, so later cache hits skip both the query
                // and the label loading.
                if (forceMimeType == null || "*/*".equals(forceMimeType)) {
                    if (Intent.ACTION_VIEW.equals(intent.getAction())) {
                        cachedViewApps = viewApps;
                    } else if (Intent.ACTION_SEND.equals(intent.getAction())) {
                        cachedSendApps = viewApps;
                    }
                }
            }
            // A copy, since showAppChooser reorders it and may drop this app's own handlers.
            final List<ResolveInfo> finalViewApps = new ArrayList<>(viewApps);
            // If the query or the label loading throws, the exception is printed and no chooser
            // appears.
            MyApplication.getInstance().runOnMainThread(() -> showAppChooser(activity, finalViewApps, forConverter, fileEntry, forceMimeType, from));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void showAppChooser(Activity activity, List<ResolveInfo> viewApps, boolean forConverter, FileEntry2 fileEntry, String forceMimeType, String from) {
        // The activity may have closed while the background query ran, and a dialog must not be
        // attached to it.
        if (activity.isDestroyed() || activity.isFinishing()) {
            return;
        }
        // With no handler at all, a toast appears and no dialog is built.
        if (viewApps.size() == 0) {
            ToastHelper.show(R.string.cannot_open);
            return;
        }

        List<ResolveInfo> selfApps = new ArrayList<>();
        // Edits viewApps in place, moving every entry whose package equals this app's package into
        // selfApps.
        for (Iterator<ResolveInfo> iterator = viewApps.iterator(); iterator.hasNext(); ) {
            ResolveInfo resolveInfo = iterator.next();
            if (activity.getPackageName().equals(resolveInfo.activityInfo.packageName)) {
                selfApps.add(resolveInfo);
                iterator.remove();
            }
        }

        // 非转换模式下，将本应用排在最前；转换模式下去掉本应用
        if (!forConverter) {
            // For example, [A, Self, B] becomes [Self, A, B] in normal mode and [A, B] in
            // converter mode.
            viewApps.addAll(0, selfApps);
        }

        if (viewApps.isEmpty()) {
            ToastHelper.show(R.string.cannot_open);
            return;
        }

        showAppListDialog(fileEntry, forceMimeType, viewApps, activity, from);
    }

    private static void showAppListDialog(FileEntry2 fileEntry, String forceMimeType, List<ResolveInfo> viewApps, Activity activity, String from) {
        BottomDialog dialog = new BottomDialog(activity);
        dialog.setContentView(LayoutInflater.from(activity).inflate(R.layout.open_list, null));
        RecyclerView recyclerView = dialog.findViewById(com.managertask.phoenix.R.id.recyclerview);
        // Passes 60% of the screen height to MaxHeightManager; on a 2000-pixel screen that is
        // 1200.
        recyclerView.setLayoutManager(
                new MaxHeightManager(activity, (int) (DisplayUtils.getScreenHeight(activity) * 0.6), LinearLayoutManager.VERTICAL, false));
        AppChooserAdapter adapter = new AppChooserAdapter(activity);
        adapter.setApps(viewApps);
        recyclerView.setAdapter(adapter);

        // One listener serves both buttons, and the clicked view's id tells "always" apart from
        // one-time. With nothing selected, the click is ignored and the dialog stays open.
        View.OnClickListener onClickListener = v -> {
            ResolveInfo app = adapter.getSelectedApp();
            if(app == null) {
                return;
            }
            String selectedPackage = app.activityInfo.applicationInfo.packageName;

            // Video analytics are logged only when the caller forced a "video/" type.
            if ((forceMimeType != null) && (forceMimeType.startsWith("video/"))) {
                Analytics.logEvent("VideoOpenApp", selectedPackage);
            }

            if (v.getId() == R.id.always) {
                SettingsUtils.setUseAlways(true);
                // The stored record is keyed by the caller's forceMimeType, which may be null,
                // together with the chosen package and activity.
                SettingsUtils.storeRecord(forceMimeType, selectedPackage, app.activityInfo.name);
            }
            // A fresh intent pinned to the chosen component is built instead of reusing the
            // queried intent.
            Intent newIntent = createViewIntentForApp(fileEntry, forceMimeType, selectedPackage, app.activityInfo.name);
            try {
                newIntent.putExtra("fromPage", activity.getLocalClassName());
                if (from != null) {
                    newIntent.putExtra("pageId", from);
                }
                activity.startActivity(newIntent);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The dialog is dismissed even when the launch throws.
            dialog.dismiss();
        };
        dialog.findViewById(R.id.always).setOnClickListener(onClickListener);
        dialog.findViewById(R.id.one_time).setOnClickListener(onClickListener);
        dialog.show();
    }

    public static Intent createViewIntent(File file, String forceMimeType) {
        if (file == null) return null;
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.putExtra(EXTRA_FLAG_IN_APP, EXTRA_FLAG_IN_APP);

        if (forceMimeType == null) {
            forceMimeType = "*/*";
        }

        Uri uri;
        if (!isNougatOrLater()) {
            uri = Uri.fromFile(file);
        } else {
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            uri = ShareProvider.getUriForFile(Utils.getApp(), getFileProviderAuthority(), file);
        }

        // EXTRA_PATH carries the absolute path for in-app receivers, and EXTRA_STREAM repeats the
        // URI for apps that read the stream extra. NEW_TASK allows launching from a non-Activity
        // context.
        intent.putExtra(EXTRA_PATH, file.getAbsolutePath());
        intent.setDataAndType(uri, forceMimeType);
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        return intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    /**
     * JavaFileEntry is handled like the File overload. Any other entry is assumed to already hold
     * a URI string in getPath, which is parsed as it stands.
     */
    public static Intent createViewIntent(FileEntry2 entryFile, String forceMimeType) {
        if (entryFile == null) return null;
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.putExtra(EXTRA_FLAG_IN_APP, EXTRA_FLAG_IN_APP);

        if (forceMimeType == null) {
            forceMimeType = "*/*";
        }

        Uri uri;
        if (entryFile instanceof JavaFileEntry) {
            if (!isNougatOrLater()) {
                uri = Uri.fromFile(entryFile.getFile());
            } else {
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                uri = ShareProvider.getUriForFile(Utils.getApp(), getFileProviderAuthority(), entryFile.getFile());
            }
        } else {
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            uri = Uri.parse(entryFile.getPath());
        }
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.putExtra(EXTRA_PATH, entryFile.getPath());
        intent.setDataAndType(uri, forceMimeType);
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        return intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    public static Intent createViewIntentForApp(File file, String forceMimeType, String activityPackageName, String activityClassName) {
        Intent intent = createViewIntent(file, forceMimeType);
        // Setting both the class name and the package restricts resolution to that one component.
        intent.setClassName(activityPackageName, activityClassName);
        intent.setPackage(activityPackageName);
        return intent;
    }

    public static Intent createViewIntentForApp(FileEntry2 fileFile, String forceMimeType, String activityPackageName, String activityClassName) {
        Intent intent = createViewIntent(fileFile, forceMimeType);
        intent.setClassName(activityPackageName, activityClassName);
        intent.setPackage(activityPackageName);
        return intent;
    }

    public static void openContentUri(Activity activity, String uriString) {
        try {
            // Strings starting with "content:" become DocumentFileEntry and anything else is
            // treated as a file path. The MIME type is guessed from the string itself. Only
            // ActivityNotFoundException is caught.
            FileEntry2 fileEntry2 = uriString.startsWith("content:")
                    ? new DocumentFileEntry(uriString)
                    : new JavaFileEntry(uriString);
            String mimeType = MimeTypeUtils.guessMimeType(uriString);
            activity.startActivity(createViewIntent(fileEntry2, mimeType));
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    public static void shareText(String content, Context context) {
        // Sends plain text straight to startActivity without a chooser.
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.putExtra(EXTRA_FLAG_IN_APP, EXTRA_FLAG_IN_APP);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, content);
        shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(shareIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void shareFile(File file, Context context) {
        List<File> files = new ArrayList<>();
        files.add(file);
        shareFiles(files, context);
    }

    public static boolean isFromApp(Intent intent) {
        // Checks only that the extra is present; its value is not compared.
        return intent != null && intent.hasExtra(EXTRA_FLAG_IN_APP);
    }

    public static void shareFiles(List<File> files, Context context) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);

        shareIntent.putExtra(EXTRA_FLAG_IN_APP, EXTRA_FLAG_IN_APP);
        ArrayList<Uri> uris = new ArrayList<>();

        // Directories are expanded into their files. A null result aborts silently, before any
        // intent is launched.
        List<File> flattenedFiles = StorageFiles.flattenFiles(files);
        if (flattenedFiles == null) return;

        for (File file : flattenedFiles) {
            if (file.isDirectory()) {
                continue;
            }
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
                uris.add(Uri.fromFile(file));
            } else {
                uris.add(ShareProvider.getUriForFile(context, getFileProviderAuthority(), file));
            }
            // The check runs after each add, so the 100th URI is kept, a toast appears, and the
            // rest are dropped.
            if (uris.size() >= 100) {
                ToastHelper.show(R.string.share_file_limit);
                break;
            }
        }
        shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        // setFlags replaces all existing flags with the read grant.
        shareIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        String shareMimeType;
        if (flattenedFiles.size() == 1 && uris.size() == 1) {
            File shareFile = flattenedFiles.get(0);

            shareMimeType = StorageFiles.getMimeType(shareFile.getAbsolutePath());
            if (shareMimeType == null) {
                if (MediaUtils.isDocument(shareFile.getAbsolutePath())) {
                    shareMimeType = "text/*";
                } else if ("7z".equals(FileUtils.getFileExtension(shareFile.getName()))) {
                    shareMimeType = "application/x-7z-compressed";
                } else if (StorageFiles.isArchive(shareFile.getAbsolutePath())) {
                    shareMimeType = "application/zip";
                } else {
                    shareMimeType = "*/*";
                }
            }

            // 单个发送时，clipData 与 type 保持一致
            shareIntent.setAction(Intent.ACTION_SEND);
            // The ClipData wraps the same URI, so the read-grant flag covers it.
            shareIntent.setClipData(new ClipData(null, new String[]{shareMimeType}, new ClipData.Item(uris.get(0))));
            shareIntent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
            shareIntent.setType(shareMimeType);

        } else {
            shareIntent.setType("*/*");
        }

        try {
            // Shown through a system chooser titled with the share string.
            context.startActivity(Intent.createChooser(shareIntent, context.getString(R.string.share)));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Unlike shareFiles, each entry's getPath is parsed directly as a URI with no file-to-content
     * conversion, the flattened list is not null-checked, and the chooser has no title.
     */
    public static void shareFiles2(List<FileEntry2> files, Context context) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        shareIntent.putExtra(EXTRA_FLAG_IN_APP, EXTRA_FLAG_IN_APP);
        ArrayList<Uri> uris = new ArrayList<>();

        List<FileEntry2> flattenedFiles = FileOpener2.flattenTree(files);
        for (FileEntry2 entryFile : flattenedFiles) {
            if (entryFile.isDirectory2()) {
                continue;
            }
                shareIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                uris.add(Uri.parse(entryFile.getPath()));

            if (uris.size() >= 100) {
                ToastHelper.show(R.string.share_file_limit);
                break;
            }
        }

        shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        String shareMimeType;
        if (flattenedFiles.size() == 1 && uris.size() == 1) {
            FileEntry2 shareFile = flattenedFiles.get(0);

            shareMimeType = StorageFiles.getMimeType(shareFile.getPath());
            if (shareMimeType == null) {
                if (MediaUtils.isDocument(shareFile.getPath())) {
                    shareMimeType = "text/*";
                } else if ("7z".equals(FileUtils.getFileExtension(shareFile.getName()))) {
                    shareMimeType = "application/x-7z-compressed";
                } else if (StorageFiles.isArchive(shareFile.getPath())) {
                    shareMimeType = "application/zip";
                } else {
                    shareMimeType = "*/*";
                }
            }

            // 单个发送时，clipData 与 type 保持一致
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.setClipData(new ClipData(null, new String[]{shareMimeType}, new ClipData.Item(uris.get(0))));
            shareIntent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
            shareIntent.setType(shareMimeType);

        } else {
            shareIntent.setType("*/*");
        }

        try {
            context.startActivity(Intent.createChooser(shareIntent, null));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The keys are prefixed with this app's package name. They are built during class
     * initialisation, so MyApplication must already have an instance when FileIntents is first
     * used.
     */
    public static final String EXTRA_PATH = MyApplication.getInstance().getPackageName() + ".extra_path";
    private static final String EXTRA_FLAG_IN_APP = MyApplication.getInstance().getPackageName() + ".flag_in_app";


    public static String getFileProviderAuthority() {
        // Every content URI in this class is built with this same authority.
        return MyApplication.getInstance().getPackageName() + ".provider";
    }

    private static boolean isNougatOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }
}
