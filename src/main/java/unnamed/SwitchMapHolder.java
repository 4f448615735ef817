/*
 * Four int arrays indexed by ordinal turn constants of FileListEntry.SectionType, ItemPosition and
 * SectionState into case numbers from 1, filled once when the class initializes. Constants left
 * unset hold 0, which matches no case.
 */
package unnamed;

// Ordinal lookup tables used by switch statements over the CleanListItem enums.
public final class SwitchMapHolder {
    /**
     * Sized from values().length so every ordinal is a valid index; APP_CACHE maps to 1,
     * REDUNDANT_FILES to 4.
     */
    public static final int[] $SwitchMap$unnamed$CleanListItem$Category = new int[FileListEntry.SectionType.values().length];
    public static final int[] $SwitchMap$unnamed$CleanListItem$Category$;
    public static final int[] $SwitchMap$unnamed$CleanListItem$Position;
    public static final int[] $SwitchMap$unnamed$CleanListItem$SectionState;

    static {
        $SwitchMap$unnamed$CleanListItem$Category[FileListEntry.SectionType.APP_CACHE.ordinal()] = 1;
        $SwitchMap$unnamed$CleanListItem$Category[FileListEntry.SectionType.RECYCLE_BIN.ordinal()] = 2;
        $SwitchMap$unnamed$CleanListItem$Category[FileListEntry.SectionType.APKS.ordinal()] = 3;
        $SwitchMap$unnamed$CleanListItem$Category[FileListEntry.SectionType.REDUNDANT_FILES.ordinal()] = 4;
        // This second SectionType table numbers APKS as 1 where the first uses 3, so the two
        // tables are not interchangeable.
        $SwitchMap$unnamed$CleanListItem$Category$ = new int[FileListEntry.SectionType.values().length];
        $SwitchMap$unnamed$CleanListItem$Category$[FileListEntry.SectionType.APKS.ordinal()] = 1;
        $SwitchMap$unnamed$CleanListItem$Category$[FileListEntry.SectionType.REDUNDANT_FILES.ordinal()] = 2;
        $SwitchMap$unnamed$CleanListItem$Position = new int[FileListEntry.ItemPosition.values().length];
        $SwitchMap$unnamed$CleanListItem$Position[FileListEntry.ItemPosition.FIRST.ordinal()] = 1;
        $SwitchMap$unnamed$CleanListItem$Position[FileListEntry.ItemPosition.LAST.ordinal()] = 2;
        $SwitchMap$unnamed$CleanListItem$Position[FileListEntry.ItemPosition.ONLY_ONE.ordinal()] = 3;
        $SwitchMap$unnamed$CleanListItem$SectionState = new int[FileListEntry.SectionState.values().length];
        $SwitchMap$unnamed$CleanListItem$SectionState[FileListEntry.SectionState.NOT_SECTION.ordinal()] = 1;
        $SwitchMap$unnamed$CleanListItem$SectionState[FileListEntry.SectionState.UNEXPANDED.ordinal()] = 2;
        $SwitchMap$unnamed$CleanListItem$SectionState[FileListEntry.SectionState.EXPANDED.ordinal()] = 3;
    }
}
