/*
 * Turns a click on a video folder group into a video list screen: the group's items go to a new
 * VideoListFragment, which the activity shows, titled with the group's name.
 */
package unnamed;

import android.view.View;
import android.widget.CompoundButton;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import filemanger.manager.iostudio.manager.SortedActivity;
import filemanger.manager.iostudio.manager.bean.FileGroup;

public class VideoFolderAdapter extends BaseFileAdapter implements View.OnClickListener,
        View.OnLongClickListener, CompoundButton.OnCheckedChangeListener {
    public VideoFolderAdapter(FolderFragment host) {
        super(host);
    }

    @Override
    protected void onItemClick(FileGroup group) {
        // Navigation needs the host's parent fragment and that fragment's activity; if either is
        // missing, the click is dropped.
        Fragment parent = host.getParentFragment();
        if (parent == null) return;
        FragmentActivity act = parent.getActivity();
        if (act == null) return;

        VideoListFragment videoList = new VideoListFragment();
        videoList.setVideos(group.items);
        // Only a SortedActivity shows the list. For any other activity the fragment is built but
        // never shown, and the title stays unchanged.
        if (act instanceof SortedActivity) {
            act.setTitle(group.getName2());
            ((SortedActivity)act).showFragment(videoList);
        }
    }
}
