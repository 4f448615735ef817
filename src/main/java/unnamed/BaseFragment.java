/*
 * Base of the app's fragments. The liveness guard (added, attached to an activity that is not
 * finishing) is called under several names by the subclasses; all of them mean the same check.
 * The subclasses build options menus, so each one takes part in the host's menu.
 */
package unnamed;

import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

public abstract class BaseFragment extends Fragment {

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    public boolean isAlive() {
        FragmentActivity activity = getActivity();
        return isAdded() && activity != null && !activity.isFinishing();
    }

    public boolean isFragmentActive() {
        return isAlive();
    }

    public boolean isActive() {
        return isAlive();
    }

    public boolean isFragmentAlive() {
        return isAlive();
    }

    public boolean isReady() {
        return isAlive();
    }

    public boolean isActiveFragment() {
        return isAlive();
    }

    public boolean isSelectionActivity() {
        return isAlive();
    }

    public boolean isStoragePermissionGranted() {
        return isAlive();
    }

    public boolean isPathWritable2() {
        return isAlive();
    }

    public boolean isViewAlive() {
        return isAlive() && getView() != null;
    }
}
