/*
 * Describes the all-files entry among the cleaner categories: a fixed category type, a localized
 * title and action label fetched through the application instance, an icon resource, no hint text
 * and no preselection.
 */
package unnamed;

import com.managertask.phoenix.R;

import filemanger.manager.iostudio.manager.MyApplication;

public class AllFilesCategory extends FileCategory {

    @Override
    public CategoryType getType() {
        return CategoryType.ALL_FILE;
    }

    @Override
    public String getTitle() {
        return MyApplication.getInstance().getLocalizedString(R.string.all_files);
    }

    @Override
    public String getActionLabel() {
        return MyApplication.getInstance().getLocalizedString(R.string.more);
    }

    @Override
    public int getIconRes() {
        return R.mipmap.sort_more;
    }

    @Override
    public String getHint() {
        // An empty string, not null, stands for no hint.
        return "";
    }

    @Override
    public boolean isPreselected() {
        return false;
    }
}
