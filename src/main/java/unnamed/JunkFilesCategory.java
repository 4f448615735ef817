/*
 * Describes the junk-file category with its type, title, hint, clean-up action label and icon. It
 * is the only one of the four categories here that starts preselected.
 */
package unnamed;

import com.managertask.phoenix.R;

import filemanger.manager.iostudio.manager.MyApplication;

public class JunkFilesCategory extends FileCategory {

    @Override
    public CategoryType getType() {
        return CategoryType.JUNK_FILE;
    }

    @Override
    public String getTitle() {
        return MyApplication.getInstance().getLocalizedString(R.string.junk_file);
    }

    /**
     * The hint comes from getString on the application, while the title and label use
     * getLocalizedString.
     */
    @Override
    public String getHint() {
        return MyApplication.getInstance().getString(R.string.junk_file_hint);
    }

    @Override
    public String getActionLabel() {
        return MyApplication.getInstance().getLocalizedString(R.string.clean_up);
    }

    @Override
    public int getIconRes() {
        return R.mipmap.icon_junk;
    }

    @Override
    public boolean isPreselected() {
        return true;
    }
}
