/*
 * Dialog offering two cloud choices, registering itself as the click listener for both buttons.
 * Its width is the screen width minus 23 dp on each side.
 */
package unnamed;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDialogFragment;

import com.managertask.phoenix.R;

import filemanger.manager.iostudio.manager.utils.DisplayUtils;

public class CloudAddDialogFragment extends AppCompatDialogFragment implements View.OnClickListener {

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.cloud_add_layout, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.findViewById(R.id.g_drive).setOnClickListener(this);
        view.findViewById(R.id.one_drive).setOnClickListener(this);
        // Example: on a 1080-pixel-wide screen where 23 dp is 69 pixels, the width is 1080 - 138 =
        // 942 pixels.
        int width = DisplayUtils.getScreenWidth(getContext()) - (DisplayUtils.dpToPx(getContext(), 23.0F) * 2);
        view.setLayoutParams(new ViewGroup.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

        }
    }
}
