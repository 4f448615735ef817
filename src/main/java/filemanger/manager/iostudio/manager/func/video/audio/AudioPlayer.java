/*
 * Wraps one shared MediaPlayer as a process-wide audio player that plays a path or content Uri,
 * takes and gives up audio focus, and forwards player events to registered listeners. play resets
 * the player, sets the data source and prepares asynchronously; onPrepared then starts playback,
 * and completion and error events pick the next track from PlaylistManager according to the
 * current PlayModeManager mode. currentPath and previousPath hold the last two play requests, so
 * track changes are only announced when the path differs. After release the MediaPlayer field is
 * null, and getInstance builds a new one before handing out the instance.
 */
package filemanger.manager.iostudio.manager.func.video.audio;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;

import com.blankj.utilcode.util.FileUtils;

import filemanger.manager.iostudio.manager.MyApplication;
import filemanger.manager.iostudio.manager.R;
import filemanger.manager.iostudio.manager.bean.FileEntry;
import filemanger.manager.iostudio.manager.func.video.PlayModeManager;
import filemanger.manager.iostudio.manager.func.video.PlayerCallbacks;
import filemanger.manager.iostudio.manager.utils.DocumentUriHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import unnamed.ToastHelper;

public class AudioPlayer implements AudioManager.OnAudioFocusChangeListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnSeekCompleteListener, PlayerCallbacks {

    private static AudioPlayer instance = new AudioPlayer();
    private final AudioManager audioManager;
    private PlayerCallbacks.CompletionListener completionListener;
    private PlayerCallbacks.PreparedListener seekListener;
    private PlayerCallbacks.ErrorListener infoListener;
    private PlayerCallbacks.QueueListener preparedListener;
    private List<PlayerCallbacks.PlaybackListener> stateListeners;
    private MediaPlayer mediaPlayer;
    private String currentPath;
    private String previousPath;

    private PlayModeManager playMode;
    private AudioFocusRequest focusRequest;

    private boolean ready = false;
    /**
     * Counts errors for the current path; play resets it only when the path changes, so retries of
     * the same track keep adding up.
     */
    private int errorCount;

    private AudioPlayer() {
        this.initPlayer();
        this.stateListeners = new ArrayList<>();
        playMode = new PlayModeManager();
        audioManager = (AudioManager) MyApplication.getInstance().getSystemService(Context.AUDIO_SERVICE);
    }

