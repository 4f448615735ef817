/*
 * Static methods that pass a from and to pair straight to Analytics.forward.
 */
package unnamed;

public class PathFacade {
    public static void forward(String from, String to) {
        Analytics.forward(from, to);
    }

    public static void forwardWithExtra(String from, String to, String extra) {
        Analytics.forward(from, to);
    }
}
