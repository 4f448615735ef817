/*
 * Shows a compact controller for the shared AudioPlayer: cover art, track name, artist, a
 * play/pause button and a progress bar updated each second. The fragment registers as a playback
 * listener when its view is inflated and unregisters when the view is destroyed. In between,
 * player callbacks start or stop the progress timer and redraw the controls, and a release removes
 * the fragment from its activity. A missing artist is looked up in the background and cached in
 * the playlist item's metadata.
 */
package unnamed;

import android.content.Intent;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.transition.DrawableCrossFadeFactory;
import com.managertask.phoenix.R;

import filemanger.manager.iostudio.manager.MyApplication;
import filemanger.manager.iostudio.manager.bean.FileEntry;
import filemanger.manager.iostudio.manager.func.video.PlayerCallbacks;
import filemanger.manager.iostudio.manager.func.video.QueueDialog;
import filemanger.manager.iostudio.manager.func.video.audio.AudioPlayActivity;
import filemanger.manager.iostudio.manager.func.video.audio.AudioPlayer;
import filemanger.manager.iostudio.manager.func.video.audio.PlaylistManager;
import filemanger.manager.iostudio.manager.utils.MediaUtils;
import filemanger.manager.iostudio.manager.utils.glide.audio.AudioCoverKey;

public class MiniPlayerFragment extends BaseTitledFragment implements View.OnClickListener, PlayerCallbacks.PlaybackListener {
    private ImageView coverView;
    private ImageView playPauseButton;
    private TextView nameView;
    private TextView artistView;
    private ProgressBar progressBar;
    private CountDownTimer progressTimer;

    @Override
    protected void onViewInflated(View view) {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            // The bottom gradient view belongs to the host activity rather than this layout, so it
            // is looked up there and may be absent.
            View bottomGradient = activity.findViewById(R.id.bottom_gradient);
            if (bottomGradient != null) {
                bottomGradient.setVisibility(View.VISIBLE);
            }
        }
        coverView = view.findViewById(R.id.cover);
        playPauseButton = view.findViewById(R.id.play_pause);
        nameView = view.findViewById(R.id.name);
        artistView = view.findViewById(R.id.artist);
        progressBar = view.findViewById(R.id.progressbar);
        refresh();
        view.findViewById(R.id.close_audio).setOnClickListener(this);
        view.findViewById(R.id.queue).setOnClickListener(this);
        playPauseButton.setOnClickListener(this);
        view.setOnClickListener(this);

