/*
 * Holds rating prompt settings as public mutable fields: when to show the prompt, its title, and
 * string resource IDs for the rate, confirmation and market buttons. It also holds optional
 * feedback by email, the store package and cancelability. Every show flag defaults to false.
 */
package unnamed;

import com.obrobex.rate.PlayStoreOpener;
import com.obrobex.rate.R;

public class RateConfig {

    public boolean showOnFirstLaunch = false;
    public boolean showOnLaunch = false;
    public boolean showOnExit = false;
    public String title = "";
    public int rateButtonText = R.string.lib_rate_btn_rate;
    public int confirmTipText = R.string.lib_rate_five_stars_confirm_tip;
    public int marketButtonText = R.string.lib_rate_btn_go_market;
    public boolean showFeedback = false;
    public String feedbackEmail = "";
    public String packageName = PlayStoreOpener.defaultPackageName;
    public boolean cancelable = true;

}
