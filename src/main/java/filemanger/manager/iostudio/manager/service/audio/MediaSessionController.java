/*
 * Publishes playback to the system through one MediaSessionCompat and forwards transport commands
 * from that session to the shared AudioPlayer. A single instance is created lazily and keeps the
 * context from the first getInstance call. activate builds and enables the session,
 * updatePlaybackState copies the player's playing flag and position into it, and deactivate
 * releases it. Both of the latter use the session field, so activate must run before either of
 * them.
 */
package filemanger.manager.iostudio.manager.service.audio;

import android.content.Context;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import filemanger.manager.iostudio.manager.func.video.audio.AudioPlayer;

public class MediaSessionController {
    private static MediaSessionController instance;
    private MediaSessionCompat session;
    private Context context;

    private MediaSessionController(Context context) {
        this.context = context;
    }

    /**
     * Lazy, unsynchronized singleton: later calls return the existing instance and ignore their
     * context argument.
     */
    public static MediaSessionController getInstance(Context context) {
        if (instance == null) {
            instance = new MediaSessionController(context);
        }
        return instance;
    }

    public void activate() {
        session = new MediaSessionCompat(context, "music");
        session.setCallback(new MediaSessionCallback());
        // These flags ask the session to receive transport controls and media buttons, which then
        // arrive at the callback below.
        session.setFlags(MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS | MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS);
        session.setActive(true);
        // Publishes an initial state right away, so controllers see playing or paused from the
        // start instead of no state at all.
        updatePlaybackState();
    }

    public void updatePlaybackState() {
        // Only two states are reported, so anything not playing shows as paused.
        int state = AudioPlayer.getInstance().isPlaying() ? PlaybackStateCompat.STATE_PLAYING : PlaybackStateCompat.STATE_PAUSED;
        long position = AudioPlayer.getInstance().getPosition();
        // The playback speed of 1 lets controllers extrapolate the position forward from this
        // snapshot while playing. The state must be pushed again after seeks or play/pause
        // changes, or the shown position drifts.
        session.setPlaybackState(
                new PlaybackStateCompat.Builder()
                        .setActions(
                                PlaybackStateCompat.ACTION_PLAY_PAUSE |
                        PlaybackStateCompat.ACTION_SEEK_TO |
                        PlaybackStateCompat.ACTION_STOP |
                        PlaybackStateCompat.ACTION_PAUSE |
                        PlaybackStateCompat.ACTION_PLAY |
                        PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS|
                        PlaybackStateCompat.ACTION_SKIP_TO_NEXT)
                        .setState(
                                state,
                                position,
                                1).build());
    }

    public void deactivate() {
        // The callback is detached before release so the released session no longer routes
        // commands to the player.
        session.setActive(false);
        session.setCallback(null);
        session.release();
    }

    class MediaSessionCallback extends MediaSessionCompat.Callback {
        @Override
        public void onPlay() {
            AudioPlayer.getInstance().startPlayback();
        }

        @Override
        public void onPause() {
            AudioPlayer.getInstance().pausePlayback();
        }

        @Override
        public void onSkipToNext() {
            AudioPlayer.getInstance().playNext();
        }

        @Override
        public void onSkipToPrevious() {
            AudioPlayer.getInstance().playPrevious();
        }
    }
}
