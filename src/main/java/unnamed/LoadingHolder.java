/*
 * Row holder with no child views, used only to wrap its item view.
 */
package unnamed;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

public class LoadingHolder extends RecyclerView.ViewHolder {

    public LoadingHolder(@NonNull View itemView) {
        super(itemView);
    }
}
