/*
 * Turns media-control broadcasts into AudioPlayer and PlaylistManager commands: play or pause,
 * stop, next, previous and switching the play mode. Next and previous choose their track from the
 * current play mode, and a null track means nothing is played.
 */
package filemanger.manager.iostudio.manager.func.video;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import filemanger.manager.iostudio.manager.bean.FileEntry;
import filemanger.manager.iostudio.manager.func.video.audio.AudioPlayer;
import filemanger.manager.iostudio.manager.func.video.audio.PlaylistManager;

public class RemoteMediaControlReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) return;
        String action = intent.getAction();
        // Each of the five action strings maps to one command; any other action is ignored.
        switch (action) {
            case "JPFJFE":
                togglePlayPause();
                break;
            case "JKHJK":
                stopPlayback();
                break;
            case "VBNNBVB":
                playNextTrack();
                break;
            case "PLGJR":
                playPreviousTrack();
                break;
            case "WEXCFVXV":
                cycleLoopMode();
                break;
        }
    }

    private void togglePlayPause() {
        if (AudioPlayer.getInstance().isPlaying()) {
            AudioPlayer.getInstance().pausePlayback();
        } else {
            AudioPlayer.getInstance().startPlayback();
        }
    }

    private void stopPlayback() {
        AudioPlayer.getInstance().stopPlayback();
        AudioPlayer.getInstance().release();
    }

    private void playNextTrack() {
        PlayModeManager.PlayMode mode = AudioPlayer.getInstance().getPlayMode();
        FileEntry nextFile;
        // LOOP_ALL wraps, SHUFFLE picks a random item, and LOOP_ONE and ORDER both just advance
        // with next.
        if (mode == PlayModeManager.PlayMode.LOOP_ALL) {
            // Wrap around to the first item after the last one
            if (PlaylistManager.getInstance().isLast()) {
                nextFile = PlaylistManager.getInstance().getItemAt(0);
                // The index is moved to 0 as well, so the playlist's position matches the track
                // that will play.
                PlaylistManager.getInstance().setIndex(0);
            } else {
                nextFile = PlaylistManager.getInstance().next();
            }
        } else if (mode == PlayModeManager.PlayMode.SHUFFLE) {
            nextFile = PlaylistManager.getInstance().randomItem();
        } else {
            nextFile = PlaylistManager.getInstance().next();
        }
        // When the playlist yields no track, the player is left as it is.
        if (nextFile == null) return;
        AudioPlayer.getInstance().play(nextFile.getPath());
    }

    private void playPreviousTrack() {
        PlayModeManager.PlayMode mode = AudioPlayer.getInstance().getPlayMode();
        FileEntry prevFile;
        if (mode == PlayModeManager.PlayMode.LOOP_ALL) {
            // Wrap around to the last item before the first one
            if (PlaylistManager.getInstance().isFirst()) {
                // Wrapping backwards takes the item at size - 1, e.g. index 4 of a five-item list,
                // and makes it the current item so the position follows.
                prevFile = PlaylistManager.getInstance().getItemAt(PlaylistManager.getInstance().size() - 1);
                PlaylistManager.getInstance().setCurrentItem(prevFile);
            } else {
                prevFile = PlaylistManager.getInstance().previous();
            }
        } else if (mode == PlayModeManager.PlayMode.SHUFFLE) {
            // Shuffle ignores direction: previous is also a random pick.
            prevFile = PlaylistManager.getInstance().randomItem();
        } else {
            prevFile = PlaylistManager.getInstance().previous();
        }
        if (prevFile == null) return;
        AudioPlayer.getInstance().play(prevFile.getPath());
    }

    private void cycleLoopMode() {
        // Same action as the dialog's mode button, both going through resetPlayMode.
        AudioPlayer.getInstance().resetPlayMode();
    }
}
