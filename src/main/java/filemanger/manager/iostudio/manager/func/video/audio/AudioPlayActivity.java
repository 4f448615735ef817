/*
 * Runs a full-screen audio player that shows the current item of the shared PlaylistManager queue
 * and controls the AudioPlayer singleton. onCreate checks storage permission, builds the views and
 * registers this activity as AudioPlayer's state, mode and prepared listener. loadFromIntent then
 * chooses or rebuilds the queue from the launching intent, and loadPlayback starts AudioService
 * and the one-second progress timer. Player callbacks such as onTrackChanged, onStarted,
 * onPaused and onModeChanged refresh the title, artist, cover, seek bar and buttons. Deleting the
 * current track goes either to RecycleBin or to DeleteTask, and a successful removal leads to
 * skipAfterRemoval, which moves playback on and shrinks the queue.
 */
package filemanger.manager.iostudio.manager.func.video.audio;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.blankj.utilcode.util.FileUtils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.MultiTransformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.transition.DrawableCrossFadeFactory;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import filemanger.manager.iostudio.manager.BaseActivity;
import filemanger.manager.iostudio.manager.MyApplication;
import filemanger.manager.iostudio.manager.PermissionActivity;
import filemanger.manager.iostudio.manager.R;
import filemanger.manager.iostudio.manager.bean.FileEntry;
import filemanger.manager.iostudio.manager.func.video.PlayModeManager;
import filemanger.manager.iostudio.manager.func.video.PlayerCallbacks;
import filemanger.manager.iostudio.manager.func.video.QueueDialog;
import filemanger.manager.iostudio.manager.utils.CommonUtils;
import filemanger.manager.iostudio.manager.utils.FileIntents;
import filemanger.manager.iostudio.manager.utils.FileOps;
import filemanger.manager.iostudio.manager.utils.IntentUriResolver;
import filemanger.manager.iostudio.manager.utils.MediaScanUtils;
import filemanger.manager.iostudio.manager.utils.MediaUtils;
import filemanger.manager.iostudio.manager.utils.PropertyDialogs;
import filemanger.manager.iostudio.manager.utils.SettingsUtils;
import filemanger.manager.iostudio.manager.utils.StorageFiles;
import filemanger.manager.iostudio.manager.utils.ThemeUtils;
import filemanger.manager.iostudio.manager.utils.glide.audio.AudioCoverKey;
import filemanger.manager.iostudio.manager.view.StoragePermissionHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

import unnamed.AudioPlayerAttachedEvent;
import unnamed.Analytics;
import unnamed.BlurTransform;
import unnamed.DeleteListener;
import unnamed.DeleteTask;
import unnamed.FavoriteDb;
import unnamed.FileEntry2;
import unnamed.FileOperation;
import unnamed.HideFileDb;
import unnamed.JavaFileEntry;
import unnamed.RecycleBin;
import unnamed.Task;
import unnamed.ToastHelper;

