/*
 * Row holder that keeps no child views, only the item view itself.
 */
package unnamed;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

public class PlaceholderHolder extends RecyclerView.ViewHolder {
    public PlaceholderHolder(@NonNull View itemView) {
        super(itemView);
    }
}
