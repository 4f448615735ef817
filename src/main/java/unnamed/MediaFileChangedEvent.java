package unnamed;

/**
 * Posted when which media files the lists may show changes (e.g. the show-hidden setting).
 */
public class MediaFileChangedEvent {
}
