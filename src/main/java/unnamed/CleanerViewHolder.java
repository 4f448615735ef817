/*
 * Caches each child view by id after its first lookup, so repeated binds of a recycled row skip
 * findViewById.
 */
package unnamed;

import android.util.SparseArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

public class CleanerViewHolder extends RecyclerView.ViewHolder {

    private SparseArray<View> views = new SparseArray<>();

    private View root;

    public CleanerViewHolder(View itemView) {
        super(itemView);
        root = itemView;
    }

    /**
     * A failed lookup is not cached and is retried on the next call. The unchecked cast means the
     * caller's expected view type must match the view or the assignment throws.
     */
    public <T extends View> T findView(int res) {
        View view = views.get(res);
        if (view == null && root != null) {
            view = root.findViewById(res);
            if (view != null) {
                views.put(res, view);
            }
        }
        return (T) view;
    }

    public View getRoot() {
        return root;
    }

    public TextView findTextView(int res) {
        return findView(res);
    }

    public ImageView findImageView(int res) {
        return findView(res);
    }
}
