/*
 * Adapter over file groups. Tapping a group builds an AudioListFragment holding that group's
 * items, and it is shown, with the group name as the title, only when the host activity is a
 * SortedActivity.
 */
package unnamed;

import android.view.View;

import androidx.fragment.app.FragmentActivity;

import filemanger.manager.iostudio.manager.SortedActivity;
import filemanger.manager.iostudio.manager.bean.FileGroup;

public class OpenFolderFragment extends BaseFileAdapter implements View.OnClickListener {

    public OpenFolderFragment(AudioFolderFragment fragment) {
        super(fragment);
    }



    @Override
    protected void onItemClick(FileGroup fileGroup) {
        AudioListFragment listFragment = new AudioListFragment();
        listFragment.setDataList(fileGroup.items);
        FragmentActivity activity = host.getActivity();
        if (activity instanceof SortedActivity) {
            activity.setTitle(fileGroup.getName2());
            ((SortedActivity) activity).showFragment(listFragment);
        }
    }

}
