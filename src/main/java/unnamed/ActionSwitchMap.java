package unnamed;

/**
 * Ordinals without an entry stay 0, which matches no case; the order of the enum constants must
 * not change without rebuilding this table.
 */
public final class ActionSwitchMap {
    // Maps each refresh type's ordinal to its switch case index
    public static final int[] REFRESH_TYPE_CASES = new int[RefreshEvent.RefreshType.values().length];

    static {
        REFRESH_TYPE_CASES[RefreshEvent.RefreshType.MOVE.ordinal()] = 1;
        REFRESH_TYPE_CASES[RefreshEvent.RefreshType.DELETE.ordinal()] = 2;
        REFRESH_TYPE_CASES[RefreshEvent.RefreshType.REFRESH.ordinal()] = 3;
    }
}
