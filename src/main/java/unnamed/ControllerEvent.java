package unnamed;

/**
 * Posted when a controller bar is done with the selection.
 */
public class ControllerEvent {
}
