/*
 * Loads an app's launcher icon as a Drawable for Glide from an AppInfoModel. loadData rebuilds an
 * explicit intent for the model's activity and asks the PackageManager to resolve it again. It
 * loads the icon from that result, or from the model's own ResolveInfo if nothing resolves. It
 * ends by calling onDataReady or onLoadFailed. cleanup and cancel do nothing, so a started load is
 * not interrupted.
 */
package unnamed;

import com.bumptech.glide.load.data.DataFetcher;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;

import filemanger.manager.iostudio.manager.MyApplication;

public class AppIconFetcher implements DataFetcher<Drawable> {

    private AppInfoModel model;

    public AppIconFetcher(AppInfoModel model) {
        this.model = model;
    }

    @Override
    public void loadData(@NonNull com.bumptech.glide.Priority priority, @NonNull DataFetcher.DataCallback<? super Drawable> callback) {

        String className = model.getResolveInfo().activityInfo.name;
        String packageName = model.getResolveInfo().activityInfo.applicationInfo.packageName;
        Intent launchIntent = new Intent();
        launchIntent.setComponent(new ComponentName(packageName,className));
        PackageManager packageManager = MyApplication.getInstance().getPackageManager();
        // Flag 0 resolves with no extra match options. A null result falls back to the ResolveInfo
        // the model was created with.
        ResolveInfo resolveInfo = packageManager.resolveActivity(launchIntent,0);

        if (resolveInfo == null )
            resolveInfo = model.getResolveInfo();

        Drawable d = null;
        d = resolveInfo.loadIcon(packageManager);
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
