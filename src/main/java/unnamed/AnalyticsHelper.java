/*
 * Reports user actions to Analytics as an event name plus a label. trackClick turns a numeric
 * entry type into a fixed label and picks the event name from where the click happened.
 * trackScreen matches a screen's name by substring against known screens and sends a fixed event
 * name with the caller's page state. Both methods are static and keep no state, so they can be
 * called in any order.
 */
package unnamed;

import android.text.TextUtils;

public class AnalyticsHelper {

    public static void trackClick(int type, boolean isHomePage) {
        String click;
        if (isHomePage) {
            click = "HomepageClick";
        } else {
            click = "ShortcutClick";
        }
        // Only the twelve listed type values log anything; any other value, such as 4, 8, 13 or
        // 15, falls through the switch and sends no event. For example, type 7 from the home page
        // logs ("HomepageClick", "Documents").
        switch (type) {
            case 3:
                Analytics.logEvent(click, "Image");
                break;
            case 1:
                Analytics.logEvent(click, "Video");
                break;
            case 2:
                Analytics.logEvent(click, "Audio");
                break;
            case 7:
                Analytics.logEvent(click, "Documents");
                break;
            case 9:
                Analytics.logEvent(click, "Archives");
                break;
            case 6:
                Analytics.logEvent(click, "Apps");
                break;
            case 5:
                Analytics.logEvent(click, "Download");
                break;
            case 10:
                Analytics.logEvent(click, "ManageonPC");
                break;
            case 11:
                Analytics.logEvent(click, "Recyclebin");
                break;
            case 12:
                Analytics.logEvent(click, "Largefiles");
                break;
            case 14:
                Analytics.logEvent(click, "Myfavorite");
                break;
            case 16:
                Analytics.logEvent(click, "Cleaner");
                break;
        }
    }

    public static void trackScreen(String name, String mainPageState) {
        // A null or empty name sends nothing, and this check also keeps the contains() calls below
        // from running on null.
        if (TextUtils.isEmpty(name))
            return;
        // Checks run top to bottom and the first match wins, so a name such as
        // "x.VideoFolderFragment" logs "VideoShortcutManage". A name that matches nothing is sent
        // as the event name itself in the final branch.
        if (name.contains("MainActivity")) {
            Analytics.logEvent("NewFileManage", mainPageState);
        } else if (name.contains("SearchActivity")) {
            Analytics.logEvent("SearchAllPage", mainPageState);
        } else if (name.contains("VideoListFragment") || name.contains("VideoFolderFragment")) {
            Analytics.logEvent("VideoShortcutManage", mainPageState);
        } else if (name.contains("AudioListFragment") || name.contains("AudioFolderFragment")) {
            Analytics.logEvent("AudioShortcutManage", mainPageState);
        } else if (name.contains("ImageListFragment") || name.contains("ImageFolderFragment")) {
            Analytics.logEvent("ImageShortcutManage", mainPageState);
        } else if (name.contains("ApkListFragment")) {
            Analytics.logEvent("AppsShortcutManage", mainPageState);
        } else if (name.contains("DocumentsFragment")) {
            Analytics.logEvent("DocumentShortcutManage", mainPageState);
        } else if (name.contains("ZipFragment")) {
            Analytics.logEvent("ArchiveShortcutManage", mainPageState);
        } else if (name.contains("LargeFileFragment")) {
            Analytics.logEvent("Largefiles", mainPageState);
        } else if (name.contains("AllFileFragment")) {
            Analytics.logEvent("AllFiles", mainPageState);
        } else {
            Analytics.logEvent(name, mainPageState);
        }
    }

}
