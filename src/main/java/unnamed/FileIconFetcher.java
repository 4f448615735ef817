/*
 * Produces a Drawable icon for Glide from the path in an ApkIconModel. loadData picks the lookup
 * from the path: a name ending in ".apk" goes to PackageUtils.getApkIcon, and anything else goes
 * to PackageUtils.getInstalledAppIcon. A null result becomes onLoadFailed. cleanup and cancel are
 * empty, so nothing is held between calls.
 */
package unnamed;

import com.bumptech.glide.load.data.DataFetcher;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import filemanger.manager.iostudio.manager.utils.PackageUtils;

public class FileIconFetcher implements DataFetcher<Drawable> {

    private ApkIconModel   model;

    public FileIconFetcher(ApkIconModel model) {
        super();
        this.model = model;
    }

    @Override
    public void loadData(@NonNull com.bumptech.glide.Priority priority, @NonNull DataFetcher.DataCallback<? super Drawable> callback) {
        String path = model.getPath();
        Drawable d = null;
        // The suffix check ignores case, so "Game.APK" counts. Null or empty paths skip this check
        // and go to the installed-app lookup.
        if (!TextUtils.isEmpty(path) && path.toLowerCase().endsWith(".apk")) {
            d = PackageUtils.getApkIcon(path);
        } else {
            d = PackageUtils.getInstalledAppIcon(path);
        }
        if (d != null) {
            callback.onDataReady(d);
        } else {
            callback.onLoadFailed(new RuntimeException("No frame found"));
        }
    }

    @Override
    public void cleanup() {

    }

    @Override
    public void cancel() {

    }

    @NonNull
    @Override
    public Class<Drawable> getDataClass() {
        return Drawable.class;
    }

    @NonNull
    @Override
    public com.bumptech.glide.load.DataSource getDataSource() {
        return com.bumptech.glide.load.DataSource.LOCAL;
    }
}
