/*
 * Holds one row's time text view, looked up once.
 */
package unnamed;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.media.R;
import androidx.recyclerview.widget.RecyclerView;

public class TimeHolder extends RecyclerView.ViewHolder {
    public TextView time;
    public TimeHolder(@NonNull View itemView) {
        super(itemView);
        // It is null if the inflated layout has no matching id.
        time = itemView.findViewById(R.id.time);
    }
}
