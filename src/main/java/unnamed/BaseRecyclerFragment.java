/*
 * Sets up the shared list screen once BaseTitledFragment has inflated the layout. It connects the
 * recycler view to the subclass's layout manager, optional decoration and adapter, attaches a
 * scroll listener that drives the gradient header, and themes a pull-to-refresh view that only
 * code controls.
 */
package unnamed;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.managertask.phoenix.R;

import filemanger.manager.iostudio.manager.utils.ThemeUtils;
import filemanger.manager.iostudio.manager.view.DragSelectView;

public abstract class BaseRecyclerFragment extends BaseTitledFragment {
    protected DragSelectView recyclerView;
    protected SwipeRefreshLayout swipeRefresh;
    protected ScrollGradientListener scrollHeaderListener;

    @Override
    protected void onViewInflated(View view) {
        View gradientHeader = view.findViewById(R.id.gradient);
        recyclerView = view.findViewById(R.id.recyclerview);
        // The layout manager and decoration are set before the adapter, and subclasses may rely on
        // the adapter existing once this method returns.
        recyclerView.setLayoutManager(createLayoutManager());
        RecyclerView.ItemDecoration itemDecoration = createItemDecoration();
        if (itemDecoration != null)
            recyclerView.addItemDecoration(itemDecoration);
        recyclerView.setAdapter(createAdapter());
        scrollHeaderListener = new ScrollGradientListener(gradientHeader);
        recyclerView.addOnScrollListener(scrollHeaderListener);
        swipeRefresh = view.findViewById(R.id.refresh);
        // Swipe gestures are off; the spinner appears only through setRefreshing.
        swipeRefresh.setEnabled(false);
        swipeRefresh.setColorSchemeColors(ThemeUtils.getThemeColorOrDefault(R.attr.color_theme));
        swipeRefresh.setProgressBackgroundColorSchemeColor(ThemeUtils.getThemeColorOrDefault(R.attr.color_dialog_background));
    }

    protected abstract RecyclerView.Adapter createAdapter();

    protected RecyclerView.ItemDecoration createItemDecoration() {
        return null;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (recyclerView != null)
            recyclerView.removeOnScrollListener(scrollHeaderListener);
    }

    /**
     * Does nothing before the view is inflated.
     */
    public void setRefreshing(boolean refreshing) {
        if (swipeRefresh != null)
            swipeRefresh.setRefreshing(refreshing);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.recyclerview_2;
    }

    protected abstract RecyclerView.LayoutManager createLayoutManager();
}
