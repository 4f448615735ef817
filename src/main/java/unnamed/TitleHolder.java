/*
 * Row holder that keeps no child views beyond its item view.
 */
package unnamed;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

public class TitleHolder extends RecyclerView.ViewHolder {

    public TitleHolder(@NonNull View itemView) {
        super(itemView);
    }
}
