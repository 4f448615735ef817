/*
 * A Glide model holding a file path, with equality defined by that path so that models with equal
 * paths share cache entries.
 */
package unnamed;

import android.text.TextUtils;

import androidx.annotation.Nullable;

public class ApkIconModel {

    private String path;

    public ApkIconModel(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    @Override
    public int hashCode() {
        if (path == null) {
            return super.hashCode();
        } else {
            return path.hashCode();
        }
    }

    /**
     * A null or empty path falls back to identity, so two such models match only if they are the
     * same object.
     */
    @Override
    public boolean equals(@Nullable Object obj) {
        if (obj instanceof ApkIconModel) {
            if (!TextUtils.isEmpty(path)) {
                ApkIconModel model = (ApkIconModel) obj;
                return path.equals(model.path);
            }
        }
        return super.equals(obj);
    }
}
