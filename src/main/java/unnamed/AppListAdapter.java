/*
 * Binds the installed-apps grid of an InstalledAppsFragment, drawing each app's name and icon and,
 * in selection mode, a checkbox. The selection list belongs to the fragment: checkbox changes add
 * or remove entries there, rebind the item with a partial payload and push the new count to the
 * title. Each item's root view carries three tags (the app, its position and its checkbox), so the
 * click, long-click and drag-select handlers reach them without a lookup. A long press outside
 * selection mode starts selection with that app; inside it, taps and long presses toggle the
 * checkbox.
 */
package unnamed;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.blankj.utilcode.util.AppUtils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.FitCenter;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.transition.DrawableCrossFadeFactory;
import com.managertask.phoenix.R;

import filemanger.manager.iostudio.manager.bean.LocalFile;
import filemanger.manager.iostudio.manager.utils.DisplayUtils;

import java.util.ArrayList;
import java.util.List;

public class AppListAdapter extends RecyclerView.Adapter implements View.OnClickListener, View.OnLongClickListener, CompoundButton.OnCheckedChangeListener {

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Every holder comes from inflateHolder, so the cast to CleanerViewHolder holds.
        bindHolder((CleanerViewHolder) holder, position);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position, @NonNull List payloads) {
        bindHolder((CleanerViewHolder) holder, position, payloads);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return inflateHolder(parent, viewType);
    }

    /**
     * Replaces the list without notifying, so callers call notifyDataSetChanged themselves.
     */
    public void setApps(List<LocalFile> apps) {
        this.apps = apps;
    }

    public List<LocalFile> getApps() {
        return apps;
    }

    public AppListAdapter(InstalledAppsFragment fragment) {
        this.fragment = fragment;
    }

    @NonNull
    public CleanerViewHolder inflateHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.apps_item, parent, false);
        view.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        return new CleanerViewHolder(view);
    }


    public void bindHolder(@NonNull CleanerViewHolder holder, int position) {
        // A full bind is a bind with no payloads, so the name, icon and click listeners are set as
        // well.
        bindHolder(holder, position, new ArrayList<>());
    }

    /**
     * Matches by equals first, then by path. An app therefore counts as selected even when the
     * selection holds a different LocalFile object with the same path.
     */
    private boolean isSelected(LocalFile file) {
        List<LocalFile> selectedApps = fragment.getSelectedApps();
        if (!selectedApps.contains(file)) {
            // fall back to matching by path
            for (int i = 0; i < selectedApps.size(); i++) {
                LocalFile item = selectedApps.get(i);
                if (item.path.equals(file.path)) {
                    return true;
                }
            }
            return false;
        } else {
            return true;
        }
    }

    public void bindHolder(@NonNull CleanerViewHolder holder, int position, @NonNull List<Object> payloads) {
        // position is kept on the root view for drag selection on long click
        holder.getRoot().setTag(R.id.name, position);
        LocalFile file = apps.get(position);
        holder.getRoot().setTag(file);
        CheckBox checkbox = (CheckBox) holder.findView(com.obrobex.rate.R.id.checkbox);
        checkbox.setTag(file);
        if (fragment.isSelectionMode()) {
            checkbox.setVisibility(View.VISIBLE);
            // The listener is detached while the state is set, so restoring a recycled view's
            // checkbox does not fire onCheckedChanged and add or remove the app again.
            checkbox.setOnCheckedChangeListener(null);
            checkbox.setChecked(isSelected(file));
            checkbox.setOnCheckedChangeListener(this);
        } else {
            checkbox.setOnCheckedChangeListener(null);
            checkbox.setVisibility(View.GONE);
        }
        holder.getRoot().setTag(com.obrobex.rate.R.id.checkbox, checkbox);
        // partial updates only refresh the checkbox state
        if (payloads.isEmpty()) {
            TextView textView = holder.findTextView(R.id.name);
            textView.setText(file.name);
            ImageView imageView = holder.findImageView(R.id.cover);
            DrawableCrossFadeFactory options = new DrawableCrossFadeFactory.Builder().setCrossFadeEnabled(true).build();
            // The icon is loaded from the APK path and rounded by 4 dp. The default APK drawable
            // shows while it loads and when loading fails.
            Glide.with(fragment).load(new ApkIconModel(file.path)).placeholder(R.drawable.apk_def).error(R.drawable.apk_def).transform(new FitCenter(), new RoundedCorners(DisplayUtils.dpToPx(fragment.getContext(), 4.0f))).transition(DrawableTransitionOptions.withCrossFade(options)).diskCacheStrategy(DiskCacheStrategy.RESOURCE).into(imageView);
            // Listeners are set only on full binds; partial binds keep the ones already on the
            // view.
            holder.getRoot().setOnClickListener(this);
            holder.getRoot().setOnLongClickListener(this);
        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as zero items, so the grid is empty before setApps is called.
        return apps == null ? 0 : apps.size();
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        LocalFile bean = (LocalFile) buttonView.getTag();
        if (isChecked) {
            fragment.getSelectedApps().add(bean);
        } else {
            removeSelected(bean);
        }
        // The boolean payload makes the rebind partial, so only the checkbox is refreshed and the
        // icon is not reloaded.
        notifyItemChanged(apps.indexOf(bean), isChecked);
        fragment.updateTitle(fragment.getSelectedApps().size());
    }

    /**
     * Removes only the first entry with the same path, which matches the path fallback in
     * isSelected.
     */
    private void removeSelected(LocalFile bean) {
        List<LocalFile> selectedApps = fragment.getSelectedApps();
        for (int i = 0; i < selectedApps.size(); i++) {
            LocalFile file = selectedApps.get(i);
            if (file.path.equals(bean.path)) {
                selectedApps.remove(i);
                break;
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Toggling the checkbox runs onCheckedChanged, which does the selection bookkeeping.
        if (fragment.isSelectionMode()) {
            CheckBox checkBox = (CheckBox) v.getTag(com.obrobex.rate.R.id.checkbox);
            checkBox.toggle();
        } else {
            AppUtils.launchAppDetailsSettings(((LocalFile) v.getTag()).mimeType);
            Analytics.logEvent("AppsShortcutManage", "AppOpenClick");
        }
    }

    @Override
    public boolean onLongClick(View v) {
        Object tag = v.getTag();
        if (tag instanceof LocalFile) {
            if (!fragment.isSelectionMode()) {
                fragment.select((LocalFile) tag);
                Analytics.logEvent("AppsShortcutManage", "Longpress");
            } else {
                Object tag2 = v.getTag(com.obrobex.rate.R.id.checkbox);
                if (tag2 instanceof CheckBox) {
                    ((CheckBox) tag2).toggle();
                }
            }
        }
        // This runs in both modes, so the long-pressed position always reaches dragSelectTo.
        // Returning true consumes the long press, so no click follows it.
        Object tag3 = v.getTag(R.id.name);
        if (tag3 instanceof Integer) {
            int position = Integer.parseInt(tag3.toString());
            fragment.dragSelectTo(position);
        }
        return true;
    }

    private InstalledAppsFragment fragment;
    private List<LocalFile> apps;
}
