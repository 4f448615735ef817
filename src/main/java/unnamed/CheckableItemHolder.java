/*
 * Finds the icon, name, size, checkbox, check hint and check-zone views of one row once, so
 * binding does no repeated lookups.
 */
package unnamed;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.media.R;
import androidx.recyclerview.widget.RecyclerView;

public class CheckableItemHolder extends RecyclerView.ViewHolder {

    public ImageView icon;
    public TextView name;
    public CheckBox checkBox;
    public TextView size;
    public View checkHint;
    public View checkZone;

    /**
     * findViewById returns null for any id the inflated layout lacks, so the layout must contain
     * all six views.
     */
    public CheckableItemHolder(@NonNull View itemView) {
        super(itemView);
        icon = itemView.findViewById(R.id.icon);
        name = itemView.findViewById(com.managertask.phoenix.R.id.name);
        checkBox = itemView.findViewById(com.obrobex.rate.R.id.checkbox);
        size = itemView.findViewById(com.managertask.phoenix.R.id.size);
        checkHint = itemView.findViewById(com.managertask.phoenix.R.id.check_hint);
        checkZone = itemView.findViewById(com.managertask.phoenix.R.id.check_zone);
    }
}
