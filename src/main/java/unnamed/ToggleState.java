/*
 * Pairs an enabled flag, fixed at construction and false by default, with a freely writable
 * visibility flag.
 */
package unnamed;

public class ToggleState {
    private boolean enabled;
    public boolean visible;

    public ToggleState() {
        this(false);
    }

    public ToggleState(boolean e) {
        enabled = e;
    }

    public boolean getEnabled() {
        return enabled;
    }
}
