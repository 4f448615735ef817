/*
 * Single-method interface that reports whether the implementer may be dismissed now.
 */
package unnamed;

public interface Dismissible {
    boolean canDismiss();
}
