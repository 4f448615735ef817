/*
 * Hosts a two-page tab screen, a flat image list and an album list, paged by a swipeable ViewPager
 * whose tabs come from the adapter's titles. The current page index is saved on state save and
 * restored when the view is rebuilt. Options-menu actions (search, select, refresh) and the
 * ItemSelector methods all look up the fragment on the current page and forward to it. Search
 * needs a list handed in through setItems first and opens a new list page in a SortedActivity.
 */
package unnamed;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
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
import filemanger.manager.iostudio.manager.view.MyViewPager;

import java.util.ArrayList;
import java.util.List;

public class ImageTabFragment extends BaseFragment implements ViewPager.OnPageChangeListener, ItemSelector {

    private MyViewPager viewPager;
    private TabLayout tabLayout;
    private ImagePagerAdapter pagerAdapter;
    /**
     * Null until setItems is called; the search action returns false and opens nothing while it is
     * null.
     */
    private List<FileEntry> items;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FragmentActivity activity = getActivity();
        if (activity != null) {
            activity.setTitle(R.string.image);
        }
    }

    public void setItems(List<FileEntry> items) {
        this.items = items;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The inflated layout must contain views with the ids tab_layout and viewpager, which
        // onViewCreated looks up.
        return inflater.inflate(R.layout.frag_video, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        tabLayout = view.findViewById(R.id.tab_layout);
        viewPager = view.findViewById(R.id.viewpager);

        // With this behavior only the visible page is moved to RESUMED; the other page stays at
        // STARTED.
        pagerAdapter = new ImagePagerAdapter(getChildFragmentManager(), FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(this);
        // The tabs are built from getPageTitle, so the titles list must stay in the same order as
        // the fragment list.
        tabLayout.setupWithViewPager(viewPager);
        // Runs only on recreation; the key matches the one written in onSaveInstanceState and
        // defaults to page 0. After recreation this fragment also registers itself again as the
        // activity's current fragment.
        if (savedInstanceState != null) {
            int currentPage = savedInstanceState.getInt("key_current_page", 0);
            viewPager.setCurrentItem(currentPage);
            if (getActivity() instanceof SortedActivity) {
                ((SortedActivity) getActivity()).setCurrentFragment(this);
            }
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // The pager is null when state is saved before onViewCreated has run, in which case no
        // page is stored.
        if (viewPager != null) {
            outState.putInt("key_current_page", viewPager.getCurrentItem());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Analytics.trackScreen("Image");
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        // Clearing first drops any items already in the menu, so only sort_item_menu's items
        // remain.
        menu.clear();
        inflater.inflate(R.menu.sort_item_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == R.id.search) {
            if (items == null) {
                return false;
            }
            // The select and refresh branches, and this one once the list exists, still return
            // whatever the superclass returns.
            this.openSortedPage();
        } else if (item.getItemId() == R.id.select) {
            this.selectMode();
        } else if (item.getItemId() == R.id.refresh) {
            this.refresh();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(@NonNull Menu menu) {
        super.onPrepareOptionsMenu(menu);
        MenuItem mItemSort = menu.findItem(R.id.sort);
        // The inflated menu must contain an item with id sort, since findItem gives null
        // otherwise.
        mItemSort.setVisible(false);
    }

    private void selectMode(){
        // getItem returns the adapter's instances, which instantiateItem replaces with whatever
        // fragment the manager restored.
        Fragment fragment = pagerAdapter.getItem(viewPager.getCurrentItem());
        // On the image-list page selection starts there directly. Any other page is cast to
        // AbstractFileListFragment, its filter is cleared, and selection starts on an
        // ImageListFragment in the activity's fragment_container, if one is shown.
        if (fragment instanceof ImageListFragment){
            ((ImageListFragment)fragment).startSelection();
        } else {
            ((AbstractFileListFragment)fragment).clearAdapterFilter();
            if (getActivity() != null) {
                Fragment f = getActivity().getSupportFragmentManager().findFragmentById(R.id.fragment_container);
                if (f instanceof ImageListFragment) {
                    ((ImageListFragment) f).startSelection();
                }
            }
        }
        Analytics.trackEvent("ImageShortcutManage", "Select");
    }

    private void refresh(){
        // Same dispatch as selectMode: the list page reloads itself, otherwise the current page is
        // told its data changed and any ImageListFragment in fragment_container reloads.
        Fragment fragment = pagerAdapter.getItem(viewPager.getCurrentItem());
        if (fragment instanceof ImageListFragment){
            ((ImageListFragment)fragment).reloadData();
        } else {
            ((AbstractFileListFragment)fragment).onDataChanged();
            if (getActivity() != null) {
                Fragment f = getActivity().getSupportFragmentManager().findFragmentById(R.id.fragment_container);
                if (f instanceof ImageListFragment) {
                    ((ImageListFragment) f).reloadData();
                }
            }
        }
        Analytics.trackEvent("ImageShortcutManage", "RefreshClick");
    }

    private void openSortedPage() {
        FragmentActivity activity = getActivity();
        // Outside a SortedActivity nothing happens; inside it, a new list page is given the stored
        // items, shown, and search mode is turned on.
        if (activity instanceof SortedActivity){
            ImageListFragment fragment = new ImageListFragment();
            fragment.setDataList(items);
            SortedActivity sortedActivity = (SortedActivity)activity;
            sortedActivity.showFragment(fragment);
            sortedActivity.setSearchMode(true);
        }
    }

    public void enableSlide() {
        // Tabs and swiping are switched together so neither can change the page on its own.
        DisplayUtils.setTabsEnabled(tabLayout, true);
        viewPager.setSlideEnable(true);
    }

    public void disableSlide() {
        DisplayUtils.setTabsEnabled(tabLayout, false);
        viewPager.setSlideEnable(false);
    }

    /**
     * Each ItemSelector method forwards to the current page when it implements ItemSelector;
     * otherwise getItems and getFirstItem return null, isMultiSelect returns false and swapItems
     * does nothing.
     */
    @Override
    public List<FileEntry2> getItems() {
        Fragment item = pagerAdapter.getItem(viewPager.getCurrentItem());
        if (item instanceof ItemSelector)
            return ((ItemSelector) item).getItems();
        return null;
    }

    @Override
    public boolean isMultiSelect() {
        Fragment fragment = pagerAdapter.getItem(viewPager.getCurrentItem());
        if (fragment instanceof ItemSelector)
            return ((ItemSelector) fragment).isMultiSelect();
        else {
            return false;
        }
    }

    @Override
    public void swapItems(FileEntry2 source, FileEntry2 target) {
        Fragment item = pagerAdapter.getItem(viewPager.getCurrentItem());
        if (item instanceof ItemSelector) {
            ((ItemSelector) item).swapItems(source, target);
        }
    }

    @Override
    public FileEntry2 getFirstItem() {
        Fragment item = pagerAdapter.getItem(viewPager.getCurrentItem());
        if (item instanceof ItemSelector) {
            return ((ItemSelector) item).getFirstItem();
        } else {
            return null;
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // Position 1 is the album page, the second fragment the adapter adds.
        if (position == 1) {
            Analytics.trackEvent("ImageShortcutManage", "Albums");
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * Keeps a fixed list of two page fragments, index 0 the image list and index 1 the albums,
     * with matching titles.
     */
    static class ImagePagerAdapter extends FragmentPagerAdapter {
        List<BaseFragment> list = new ArrayList<>();
        List<String> titles;

        public ImagePagerAdapter(@NonNull FragmentManager fm, int behavior) {
            super(fm, behavior);
            list.add(new ImageListFragment());
            list.add(new ImageFolderFragment());

            titles = new ArrayList<>();
            // Titles come from the application instance, so they do not depend on this fragment's
            // context.
            titles.add(MyApplication.getInstance().getString(R.string.images));
            titles.add(MyApplication.getInstance().getString(R.string.albums));
        }

        @NonNull
        @Override
        public Fragment getItem(int position) {
            return this.list.get(position);
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            Object fragment = super.instantiateItem(container, position);
            if (fragment instanceof BaseFragment) {
                // After recreation the manager can hand back an existing fragment instead of the
                // one made in the constructor; storing it keeps getItem returning the fragment
                // actually attached.
                list.set(position, (BaseFragment) fragment);
            }
            return fragment;
        }

        @Override
        public int getCount() {
            return this.list.size();
        }

        @Nullable
        @Override
        public CharSequence getPageTitle(int position) {
            return titles.get(position);
        }
    }
}