    private void requestFocus() {
        // API 26 and later keep the AudioFocusRequest in focusRequest so abandonFocus can release
        // that same request; older versions use the listener-based call on the music stream.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN).setOnAudioFocusChangeListener(this).build();
            audioManager.requestAudioFocus(focusRequest);
        } else {
            audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        }
    }

    public void abandonFocus() {
        // If no request has been built yet on API 26+, this falls through to the legacy abandon
        // call with this listener.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && focusRequest != null) {
            audioManager.abandonAudioFocusRequest(focusRequest);
        } else {
            audioManager.abandonAudioFocus(this);
        }
    }

    private void initPlayer() {
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnSeekCompleteListener(this);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnInfoListener(this);
        mediaPlayer.setOnErrorListener(this);
        AudioAttributes attributes = new AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .setLegacyStreamType(AudioManager.STREAM_MUSIC)
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .build();
        mediaPlayer.setAudioAttributes(attributes);
    }

    public static AudioPlayer getInstance() {
        // release sets mediaPlayer to null, so this rebuilds the player and its listeners on the
        // next access.
        if (instance.mediaPlayer == null)
            instance.initPlayer();
        return instance;
    }

    public String getCurrentPath() {
        return currentPath;
    }

    public String getPreviousPath() {
        return previousPath;
    }

    /*
     * 处理播放模式
     * */
    public void addModeListener(PlayModeManager.ModeListener modeListener) {
        playMode.addListener(modeListener);
    }

    public void removeModeListener(PlayModeManager.ModeListener modeListener) {
        playMode.removeListener(modeListener);
    }

    public PlayModeManager.PlayMode getPlayMode() {
        return playMode.getMode();
    }

    public void resetPlayMode() {
        playMode.cycleMode();
    }

    /**
     * 处理回调
     */
    //完成回调
    public void setCompletionListener(PlayerCallbacks.CompletionListener completionListener) {
        this.completionListener = completionListener;
    }

    //信息回调
    public void setInfoListener(PlayerCallbacks.ErrorListener infoListener) {
        this.infoListener = infoListener;
    }

    //状态改变的回调
    public void addStateListener(PlayerCallbacks.PlaybackListener stateChangedListener) {
        stateListeners.add(stateChangedListener);
    }

    public void removeStateListener(PlayerCallbacks.PlaybackListener stateChangedListener) {
        stateListeners.remove(stateChangedListener);
    }

    public void setPreparedListener(PlayerCallbacks.QueueListener preparedListener) {
        this.preparedListener = preparedListener;
    }

    /**
     * 播放处理！
     */
    public void play(String path) {
        // Paths are recorded before reset, so after a failure below currentPath still names the
        // failed track, which onError retries and showPlayError names.
        previousPath = currentPath;
        currentPath = path;
        try {
            reset();
            // A leading slash means a filesystem path; anything else is parsed as a Uri, such as a
            // content Uri, and opened through the application context.
            if (path.startsWith("/")) {
                File file = new File(path);
                // An existing but zero-length file is opened through its document Uri; if no Uri
                // is found, no data source is set and prepareAsync below throws, which the catch
                // reports as a playback error.
                if (file.exists() && file.length() == 0) {
                    Uri target = DocumentUriHelper.findDocumentUri(path);
                    if (target != null)
                        mediaPlayer.setDataSource(MyApplication.getInstance(), target);
                } else {
                    mediaPlayer.setDataSource(path);
                }
            } else
                mediaPlayer.setDataSource(MyApplication.getInstance(), Uri.parse(path));

            // Only a new path counts as a track change: replaying the same path, as the error
            // retry does, keeps errorCount and sends no onTrackChanged.
            if (!currentPath.equals(previousPath)) {
                errorCount = 0;
                for (PlayerCallbacks.PlaybackListener listener : stateListeners) {
                    listener.onTrackChanged();
                }
                if (preparedListener != null) {
                    preparedListener.onTrackChanged(path);
                }
            }

            // Stays true from here until onPrepared or a failure, and AudioService ignores
            // completion events while it is true.
            ready = true;
            prepareAsync();
        } catch (Exception e) {
            e.printStackTrace();
            ready = false;
            onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    public void prepareAsync() {
        mediaPlayer.prepareAsync();
    }

    public void startPlayback() {
        // Focus is requested on every start, including a resume after pause, before the player
        // begins.
        requestFocus();
        mediaPlayer.start();

        for (PlayerCallbacks.PlaybackListener listener : stateListeners) {
            listener.onStarted();
        }
    }

    public void pausePlayback() {
        mediaPlayer.pause();

        for (PlayerCallbacks.PlaybackListener listener : stateListeners) {
            listener.onPaused();
        }
    }

    public void stopPlayback() {
        mediaPlayer.stop();

        for (PlayerCallbacks.PlaybackListener listener : stateListeners) {
            listener.onStopped();
        }
    }

    public void release() {
        // After this the player cannot be used until getInstance recreates it; listeners get
        // onReleased before the playlist is cleared, and audio focus is given up last.
        mediaPlayer.release();
        mediaPlayer = null;
        previousPath = null;
        currentPath = null;

        for (PlayerCallbacks.PlaybackListener listener : stateListeners) {
            listener.onReleased();
        }

        PlaylistManager.getInstance().clear();
        abandonFocus();
    }

    public void reset() {
        mediaPlayer.reset();
    }

    public void seekTo(long progress) {
        // MediaPlayer.seekTo takes milliseconds as an int, so the long is narrowed.
        mediaPlayer.seekTo((int) progress);
    }

    public boolean isPlaying() {
        return mediaPlayer.isPlaying();
    }

    public long getDuration() {
        return mediaPlayer.getDuration();
    }

    public long getPosition() {
        return mediaPlayer.getCurrentPosition();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (completionListener != null) {
            completionListener.onCompletion(this);
        }
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        if (seekListener != null) {
            seekListener.onPrepared(this);
        }
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        // Info events are forwarded to the info listener's onError callback; with no listener the
        // result is false, so the event counts as unhandled.
        return infoListener != null && infoListener.onError(this, what, extra);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Worked through: errors 1 to 11 are only counted; each even count from 12 to 30 replays
        // the current path; the 31st resets the count, shows a toast on the main thread, stops and
        // releases the player when no other track can follow, then calls playNext.
        errorCount++;
        if (errorCount > 10 && errorCount % 2 == 0) {
            play(getCurrentPath());//try to play again
        }
        if (errorCount > 30) {
            errorCount = 0;
            MyApplication.getInstance().runOnMainThread(AudioPlayer::showPlayError);

            if (!canRecoverFromError()) {
                stopPlayback();
                release();
            }

            playNext();
        }
        // Returning true tells MediaPlayer the error was handled, so it does not also call
        // onCompletion.
        return true;
    }

    private static void showPlayError() {
        ToastHelper.show(MyApplication.getInstance().getString(R.string.audio_play_error, FileUtils.getFileName(getInstance().currentPath)));
    }

    private boolean canRecoverFromError() {
        // There is no recovery when the playlist holds a single item, or in ORDER mode at the last
        // item, because no next track exists.
        if (PlaylistManager.getInstance().size() == 1)
            return false;
        if (getPlayMode() == PlayModeManager.PlayMode.ORDER && PlaylistManager.getInstance().isLast())
            return false;

        return true;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        // Both permanent and transient loss pause playback; other focus changes, including a
        // regain, are ignored, so playback does not resume by itself.
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_LOSS:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                pausePlayback();
                break;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Cleared before startPlayback so completion events are handled again once this track is
        // playing.
        ready = false;
        startPlayback();

        if (preparedListener != null) {
            preparedListener.onQueueCleared();
        }
    }

    public boolean isReady() {
        return ready;
    }

    public FileEntry getNextItem() {
        FileEntry item;
        PlayModeManager.PlayMode mode = getPlayMode();
        // LOOP_ALL wraps from the last item back to index 0; for a three-item list at index 2 this
        // returns item 0 and sets the index to 0.
        if (mode == PlayModeManager.PlayMode.LOOP_ALL) {
            if (PlaylistManager.getInstance().isLast()) {
                item = PlaylistManager.getInstance().getItemAt(0);
                PlaylistManager.getInstance().setIndex(0);
            } else {
                item = PlaylistManager.getInstance().next();
            }
            return item;
        } else if (mode == PlayModeManager.PlayMode.SHUFFLE) {
            return PlaylistManager.getInstance().randomItem();
        } else {
            return PlaylistManager.getInstance().next();
        }
    }


    public FileEntry getPreviousItem() {
        FileEntry item;
        PlayModeManager.PlayMode mode = getPlayMode();
        if (mode == PlayModeManager.PlayMode.LOOP_ALL) {
            // At the first item LOOP_ALL wraps to the last one and moves the index there by
            // matching its path.
            if (PlaylistManager.getInstance().isFirst()) {
                item = PlaylistManager.getInstance().getItemAt(PlaylistManager.getInstance().size() - 1);
                PlaylistManager.getInstance().setCurrentItem(item);
            } else {
                item = PlaylistManager.getInstance().previous();
            }
        } else if (mode == PlayModeManager.PlayMode.SHUFFLE) {
            item = PlaylistManager.getInstance().randomItem();
        } else {
            // Outside LOOP_ALL and SHUFFLE, stepping back from index 0 returns null and leaves the
            // index unchanged.
            item = PlaylistManager.getInstance().previous();
        }
        return item;
    }

    public void playNext() {
        FileEntry item = getNextItem();
        // A null item, such as the end of the list in ORDER mode, leaves the current playback
        // untouched.
        if (item != null)
            play(item.getPath());
    }

    public void playPrevious() {
        FileEntry item = getPreviousItem();
        if (item != null)
            play(item.getPath());
    }
}
