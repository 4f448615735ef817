/*
 * Shows category tabs with an icon, a title, a new-favorite badge and, for some tabs, a size
 * label, and opens the matching screen on tap. The tabs come either from TabInfo's saved list,
 * with a default set written back when nothing is saved, or from the caller. Each bound view
 * carries its TabInfo as its tag. onClick reads that tag to choose between a file browser at a
 * fixed folder and SortedActivity with the tab's type, then logs the click and calls
 * finishSelection on MainActivity.
 */
package unnamed;

import android.content.Intent;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.managertask.phoenix.R;

import filemanger.manager.iostudio.manager.FileExploreActivity;
import filemanger.manager.iostudio.manager.MainActivity;
import filemanger.manager.iostudio.manager.SortedActivity;
import filemanger.manager.iostudio.manager.bean.TabInfo;
import filemanger.manager.iostudio.manager.utils.SpUtils;
import filemanger.manager.iostudio.manager.utils.StorageFiles;

import java.util.ArrayList;
import java.util.List;

public class SortTabAdapter extends RecyclerView.Adapter implements View.OnClickListener {

  private MainActivity activity;
  private List<TabInfo> tabs;

  @Override
  public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
    bindHolder((TabViewHolder) holder, position);
  }

  @NonNull
  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
    return createHolder(parent, viewType);
  }

  /**
   * A null result from loadTabs means no saved tabs, so the seven defaults are built, saved and
   * flagged in preferences. The 'more' tab is appended after the save call on both paths. The
   * second constructor appends nothing.
   */
  public SortTabAdapter(MainActivity activity) {
    this.activity = activity;
    this.tabs = TabInfo.loadTabs();
    if (tabs == null) {
      this.tabs = new ArrayList<>();
      tabs.add(new TabInfo(R.string.cleaner, 16));
      tabs.add(new TabInfo(R.string.download, 5));
      tabs.add(new TabInfo(R.string.video, 1, true));
      tabs.add(new TabInfo(R.string.audio, 2,true));
      tabs.add(new TabInfo(R.string.image, 3, true));
      tabs.add(new TabInfo(R.string.apps, 6, true));
      tabs.add(new TabInfo(R.string.documents, 7, true));
      TabInfo.saveTabs(tabs);
      SpUtils.putBoolean2("tab_info_cleaner_added", true);
    }
    tabs.add(new TabInfo(R.string.more, 8));
  }

  public SortTabAdapter(MainActivity activity, List<TabInfo> tabs) {
    this.activity = activity;
    this.tabs = tabs;
  }

  @NonNull
  public TabViewHolder createHolder(@NonNull ViewGroup parent, int viewType) {
    return new TabViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.sort_tab_item, parent, false));
  }

  public void bindHolder(@NonNull TabViewHolder holder, int position) {
    final TabInfo tab = tabs.get(position);
    holder.iconView.setImageResource(tab.iconRes);
    holder.nameView.setText(tab.titleRes);
    holder.itemView.setTag(tab);
    holder.itemView.setOnClickListener(this);
    holder.badgeView.setVisibility(View.GONE);
    // && binds tighter than ||, so the badge shows for the more tab (type 8) when any favorite is
    // new, or for any tab whose own type is a new favorite.
    if (tab.type == 8 && TabInfo.hasNewFavorite() || TabInfo.isNewFavoriteTab(tab.type)) {
      holder.badgeView.setVisibility(View.VISIBLE);
    }

    // INVISIBLE rather than GONE keeps the label's space in the layout; CategorySizeView fills it
    // only for tabs with showBadge set.
    holder.sizeView.setVisibility(tab.showBadge ? View.VISIBLE : View.INVISIBLE);
    if (tab.showBadge) {
      new CategorySizeView(tab.type, holder.sizeView).refresh();
    }
  }

  @Override
  public int getItemCount() {
    return tabs.size();
  }

  @Override
  public void onClick(View v) {
    Object data = v.getTag();
    if (!(data instanceof TabInfo)) return;
    TabInfo tab = (TabInfo) data;
    // Types 11 and 5 open FileExploreActivity at the recycle bin and the public downloads
    // directory; every other type goes to SortedActivity with the type as an extra.
    if (tab.type == 11) {
      v.getContext().startActivity(new Intent(v.getContext(),
          FileExploreActivity.class).putExtra("path", StorageFiles.getRecycleBinDirectory().getAbsolutePath()));
    } else if (tab.type == 5) {
      v.getContext().startActivity(new Intent(v.getContext(),
          FileExploreActivity.class).putExtra("path",
          Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath()));
    } else {
      v.getContext().startActivity(new Intent(v.getContext(), SortedActivity.class).putExtra("type", tab.type));
    }

    AnalyticsHelper.trackClick(tab.type, true);
    activity.finishSelection();
  }

  static class TabViewHolder extends RecyclerView.ViewHolder {

    private ImageView iconView;
    private TextView nameView;
    private ImageView badgeView;
    private TextView sizeView;

    public TabViewHolder(@NonNull View itemView) {
      super(itemView);
      iconView = itemView.findViewById(R.id.tab_icon);
      nameView = itemView.findViewById(R.id.tab_name);
      badgeView = itemView.findViewById(R.id.top_tag);
      sizeView = itemView.findViewById(R.id.size);
    }
  }
}
