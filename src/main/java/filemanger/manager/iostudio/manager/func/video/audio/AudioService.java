/*
 * Runs as a started service that keeps audio playback in the foreground and mirrors the shared
 * AudioPlayer's state in a custom notification and the media session. onCreate registers the
 * service as the player's completion, info, state and mode listener, and onDestroy removes those
 * registrations. Each state change refreshes the notification or the media session playback state.
 * A completed track is followed by one chosen by the play mode, and the end of an ORDER playlist
 * releases the player, which stops the service; onBind returns null, so the service is never
 * bound.
 */
package filemanger.manager.iostudio.manager.func.video.audio;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;
import android.widget.RemoteViews;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.BitmapTransitionOptions;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.request.target.NotificationTarget;
import com.bumptech.glide.request.transition.DrawableCrossFadeFactory;

import filemanger.manager.iostudio.manager.MyApplication;
import filemanger.manager.iostudio.manager.R;
import filemanger.manager.iostudio.manager.bean.FileEntry;
import filemanger.manager.iostudio.manager.func.video.PlayModeManager;
import filemanger.manager.iostudio.manager.func.video.PlayerCallbacks;
import filemanger.manager.iostudio.manager.func.video.RemoteMediaControlReceiver;
import filemanger.manager.iostudio.manager.service.audio.AudioDeviceControl;
import filemanger.manager.iostudio.manager.service.audio.MediaSessionController;
import filemanger.manager.iostudio.manager.utils.DisplayUtils;
import filemanger.manager.iostudio.manager.utils.MediaUtils;
import filemanger.manager.iostudio.manager.utils.glide.audio.AudioCoverKey;

import java.io.File;

import unnamed.Analytics;

public class AudioService extends Service implements PlayModeManager.ModeListener, PlayerCallbacks.CompletionListener, PlayerCallbacks.ErrorListener, PlayerCallbacks.PlaybackListener {

    private AudioDeviceControl deviceControl;

