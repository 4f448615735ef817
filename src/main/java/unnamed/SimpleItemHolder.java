/*
 * Finds a row's icon, name and count views once per holder.
 */
package unnamed;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.media.R;
import androidx.recyclerview.widget.RecyclerView;

public class SimpleItemHolder extends RecyclerView.ViewHolder {

    public ImageView icon;
    public TextView name;
    public TextView count;

    /**
     * Each lookup returns null if the inflated layout has no matching id.
     */
    public SimpleItemHolder(@NonNull View itemView) {
        super(itemView);
        icon = itemView.findViewById(R.id.icon);
        name = itemView.findViewById(com.managertask.phoenix.R.id.name);
        count = itemView.findViewById(com.managertask.phoenix.R.id.count);
    }
}
