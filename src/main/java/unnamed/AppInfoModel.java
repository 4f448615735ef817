/*
 * A Glide model that wraps a ResolveInfo and gives it identity by package name and activity class
 * name, so icon requests for the same activity share one cache key.
 */
package unnamed;

import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;

import androidx.annotation.Nullable;

public class AppInfoModel {

    private ResolveInfo resolveInfo;


    public AppInfoModel(ResolveInfo resolveInfo) {
        this.resolveInfo = resolveInfo;
    }

    public ResolveInfo getResolveInfo() {
        return resolveInfo;
    }

    @Override
    public int hashCode() {
        if (resolveInfo == null) {
            return super.hashCode();
        } else {
            String className = resolveInfo.activityInfo.name;
            String pkgName = resolveInfo.activityInfo.applicationInfo.packageName;
            // The key is the two strings joined with no separator: "a.b" and "a.b.Main" give
            // "a.ba.b.Main". equals checks the same two fields, which keeps equal models on equal
            // hashes.
            String key = pkgName+className;
            return key.hashCode();
        }
    }

    @Override
    public boolean equals(@Nullable Object obj) {
        if (obj instanceof AppInfoModel) {
            // If either side has no ResolveInfo, the comparison falls back to identity.
            if (resolveInfo != null && ((AppInfoModel) obj).resolveInfo != null) {
                AppInfoModel model = (AppInfoModel) obj;
                ActivityInfo one = model.resolveInfo.activityInfo;
                ActivityInfo another = resolveInfo.activityInfo;
                return (another.applicationInfo.packageName.equals(one.applicationInfo.packageName)
                        && another.name.equals(one.name));
            }
        }
        return super.equals(obj);
    }
}
