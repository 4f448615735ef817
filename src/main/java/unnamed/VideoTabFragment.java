/*
 * Shows videos in a two-page tab pager, with a video list page and a folder page built by
 * VideoPagerAdapter in the child fragment manager. Menu actions (search, select, refresh, sort)
 * and the ItemSelector calls go to whichever page the pager is showing, looked up through
 * pagerAdapter.getItem(viewPager.getCurrentItem()). The sort dialog stores the video sort choice
 * through SortUtils, reloads the current page and posts a CategoryFilter event. Search needs a
 * list passed in through setVideos first. The selected page index is saved with the instance state
 * and restored when the view is recreated.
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
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.managertask.phoenix.R;

import filemanger.manager.iostudio.manager.MyApplication;
import filemanger.manager.iostudio.manager.SortedActivity;
import filemanger.manager.iostudio.manager.bean.FileEntry;
import filemanger.manager.iostudio.manager.utils.DisplayUtils;
import filemanger.manager.iostudio.manager.utils.SortUtils;
import filemanger.manager.iostudio.manager.view.MyViewPager;

import java.util.ArrayList;
import java.util.List;

/**
 * Every ItemSelector method and menu handler reads pagerAdapter and viewPager, so they can run
 * only after onViewCreated has assigned both.
 */
public class VideoTabFragment extends BaseFragment implements ViewPager.OnPageChangeListener, ItemSelector {
    private MyViewPager viewPager;
    private VideoPagerAdapter pagerAdapter;
    /**
     * Stays null until setVideos is called; while it is null the search menu item does nothing and
     * returns false.
     */
    private List<FileEntry> videos;

