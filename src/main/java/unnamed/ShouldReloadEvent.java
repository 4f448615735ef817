package unnamed;

/**
 * Posted after a listing's sort order changed; stacked listings reload when they are shown again.
 */
public class ShouldReloadEvent {
}
