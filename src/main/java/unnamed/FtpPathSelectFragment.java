/*
 * Bottom bar for picking an FTP root folder: OK reads the current path from a FileExploreActivity
 * host and posts it as a TextWrapper over EventBus for FtpFragment.onPathSelected, and either
 * button then finishes the activity.
 */
package unnamed;

import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.managertask.phoenix.R;

import filemanger.manager.iostudio.manager.FileExploreActivity;

import org.greenrobot.eventbus.EventBus;

public class FtpPathSelectFragment extends BaseTitledFragment implements View.OnClickListener {
    @Override
    protected void onViewInflated(View view) {
        view.findViewById(R.id.cancel_pane).setOnClickListener(this);
        view.findViewById(R.id.ok_pane).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Cancel does nothing beyond the finish below.
        if (v.getId() == R.id.cancel_pane) {

        } else if (v.getId() == R.id.ok_pane) {
            FragmentActivity activity = getActivity();
            //通知Fragment Activity 更新
            if (activity instanceof FileExploreActivity) {
                String currentPath = ((FileExploreActivity) activity).getCurrentPath();
                EventBus.getDefault().post(new TextWrapper(currentPath));
            }
        }
        //finish anyway
        getActivity().finish();
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.ftp_path_select_controller;
    }
}
