/*
 * Shows an empty-state view inside a parent ViewGroup whenever the watched RecyclerView adapter
 * has no items. The constructor inflates the search or file layout, adds it to the parent hidden
 * and registers on the adapter, and onChanged then toggles it by item count. setAdapter moves the
 * registration to another adapter, and detach unregisters from the current one.
 */
package filemanger.manager.iostudio.manager.view;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import filemanger.manager.iostudio.manager.R;

public class EmptyViewObserver extends RecyclerView.AdapterDataObserver {
    private ViewGroup parent;
    private View emptyView;
    private boolean searchMode;
    private RecyclerView.Adapter adapter;

    public void setHintClickListener(View.OnClickListener onClickListener) {
        // bottom_hint is optional in the layout, so a missing view is skipped silently; emptyView
        // exists from construction on.
        View hint = emptyView.findViewById(R.id.bottom_hint);
        if (hint != null) {
            hint.setOnClickListener(onClickListener);
        }
    }

    public EmptyViewObserver(ViewGroup recyclerView, boolean searchMode, boolean hideEmptyViewHint, RecyclerView.Adapter adapter) {
        this.parent = recyclerView;
        this.searchMode = searchMode;
        // Must run before addView, since emptyView is null until inflated, and after searchMode is
        // set, since that picks the layout.
        inflateEmptyView();
        parent.addView(emptyView);
        // hideEmptyViewHint has an effect only in search mode.
        if (searchMode) {
            View hint = emptyView.findViewById(R.id.bottom_hint);
            if (hint != null && hideEmptyViewHint) {
                hint.setVisibility(View.GONE);
            }
        }
        this.adapter = adapter;
        adapter.registerAdapterDataObserver(this);
    }

    public void setAdapter(RecyclerView.Adapter adapter) {
        if (this.adapter != null) {
            this.adapter.unregisterAdapterDataObserver(this);
        }

        this.adapter = adapter;
        this.adapter.registerAdapterDataObserver(this);
    }

    void inflateEmptyView() {
        // Inflated without a root, so addView gives it default layout params rather than those of
        // the layout's root.
        emptyView = LayoutInflater.from(parent.getContext()).inflate(searchMode ? R.layout.empty_search_layout : R.layout.empty_file_layout, null, false);
        emptyView.setVisibility(View.GONE);
    }

    public void setHintVisibility(int visibility) {
        View hint = emptyView.findViewById(R.id.bottom_hint);
        if (hint != null) {
            hint.setVisibility(visibility);
        }
    }

    /**
     * Only the general change event is handled; the range insert and remove events of
     * AdapterDataObserver do nothing by default. E.g. an adapter going from 3 items to 0 followed
     * by notifyDataSetChanged shows the empty view.
     */
    public void onChanged() {
        if (adapter.getItemCount() == 0) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
        }

    }

    public void detach() {
        adapter.unregisterAdapterDataObserver(this);
    }
}
