/*
 * Hosts two tab pages, a songs list and a folder list, in a ViewPager, and routes options-menu
 * actions to whichever page is current. Select, refresh and sort call AudioListFragment methods on
 * the songs page and AbstractFileListFragment methods otherwise. In that second case, an
 * AudioListFragment shown in the activity's fragment container gets the same call. Search opens a
 * new AudioListFragment over the song list that AudioFolderFragment supplies through setSongs. The
 * ItemSelector methods forward to the current page. The sort dialog stores the choice in SortUtils
 * and posts a CategoryFilter event that the folder page listens for.
 */
package unnamed;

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

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.List;

public class AudioFragment extends BaseFragment implements ViewPager.OnPageChangeListener, ItemSelector {

    private TabLayout tabLayout;
    private MyViewPager viewPager;
    private TabPagerAdapter pagerAdapter;
    /**
     * Assigned only by AudioFolderFragment when its loader delivers a list; while it is null, the
     * search action returns false.
     */
    private List<FileEntry> songs;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FragmentActivity activity = getActivity();
        if (activity != null) {
            activity.setTitle(R.string.audio);
        }
    }

    public void setSongs(List<FileEntry> songs) {
        this.songs = songs;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.frag_video, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        Analytics.trackScreen("Audio");
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        // Clearing first drops items already in the menu, so the sort menu's items come before
        // whatever the superclass adds.
        menu.clear();
        inflater.inflate(R.menu.sort_item_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == R.id.search) {
            // Search needs the loaded song list, and returning false leaves the item unhandled.
            if (songs == null) {
                return false;
            }
            openSongsPage();
        } else if (item.getItemId() == R.id.select) {
            selectCurrent();
        } else if (item.getItemId() == R.id.refresh) {
            refreshCurrent();
        } else if (item.getItemId() == R.id.sort) {
            showSortDialog();
        }
        // The other handled actions still return the superclass result after running.
        return super.onOptionsItemSelected(item);
    }

    private void selectCurrent() {
        // getItem returns the adapter's instances, kept in step with the fragment manager. Any
        // page other than AudioListFragment is assumed to be an AbstractFileListFragment.
        Fragment fragment = pagerAdapter.getItem(viewPager.getCurrentItem());
        if (fragment instanceof AudioListFragment) {
            ((AudioListFragment) fragment).enterSelectionMode();
        } else {
            ((AbstractFileListFragment) fragment).startSelection();
            if (getActivity() != null) {
                Fragment f = getActivity().getSupportFragmentManager().findFragmentById(R.id.fragment_container);
                if (f instanceof AudioListFragment) {
                    ((AudioListFragment) f).enterSelectionMode();
                }
            }
        }
        Analytics.trackEvent("AudioShortcutManage", "Select");
    }

    /**
     * The songs page refreshes its own list, while the folder page reloads through onDataChanged,
     * which drops the cached audio list first.
     */
    private void refreshCurrent() {
        Fragment fragment = pagerAdapter.getItem(viewPager.getCurrentItem());
        if (fragment instanceof AudioListFragment) {
            ((AudioListFragment) fragment).refreshList();
        } else {
            ((AbstractFileListFragment) fragment).onDataChanged();
            if (getActivity() != null) {
                Fragment f = getActivity().getSupportFragmentManager().findFragmentById(R.id.fragment_container);
                if (f instanceof AudioListFragment) {
                    ((AudioListFragment) f).refreshList();
                }
            }
        }
        Analytics.trackEvent("AudioShortcutManage", "RefreshClick");
    }

    private void showSortDialog() {
        // The choice is stored only when OK is pressed; the radio listeners only change labels and
        // checks.
        View dialog = LayoutInflater.from(getContext()).inflate(R.layout.dialog_sort, null, false);
        RadioGroup sortBy = dialog.findViewById(R.id.sort_by);
        RadioGroup sortByOrder = dialog.findViewById(R.id.sort_by_order);
        RadioButton sortByAsc = dialog.findViewById(R.id.sort_by_asc);
        RadioButton sortByDesc = dialog.findViewById(R.id.sort_by_desc);
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.sort_by)
                .setView(dialog)
                .setPositiveButton(R.string.ok, (dialog1, which) -> {
                    // Confirming after the fragment stops being active stores nothing.
                    if (!isActive()) {
                        return;
                    }
                    // The first group gives the sort key and the second the order, each mapped
                    // from a radio id by sortIdToType.
                    SortUtils.setAudioSort(SortUtils.sortIdToType(sortBy.getCheckedRadioButtonId()));
                    SortUtils.setAudioSubSort(SortUtils.sortIdToType(sortByOrder.getCheckedRadioButtonId()));
                    sortCurrent();
                    //此处需要通知文件夹列表重新给FileEntry排序
                    EventBus.getDefault().post(new CategoryFilter(CategoryFilter.MediaType.AUDIO));
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
        // Changing the key relabels the ascending and descending buttons for that key and
        // re-checks the stored order.
        sortBy.setOnCheckedChangeListener((group, checkedId) -> {
            switch (checkedId) {
                case R.id.sort_by_name:
                    sortByAsc.setText(R.string.sort_by_name_toast);
                    sortByDesc.setText(R.string.sort_by_name_toast_desc);
                    break;
                case R.id.sort_by_date:
                    sortByAsc.setText(R.string.sort_by_date_toast);
                    sortByDesc.setText(R.string.sort_by_date_toast_desc);
                    break;
                case R.id.sort_by_size:
                    sortByAsc.setText(R.string.sort_by_size_toast);
                    sortByDesc.setText(R.string.sort_by_size_toast_desc);
                    break;
            }
            int sort = SortUtils.getAudioSubSort();
            // When no order is stored, the order radio falls back to the ascending button.
            if (sort == SortUtils.TYPE_NONE) {
                sort = SortUtils.TYPE_SORT_BY_ASC;
            }
            sortByOrder.check(SortUtils.sortTypeToId(sort));
        });
        // The listener is attached before the stored key is checked, so this check can relabel the
        // order buttons; the stored order is checked after it.
        sortBy.check(SortUtils.sortTypeToId(SortUtils.getAudioSort()));
        sortByOrder.check(SortUtils.sortTypeToId(SortUtils.getAudioSubSort()));
    }

    /**
     * The songs page re-sorts through startRefresh, and the folder page through onDataLoaded,
     * which sorts its shown groups in place.
     */
    private void sortCurrent() {
        Fragment fragment = pagerAdapter.getItem(viewPager.getCurrentItem());
        if (fragment instanceof AudioListFragment) {
            ((AudioListFragment) fragment).startRefresh();
        } else {
            ((AbstractFileListFragment) fragment).onDataLoaded();
            if (getActivity() != null) {
                Fragment f = getActivity().getSupportFragmentManager().findFragmentById(R.id.fragment_container);
                if (f instanceof AudioListFragment) {
                    ((AudioListFragment) f).startRefresh();
                }
            }
        }
    }

    private void openSongsPage() {
        FragmentActivity activity = getActivity();
        if (activity instanceof SortedActivity) {
            // A new list fragment gets the shared song list and is shown through SortedActivity in
            // search mode; any other activity gets nothing.
            AudioListFragment fragment = new AudioListFragment();
            fragment.setDataList(songs);
            ((SortedActivity) activity).showFragment((Fragment) fragment);
            ((SortedActivity) activity).setSearchMode(true);
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        tabLayout = view.findViewById(R.id.tab_layout);
        viewPager = view.findViewById(R.id.viewpager);
        // With this behavior only the visible page is resumed, so each page's onResume work, such
        // as the folder page's first load, runs when that page becomes current.
        pagerAdapter = new TabPagerAdapter(getChildFragmentManager(), FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(this);
        tabLayout.setupWithViewPager(viewPager);
        // After recreation, the saved page is restored and the activity is told that this fragment
        // is current again.
        if (savedInstanceState != null) {
            int index = savedInstanceState.getInt("key_current_page", 0);
            viewPager.setCurrentItem(index);
            FragmentActivity activity = getActivity();
            if (activity instanceof SortedActivity) {
                ((SortedActivity) activity).setCurrentFragment(this);
            }
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        if (viewPager != null) {
            // Saved under the same key that onViewCreated reads back.
            outState.putInt("key_current_page", viewPager.getCurrentItem());
        }
    }

    @Override
    public List<FileEntry2> getItems() {
        // Returns null when the current page is not an ItemSelector.
        Fragment fragment = pagerAdapter.getItem(viewPager.getCurrentItem());
        if (fragment instanceof ItemSelector) {
            return ((ItemSelector) fragment).getItems();
        }
        return null;
    }

    @Override
    public boolean isMultiSelect() {
        Fragment fragment = pagerAdapter.getItem(viewPager.getCurrentItem());
        return fragment instanceof ItemSelector && ((ItemSelector) fragment).isMultiSelect();
    }

    /**
     * Called from the folder page when its selection clears, to show the tab bar and allow swiping
     * again.
     */
    public void showTabs() {
        DisplayUtils.setTabVisible(tabLayout, true);
        viewPager.setSlideEnable(true);
    }

    public void hideTabs() {
        DisplayUtils.setTabVisible(tabLayout, false);
        viewPager.setSlideEnable(false);
    }

    @Override
    public void swapItems(FileEntry2 lastOrigin, FileEntry2 nextOrigin) {
        Fragment fragment = pagerAdapter.getItem(viewPager.getCurrentItem());
        if (fragment instanceof ItemSelector) {
            ((ItemSelector) fragment).swapItems(lastOrigin, nextOrigin);
        }
    }

    @Override
    public FileEntry2 getFirstItem() {
        Fragment fragment = pagerAdapter.getItem(viewPager.getCurrentItem());
        if (fragment instanceof ItemSelector) {
            return ((ItemSelector) fragment).getFirstItem();
        }
        return null;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // Position 1 is the folders tab, since the pager adapter adds it second.
        if (position == 1) {
            Analytics.trackEvent("AudioShortcutManage", "Folders");
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * Both pages are created up front, songs at index 0 and folders at index 1, with titles in the
     * same order.
     */
    static class TabPagerAdapter extends FragmentPagerAdapter {
        List<BaseFragment> fragments = new ArrayList<>();
        List<String> titles;

        public TabPagerAdapter(@NonNull FragmentManager fm, int behavior) {
            super(fm, behavior);
            fragments.add(new AudioListFragment());
            fragments.add(new AudioFolderFragment());
            titles = new ArrayList<>();
            titles.add(MyApplication.getInstance().getString(R.string.songs));
            titles.add(MyApplication.getInstance().getString(R.string.folders));
        }

        @NonNull
        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            // When the fragment manager already holds a page, for example after recreation, super
            // returns that instance rather than the one built in the constructor. Storing it back
            // makes getItem return the attached fragment, which the menu actions call.
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            fragments.set(position, (BaseFragment) fragment);
            return fragment;
        }

        @Override
        public int getCount() {
            // Always two, the number of pages added in the constructor.
            return fragments.size();
        }

        @Nullable
        @Override
        public CharSequence getPageTitle(int position) {
            return titles.get(position);
        }
    }
}
