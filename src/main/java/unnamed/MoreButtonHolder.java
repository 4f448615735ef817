/*
 * Holds a row whose only looked-up view is a MaterialButton.
 */
package unnamed;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.managertask.phoenix.R;

public class MoreButtonHolder extends RecyclerView.ViewHolder {
    /**
     * Found once in the constructor; it is null if the layout lacks the id.
     */
    public MaterialButton moreButton;
    public MoreButtonHolder(@NonNull View itemView) {
        super(itemView);
        moreButton = itemView.findViewById(R.id.more);
    }
}
