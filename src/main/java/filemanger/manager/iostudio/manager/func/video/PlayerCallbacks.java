/*
 * Groups the listener interfaces a player uses to report preparation, completion, errors, playback
 * state changes and queue changes; each one hands back the player or the new track path.
 */
package filemanger.manager.iostudio.manager.func.video;

public interface PlayerCallbacks {
    interface PreparedListener {
        void onPrepared(PlayerCallbacks player);
    }

    interface CompletionListener {
        void onCompletion(PlayerCallbacks player);
    }

    interface ErrorListener {
        boolean onError(PlayerCallbacks player, int what, int extra);
    }

    interface PlaybackListener {
        /** play() switched to another path. */
        void onTrackChanged();
        void onStarted();
        void onPaused();
        void onStopped();
        void onReleased();
    }

    interface QueueListener {
        void onTrackChanged(String path);
        void onQueueCleared();
    }
}
