/*
 * Wraps PackageManager to read icons and install state for APK files and installed apps, to keep
 * an on-disk PNG cache of user-app icons, and to list per-app cache folders on every disk.
 * cacheAppIcons stores each icon as package.png in the app cache directory, next to a "version"
 * folder of empty marker files named package_versionCode, so later runs only redraw icons for apps
 * that have no marker or a higher versionCode. listAppCaches walks DiskUtils.getAllDisks and
 * reuses LocalFile fields to carry each app's label, cache size and package name.
 */
package filemanger.manager.iostudio.manager.utils;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.Log;

import filemanger.manager.iostudio.manager.MyApplication;
import filemanger.manager.iostudio.manager.bean.LocalFile;
import filemanger.manager.iostudio.manager.bean.MyDiskInfo;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PackageUtils {

    public static Drawable getApkIcon(String apkPath) {
        PackageManager pm = MyApplication.getInstance().getPackageManager();
        PackageInfo packageInfo = pm.getPackageArchiveInfo(apkPath, PackageManager.GET_ACTIVITIES);
        if (packageInfo != null) {
            ApplicationInfo appInfo = packageInfo.applicationInfo;
            // An archive that isn't installed has no install location, so pointing both source
            // paths at the APK lets loadIcon read resources from the file itself.
            appInfo.sourceDir = apkPath;
            appInfo.publicSourceDir = apkPath;
            try {
                return appInfo.loadIcon(pm);
            } catch (OutOfMemoryError e) {
                // Running out of memory while decoding the icon is logged, and null is returned.
                Log.e("ApkIconLoader", e.toString());
            }
        }
        return null;
    }

    public static boolean isPackageInstalled(String apkPath) {
        PackageManager pm = MyApplication.getInstance().getPackageManager();
        PackageInfo packageInfo = pm.getPackageArchiveInfo(apkPath, PackageManager.GET_ACTIVITIES);
        if (packageInfo != null) {
            try {
                // Only the package name is compared, not the version; GET_UNINSTALLED_PACKAGES
                // also finds packages removed while keeping their data.
                pm.getPackageInfo(packageInfo.packageName, PackageManager.GET_UNINSTALLED_PACKAGES);
                return true;
            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }
        }
        return false;
    }

    public static Drawable getInstalledAppIcon(String packageName) {
        PackageManager pkManager = MyApplication.getInstance().getPackageManager();
        try {
            // Returns null, after printing the stack trace, when the package isn't installed.
            return pkManager.getApplicationIcon(packageName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static void cacheAppIcons() {
        File cacheIconRoot = new File(StorageFiles.getAppCacheDirectory());
        File versionDir = new File(cacheIconRoot, "version");
        if (!versionDir.exists())
            versionDir.mkdirs();
        File[] files = versionDir.listFiles();
        HashMap<String, Integer> old = new HashMap<>();
        if (files != null) {
            for (File file : files) {
                String fn = file.getName();
                String[] fs = fn.split("_");
                // Example: "com.example.app_12" maps key com.example.app to 12, while a package
                // name that contains '_' splits into more than two parts and is ignored; a
                // non-numeric second part makes Integer.valueOf throw NumberFormatException.
                if (fs.length == 2 && !fs[1].contains(".")) {
                    old.put(fs[0], Integer.valueOf(fs[1]));
                }
            }
        }
        PackageManager pm = MyApplication.getInstance().getPackageManager();
        List<PackageInfo> packages = pm.getInstalledPackages(0);
        for (PackageInfo packageInfo : packages) {
            // System apps are never cached.
            if ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                continue;
            }
            int vc = packageInfo.versionCode;
            String pkg = packageInfo.packageName;
            Integer olddc = old.get(pkg);
            // Skipped when the recorded versionCode is equal to or greater than the installed one,
            // so only upgrades and uncached apps are redrawn.
            if (olddc != null && vc <= olddc) {
                continue;
            }
            try {
                Drawable drawable = packageInfo.applicationInfo.loadIcon(pm);
                File cacheIconFile = new File(cacheIconRoot, pkg + ".png");
                if (!cacheIconFile.exists()) {
                    cacheIconFile.createNewFile();
                }
                Bitmap bitmap = DisplayUtils.drawableToBitmap(drawable);
                if (bitmap != null) {
                    // A marker is written only after the PNG is saved, so a failed save leaves the
                    // old marker and the icon is retried on the next run.
                    if (FileOps.saveBitmap(cacheIconFile, bitmap)) {
                        File f2 = new File(versionDir, pkg + "_" + vc);
                        // A first-time package gets a new marker, and otherwise the previous
                        // marker is renamed to the new version.
                        if (olddc == null && !f2.exists()) {
                            f2.createNewFile();
                        } else {
                            // rename
                            File f1 = new File(versionDir, pkg + "_" + olddc);
                            f1.renameTo(f2);
                        }
                    }
                }
            } catch (IOException e) {
                // An IOException from creating files is printed, and the loop moves on to the next
                // package.
                e.printStackTrace();
            }
        }
    }

    public static List<LocalFile> listAppCaches() {
        List<LocalFile> result = new ArrayList<>();
        // On releases after Android Q, an empty list is returned without scanning.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
            return result;
        }
        List<MyDiskInfo> disks = DiskUtils.getAllDisks();
        PackageManager pm = MyApplication.getInstance().getPackageManager();
        for (MyDiskInfo disk : disks) {
            File dir = new File(disk.getPath() + "/Android/data");
            if (dir.exists()) {
                File[] files = dir.listFiles();
                if (files != null) {
                    for (File appPath : files) {
                        File cachePath = new File(appPath, "cache");
                        if (cachePath.exists()) {
                            long size = StorageFiles.getFileSize(cachePath);
                            // Only non-empty cache folders are listed.
                            if (size > 0) {
                                LocalFile l = new LocalFile();
                                try {
                                    // Each folder under Android/data is looked up as a package
                                    // name, and a name that isn't installed falls back to the
                                    // folder name as the label.
                                    ApplicationInfo info = pm.getApplicationInfo(appPath.getName(), PackageManager.GET_META_DATA);
                                    l.name = info.loadLabel(pm).toString();
                                } catch (PackageManager.NameNotFoundException e) {
                                    l.name = appPath.getName();
                                    e.printStackTrace();
                                }
                                // dateAdded carries the cache size in bytes and mimeType carries
                                // the package folder name, so readers of these entries must
                                // interpret those fields this way.
                                l.dateAdded = size;
                                l.mimeType = appPath.getName();
                                l.path = cachePath.getAbsolutePath();
                                result.add(l);
                            }
                        }
                    }
                }
            }
        }
        return result;
    }
}
