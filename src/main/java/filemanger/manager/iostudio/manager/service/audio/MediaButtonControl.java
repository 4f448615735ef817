/*
 * Turns hardware media-button broadcasts into calls on the shared AudioPlayer singleton. onReceive
 * accepts only the media-button action, and handleMediaKey reads the KeyEvent extra and maps each
 * key code to a one-line wrapper. Each wrapper fetches the player instance afresh, so the receiver
 * itself keeps no state between broadcasts. Key codes not listed in the switch fall through and
 * are ignored.
 */
package filemanger.manager.iostudio.manager.service.audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

import filemanger.manager.iostudio.manager.func.video.audio.AudioPlayer;

public class MediaButtonControl extends BroadcastReceiver{
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action == null) {
            return;
        } else if (Intent.ACTION_MEDIA_BUTTON.equals(action)) {
            handleMediaKey(intent);
        }
    }

    private void handleMediaKey(Intent intent) {
        KeyEvent event = (KeyEvent) intent.getExtras().get(Intent.EXTRA_KEY_EVENT);
        // A key press arrives as DOWN then UP; acting on both would toggle twice.
        if (event == null || event.getAction() != KeyEvent.ACTION_DOWN) {
            return;
        }
        int keycode = event.getKeyCode();
        // The headset hook key shares the play/pause branch, so a press of a single-button wired
        // headset toggles playback the same way a play/pause key does.
        switch (keycode) {
            case KeyEvent.KEYCODE_MEDIA_STOP:
                stop();
                break;
            case KeyEvent.KEYCODE_HEADSETHOOK:
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                togglePlayPause();
                break;

            case KeyEvent.KEYCODE_MEDIA_NEXT:
                skipNext();
                break;

            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                skipPrevious();
                break;

            case KeyEvent.KEYCODE_MEDIA_PLAY:
                play();
                break;

            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                pause();
                break;
        }

    }

    private void stop() {
        AudioPlayer.getInstance().stopPlayback();
    }

    private void skipPrevious() {
        AudioPlayer.getInstance().playPrevious();
    }

    private void skipNext() {
        AudioPlayer.getInstance().playNext();
    }

    private void play() {
        AudioPlayer.getInstance().startPlayback();
    }

    private void pause() {
        AudioPlayer.getInstance().pausePlayback();
    }

    /**
     * The action is chosen from the player's current isPlaying flag. If it is playing, the press
     * pauses it; otherwise the press starts playback, which covers every state that is not
     * playing.
     */
    private void togglePlayPause() {
        // toggle play/pause
        if (AudioPlayer.getInstance().isPlaying()) {
            pause();
        } else {
            play();
        }
    }


}
