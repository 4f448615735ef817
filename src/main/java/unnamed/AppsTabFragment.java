/*
 * Holds the Apps screen: a two-tab pager with installed apps on page 0 and the APK grid
 * (ApkListFragment) on page 1. Menu actions (search, select, refresh, sort) go to whichever page
 * is current, reached through the pager adapter's getItem. The sort dialog saves the choice
 * through SortUtils, refreshes the current page and posts a CategoryFilter event that
 * ApkListFragment instances turn into a sort pending until their next resume. The ItemSelector
 * methods forward to the current page, and a child page locks or unlocks tab switching through
 * enableSwipe and disableSwipe while it is selecting.
 */
package unnamed;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.google.android.material.tabs.TabLayout;
import com.managertask.phoenix.R;

import filemanger.manager.iostudio.manager.MyApplication;
import filemanger.manager.iostudio.manager.SortedActivity;
import filemanger.manager.iostudio.manager.bean.LocalFile;
import filemanger.manager.iostudio.manager.utils.DisplayUtils;
import filemanger.manager.iostudio.manager.utils.SortUtils;
import filemanger.manager.iostudio.manager.view.MyViewPager;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class AppsTabFragment extends BaseFragment implements ItemSelector {
  private TabLayout tabLayout;
  private MyViewPager viewPager;
  private TabPagerAdapter pagerAdapter;

  /**
   * Called by ApkListFragment when selection ends, turning tab taps and swipe paging back on.
   */
  public void enableSwipe() {
    DisplayUtils.setTabsEnabled(tabLayout, true);
    viewPager.setSlideEnable(true);
  }

  /**
   * Called when a child page starts selecting, so both tab taps and swipes are blocked until
   * enableSwipe.
   */
  public void disableSwipe() {
    DisplayUtils.setTabsEnabled(tabLayout, false);
    viewPager.setSlideEnable(false);
  }

  @Override public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    FragmentActivity a = getActivity();
    if (a != null) a.setTitle(R.string.apps);
  }

  @Nullable @Override public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                                               @Nullable Bundle savedInstanceState) {
    return inflater.inflate(R.layout.frag_video, container, false);
  }

  @Override public void onResume() {
    super.onResume();
    Analytics.logScreen("Apps");
  }

  @Override public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
    // Clearing first replaces any items already in the menu with this screen's sort menu, instead
    // of adding to them.
    menu.clear();
    inflater.inflate(R.menu.sort_item_menu, menu);
    super.onCreateOptionsMenu(menu, inflater);
  }

  @Override public boolean onOptionsItemSelected(@NonNull MenuItem item) {
    if (item.getItemId() == R.id.search) {
      openSearch();
    } else if (item.getItemId() == R.id.select) {
      selectAll();
    } else if (item.getItemId() == R.id.refresh) {
      refreshCurrent();
    } else if (item.getItemId() == R.id.sort) {
      showSortDialog();
    }
    // Every branch falls through to super, so the result is whatever the base class returns, not a
    // flag for whether an item was handled.
    return super.onOptionsItemSelected(item);
  }

  /**
   * Page 0 enters its own selection mode. Any other page is cast to ApkListFragment and starts an
   * empty selection, so a third page type would throw ClassCastException here.
   */
  private void selectAll() {
    Fragment fragment = pagerAdapter.getItem(viewPager.getCurrentItem());
    if(fragment instanceof InstalledAppsFragment){
      ((InstalledAppsFragment) fragment).select(null);
    }else{
      ((ApkListFragment) fragment).refreshApps();
    }
    // Logged for either page, after the page-specific action.
    Analytics.logEvent("AppsShortcutManage", "Select");
  }

  private void showSortDialog() {
    View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_sort, null, false);
    final RadioGroup sortBy = view.findViewById(R.id.sort_by);
    final RadioGroup order = view.findViewById(R.id.sort_by_order);
    RadioButton asc = view.findViewById(R.id.sort_by_asc);
    RadioButton desc = view.findViewById(R.id.sort_by_desc);

    new AlertDialog.Builder(getActivity())
        .setTitle(R.string.sort_by).setView(view)
        .setPositiveButton(R.string.ok, (d, which) -> applySort(sortBy, order, d, which))
        .setNegativeButton(R.string.cancel, null).show();

    // The listener is attached before sortBy.check below, so the first check fires it. The order
    // labels then match the saved sort key as soon as the dialog appears.
    sortBy.setOnCheckedChangeListener((group, checkedId) ->
        updateSortLabels(asc, desc, order, group, checkedId));

    sortBy.check(SortUtils.sortTypeToId(SortUtils.getAppSort()));
    order.check(SortUtils.sortTypeToId(SortUtils.getAppSubSort()));
  }

  /**
   * Ignored if the fragment is no longer active when OK is pressed. The current page is re-sorted
   * at once, and the posted event marks a sort as pending for ApkListFragment instances.
   */
  private void applySort(RadioGroup sortBy, RadioGroup order, DialogInterface d, int which) {
    if (!isActive()) {
      return;
    }
    SortUtils.setAppSort(SortUtils.sortIdToType(sortBy.getCheckedRadioButtonId()));
    SortUtils.setAppSubSort(SortUtils.sortIdToType(order.getCheckedRadioButtonId()));
    notifySortChanged();
    EventBus.getDefault().post(new CategoryFilter(CategoryFilter.MediaType.APP));
  }

  /**
   * Relabels the ascending and descending buttons for the chosen key, then re-checks the order
   * group from the stored sub type rather than keeping what the user picked.
   */
  private static void updateSortLabels(RadioButton asc, RadioButton desc, RadioGroup order, RadioGroup group, int check) {
    switch (check) {
      case R.id.sort_by_name:
        asc.setText(R.string.sort_by_name_toast);
        desc.setText(R.string.sort_by_name_toast_desc);
        break;
      case R.id.sort_by_size:
        asc.setText(R.string.sort_by_size_toast);
        desc.setText(R.string.sort_by_size_toast_desc);
        break;
      case R.id.sort_by_date:
        asc.setText(R.string.sort_by_date_toast);
        desc.setText(R.string.sort_by_date_toast_desc);
        break;
    }
    // A stored sub type of TYPE_NONE means no order has been chosen yet, and ascending is used in
    // its place so one order button is always checked.
    int order1 = SortUtils.getAppSubSort();
    if (order1 == SortUtils.TYPE_NONE) {
      order1 = SortUtils.TYPE_SORT_BY_ASC;
    }
    order.check(SortUtils.sortTypeToId(order1));
  }

  /**
   * Refreshes only the current page. Any non-page-0 page is cast to ApkListFragment, as in
   * selectAll.
   */
  private void notifySortChanged() {
    Fragment fragment = pagerAdapter.getItem(viewPager.getCurrentItem());
    if(fragment instanceof InstalledAppsFragment){
      ((InstalledAppsFragment) fragment).refreshList();
    } else {
      ((ApkListFragment) fragment).refreshSorted();
    }

  }

  /**
   * Page 0 gets selectAll0. The APK page drops its cached list and reloads from disk.
   */
  private void refreshCurrent() {
    Fragment fragment = pagerAdapter.getItem(viewPager.getCurrentItem());
    if (fragment instanceof InstalledAppsFragment) {
      ((InstalledAppsFragment) fragment).selectAll0();
    } else {
      ((ApkListFragment) fragment).clearAndReload();
    }
    Analytics.logEvent("AppsShortcutManage", "RefreshClick");
  }

  /**
   * Only a SortedActivity can host search. Page 0 opens a fresh InstalledAppsFragment. The APK page
   * searches the cached APK list, or falls back to what its adapter is showing.
   */
  private void openSearch() {
    FragmentActivity activity = getActivity();
    if (activity instanceof SortedActivity) {
      List<FileEntry2> filtered = null;
      Fragment item = pagerAdapter.getItem(viewPager.getCurrentItem());
      BaseFragment searchFrag;
      if (item instanceof InstalledAppsFragment) {
        searchFrag = new InstalledAppsFragment();
      } else {
        filtered = FileListCache.getInstance().getCategory(FileListCache.FileCategory.APK);
        if (filtered == null && item instanceof ApkListFragment) {
          filtered = ((ApkListFragment) item).getAdapterApps();
          // With nothing cached and nothing shown, no search page is opened.
          if (filtered == null || filtered.size() == 0) {
            return;
          }
        }
        // A new instance is used, and giving it a list makes its hasFilter true, so it filters
        // that list by the host's query instead of loading its own.
        ApkListFragment f = new ApkListFragment();
        f.setFilteredApps(filtered);
        searchFrag = f;
      }
      SortedActivity a = (SortedActivity) activity;
      a.showFragment(searchFrag);
      a.setSearchMode(true);
    }
  }

  @Override
  public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    tabLayout = view.findViewById(R.id.tab_layout);
    viewPager  = view.findViewById(R.id.viewpager);

    // With this behavior only the visible page reaches RESUMED, so ApkListFragment's first load
    // and its pending sort or reload run when its tab is shown.
    pagerAdapter = new TabPagerAdapter(getChildFragmentManager(), FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
    viewPager.setAdapter(pagerAdapter);
    tabLayout.setupWithViewPager(viewPager);
  }

  /**
   * Returns the installed-apps selection only when page 0 is current; on the APK page it returns
   * null.
   */
  public List<LocalFile> getCurrentApps(){
    Fragment f = pagerAdapter.getItem(viewPager.getCurrentItem());
    if( f instanceof InstalledAppsFragment )
      return ((InstalledAppsFragment)f).getSelectedApps();
    return null;
  }

  /**
   * Each ItemSelector method forwards to the current page and falls back to null, false or doing
   * nothing when that page is not an ItemSelector.
   */
  @Override public List<FileEntry2> getItems() {
    Fragment f = pagerAdapter.getItem(viewPager.getCurrentItem());
    if( f instanceof ItemSelector )
      return ((ItemSelector)f).getItems();
    return null;
  }

  @Override public boolean isMultiSelect() {
    Fragment f = pagerAdapter.getItem(viewPager.getCurrentItem());
    return f instanceof ItemSelector && ((ItemSelector) f).isMultiSelect();
  }

  @Override public void swapItems(FileEntry2 from, FileEntry2 to) {
    Fragment f = pagerAdapter.getItem(viewPager.getCurrentItem());
    if( f instanceof ItemSelector )
      ((ItemSelector)f).swapItems(from, to);
  }

  @Override public FileEntry2 getFirstItem() {
    Fragment f = pagerAdapter.getItem(viewPager.getCurrentItem());
    if( f instanceof ItemSelector )
      return ((ItemSelector)f).getFirstItem();
    return null;
  }

  static class TabPagerAdapter extends FragmentPagerAdapter {

    /**
     * Both pages are created up front. Each slot is later overwritten with the fragment the
     * manager actually attaches, which may be a restored instance.
     */
    List<BaseFragment> fragments = new ArrayList<>();

    /**
     * Titles run parallel to fragments by index.
     */
    List<String> titles;
    public TabPagerAdapter(@NonNull FragmentManager fm, int behavior) {
      super(fm, behavior);
      fragments.add(new InstalledAppsFragment());
      fragments.add(new ApkListFragment());

      titles = new ArrayList<>();
      titles.add(MyApplication.getInstance().getString(R.string.installed_apps));
      titles.add(MyApplication.getInstance().getString(R.string.apks));
    }

    /**
     * Returns the instance held for the position rather than creating a new one. instantiateItem
     * stores the page the fragment manager actually shows, which is why the menu handlers can call
     * getItem to reach the live page. Position 0 is InstalledAppsFragment and position 1 is
     * ApkListFragment.
     */
    @Override @NonNull public Fragment getItem(int position) {
      return fragments.get(position);
    }

    @Override @NonNull public Object instantiateItem(@NonNull ViewGroup container, int position) {
      Object item = super.instantiateItem(container, position);
      // The cast requires every page the manager returns to be a BaseFragment, which holds for
      // both pages created here.
      fragments.set(position, (BaseFragment) item);
      return item;
    }

    @Override public int getCount() {
      // Always 2, the number of pages added in the constructor.
      return fragments.size();
    }

    @Nullable @Override public CharSequence getPageTitle(int position) {
      return titles.get(position);
    }
  }
}
