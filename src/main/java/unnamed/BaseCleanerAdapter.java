/*
 * Generic base for cleaner lists in which the row count and getItem read the list set by setData;
 * with no data set there are zero rows and getItem returns null.
 */
package unnamed;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseCleanerAdapter<T> extends RecyclerView.Adapter<CleanerViewHolder> {
    protected ArrayList<T> items = new ArrayList<>();
    private List<T> data;
    private boolean loading = false;

    public ArrayList<T> getItems() {
        return items;
    }

    public void setData(List<T> data) {
        this.data = data;
    }

    public List<T> getData() {
        return data;
    }

    /**
     * Null only when no data is set; an out-of-range position fails as List.get does.
     */
    public T getItem(int position) {
        return data == null ? null : data.get(position);
    }

    public int getItemCount() {
        return data == null ? 0 : data.size();
    }

}
