/*
 * Builds a list of installed non-system apps as LocalFile entries and hands it to a DataLoader
 * from a background task. loadApps runs queryUserApps off the caller's thread, puts items passing
 * CommonUtils.startsWithLetter after the rest, and passes the list, with this object as callback,
 * to loader.load.
 */
package filemanger.manager.iostudio.manager.utils;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import filemanger.manager.iostudio.manager.MyApplication;
import filemanger.manager.iostudio.manager.bean.LocalFile;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import unnamed.DataLoader;
import unnamed.LoadCallback2;

public class AppListLoader implements LoadCallback2<LocalFile> {

    public void loadApps(final DataLoader<LocalFile> loader) {
        MyApplication.getInstance().runInBackground(() -> {
            List<LocalFile> data = queryUserApps();
            // Matching apps are moved to the end of the list
            List<LocalFile> dataSpecial = new ArrayList<>();
            for (LocalFile item : data) {
                if (CommonUtils.startsWithLetter(item.name)) {
                    dataSpecial.add(item);
                }
            }
            data.removeAll(dataSpecial);
            // Each group keeps its scan order, so [A, b, C] with A and C matching becomes [b, A,
            // C].
            List<LocalFile> dataAll = new ArrayList<>();
            dataAll.addAll(data);
            dataAll.addAll(dataSpecial);
            // With a null loader the scan still runs but its result is dropped.
            if (loader != null) {
                loader.load(dataAll, this);
            }
        });
    }

    private List<LocalFile> queryUserApps() {
        PackageManager pm = MyApplication.getInstance().getPackageManager();
        List<LocalFile> mUserInfos = new ArrayList<LocalFile>();
        // Any exception ends the scan; apps collected before it are still returned.
        try {
            List<PackageInfo> packages = pm.getInstalledPackages(0);
            for (PackageInfo p : packages) {
                // Skip system apps
                if ((p.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                    continue;
                }
                LocalFile file = new LocalFile();
                file.name = p.applicationInfo.loadLabel(pm).toString();
                file.path = p.applicationInfo.sourceDir;
                // mimeType carries the package name and dateAdded the APK size in bytes, which
                // File.length reports as 0 if the path is unreadable.
                file.mimeType = p.packageName;
                file.dateAdded = (new File(file.path)).length();
                mUserInfos.add(file);
            }
        } catch (Exception exception) {
            exception.getMessage();
        }
        return mUserInfos;
    }

}
