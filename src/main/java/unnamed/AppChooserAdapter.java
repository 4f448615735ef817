/*
 * Shows a single-choice list of apps resolved from intents, where each row's checkbox acts like a
 * radio button and the adapter tracks the one chosen row as an index into the list. Binding ties
 * each checkbox to its ResolveInfo through the view tag. Each row is tagged with its checkbox, so
 * tapping anywhere on the row goes through the same check-change handler. setApps must be called
 * before the list is shown or getSelectedApp is read.
 */
package unnamed;

import android.content.Context;
import android.content.pm.ResolveInfo;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.transition.DrawableCrossFadeFactory;
import com.managertask.phoenix.R;

import filemanger.manager.iostudio.manager.MyApplication;
import filemanger.manager.iostudio.manager.utils.DisplayUtils;

import java.util.List;

public class AppChooserAdapter extends RecyclerView.Adapter<CleanerViewHolder> implements View.OnClickListener,CompoundButton.OnCheckedChangeListener {

    private List<ResolveInfo> apps;
    private Context context;
    /**
     * Index of the chosen app. Starting at 0 preselects the first row, and the index becomes -1 if
     * a tagged app is not found in the list.
     */
    private int selectedIndex = 0;

    public AppChooserAdapter(Context context) {
        this.context = context;
    }

    /**
     * Only stores the reference; no change notification is sent here.
     */
    public void setApps(List<ResolveInfo> apps) {
        this.apps = apps;
    }

    @NonNull
    @Override
    public CleanerViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        CleanerViewHolder viewHolder = new CleanerViewHolder(LayoutInflater.from(parent.getContext()).
                inflate(R.layout.open_list_item, parent, false));
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull CleanerViewHolder holder, int position) {
        ResolveInfo info = this.apps.get(position);
        holder.findTextView(R.id.name).setText(info.loadLabel(MyApplication.getInstance().getPackageManager()));
        ImageView icon = holder.findImageView(androidx.media.R.id.icon);
        DrawableCrossFadeFactory requestOptions = new DrawableCrossFadeFactory.Builder().setCrossFadeEnabled(true).build();
        // The icon is loaded through Glide from an AppInfoModel wrapper, showing a default APK
        // drawable first, then cross-fading in, with corners rounded by 4dp converted to pixels.
        Glide.with(context)
                .load(new AppInfoModel(info)).placeholder(R.drawable.apk_def).transition(DrawableTransitionOptions.withCrossFade(requestOptions)).transform(new RoundedCorners(DisplayUtils.dpToPx(context,4.0F)))
                .skipMemoryCache(false).diskCacheStrategy(DiskCacheStrategy.RESOURCE).into(icon);
        CheckBox checkbox = (CheckBox) holder.findView(com.obrobex.rate.R.id.checkbox);
        checkbox.setTag(info);
        // The listener is detached while the checked state is set, so recycled rows do not fire
        // onCheckedChanged during binding.
        checkbox.setOnCheckedChangeListener(null);
        checkbox.setChecked(position == selectedIndex);
        checkbox.setOnCheckedChangeListener(this);
        holder.getRoot().setTag(checkbox);
        holder.getRoot().setOnClickListener(this);
    }

    public ResolveInfo getSelectedApp() {
        return selectedIndex >= 0 && selectedIndex < apps.size() ? apps.get(selectedIndex):null;
    }

    @Override
    public int getItemCount() {
        return apps == null ? 0 : apps.size();
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        ResolveInfo info = (ResolveInfo) buttonView.getTag();
        // Choosing a different app refreshes both the old row, to clear its box, and the new one;
        // for example, moving from 0 to 3 rebinds rows 0 and 3. An uncheck of the already selected
        // row is undone instead.
        if(selectedIndex!=apps.indexOf(info)){
            int preIndex = selectedIndex;
            selectedIndex = apps.indexOf(info);
            if(preIndex>=0) {
                notifyItemChanged(preIndex);
            }
            notifyItemChanged(selectedIndex);
        } else if(!isChecked){
            // the selected app cannot be unchecked
            buttonView.setChecked(true);
        }
    }

    @Override
    public void onClick(View v) {
        Object tag = v.getTag();
        if(tag instanceof CheckBox){
            // Only an unchecked box is checked, which then runs onCheckedChanged; tapping the
            // already selected row does nothing.
            if(!((CheckBox) tag).isChecked()){
                ((CheckBox) tag).setChecked(true);
            }
        }
    }
}
