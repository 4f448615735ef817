/*
 * Shows groups of `TabInfo` as a vertical list whose rows are themselves `RecyclerView`s, each
 * laying out one group in a grid through `SortTabAdapter`. The column count is 7 in landscape and
 * 4 otherwise. It is read from the activity's configuration at each bind.
 */
package unnamed;

import android.content.res.Configuration;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.managertask.phoenix.R;

import filemanger.manager.iostudio.manager.MainActivity;
import filemanger.manager.iostudio.manager.bean.TabInfo;

import java.util.List;

public class NestedGridAdapter extends RecyclerView.Adapter<CleanerViewHolder> {

    private final List<List<TabInfo>> groups;
    private final MainActivity activity;

    public NestedGridAdapter(MainActivity activity, List<List<TabInfo>> tabs) {
        this.activity = activity;
        this.groups = tabs;
    }

    @NonNull
    @Override
    public CleanerViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new CleanerViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_view_match_height, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull CleanerViewHolder holder, int position) {
        // The inflated layout's root must itself be a `RecyclerView`, or this cast fails.
        RecyclerView innerRecycler = (RecyclerView) holder.getRoot();
        // A fresh layout manager and adapter are set on every bind. This way a recycled row shows
        // its new group and the current orientation's span count.
        innerRecycler.setLayoutManager(new GridLayoutManager(holder.getRoot().getContext(), getSpanCount(), GridLayoutManager.VERTICAL, false));
        innerRecycler.setAdapter(new SortTabAdapter(activity, groups.get(position)));
    }

    @Override
    public int getItemCount() {
        return groups == null ? 0 : groups.size();
    }

    private int getSpanCount() {
        return isLandscape() ? 7 : 4;
    }

    private boolean isLandscape() {
        return activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }
}