    @Override
    public void onCreate() {
        super.onCreate();

        // Channels are set up before refreshNotification below posts the first notification.
        MyApplication.createNotificationChannels(this);
        AudioPlayer.getInstance().setCompletionListener(this);
        AudioPlayer.getInstance().setInfoListener(this);
        AudioPlayer.getInstance().addStateListener(this);
        AudioPlayer.getInstance().addModeListener(this);

        deviceControl = new AudioDeviceControl();
        registerReceiver(deviceControl, AudioDeviceControl.createIntentFilter());

        // The media session is activated here and deactivated in onDestroy, bracketing the
        // service's lifetime.
        MediaSessionController.getInstance(this).activate();

        refreshNotification();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start command reposts the foreground notification, then returns the base class's
        // start mode.
        refreshNotification();
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Each registration made in onCreate is undone, so the long-lived AudioPlayer singleton
        // keeps no reference to a destroyed service.
        AudioPlayer.getInstance().setCompletionListener(null);
        AudioPlayer.getInstance().removeStateListener(this);
        AudioPlayer.getInstance().setInfoListener(null);
        AudioPlayer.getInstance().removeModeListener(this);
        if (deviceControl != null)
            unregisterReceiver(deviceControl);

        MediaSessionController.getInstance(this).deactivate();
        removeForeground();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCompletion(PlayerCallbacks player) {
        if (AudioPlayer.getInstance().isReady())
            return;
        PlayModeManager.PlayMode playMode = AudioPlayer.getInstance().getPlayMode();
        FileEntry item;
        // isLast is read before next() moves the index, so it describes the track that just
        // finished.
        boolean isLast = PlaylistManager.getInstance().isLast();
        // LOOP_ONE replays the current item, SHUFFLE takes a random different one, and other modes
        // step forward; LOOP_ALL at the end wraps to index 0, so three items at index 2 continue
        // with item 0.
        if (playMode == PlayModeManager.PlayMode.LOOP_ONE) {
            item = PlaylistManager.getInstance().getCurrentItem();
        } else if (playMode == PlayModeManager.PlayMode.SHUFFLE) {
            item = PlaylistManager.getInstance().randomItem();
        } else {
            item = PlaylistManager.getInstance().next();

            if (playMode == PlayModeManager.PlayMode.LOOP_ALL && item == null && isLast) {
                item = PlaylistManager.getInstance().getItemAt(0);
                PlaylistManager.getInstance().setIndex(0);
            }
        }

        if (item == null) {
            // Only ORDER at the last item ends playback: the playlist is cleared, and release
            // triggers onReleased, which stops this service; any other null item leaves the player
            // idle with no next track.
            if (playMode == PlayModeManager.PlayMode.ORDER && isLast) {
                PlaylistManager.getInstance().clear();
                AudioPlayer.getInstance().stopPlayback();
                AudioPlayer.getInstance().release();//释放控制器
            } else {
                return;
            }
            return;
        }
        AudioPlayer.getInstance().play(item.getPath());
    }

    @Override
    public void onTrackChanged() {
        refreshNotification();
    }

    @Override
    public void onPaused() {
        refreshNotification();
        MediaSessionController.getInstance(this).updatePlaybackState();
    }

    @Override
    public void onStarted() {
        MediaSessionController.getInstance(this).updatePlaybackState();

        refreshNotification();
        String currentPath = AudioPlayer.getInstance().getCurrentPath();
        String previousPath = AudioPlayer.getInstance().getPreviousPath();
        // When a different path has started, the playlist index is moved to it by a
        // case-insensitive path match, so next and previous work from the playing track.
        if (currentPath != null && !TextUtils.equals(currentPath, previousPath)) {
            PlaylistManager.getInstance().selectByPath(currentPath);
        }
    }

    @Override
    public void onStopped() {
        MediaSessionController.getInstance(this).updatePlaybackState();
        // Stopping leaves the service running but drops the foreground notification.
        removeForeground();
    }

    @Override
    public void onReleased() {
        MediaSessionController.getInstance(this).updatePlaybackState();
        removeForeground();
        // The service stops itself once the player is released, after which onDestroy removes its
        // player listeners.
        stopSelf();
    }

    private void showPlaceholderNotification() {
        // The empty title keeps the notification blank; its only use is the startForeground call.
        startForeground(111, new NotificationCompat.Builder(this, "Audio").setAutoCancel(true)
                .setContentTitle("").setSmallIcon(R.drawable.ic_notification_icon).build());
    }

    private void refreshNotification() {
        String path = AudioPlayer.getInstance().getCurrentPath();
        // With no current path or no matching playlist item the error is logged; on API 26+ the
        // service enters the foreground with the placeholder and leaves it at once, so
        // startForeground is still called even with nothing to show.
        if (path == null) {
            Analytics.logEvent("audio_service_error", "source null");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                showPlaceholderNotification();
                removeForeground();
            }
            return;
        }

        FileEntry current = PlaylistManager.getInstance().getCurrentItem();
        if (current == null) {
            Analytics.logEvent("audio_service_error", "current null");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                showPlaceholderNotification();
                removeForeground();
            }
            return;
        }

        Log.i("AudioService", "launchNotification: ");
        File file = new File(path);
        NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // Tapping the notification opens AudioPlayActivity with the current path as the path
        // extra.
        Intent intent = new Intent(this, AudioPlayActivity.class).putExtra("path", path);

        RemoteViews largeNotificationView = new RemoteViews(getPackageName(), R.layout.audio_notification);
        largeNotificationView.setImageViewResource(R.id.play_pause, AudioPlayer.getInstance().isPlaying() ? R.drawable.noti_play : R.drawable.noti_pause);
        largeNotificationView.setImageViewResource(R.id.next, R.drawable.noti_next);
        largeNotificationView.setImageViewResource(R.id.previous, R.drawable.noti_previous);
        largeNotificationView.setImageViewResource(R.id.close, R.drawable.noti_close);

        FileEntry.FileMeta meta = current.meta;
        // A cached artist is shown at once; otherwise the lookup runs off the main thread and
        // setArtistText stores the result in entry.meta, so later refreshes take this direct
        // branch.
        if (meta != null && meta.artist != null) {
            largeNotificationView.setTextViewText(R.id.audio_artist, meta.artist);
        } else {
            MyApplication.getInstance().runInBackground(() -> {
                bindArtistAsync(current, largeNotificationView);
            });
        }

