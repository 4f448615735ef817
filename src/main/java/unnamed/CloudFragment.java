/*
 * Shows a titled cloud screen with an options menu, whose add_drive view opens a
 * CloudAddDialogFragment tagged "add_cloud".
 */
package unnamed;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.Nullable;

import com.managertask.phoenix.R;

public class CloudFragment extends BaseTitledFragment implements View.OnClickListener{

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this flag the fragment's options-menu callbacks are not called.
        setHasOptionsMenu(true);
    }

    @Override
    protected String getTitle2() {
        return getString(R.string.cloud);
    }

    @Override
    protected void onViewInflated(View root) {
        // Wiring happens after inflation, so the add_drive view must be in fragment_cloud, or this
        // line throws NullPointerException.
        root.findViewById(R.id.add_drive).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.add_drive) {
            showAddCloudDialog();
        }

    }

    private void showAddCloudDialog() {
        CloudAddDialogFragment dialogFragment = new CloudAddDialogFragment();
        dialogFragment.show(getFragmentManager(), "add_cloud");
    }



    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_cloud;
    }
}
