package unnamed;

/**
 * Navigation bar answers for FullScreenHelper: the bar may be hidden along with the status bar.
 */
public class NavigationBarUtils {

    public static boolean keepNavigationBar() {
        return false;
    }

    public static boolean hasNavigationBar() {
        return true;
    }
}