        largeNotificationView.setTextViewText(R.id.audio_name, current.getName());

        // All four buttons share request code 123 but use distinct actions, so the system treats
        // them as separate PendingIntents and FLAG_UPDATE_CURRENT does not merge them.
        largeNotificationView.setOnClickPendingIntent(R.id.play_pause, PendingIntent.getBroadcast(this, 123, new Intent(this, RemoteMediaControlReceiver.class).setAction("JPFJFE"), PendingIntent.FLAG_UPDATE_CURRENT));
        largeNotificationView.setOnClickPendingIntent(R.id.next, PendingIntent.getBroadcast(this, 123, new Intent(this, RemoteMediaControlReceiver.class).setAction("VBNNBVB"), PendingIntent.FLAG_UPDATE_CURRENT));
        largeNotificationView.setOnClickPendingIntent(R.id.close, PendingIntent.getBroadcast(this, 123, new Intent(this, RemoteMediaControlReceiver.class).setAction("JKHJK"), PendingIntent.FLAG_UPDATE_CURRENT));
        largeNotificationView.setOnClickPendingIntent(R.id.previous, PendingIntent.getBroadcast(this, 123, new Intent(this, RemoteMediaControlReceiver.class).setAction("PLGJR"), PendingIntent.FLAG_UPDATE_CURRENT));

        Notification notification = new NotificationCompat.Builder(this, "Audio").setAutoCancel(false).setContentTitle(file.getName()).setSmallIcon(R.drawable.ic_notification_icon).setContentIntent(PendingIntent.getActivity(this, 123, intent, PendingIntent.FLAG_UPDATE_CURRENT)).setCustomContentView(largeNotificationView).build();
        DrawableCrossFadeFactory options = new DrawableCrossFadeFactory.Builder().setCrossFadeEnabled(true).build();
        // The cover loads asynchronously; NotificationTarget redraws notification 111 with
        // the image, so the id must match the one used in startForeground.
        Glide.with(this)
                .asBitmap()
                .load(new AudioCoverKey(path))
                .transform(new CenterCrop())
                .override(DisplayUtils.dpToPx(this, 51.0F))
                .transition(BitmapTransitionOptions.withCrossFade(options))
                .error(R.drawable.audio_cover_def)
                .skipMemoryCache(false)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(new NotificationTarget(this, R.id.cover,
                        largeNotificationView, notification, 111));
        // Posting with id 111 makes this the foreground notification and replaces any placeholder
        // shown earlier with the same id.
        startForeground(111, notification);
    }

    private static void bindArtistAsync(FileEntry entry, RemoteViews largeNotificationView) {
        // The callback's result is handed to the main thread before the views and the entry are
        // touched.
        MediaUtils.getAlbumName(entry.getPath(), artist -> {
            applyArtistAsync(entry, largeNotificationView, artist);
        });
    }

    private static void applyArtistAsync(FileEntry entry, RemoteViews largeNotificationView, String artist) {
        MyApplication.getInstance().runOnMainThread(() -> {
            setArtistText(entry, artist, largeNotificationView);
        });
    }

    private static void setArtistText(FileEntry entry, String artist, RemoteViews largeNotificationView) {
        // Metadata is created on demand so the artist can be cached on the entry even when it had
        // none.
        if (entry.meta == null) {
            entry.meta = new FileEntry.FileMeta();
        }
        entry.meta.artist = artist;
        largeNotificationView.setTextViewText(R.id.audio_artist, artist);
    }

    private void removeForeground() {
        // Passing true also removes the notification, not just the foreground state.
        stopForeground(true);
    }

    @Override
    public void onModeChanged(PlayModeManager.PlayMode newMode) {
        refreshNotification();
    }

    @Override
    public boolean onError(PlayerCallbacks player, int what, int extra) {
        // Returning false leaves info events unhandled in AudioPlayer.onInfo.
        return false;
    }

}
