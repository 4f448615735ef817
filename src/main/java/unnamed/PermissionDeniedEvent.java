package unnamed;

/**
 * Posted when listing a granted document tree fails with a SecurityException, so the host asks
 * for the tree again.
 */
public class PermissionDeniedEvent {
}
