/*
 * Describes the large-file category: its type, localized title and action label, its icon, a
 * formatted hint, and that it starts unselected.
 */
package unnamed;

import com.managertask.phoenix.R;

import filemanger.manager.iostudio.manager.MyApplication;

public class LargeFilesCategory extends FileCategory {

    @Override
    public CategoryType getType() {
        return CategoryType.LARGE_FILE;
    }

    @Override
    public String getTitle() {
        return MyApplication.getInstance().getLocalizedString(R.string.large_file);
    }

    /**
     * The large_hint resource is formatted with the argument 50, through getString rather than
     * getLocalizedString.
     */
    @Override
    public String getHint() {
        return MyApplication.getInstance().getString(R.string.large_hint, 50);
    }

    @Override
    public String getActionLabel() {
        return MyApplication.getInstance().getLocalizedString(R.string.more);
    }

    @Override
    public int getIconRes() {
        return R.mipmap.ic_cleaner_large;
    }

    @Override
    public boolean isPreselected() {
        return false;
    }
}
