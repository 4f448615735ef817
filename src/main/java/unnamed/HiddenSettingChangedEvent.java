/*
 * EventBus event with no data: the "show hidden files" setting changed, so lists reload.
 */
package unnamed;

public class HiddenSettingChangedEvent {
}