public class AudioPlayActivity extends BaseActivity
        implements View.OnClickListener, SeekBar.OnSeekBarChangeListener, PlayModeManager.ModeListener,
        PlayerCallbacks.QueueListener, PlayerCallbacks.PlaybackListener, StoragePermissionHelper.PermissionCallback {
    /**
     * Fallback track for when start could not launch with the track attached. loadFromIntent reads
     * it only after every other source gave no entry.
     */
    private static FileEntry pendingSong;
    private ImageView coverView;
    private TextView titleView;
    private TextView artistView;
    /**
     * At most one timer is live, because startProgressTimer always cancels the previous one before
     * creating a new one.
     */
    private CountDownTimer progressTimer;
    private ImageView blurBackgroundView;
    private TextView timePlayedView;
    private TextView timeTotalView;
    private SeekBar seekBar;
    private ProgressBar progressBar;
    private ImageView playPauseButton;
    private ImageView loopButton;
    /**
     * The most recently opened "more" sheet. The click listener dismisses it before acting on the
     * chosen row.
     */
    private BottomSheetDialog moreBottomSheet;
    /**
     * Created once in onCreate. confirmDelete and onPermissionGranted both reuse this same
     * instance.
     */
    private Task<List<FileEntry2>, Void, DeleteListener> deleteTask;
    /**
     * Asks for storage access when a delete fails for lack of it. It reports back through
     * onPermissionGranted and onPermissionDenied, and onActivityResult forwards its results to it.
     */
    private StoragePermissionHelper queueSheet;
    /**
     * Items whose deletion failed while waiting for storage access. onPermissionGranted passes
     * them to deleteTask again.
     */
    private List<FileEntry2> pendingDeleteList;
    /**
     * Handles the share, info and delete rows of the sheet built in onOptionsItemSelected.
     */
    private View.OnClickListener moreMenuClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Clicks that arrive after the activity has begun finishing are ignored, so no dialog
            // is opened on a closing window.
            if (isFinishing()) {
                return;
            }
            if (moreBottomSheet != null && moreBottomSheet.isShowing()) {
                moreBottomSheet.dismiss();
            }
            // Reads the current queue item at click time, so the action applies to whatever is
            // playing now, even if the track changed after the sheet opened.
            FileEntry song = PlaylistManager.getInstance().getCurrentItem();
            if (song == null) {
                return;
            }
            switch (view.getId()) {
                case R.id.share:
                    FileIntents.shareFile(song.source.getFile(), AudioPlayActivity.this);
                    break;
                case R.id.info:
                    // Entries opened from a content Uri are described through the Uri; file-backed
                    // entries go to the file properties dialog.
                    if (song.uri != null) {
                        PropertyDialogs.showUriProperties(AudioPlayActivity.this, song.uri);
                    } else {
                        PropertyDialogs.showFileProperties(AudioPlayActivity.this, PlaylistManager.getInstance()
                                .getCurrentItem());
                    }
                    break;
                case R.id.delete:
                    deleteSong(song.source);
                    break;
            }
        }
    };

    /**
     * Launches the player with the track under "data" and action 1. loadFromIntent treats action 1
     * as a request to start playing that entry at once.
     */
    public static void start(Context context, FileEntry track) {
        try {
            Intent intent = new Intent(context, AudioPlayActivity.class);
            intent.putExtra("data", track);
            intent.putExtra("action", 1);
            context.startActivity(intent);
        } catch (Exception e) {
            // The track could not be passed in the intent; keep it for loadFromIntent instead
            pendingSong = track;
            // The retry carries only the action, so loadFromIntent falls back to pendingSong to
            // find the track.
            Intent intent = new Intent(context, AudioPlayActivity.class);
            intent.putExtra("action", 1);
            context.startActivity(intent);
        }
    }

    /**
     * Used by onCreate to decide whether to set anything up. onDestroy uses it to skip listener
     * removal, because nothing was registered when the permission was missing.
     */
    private boolean hasStoragePermission() {
        return ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without permission, the original intent travels to PermissionActivity as "extra_intent",
        // and this instance finishes before any views or listeners exist.
        if (!hasStoragePermission()) {
            Intent intent = new Intent(this, PermissionActivity.class);
            intent.putExtra("extra_intent", getIntent());
            startActivity(intent);
            finish();
            return;
        }
        setupWindow();
        initViews();
        AudioPlayer.getInstance().addStateListener(this);
        AudioPlayer.getInstance().addModeListener(this);
        AudioPlayer.getInstance().setPreparedListener(this);
        EventBus.getDefault().post(new AudioPlayerAttachedEvent());
        deleteTask = new DeleteTask();
        queueSheet = new StoragePermissionHelper(this);
        queueSheet.setCallback(this);
        // On API 23 and later the permission is checked once more and requested with code 124. In
        // that case loading waits until onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int perm = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (perm != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 124);
                return;
            }
        }
        // The intent must be loaded first so the queue and player have a current item; otherwise
        // loadPlayback finds no current path and finishes the activity.
        loadFromIntent(getIntent());
        loadPlayback();
    }

    private boolean isLandscape() {
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            return true;
        }
        return false;
    }

    private void initViews() {
        setHomeButtonEnabled(true);
        setActionBarTitleEnabled(false);
        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            bar.setHomeAsUpIndicator(R.drawable.ic_back_audio);
        }
        blurBackgroundView = findViewById(R.id.blur_bg);
        titleView = findViewById(R.id.title);
        artistView = findViewById(R.id.artist);
        coverView = findViewById(R.id.cover);
        // Only the landscape layout needs the cover sized to fit its parent. In portrait the cover
        // is loaded directly by loadFromIntent or onConfigurationChanged.
        if (isLandscape()) {
            // Once laid out, make the cover a square that fits its parent, then load it
            Runnable checker = new Runnable() {
                @Override
                public void run() {
                    // Removes any other queued run of this same runnable, so the resize happens
                    // once per post.
                    coverView.removeCallbacks(this);
                    if (isFinishing()) {
                        return;
                    }
                    Rect globalRect = new Rect();
                    coverView.getGlobalVisibleRect(globalRect);
                    // This second call overwrites the rect with the parent's visible bounds, so
                    // the square side comes from the parent. For example, a 600×400 parent gives a
                    // 400×400 cover.
                    findViewById(R.id.cover_parent).getGlobalVisibleRect(globalRect);
                    int min = Math.min(globalRect.height(), globalRect.width());
                    ViewGroup.LayoutParams params = coverView.getLayoutParams();
                    params.height = min;
                    params.width = min;
                    coverView.requestLayout();
                    // The cover is loaded on a later post, so the new size is laid out before
                    // Glide sizes its request.
                    coverView.post(() -> loadCurrentCover());
                }

                private void loadCurrentCover() {
                    loadCover(PlaylistManager.getInstance().getCurrentItem());
                }
            };
            coverView.post(checker);
        }
        seekBar = findViewById(R.id.seekbar);
        seekBar.setOnSeekBarChangeListener(this);
        progressBar = findViewById(R.id.progress);
        playPauseButton = findViewById(R.id.play_pause);
        playPauseButton.setOnClickListener(this);
        timePlayedView = findViewById(R.id.time_played);
        timeTotalView = findViewById(R.id.time_total);
        findViewById(R.id.previous).setOnClickListener(this);
        findViewById(R.id.next).setOnClickListener(this);
        findViewById(R.id.queue).setOnClickListener(this);
        loopButton = findViewById(R.id.loop);
        loopButton.setOnClickListener(this);
    }

    private void setupWindow() {
        Window window = getWindow();
        // Lay out behind a transparent status bar; light navigation bar on API 26+ unless the theme is dark
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        int flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !ThemeUtils.isDarkTheme()) {
            flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
        }
        window.getDecorView().setSystemUiVisibility(flags);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.TRANSPARENT);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.music_play_activity;
    }

    /**
     * The activity handles the configuration change itself. It inflates the layout again so the
     * layout for the new orientation applies, then rebuilds the toolbar, window and view
     * references, because the old views are gone.
     */
    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        setContentView(getLayoutId());
        setupToolbar2();
        setupWindow();
        initViews();
        FileEntry song = PlaylistManager.getInstance().getCurrentItem();
        showSong(song);
        // In landscape, the runnable posted by initViews loads the cover after resizing, so it is
        // loaded here only in portrait.
        if (!isLandscape()) {
            loadCover(song);
        }
        updatePlayPauseIcon();
    }

    private void setupToolbar2() {
        Toolbar bar = findViewById(R.id.toolbar);
        setSupportActionBar(bar);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Analytics.logScreen("AudioPlayPage");
    }

    /**
     * A null current path means the player has nothing loaded, so the screen shows a toast and
     * closes. Otherwise the service starts, and the progress timer resumes only while audio is
     * playing.
     */
    private void loadPlayback() {
        String player = AudioPlayer.getInstance().getCurrentPath();
        if (player == null) {
            ToastHelper.show(R.string.small_problem);
            finish();
            return;
        }
        startPlaybackService();
        if (AudioPlayer.getInstance().isPlaying()) {
            startProgressTimer();
        }
    }

    private void startPlaybackService() {
        // From API 26 a service started from the app goes through startForegroundService; older
        // versions use startService.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(new Intent(this, AudioService.class));
        } else {
            startService(new Intent(this, AudioService.class));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.audio_play_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Home closes the screen. "more" builds a fresh sheet each time, filled from the current queue
     * item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        } else if (item.getItemId() == R.id.more) {
            View more = View.inflate(this, R.layout.play_act_more_sheet, null);
            FileEntry song = PlaylistManager.getInstance().getCurrentItem();
            if (song != null) {
                ((TextView) more.findViewById(R.id.title)).setText(song.getName());
                // Uri-based entries hide delete and share, because both act on a file.
                if (song.uri != null) {
                    more.findViewById(R.id.delete).setVisibility(View.GONE);
                    more.findViewById(R.id.share).setVisibility(View.GONE);
                }
            }
            more.findViewById(R.id.delete).setOnClickListener(moreMenuClickListener);
            more.findViewById(R.id.share).setOnClickListener(moreMenuClickListener);
            more.findViewById(R.id.info).setOnClickListener(moreMenuClickListener);
            moreBottomSheet = PropertyDialogs.showBottomSheet(this, more, null);
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Handles request code 124 from onCreate, where the first result tells whether it was granted. If
     * denied and no rationale may be shown, the app details screen opens and this activity stays;
     * any other denial closes the screen.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[]
            grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (grantResults.length == 0) {
            finish();
        } else if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            loadFromIntent(getIntent());
            loadPlayback();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            SettingsUtils.openAppDetails(getPackageName(), this);
        } else {
            finish();
        }
    }

    /**
     * Confirms and deletes one track. Nothing happens for null or already-missing entries.
     * canMoveToBin decides whether the dialog offers the recycle bin or warns of permanent
     * deletion.
     */
    private void deleteSong(final FileEntry2 song) {
        if (song == null || !song.exists()) {
            return;
        }
        DeleteListener listener = new DeleteListener() {
            @Override
            public void onDeleteStart(List<FileEntry2> deleted) {
            }

            @Override
            public void onDeleteError(List<FileEntry2> success, List<FileEntry2> fail, int code) {
                if (code == -2) {
                    // Storage access has to be granted first; the delete is retried in onPermissionGranted
                    pendingDeleteList = fail;
                    queueSheet.requestAccess(fail.get(0).getAbsolutePath());
                } else {
                    ToastHelper.show(R.string.delete_fail);
                    // On errors other than the access case, any items that did succeed are still
                    // reported as deleted and rescanned.
                    removeFromPlaylist(success);
                }
            }

            @Override
            public void onItemDeleted(FileEntry2 deleted) {
            }

            @Override
            public void onDeleteComplete(List<FileEntry2> success) {
                ToastHelper.show(R.string.delete_perm);
                removeFromPlaylist(success);
                MyApplication global = MyApplication.getInstance();
                // The hide and favorite records are cleared off the main thread; the playlist
                // advances right away.
                global.runInBackground(() -> removeFromStores(success));
                skipAfterRemoval();
            }

            // Iterates over a copy, so later changes to the caller's list cannot disturb the loop.
            private static void removeFromStores(List list) {
                List<String> paths = new ArrayList();
                Iterator iterator = (new ArrayList(list)).iterator();
                while (iterator.hasNext()) {
                    FileEntry2 entry = (FileEntry2) iterator.next();
                    paths.add(entry.getAbsolutePath());
                }
                HideFileDb.getInstance().unhideAll(paths);
                FavoriteDb.getInstance().removeFavorites(paths);
            }
        };
        // The delete, bin and file helpers all take lists, so the single track is wrapped in one.
        List<FileEntry2> list = new ArrayList<>();
        list.add(song);
        View view = LayoutInflater.from(this).inflate(R.layout.delete_confirm_dialog, null, false);
        boolean canMoveToBin = RecycleBin.getInstance().isRecyclable(FileOps.toFiles(list));
        CheckBox checkBox = view.findViewById(R.id.checkbox);
        checkBox.setVisibility(canMoveToBin ? View.VISIBLE : View.GONE);
        TextView tipsView = view.findViewById(R.id.delete_hint);
        // The hint shows only when the bin cannot be used and the file is not already inside the
        // recycle-bin directory.
        tipsView.setVisibility(!canMoveToBin && !song.getAbsolutePath().startsWith(StorageFiles.getRecycleBinDirectory()
                .getAbsolutePath()) ? View.VISIBLE : View.GONE);
        AlertDialog.Builder replaceView = new AlertDialog.Builder(this).setTitle(R.string.delete)
                .setMessage(canMoveToBin ? R.string.move_to_bin : R.string.delete_from_device)
                .setPositiveButton(R.string.delete, (dialogInterface, i) -> confirmDelete(checkBox, canMoveToBin, listener, list, dialogInterface, i))
                .setNegativeButton(R.string.cancel, null);
        // View.VISIBLE is zero, so the product is zero when at least one of the checkbox or hint
        // is shown, and only then is the custom view attached. If both are GONE, 8×8 gives 64 and
        // the dialog shows only its message.
        if (checkBox.getVisibility() * tipsView.getVisibility() == 0) {
            replaceView.setView(view);
        }
        AlertDialog dialog = replaceView.show();
        // Attached after show() because the listener needs the dialog to change its message.
        checkBox.setOnCheckedChangeListener((compoundButton, isChecked) -> updateDeleteMessage(dialog, compoundButton, isChecked));
    }

    /**
     * If the "delete permanently" box is checked, or the bin is unavailable, a copy of the list
     * goes to DeleteTask with the listener from deleteSong. Otherwise the files move to the bin
     * asynchronously and deleteFiles handles the result.
     */
    private void confirmDelete(CheckBox checkBox, boolean canMoveToBin, DeleteListener listener, List movedToBin,
                               DialogInterface dialogInterface, int i) {
        if (checkBox.isChecked() || !canMoveToBin) {
            deleteTask.setListener(listener);
            deleteTask.execute(new ArrayList<>(movedToBin), null);
        } else {
            RecycleBin.getInstance()
                    .moveToBinAsync(FileOps.toFiles(movedToBin), result -> deleteFiles(movedToBin, result));
        }
    }

    /**
     * Runs in the bin callback. It clears hide and favorite records for every path only when the
     * move succeeded, then reports the outcome on the main thread.
     */
    private void deleteFiles(List movedToBin, boolean result) {
        List<String> paths = new ArrayList<>();
        Iterator iterator = (new ArrayList<>(movedToBin)).iterator();
        while (iterator.hasNext()) {
            FileEntry2 path = (FileEntry2) iterator.next();
            paths.add(path.getAbsolutePath());
        }
        if (result) {
            HideFileDb.getInstance().unhideAll(paths);
            FavoriteDb.getInstance().removeFavorites(paths);
        }
        MyApplication.getInstance().runOnMainThread(() -> onDeleteResult(result, movedToBin));
    }

    /**
     * Only a successful move announces the DELETE operation and skips past the track; a failure
     * shows a toast and leaves the queue alone.
     */
    private void onDeleteResult(boolean result, List movedToBin) {
        if (result) {
            ToastHelper.show(R.string.moved_to_bin);
            FileOperation fileOperation = new FileOperation();
            fileOperation.operation = FileOperation.OperationType.DELETE;
            fileOperation.targets = movedToBin;
            EventBus.getDefault().post(fileOperation);
            skipAfterRemoval();
        } else {
            ToastHelper.show(R.string.delete_fail);
        }
    }

    /**
     * Keeps the message in step with the checkbox: checked means permanent deletion, unchecked
     * means moving to the bin.
     */
    private void updateDeleteMessage(AlertDialog dialog, CompoundButton compoundButton, boolean isChecked) {
        dialog.setMessage(getString(isChecked ? R.string.delete_from_device : R.string.move_to_bin));
    }

    /**
     * Does not edit the queue itself. It announces a DELETE FileOperation for the items and
     * rescans their paths so the media index catches up; skipAfterRemoval changes the queue.
     */
    private void removeFromPlaylist(List<FileEntry2> deleted) {
        FileOperation operation = new FileOperation();
        operation.operation = FileOperation.OperationType.DELETE;
        operation.targets = deleted;
        EventBus.getDefault().post(operation);
        String[] paths = new String[deleted.size()];
        for (int i = 0; i < deleted.size(); i++) {
            paths[i] = deleted.get(i).getAbsolutePath();
        }
        MediaScanUtils.scanFiles(paths);
    }

    private void skipAfterRemoval() {
        // Move on to the next track first, then drop the removed one from the queue
        int index = PlaylistManager.getInstance().getIndex();
        // Example in ORDER mode with four items at index 2: playNext plays index 3, removeAt(2)
        // shifts that track to index 2, and selectByPath finds it again by the player's current
        // path.
        playNext();
        PlaylistManager.getInstance().removeAt(index);
        // When the removed track was the last one in the queue, playback is stopped and the player
        // released instead of reselecting.
        if (PlaylistManager.getInstance().copyItems().isEmpty()) {
            AudioPlayer.getInstance().stopPlayback();
            AudioPlayer.getInstance().release();
        } else {
            PlaylistManager.getInstance()
                    .selectByPath(AudioPlayer.getInstance().getCurrentPath());
        }
    }

    private void startProgressTimer() {
        stopProgressTimer();
        // The total length is Integer.MAX_VALUE milliseconds with a one-second interval, so onTick
        // acts as a repeating timer until stopProgressTimer cancels it.
        progressTimer = new CountDownTimer(2147483647L, 1000L) {
            @Override
            public void onTick(long i) {
                updateProgress();
            }

            @Override
            public void onFinish() {
            }
        };
        progressTimer.start();
    }

    /**
     * The seek bar works in the same units AudioPlayer reports. This lets onStopTrackingTouch pass
     * the thumb position straight to seekTo, and the labels format the same values.
     */
    private void updateProgress() {
        seekBar.setMax((int) AudioPlayer.getInstance().getDuration());
        seekBar.setProgress((int) AudioPlayer.getInstance().getPosition());
        timePlayedView.setText(CommonUtils.formatDuration(AudioPlayer.getInstance().getPosition()));
        timeTotalView.setText(CommonUtils.formatDuration(AudioPlayer.getInstance().getDuration()));
    }

    private void stopProgressTimer() {
        if (progressTimer != null) {
            progressTimer.cancel();
            progressTimer = null;
        }
    }

    /**
     * Picks the entry to show, in this order of sources: paths from IntentUriResolver, which
     * replace the whole queue and always play; the serialized "data" extra; the "path" extra
     * looked up in the queue; the current queue item; and finally pendingSong. If none is found,
     * the screen is left unfilled.
     */
    private void loadFromIntent(Intent intent) {
        ArrayList list = new IntentUriResolver(intent).resolvePaths(this);
        FileEntry entry;
        boolean playImmediate = false;
        if (list == null || list.isEmpty()) {
            entry = (FileEntry) intent.getSerializableExtra("data");
            if (entry == null) {
                String str = intent.getStringExtra("path");
                entry = PlaylistManager.getInstance().getItemByPath(str);
            }
            if (entry == null) {
                entry = PlaylistManager.getInstance().getCurrentItem();
            } else {
                playImmediate = false;
            }
        } else {
            List<FileEntry> items = new ArrayList<>();
            Iterator iterator = list.iterator();
            while (iterator.hasNext()) {
                String path = (String) iterator.next();
                // Content-scheme strings become Uri-backed entries; anything else is treated as a
                // file path.
                if (path.startsWith("content://")) {
                    items.add(new FileEntry(Uri.parse(path)));
                    continue;
                }
                items.add(new FileEntry(new JavaFileEntry(path)));
            }
            PlaylistManager.getInstance().clear();
            for (FileEntry track : items) {
                // A path already in the rebuilt queue is skipped, so an intent naming the same
                // file twice adds it once.
                if (PlaylistManager.getInstance().containsPath(track.getPath())) {
                    continue;
                }
                PlaylistManager.getInstance().addItem(track);
            }
            if (items.size() > 0) {
                // The first resolved item becomes current, even when it was a duplicate that was
                // skipped.
                PlaylistManager.getInstance().setCurrentItem(items.get(0));
            }
            entry = PlaylistManager.getInstance().getCurrentItem();
            playImmediate = true;
        }
        if (entry == null) {
            entry = pendingSong;
        }
        if (entry == null) {
            return;
        }
        loadCover(entry);
        // Without an "action" extra the value is 0, so only start() callers or external opens
        // start playback.
        int i = intent.getIntExtra("action", 0);
        if (i == 1 || playImmediate) {
            playSong(entry);
        }
        showSong(entry);
        updatePlayPauseIcon();
    }

    /**
     * Restarts the progress timer and shows the title. A cached artist is shown at once; otherwise
     * it is fetched in the background.
     */
    private void showSong(FileEntry song) {
        startProgressTimer();
        titleView.setText(song.getName());
        if (song.meta != null && song.meta.artist != null) {
            artistView.setText(song.meta.artist);
        } else {
            MyApplication.getInstance().runInBackground(() -> loadArtist(song));
        }
    }

    private void loadArtist(FileEntry song) {
        MediaUtils.getAlbumName(song.getPath(),
                name -> onArtistLoaded(song, name));
    }

    /**
     * Stores the fetched name in song.meta so the next showSong for this entry skips the lookup.
     * The view update goes to the UI thread because the callback runs off it.
     */
    private void onArtistLoaded(FileEntry song, String name) {
        if (song.meta == null) {
            song.meta = new FileEntry.FileMeta();
        }
        song.meta.artist = name;
        runOnUiThread(() -> showArtist(name));
    }

    private void showArtist(String name) {
        artistView.setText(name);
    }

    private void playSong(FileEntry song) {
        // Content entries are played by their Uri string, file entries by path.
        if (song.uri != null) {
            AudioPlayer.getInstance().play(song.uri.toString());
        } else {
            AudioPlayer.getInstance().play(song.getPath());
        }
    }

    /**
     * Cancels any earlier load into coverView, then starts two Glide requests for the same
     * AudioCoverKey. One goes into coverView with rounded corners and a default cover drawable; the
     * other goes blurred into blurBackgroundView with a default background drawable. Both cross-fade.
     */
    private void loadCover(FileEntry music) {
        Glide.with(this).clear(coverView);
        MultiTransformation<Bitmap> cornerTransform = new MultiTransformation<>(new CenterCrop(),
                new RoundedCorners(100));
        RequestBuilder<Drawable> cover = Glide.with(this).load(R.drawable.audio_cover_def)
                .transform(cornerTransform);
        RequestBuilder<Drawable> background = Glide.with(this).load(R.drawable.audio_bg_def)
                .centerCrop();
        DrawableCrossFadeFactory options = new DrawableCrossFadeFactory.Builder().setCrossFadeEnabled(true).build();
        Glide.with(this).load(new AudioCoverKey(music.getPath()))
                .thumbnail(background).transform(new CenterCrop(), new BlurTransform())
                .transition(DrawableTransitionOptions.withCrossFade(options)).skipMemoryCache(false).into(blurBackgroundView);
        Glide.with(this).load(new AudioCoverKey(music.getPath()))
                .thumbnail(cover).transform(cornerTransform).transition(DrawableTransitionOptions.withCrossFade(options))
                .thumbnail(0.1F).skipMemoryCache(false).diskCacheStrategy(DiskCacheStrategy.ALL).into(coverView);
    }

    private void updatePlayPauseIcon() {
        playPauseButton.setImageResource(AudioPlayer.getInstance().isPlaying() ? R.drawable.ic_pause_xplayer : R.drawable.ic_play_xplayer);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.loop:
                toggleLoopMode();
                break;
            case R.id.next:
                playNext();
                break;
            case R.id.play_pause:
                togglePlayPause();
                break;
            case R.id.previous:
                playPrevious();
                break;
            case R.id.queue:
                openQueue();
                break;
            default:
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

    /**
     * In LOOP_ALL the last item wraps to the first; for example, at index 4 of 5 it moves to index
     * 0. SHUFFLE takes a random item. Other modes use next(), and when that yields null nothing is
     * played.
     */
    private void playNext() {
        FileEntry track;
        PlayModeManager.PlayMode localModePlayMode = AudioPlayer.getInstance().getPlayMode();
        if (localModePlayMode == PlayModeManager.PlayMode.LOOP_ALL) {
            if (PlaylistManager.getInstance().isLast()) {
                track = PlaylistManager.getInstance().getItemAt(0);
                PlaylistManager.getInstance().setIndex(0);
            } else {
                track = PlaylistManager.getInstance().next();
            }
        } else if (localModePlayMode == PlayModeManager.PlayMode.SHUFFLE) {
            track = PlaylistManager.getInstance().randomItem();
        } else {
            track = PlaylistManager.getInstance().next();
        }
        if (track == null) {
            return;
        }
        AudioPlayer.getInstance().play(track.getPath());
    }

    /**
     * In LOOP_ALL the first item wraps to the last; for example, a queue of five moves to index 4.
     * SHUFFLE takes a random item, and other modes stop quietly when previous() yields null.
     */
    private void playPrevious() {
        FileEntry track;
        PlayModeManager.PlayMode localModePlayMode = AudioPlayer.getInstance().getPlayMode();
        if (localModePlayMode == PlayModeManager.PlayMode.LOOP_ALL) {
            if (PlaylistManager.getInstance().isFirst()) {
                track = PlaylistManager.getInstance()
                        .getItemAt(PlaylistManager.getInstance().size() - 1);
                PlaylistManager.getInstance().setCurrentItem(track);
            } else {
                track = PlaylistManager.getInstance().previous();
            }
        } else if (localModePlayMode == PlayModeManager.PlayMode.SHUFFLE) {
            track = PlaylistManager.getInstance().randomItem();
        } else {
            track = PlaylistManager.getInstance().previous();
        }
        if (track == null) {
            return;
        }
        AudioPlayer.getInstance().play(track.getPath());
    }

    private void openQueue() {
        new QueueDialog().show(this);
    }

    /**
     * AudioPlayer changes the mode, and the button icon follows through onModeChanged.
     */
    private void toggleLoopMode() {
        AudioPlayer.getInstance().resetPlayMode();
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // Stops the timer while the user drags, so ticks cannot move the thumb under their finger.
        stopProgressTimer();
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Seeks to where the thumb was released, then restarts the once-a-second updates.
        AudioPlayer.getInstance().seekTo(seekBar.getProgress());
        startProgressTimer();
    }

    @Override
    public void onTrackChanged() {
        // Refreshes the screen from the queue's current item when the player reports a loaded
        // track.
        FileEntry song = PlaylistManager.getInstance().getCurrentItem();
        if (song != null) {
            showSong(song);
            loadCover(song);
        }
    }

    @Override
    public void onPaused() {
        // Stops the timer and updates the button; the timer starts again when showSong runs.
        stopProgressTimer();
        updatePlayPauseIcon();
    }

    @Override
    public void onStarted() {
        FileEntry song = PlaylistManager.getInstance().getCurrentItem();
        if (song != null) {
            showSong(song);
            updatePlayPauseIcon();
            // When the player's current path equals its previous path, the same track is still
            // playing, so the cover is not reloaded.
            if (AudioPlayer.getInstance().getCurrentPath()
                    .equals(AudioPlayer.getInstance().getPreviousPath())) {
                return;
            }
            loadCover(song);
        }
    }

    /**
     * Closes the screen and stops AudioService, ending background playback from this screen.
     */
    @Override
    public void onStopped() {
        stopProgressTimer();
        finish();
        stopService(new Intent(this, AudioService.class));
    }

    @Override
    public void onReleased() {
        stopProgressTimer();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Matches onCreate: listeners were registered only when the permission was held.
        if (!hasStoragePermission()) {
            return;
        }
        AudioPlayer.getInstance().removeStateListener(this);
        AudioPlayer.getInstance().removeModeListener(this);
        AudioPlayer.getInstance().setPreparedListener(null);
        stopProgressTimer();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Passes the result on so StoragePermissionHelper can complete a pending access request
        // and call back into this activity.
        queueSheet.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onModeChanged(PlayModeManager.PlayMode mode) {
        switch (mode) {
            case SHUFFLE:
                loopButton.setImageResource(R.drawable.ic_icon_shuffle);
                break;
            case LOOP_ONE:
                loopButton.setImageResource(R.drawable.ic_icon_repeat_one);
                break;
            case LOOP_ALL:
                loopButton.setImageResource(R.drawable.ic_icon_repeat);
                break;
            case ORDER:
                loopButton.setImageResource(R.drawable.ic_icon_order);
                break;
            default:
                break;
        }
    }

    @Override
    public void onTrackChanged(String path) {
        // May be called off the main thread, so the view update is posted to the UI thread.
        runOnUiThread(() -> showFileTitle(path));
    }

    private void showFileTitle(String path) {
        // Shows the loading spinner with the new file name; onQueueCleared hides it again.
        progressBar.setVisibility(View.VISIBLE);
        titleView.setText(FileUtils.getFileName(path));
    }

    private void hideProgressBar() {
        progressBar.setVisibility(View.GONE);
    }

    @Override
    public void onQueueCleared() {
        runOnUiThread(() -> hideProgressBar());
    }

    @Override
    public void onPermissionGranted(Uri sdCard) {
        // Retries the delete that failed for lack of access, using the same task instance and the
        // failed items saved in onDeleteError.
        deleteTask.execute(pendingDeleteList, null);
    }

    @Override
    public void onPermissionDenied() {
        ToastHelper.show(R.string.delete_fail);
    }
}
