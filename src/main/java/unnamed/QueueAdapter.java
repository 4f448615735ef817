/*
 * Drives the audio queue shown in a dialog. Each row shows a file and is highlighted with the
 * theme color and a status bar when its path matches the player's current path. Tapping a row
 * plays that file and dismisses the dialog. Removing a row keeps the adapter data, the
 * PlaylistManager queue and the player in step, and advances playback when the current track is
 * removed.
 */
package unnamed;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.managertask.phoenix.R;

import filemanger.manager.iostudio.manager.bean.FileEntry;
import filemanger.manager.iostudio.manager.func.video.QueueDialog;
import filemanger.manager.iostudio.manager.func.video.audio.AudioPlayer;
import filemanger.manager.iostudio.manager.func.video.audio.PlaylistManager;
import filemanger.manager.iostudio.manager.utils.ThemeUtils;

import java.util.List;

public class QueueAdapter extends BaseCleanerAdapter<FileEntry> {

        private QueueDialog listener;


    public QueueAdapter(QueueDialog listener) {
        this.listener =listener;
    }

    @Override
    public CleanerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        CleanerViewHolder viewHolder = new CleanerViewHolder(LayoutInflater.from(parent.getContext()).
                inflate(R.layout.audio_list_item, parent, false));
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(CleanerViewHolder holder, int position) {
        FileEntry file = getItem(position);
        String currentPath = AudioPlayer.getInstance().getCurrentPath();
        boolean isSelected = file.getPath().equals(currentPath);
        holder.findTextView(R.id.name).setText(file.getName());
        holder.findTextView(R.id.name).setTextColor(isSelected? ThemeUtils.getThemeColorOrDefault(R.attr.color_theme): ThemeUtils.getThemeColorOrDefault(R.attr.color_main_text));
        holder.findView(R.id.status_bar_view).setVisibility(isSelected?View.VISIBLE:View.GONE);
        holder.findView(R.id.remove).setOnClickListener(v->{removeAudio(file,position,v);});
        holder.getRoot().setOnClickListener(v->{playAudio(file,v);});
    }

    private void removeAudio(FileEntry file, int position, View v) {
        FileEntry next = null;
        // The next item is only looked up when the removed file is the one currently playing, with
        // paths compared ignoring case.
        if(file.getPath().equalsIgnoreCase(AudioPlayer.getInstance().getCurrentPath())){
            next = AudioPlayer.getInstance().getNextItem();
        }
        List data = getData();
        data.remove(file);
        notifyItemRemoved(position);
        // Rebinding the rows after the removed one refreshes the positions captured by their click
        // lambdas; for example, removing row 2 of 5 rebinds rows 2 and 3.
        notifyItemRangeChanged(position,getItemCount()-position);
        PlaylistManager.getInstance().removeAt(position);
        PlaylistManager.getInstance().selectByPath(AudioPlayer.getInstance().getCurrentPath());
        listener.setQueueLength(data.size());
        // An empty queue stops and releases the player. Otherwise, a removed current track hands
        // playback to next at its new index in the shrunk list.
        if(data.size()==0){
            AudioPlayer.getInstance().stopPlayback();
            AudioPlayer.getInstance().release();
        }else if(next!=null){
            PlaylistManager.getInstance().setIndex(data.indexOf(next));
            AudioPlayer.getInstance().play(next.getPath());
        }
    }


    private void playAudio(FileEntry file, View v) {
        PlaylistManager.getInstance().setIndex(getData().indexOf(file));
        AudioPlayer.getInstance().play(file.getPath());
        if(listener!=null){
            listener.dismiss();
        }
    }

}