    /**
     * The title is set only when the fragment is attached to an activity at creation.
     */
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FragmentActivity root = getActivity();
        if (root != null) {
            root.setTitle(R.string.video);
        }
    }

    public void setVideos(List<FileEntry> videos) {
        this.videos = videos;
    }

    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.frag_video, container, false);
    }

    public void onResume() {
        super.onResume();
        Analytics.logScreen("Video");
    }

    /**
     * Clearing first removes items other fragments or the activity added, so only the sort menu's
     * items show for this tab.
     */
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        menu.clear();
        inflater.inflate(R.menu.sort_item_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Only search can return early; every other item, handled or not, falls through to the
     * superclass result.
     */
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == R.id.search) {
            if (videos == null) {
                return false;
            }
            openSearch();
        } else if (item.getItemId() == R.id.select) {
            selectCurrentItems();
        } else if (item.getItemId() == R.id.refresh) {
            refreshCurrent();
        } else if (item.getItemId() == R.id.sort) {
            showSortDialog();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * On the list page this deselects its items. Any other page is cast to
     * AbstractFileListFragment, so a page of another type would throw here. On that page the
     * adapter filter is cleared, and a VideoListFragment in the activity's fragment_container is
     * deselected as well.
     */
    private void selectCurrentItems() {
        final Fragment fragment = pagerAdapter.getItem(viewPager.getCurrentItem());
        if (fragment instanceof VideoListFragment) {
            final VideoListFragment f = (VideoListFragment) fragment;
            f.deselectAll();
        } else {
            AbstractFileListFragment folderFragment = (AbstractFileListFragment) fragment;
            folderFragment.clearAdapterFilter();
            if (getActivity() != null) {
                Fragment current = getActivity().getSupportFragmentManager().findFragmentById(R.id.fragment_container);
                if (current instanceof VideoListFragment) {
                    ((VideoListFragment)current).deselectAll();
                }
            }

        }
        Analytics.logEvent("VideoShortcutManage", "Select");
    }

    /**
     * Same page routing as selectCurrentItems: the list page reloads its videos, while the folder
     * page reports changed data and also reloads a VideoListFragment shown in the activity's
     * fragment_container.
     */
    private void refreshCurrent() {
        final Fragment fragment = pagerAdapter.getItem(viewPager.getCurrentItem());
        if (fragment instanceof VideoListFragment) {
            final VideoListFragment f = (VideoListFragment) fragment;
            f.reloadVideos();
        } else {
            AbstractFileListFragment folderFragment = (AbstractFileListFragment) fragment;
            folderFragment.onDataChanged();
            if (getActivity() != null) {
                Fragment current = getActivity().getSupportFragmentManager().findFragmentById(R.id.fragment_container);
                if (current instanceof VideoListFragment) {
                    ((VideoListFragment)current).reloadVideos();
                }
            }
        }
        Analytics.logEvent("VideoShortcutManage", "RefreshClick");
    }

    private void showSortDialog() {
        final View dialog_layout = LayoutInflater.from(getContext())
                    .inflate(R.layout.dialog_sort, null, false);
        final RadioGroup sortBy = dialog_layout.findViewById(R.id.sort_by);
        final RadioGroup sortByOrder = dialog_layout.findViewById(R.id.sort_by_order);
        final RadioButton sortByAsc = dialog_layout.findViewById(R.id.sort_by_asc);
        final RadioButton sortByDesc = dialog_layout.findViewById(R.id.sort_by_desc);
        final VideoTabFragment tab = this;

        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.sort_by)
                .setView(dialog_layout)
                .setPositiveButton(R.string.ok, (dialog, which) -> tab.onSortConfirmed(sortBy, sortByOrder, dialog, which))
                .setNegativeButton(R.string.cancel, null).show();

        sortBy.setOnCheckedChangeListener((g, checkedId) -> updateSortLabels(sortByAsc, sortByDesc, sortByOrder, g, checkedId));
        sortBy.check(SortUtils.sortTypeToId(SortUtils.getVideoSort()));
        sortByOrder.check(SortUtils.sortTypeToId(SortUtils.getVideoSubSort()));
    }

    /**
     * Nothing is stored if the fragment is no longer active when OK is pressed. Otherwise both
     * checked ids are mapped to sort types, saved, and the current page is reloaded before the
     * event is posted.
     */
    private void onSortConfirmed(RadioGroup sortBy, RadioGroup sortByOrder, DialogInterface dialog, int which) {
        if (!isFragmentActive()) {
            return;
        }

        int sort = SortUtils.sortIdToType(sortBy.getCheckedRadioButtonId());
        SortUtils.setVideoSort(sort);
        int subSort = SortUtils.sortIdToType(sortByOrder.getCheckedRadioButtonId());
        SortUtils.setVideoSubSort(subSort);
        refreshSorted();
        org.greenrobot.eventbus.EventBus.getDefault().post(new CategoryFilter(CategoryFilter.MediaType.VIDEO));
    }

    /**
     * Relabels the ascending and descending buttons to match the chosen criterion, for example
     * size gives the size texts. An id matching none of the three leaves the labels unchanged. The
     * order button is then reset from the stored sub-sort.
     */
    private static void updateSortLabels(RadioButton buttonAsc, RadioButton buttonDesc, RadioGroup sortByOrder, RadioGroup g, int checkedId) {

        if (checkedId == R.id.sort_by_size) {
            buttonAsc.setText(R.string.sort_by_size_toast);
            buttonDesc.setText(R.string.sort_by_size_toast_desc);
        } else if (checkedId == R.id.sort_by_date) {
            buttonAsc.setText(R.string.sort_by_date_toast);
            buttonDesc.setText(R.string.sort_by_date_toast_desc);
        } else if (checkedId == R.id.sort_by_name) {
            buttonAsc.setText(R.string.sort_by_name_toast);
            buttonDesc.setText(R.string.sort_by_name_toast_desc);
        }
        int subSort = SortUtils.getVideoSubSort();
        // fall back to ascending order when no order is stored
        sortByOrder.check(SortUtils.sortTypeToId(subSort == SortUtils.TYPE_NONE ? SortUtils.TYPE_SORT_BY_ASC : subSort));

    }

    /**
     * The list page re-sorts its loaded videos, while the folder page is told its data loaded
     * again, and a VideoListFragment in fragment_container is re-sorted too.
     */
    private void refreshSorted() {
        final Fragment fragment = pagerAdapter.getItem(viewPager.getCurrentItem());
        if (fragment instanceof VideoListFragment) {
            final VideoListFragment f = (VideoListFragment) fragment;
            f.reloadSorted();
        } else {
            AbstractFileListFragment folderFragment = (AbstractFileListFragment) fragment;
            folderFragment.onDataLoaded();
            if (getActivity() != null) {
                Fragment current = getActivity().getSupportFragmentManager().findFragmentById(R.id.fragment_container);
                if (current instanceof VideoListFragment) {
                    ((VideoListFragment)current).reloadSorted();
                }
            }

        }
    }

    /**
     * Works only inside a SortedActivity. Otherwise the menu tap silently does nothing. The new
     * list fragment gets the same list held in videos, and the activity switches into search mode
     * after showing it.
     */
    private void openSearch() {
        FragmentActivity root = getActivity();
        if (root instanceof SortedActivity) {
            VideoListFragment searchFragment = new VideoListFragment();
            searchFragment.setVideos(videos);
            SortedActivity activity = (SortedActivity) root;
            activity.showFragment((Fragment) searchFragment);
            activity.setSearchMode(true);
        }
    }


    /**
     * With BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT only the visible page reaches the resumed state.
     * The page index and the activity's current-fragment link are restored only when rebuilding
     * from saved state; the default page is 0.
     */
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        tabLayout = view.findViewById(R.id.tab_layout);
        viewPager = view.findViewById(R.id.viewpager);
        pagerAdapter = new VideoPagerAdapter(getChildFragmentManager(), FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(this);
        tabLayout.setupWithViewPager(viewPager);

        if (savedInstanceState != null) {
            int page = savedInstanceState.getInt("key_current_page", 0);
            viewPager.setCurrentItem(page);
            if (getActivity() instanceof SortedActivity) {
                SortedActivity activity = (SortedActivity) getActivity();
                activity.setCurrentFragment(this);
            }
        }
    }

    private TabLayout tabLayout;

    /**
     * The page is saved only once the view exists, so a fragment saved before onViewCreated
     * restores to page 0.
     */
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        if (viewPager != null) {
            outState.putInt("key_current_page", viewPager.getCurrentItem());
        }
    }

    /**
     * Tabs and swiping are switched together, so the user can change pages neither by tapping nor
     * by sliding.
     */
    public void enableSlide() {
        DisplayUtils.setTabsEnabled(tabLayout, true);
        viewPager.setSlideEnable(true);
    }

    public void disableSlide() {
        DisplayUtils.setTabsEnabled(tabLayout, false);
        viewPager.setSlideEnable(false);
    }

    /**
     * Returns null when the current page does not implement ItemSelector.
     */
    @Override
    public List<FileEntry2> getItems() {
        Fragment fragment = pagerAdapter.getItem(viewPager.getCurrentItem());
        if (fragment instanceof ItemSelector) {
            return ((ItemSelector) fragment).getItems();
        } else {
            return null;
        }
    }

    @Override
    public boolean isMultiSelect() {
        // False when the current page is not an ItemSelector.
        Fragment fragment = pagerAdapter.getItem(viewPager.getCurrentItem());
        return (fragment instanceof ItemSelector) && ((ItemSelector) fragment).isMultiSelect();
    }

    @Override
    public void swapItems(FileEntry2 from, FileEntry2 to) {
        // Ignored silently when the current page is not an ItemSelector.
        Fragment fragment = pagerAdapter.getItem(viewPager.getCurrentItem());
        if (fragment instanceof ItemSelector) {
            ((ItemSelector) fragment).swapItems(from, to);
        }
    }

    @Override
    public FileEntry2 getFirstItem() {
        // Null when the current page is not an ItemSelector, just like getItems.
        Fragment fragment = pagerAdapter.getItem(viewPager.getCurrentItem());
        if (fragment instanceof ItemSelector) {
            return ((ItemSelector) fragment).getFirstItem();
        } else {
            return null;
        }
    }

    /**
     * Page 0 is the video list and page 1 the folder list; titles is kept in the same order so
     * getPageTitle matches getItem.
     */
    static class VideoPagerAdapter extends FragmentPagerAdapter {
        List<BaseFragment> fragments = new ArrayList<>();
        List<String> titles;

        public VideoPagerAdapter(@NonNull FragmentManager fm, int behavior) {
            super(fm, behavior);
            fragments.add(new VideoListFragment());
            fragments.add(new FolderFragment());

            titles = new ArrayList<>();
            titles.add(MyApplication.getInstance().getString(R.string.videos));
            titles.add(MyApplication.getInstance().getString(R.string.folders));
        }

        @NonNull
        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        /**
         * After a state restore, FragmentPagerAdapter reuses the fragment already in the fragment
         * manager instead of the instance created in the constructor. Storing the returned
         * fragment keeps getItem pointing at the page actually on screen, which the menu and
         * ItemSelector routing rely on.
         */
        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            fragments.set(position, (BaseFragment) fragment);
            return fragment;
        }

        @Nullable
        @Override
        public CharSequence getPageTitle(int position) {
            return titles.get(position);
        }

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    /**
     * Position 1 is the folder page, given the order in which VideoPagerAdapter adds its
     * fragments.
     */
    @Override
    public void onPageSelected(int position) {
        if (position == 1) {
            Analytics.logEvent("VideoShortcutManage", "Folders");
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }
}
