/*
 * Finds the views of one storage card once: a circular progress view, occupied and total texts,
 * the storage name, a clean button, an arrow and a progress container.
 */
package unnamed;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.managertask.phoenix.R;

import filemanger.manager.iostudio.manager.view.CircleProgressView;

public class StorageHolder extends RecyclerView.ViewHolder {
    /**
     * Custom circular view from the app's view package, kept apart from the progressView container
     * below.
     */
    public CircleProgressView progress;
    public TextView occupied;
    public TextView total;
    public TextView storageName;
    public Button cleanButton;
    public View arrow;
    public View progressView;

    /**
     * Any id missing from the layout leaves its field null.
     */
    public StorageHolder(@NonNull View itemView) {
        super(itemView);
        progress = itemView.findViewById(R.id.progress);
        occupied = itemView.findViewById(R.id.occupied);
        total = itemView.findViewById(R.id.total);
        storageName = itemView.findViewById(R.id.storage_name);
        cleanButton = itemView.findViewById(R.id.clean);
        arrow = itemView.findViewById(R.id.arrow);
        progressView = itemView.findViewById(R.id.progress_view);
    }
}
