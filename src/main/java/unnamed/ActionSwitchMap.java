package unnamed;

/**
 * Ordinals without an entry stay 0, which matches no case; the order of the enum constants must
 * not change without rebuilding this table.
 */
public final class ActionSwitchMap {
    // Maps each refresh type's ordinal to its switch case index
    public static final int[] REFRESH_TYPE_CASES = new int[FileOperation.OperationType.values().length];

    static {
        REFRESH_TYPE_CASES[FileOperation.OperationType.MOVE.ordinal()] = 1;
        REFRESH_TYPE_CASES[FileOperation.OperationType.DELETE.ordinal()] = 2;
        REFRESH_TYPE_CASES[FileOperation.OperationType.REFRESH.ordinal()] = 3;
    }
}
