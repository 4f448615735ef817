/*
 * EventBus event with no data: the saved set or order of home tiles changed, so home rebinds them.
 */
package unnamed;

public class SortTabChangedEvent {
}