        // Paired with removeStateListener in onDestroyView, so player callbacks stop reaching
        // views that no longer exist.
        AudioPlayer.getInstance().addStateListener(this);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.music_mini_controller;
    }

    private void refresh() {
        updateUi(true);
    }

    /**
     * With refreshUi true the cover, name and artist are reloaded, as on a track change; with
     * false only the play/pause icon and the progress timer are updated. Both paths restart the
     * timer.
     */
    private void updateUi(boolean refreshUi) {
        if (refreshUi) {
            if (isAlive()) {
                DrawableCrossFadeFactory crossFadeFactory = new DrawableCrossFadeFactory.Builder()
                        .setCrossFadeEnabled(true)
                        .build();
                // The cover request is keyed on the player's current path and is skipped unless
                // isAlive() holds; the default cover is shown while loading and on failure.
                Glide.with(getContext())
                        .load(new AudioCoverKey(AudioPlayer.getInstance().getCurrentPath()))
                        .transition(DrawableTransitionOptions.withCrossFade(crossFadeFactory))
                        .placeholder(R.drawable.audio_cover_def)
                        .error(R.drawable.audio_cover_def)
                        .skipMemoryCache(false)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .into(coverView);
            }
            FileEntry fileEntry = PlaylistManager.getInstance().getCurrentItem();
            if (fileEntry != null) {
                nameView.setText(fileEntry.getName());
                // A missing artist starts a background lookup; setArtist stores the result in
                // meta, so a later refresh of the same item shows it without another lookup.
                if (fileEntry.meta == null || fileEntry.meta.artist == null) {
                    MyApplication.getInstance().runInBackground(() -> loadArtist(fileEntry));
                } else {
                    artistView.setText(fileEntry.meta.artist);
                }
            }
        }

        playPauseButton.setImageResource(AudioPlayer.getInstance().isPlaying() ?
                R.drawable.ic_icon_stop : R.drawable.ic_icon_play);
        startProgressTimer();
    }

    private void loadArtist(FileEntry fileEntry) {
        MediaUtils.getAlbumName(fileEntry.getPath(), artist -> setArtist(fileEntry, artist));
    }

    /**
     * Runs on whatever thread delivers the lookup result, so the view update is posted to the main
     * thread.
     */
    private void setArtist(FileEntry fileEntry, String artist) {
        if (fileEntry.meta == null) {
            fileEntry.meta = new FileEntry.FileMeta();
        }
        fileEntry.meta.artist = artist;
        MyApplication.getInstance().runOnMainThread(() -> showArtist(artist));
    }

    private void showArtist(String artist) {
        artistView.setText(artist);
    }

    @Override
    public void onClick(View view) {
        // A tap on the fragment's root view opens the full player for the current item, if there
        // is one.
        if (view == getView()) {
            FileEntry fileEntry = PlaylistManager.getInstance().getCurrentItem();
            if (fileEntry == null) {
                return;
            }
            startActivity(new Intent(getContext(), AudioPlayActivity.class).putExtra("path", fileEntry.getPath()));
        } else if (view.getId() == R.id.queue) {
            new QueueDialog().show(getActivity());
        } else if (view.getId() == R.id.play_pause) {
            if (AudioPlayer.getInstance().isPlaying()) {
                AudioPlayer.getInstance().pausePlayback();
            } else {
                AudioPlayer.getInstance().startPlayback();
            }
        } else if (view.getId() == R.id.close_audio) {
            // Playback is stopped before the player is released.
            AudioPlayer.getInstance().stopPlayback();
            AudioPlayer.getInstance().release();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        AudioPlayer.getInstance().removeStateListener(this);
        stopProgressTimer();
    }

    @Override
    public void onTrackChanged() {
        refresh();
    }

    /**
     * commitAllowingStateLoss lets the removal go through even after the activity has saved its
     * state.
     */
    @Override
    public void onReleased() {
        stopProgressTimer();
        if (isAlive()) {
            getActivity().getSupportFragmentManager().beginTransaction()
                    .remove(this)
                    .commitAllowingStateLoss();
        }
    }

    @Override
    public void onPaused() {
        stopProgressTimer();
        updateUi(false);
    }

    @Override
    public void onStarted() {
        startProgressTimer();
        updateUi(false);
    }

    @Override
    public void onStopped() {
        stopProgressTimer();
    }

    private void startProgressTimer() {
        stopProgressTimer();
        // Any running timer is cancelled first so that only one ticks; a length of
        // Integer.MAX_VALUE ms with a 1000 ms interval gives one tick per second for about 24.8
        // days, and onFinish does nothing.
        progressTimer = new CountDownTimer(Integer.MAX_VALUE, 1000) {
            @Override
            public void onTick(long l) {
                updateProgress();
            }

            @Override
            public void onFinish() {
            }
        };
        progressTimer.start();
    }

    private void updateProgress() {
        // Both the max and the progress are read again on every tick, so the bar follows a change
        // of track, and both values are cast to int.
        progressBar.setMax((int) AudioPlayer.getInstance().getDuration());
        progressBar.setProgress((int) AudioPlayer.getInstance().getPosition());
    }

    private void stopProgressTimer() {
        if (progressTimer != null) {
            progressTimer.cancel();
            progressTimer = null;
        }
    }
}
