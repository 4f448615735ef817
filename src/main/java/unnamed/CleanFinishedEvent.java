package unnamed;

/**
 * Posted by the junk cleaner when its deletion has finished; the result page then shows the size.
 */
public class CleanFinishedEvent {
}
