/*
 * Finds a row's icon, name, size, checkbox, hint, check zone and a quick-operation icon once per
 * holder. Binding code then reuses these views without repeated lookups.
 */
package unnamed;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.media.R;
import androidx.recyclerview.widget.RecyclerView;

public class DetailedItemHolder extends RecyclerView.ViewHolder {

    public ImageView icon;
    public TextView name;
    public CheckBox checkBox;
    public TextView size;
    public View checkHint;
    public View checkZone;
    /**
     * Seventh view beyond the checkable row set; it is null if the layout has no matching id.
     */
    public AppCompatImageView quickOperaIcon;

    public DetailedItemHolder(@NonNull View itemView) {
        super(itemView);
        icon = itemView.findViewById(R.id.icon);
        name = itemView.findViewById(com.managertask.phoenix.R.id.name);
        checkBox = itemView.findViewById(com.obrobex.rate.R.id.checkbox);
        size = itemView.findViewById(com.managertask.phoenix.R.id.size);
        checkHint = itemView.findViewById(com.managertask.phoenix.R.id.check_hint);
        checkZone = itemView.findViewById(com.managertask.phoenix.R.id.check_zone);
        quickOperaIcon = itemView.findViewById(com.managertask.phoenix.R.id.quick_opera_icon);
    }
}
