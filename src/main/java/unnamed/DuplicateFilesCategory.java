/*
 * Describes the duplicate-file cleaner category: its type, localized title, hint and action label
 * fetched through the application instance, its icon, and that it starts unselected.
 */
package unnamed;

import com.managertask.phoenix.R;

import filemanger.manager.iostudio.manager.MyApplication;

public class DuplicateFilesCategory extends FileCategory {

    @Override
    public CategoryType getType() {
        return CategoryType.DUPLICATE_FILE;
    }

    @Override
    public String getTitle() {
        return MyApplication.getInstance().getLocalizedString(R.string.duplicate_file);
    }

    @Override
    public String getHint() {
        // Unlike the all-files category, this category has a localized hint.
        return MyApplication.getInstance().getLocalizedString(R.string.duplicate_hint);
    }

    @Override
    public String getActionLabel() {
        return MyApplication.getInstance().getLocalizedString(R.string.more);
    }

    @Override
    public int getIconRes() {
        return R.mipmap.ic_cleaner_duplicate;
    }

    @Override
    public boolean isPreselected() {
        return false;
    }
}
