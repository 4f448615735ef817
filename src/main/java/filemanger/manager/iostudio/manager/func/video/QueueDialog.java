/*
 * Shows the current audio playlist in a bottom sheet with a play-mode switch, a close button and a
 * track count. show builds the views, fills the adapter from the playlist and registers the dialog
 * as a mode and playback-state listener on AudioPlayer; onDismiss removes both registrations. Mode
 * changes redraw the mode icon and label, a started track rebinds the list, and a stopped player
 * closes the sheet.
 */
package filemanger.manager.iostudio.manager.func.video;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import filemanger.manager.iostudio.manager.R;
import filemanger.manager.iostudio.manager.bean.FileEntry;
import filemanger.manager.iostudio.manager.func.video.audio.AudioPlayer;
import filemanger.manager.iostudio.manager.func.video.audio.PlaylistManager;
import filemanger.manager.iostudio.manager.utils.DisplayUtils;
import filemanger.manager.iostudio.manager.view.FixedHeightBottomSheetDialog;

import java.util.List;

import unnamed.QueueAdapter;

public class QueueDialog implements
            DialogInterface.OnDismissListener,
            View.OnClickListener,
            PlayModeManager.ModeListener,
            PlayerCallbacks.PlaybackListener {

    private FixedHeightBottomSheetDialog dialog;
    private ImageView loopModeIcon;
    private TextView loopModeText;
    private RecyclerView recyclerView;
    private QueueAdapter adapter;
    private TextView queueLengthText;
    private Context context;

    public void show(Context context) {
        this.context = context;

        // The sheet is 55% of screen height, e.g. a 2000 px screen gives 1100 px, used for both
        // sizes passed to the dialog and as the window height.
        int height = (int)(DisplayUtils.getScreenHeight(context) * 0.55);
        dialog = new FixedHeightBottomSheetDialog(context, height, height);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, height);

        View view = View.inflate(context, R.layout.queue_layout, null);
        dialog.setContentView(view);
        dialog.show();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        dialog.setOnDismissListener(this);
        // These registrations last until onDismiss; without it the player would keep calling this
        // dialog.
        AudioPlayer.getInstance().addModeListener(this);
        AudioPlayer.getInstance().addStateListener(this);

        loopModeIcon = view.findViewById(R.id.loop_mode);
        loopModeText = view.findViewById(R.id.loop_mode_text);
        loopModeText.setOnClickListener(this);
        view.findViewById(R.id.loop_mode_zone).setOnClickListener(this);
        view.findViewById(R.id.close).setOnClickListener(this);
        queueLengthText = view.findViewById(R.id.queue_length);

        // Must follow the findViewById calls above, since updateLoopMode writes to both views
        // without null checks.
        updateLoopMode(AudioPlayer.getInstance().getPlayMode());

        recyclerView = view.findViewById(com.managertask.phoenix.R.id.recyclerview);
        final LinearLayoutManager llm = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(llm);
        adapter = new QueueAdapter(this);
        adapter.setData(PlaylistManager.getInstance().copyItems());

        queueLengthText.setText(String.valueOf(adapter.getItemCount()));
        recyclerView.setAdapter(adapter);

        // Posted so the scroll runs after the list has been laid out with the adapter's rows.
        recyclerView.post(() -> scrollToCurrent(llm));
    }

    private void scrollToCurrent(LinearLayoutManager llm) {
        llm.scrollToPositionWithOffset(findCurrentIndex(), 0);
    }

    /**
     * Returns the position of the first entry whose path equals the player's current path; with no
     * data, no current path or no match it falls back to 0, the top of the list.
     */
    private int findCurrentIndex() {
        final List<FileEntry> data = adapter.getData();
        if (data == null) return 0;
        final String currentPath = AudioPlayer.getInstance().getCurrentPath();
        if (currentPath == null) return 0;
        for (FileEntry item : data) {
            if (item.getPath().equals(currentPath)) {
                return data.indexOf(item);
            }
        }
        return 0;
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        // The zone row and the text both cycle the mode.
        if (id == R.id.loop_mode_zone || id == R.id.loop_mode_text) {
            AudioPlayer.getInstance().resetPlayMode();
        } else if (id == R.id.close) {
            dismiss();
        }
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        AudioPlayer.getInstance().removeModeListener(this);
        AudioPlayer.getInstance().removeStateListener(this);
    }

    @Override
    public void onModeChanged(PlayModeManager.PlayMode mode) {
        // A mode callback can arrive before show has looked up the views, since registration
        // happens first; this skips that case.
        if (loopModeIcon == null || loopModeText == null) return;
        updateLoopMode(mode);
    }

    @Override public void onPaused() {}
    @Override public void onReleased() {}
    @Override public void onTrackChanged() {}

    public void dismiss() {
        // Closes only a showing dialog whose context is an Activity that is neither finishing nor
        // destroyed; with any other context the call does nothing.
        if (dialog != null && dialog.isShowing()
                && context instanceof Activity
                && !((Activity) context).isFinishing()
                && !((Activity) context).isDestroyed()) {
            dialog.dismiss();
        }
    }

    private void updateLoopMode(PlayModeManager.PlayMode mode) {
        // Each of the four modes has its own gray icon and label string.
        switch (mode) {
            case LOOP_ONE:
                loopModeIcon.setImageResource(R.drawable.ic_loop_one_gray);
                loopModeText.setText(R.string.repeat_one);
                break;
            case LOOP_ALL:
                loopModeIcon.setImageResource(R.drawable.ic_loopall_gray);
                loopModeText.setText(R.string.repeat_all);
                break;
            case SHUFFLE:
                loopModeIcon.setImageResource(R.drawable.ic_shuffle_gray);
                loopModeText.setText(R.string.shuffle);
                break;
            case ORDER:
                loopModeIcon.setImageResource(R.drawable.ic_order_gray);
                loopModeText.setText(R.string.repeat_order);
                break;
        }
    }

    @Override
    public void onStarted() {
        if (adapter != null) {
            // Rebinds every row when playback starts.
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onStopped() {
        // A stopped player closes the sheet, which runs onDismiss when the close goes ahead.
        dismiss();
    }

    public void setQueueLength(int length) {
        // Only valid after show, which assigns queueLengthText.
        queueLengthText.setText(String.valueOf(length));
    }
}
