package unnamed;

/**
 * Posted by AudioPlayActivity when it attaches to the player, so a host can show the mini player.
 */
public class AudioPlayerAttachedEvent {
}
