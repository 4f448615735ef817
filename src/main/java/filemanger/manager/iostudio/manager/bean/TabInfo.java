/*
 * Describes category tabs by integer type, title string, icon and badge flag. The tab order is
 * stored in preferences under tab_info_conf as ids joined by colons. loadTabIds parses that
 * string, createTabs turns ids into TabInfo objects, and saveTabs writes them back.
 * getAvailableTabs returns the fixed candidate types not yet saved, while loadTabs inserts type 16
 * at the front once. Flags track whether favourites type 14 still counts as new.
 */
package filemanger.manager.iostudio.manager.bean;

import filemanger.manager.iostudio.manager.R;
import filemanger.manager.iostudio.manager.utils.SpUtils;
import filemanger.manager.iostudio.manager.utils.ThemeUtils;

import java.util.ArrayList;
import java.util.List;

import unnamed.FavoriteDb;
import unnamed.SortTabChangedEvent;

public class TabInfo {
    public int titleRes;
    public int type;
    /**
     * Resolved for the theme active when the tab is built, and 0 for unknown types. A later theme
     * switch does not update it.
     */
    public int iconRes;
    public boolean showBadge;

    public TabInfo(int titleRes, int type, boolean showBadge) {
        this.titleRes = titleRes;
        this.type = type;
        this.showBadge = showBadge;
        this.iconRes=getIconRes(type);
    }

    public TabInfo(int titleRes, int type) {
        this(titleRes,type,false);
    }

    public TabInfo(){

    }

    /**
     * Keeps the candidate order: 16 first, then 1 to 14 without 4, 8 and 13. E.g. saved 16:1:2
     * leaves 3, 5, 6, 7, 9, 10, 11, 12, 14.
     */
    public static List<TabInfo> getAvailableTabs(){
        List<Integer> all=new ArrayList<>();
        all.add(16);
        all.add(1);
        all.add(2);
        all.add(3);
        all.add(5);
        all.add(6);
        all.add(7);
        all.add(9);
        all.add(10);
        all.add(11);
        all.add(12);
        all.add(14);
        List<Integer> results=new ArrayList<>();
        // May be null when nothing is saved; then no type counts as present.
        List<Integer> current=loadTabIds();
        if (current==null){
            current=new ArrayList<>();
        }

        for (Integer i : all) {
            boolean contains=false;
            for (Integer j : current) {
                if (i==j){
                    contains=true;
                    break;
                }
            }
            if (!contains){
                results.add(i);
            }
        }
        return createTabs(results);
    }


    /**
     * Returns null for null input, so loadTabs passes a "nothing saved" result straight through.
     * Unknown ids still yield a tab with titleRes 0, and duplicate ids yield duplicate tabs.
     */
    public static List<TabInfo> createTabs(List<Integer> ids){
        if (ids==null){
            return null;
        }
        List<TabInfo> result=new ArrayList<>();

        TabInfo info;
        for (Integer value : ids) {
            final int type = value;
            info=new TabInfo();
            info.type=type;
            info.iconRes=getIconRes(type);

            // showBadge is set only for types 1, 2, 3, 5, 6, 7, 9 and 12. Types 4, 8, 10, 11, 14
            // and 16 leave it false.
            switch (type){
                case 1:
                    info.titleRes= R.string.video;
                    info.showBadge=true;
                    break;
                case 2:
                    info.titleRes= R.string.audio;
                    info.showBadge=true;
                    break;
                case 3:
                    info.titleRes= R.string.image;
                    info.showBadge=true;
                    break;
                case 4:
                    info.titleRes= R.string.cloud;
                    break;
                case 5:
                    info.titleRes= R.string.download;
                    info.showBadge=true;
                    break;
                case 6:
                    info.titleRes= R.string.apps;
                    info.showBadge=true;
                    break;
                case 7:
                    info.titleRes= R.string.documents;
                    info.showBadge=true;
                    break;
                case 8:
                    info.titleRes= R.string.more;
                    break;
                case 9:
                    info.titleRes= R.string.archives;
                    info.showBadge=true;
                    break;
                case 10:
                    info.titleRes= R.string.manage_pc;
                    break;
                case 11:
                    info.titleRes= R.string.recycle_bin;
                    break;
                case 12:
                    info.titleRes= R.string.large_file;
                    info.showBadge=true;
                    break;
                case 14:
                    info.titleRes= R.string.my_favorite;
                    break;
                case 16:
                        info.titleRes = R.string.cleaner;
                    break;
                default:
                    break;
            }

            result.add(info);
        }
        return result;
    }

    /**
     * Picks the dark or normal drawable set from the theme at call time. A type with no case, such
     * as 13 or 15, falls out of the switch and gets 0.
     */
    public static int getIconRes(int type){
        if (ThemeUtils.isDarkTheme()){
            // dark drawables
            switch (type){
                case 1:return R.mipmap.sort_video_dark;
                case 2:return R.mipmap.sort_audio_dark;
                case 3:return R.mipmap.sort_img_dark;
                case 4: return R.mipmap.sort_cloud_dark;
                case 5:return R.mipmap.sort_down_dark;
                case 6:return R.mipmap.sort_apps_dark;
                case 7:return R.mipmap.sort_docs_dark;
                case 8:return R.mipmap.sort_more_dark;
                case 9:return R.mipmap.sort_archive_dark;
                case 10:return R.mipmap.sort_pc_dark;
                case 11:return R.mipmap.sort_bin_dark;
                case 12:return R.mipmap.sort_large_dark;
                case 14:return R.mipmap.sort_favorite_dark;
                case 16:return R.mipmap.sort_cleaner_dark;
            }
        }else{
            //normal drawables
            switch (type){
                case 1:return R.mipmap.sort_video;
                case 2:return R.mipmap.sort_audio;
                case 3:return R.mipmap.sort_img;
                case 4: return R.mipmap.sort_cloud;
                case 5:return R.mipmap.sort_down;
                case 6:return R.mipmap.sort_apps;
                case 7:return R.mipmap.sort_docs;
                case 8:return R.mipmap.sort_more;
                case 9:return R.mipmap.sort_archive;
                case 10:return R.mipmap.sort_pc;
                case 11:return R.mipmap.sort_bin;
                case 12:return R.mipmap.sort_large;
                case 14:return R.mipmap.sort_favorite;
                case 16:return R.mipmap.sort_cleaner;
            }
        }


        return 0;
    }

    /**
     * Returns null when nothing was saved. Empty pieces are skipped; a non-numeric piece makes
     * parseInt throw NumberFormatException.
     */
    public static List<Integer> loadTabIds(){
        String saved = SpUtils.getString2("tab_info_conf", null);
        List<Integer> list=null;
        if (saved!=null){
            String[] all=saved.split(":");
            list=new ArrayList<>();
            for (String s : all) {
                // Needed for a saved empty string, which split turns into one empty piece, so ""
                // yields an empty list instead of a parse error. Trailing colons never reach here,
                // because split drops trailing empty pieces.
                if (s.isEmpty()){
                    continue;
                }
                list.add(Integer.parseInt(s));
            }

        }
        return list;
    }

    /**
     * Runs the cleaner migration at most once. If tabs are saved without 16 and the flag is unset,
     * 16 goes to the front, the list is saved and the flag is set, so removing 16 later sticks.
     * E.g. 1:2 becomes 16:1:2, and with nothing saved null is returned unchanged.
     */
    public static List<TabInfo> loadTabs(){
        List<Integer> list=loadTabIds();
        // if the cleaner was not added by default, we add it manually.
        if (list!=null&&!list.contains(16)&&!isCleanerAdded()){
            list.add(0,16);
            saveTabs(createTabs(list));
            SpUtils.putBoolean2("tab_info_cleaner_added",true);
        }


        return createTabs(list);
    }

    /**
     * A null list leaves the stored value untouched. An empty list stores an empty string, which
     * loadTabIds reads back as an empty list, not null.
     */
    public static void saveTabs(List<TabInfo> tabs){
        if (tabs==null){
            return;
        }
        final StringBuffer buffer = new StringBuffer();
        for (TabInfo type : tabs) {
            // never save more tab
            if (type.type==8){
                continue;
            }

            // indexOf matches by identity, since TabInfo does not override equals, and the colon
            // is omitted only after the list's last element. So tabs 1, 2, 8 save as "1:2:",
            // because 8 is skipped after 2 has already written its colon.
            if (tabs.indexOf(type) ==tabs.size()-1){
                buffer.append(type.type);
            }else{
                buffer.append(type.type);
                buffer.append(":");
            }
        }
        SpUtils.putString2("tab_info_conf",buffer.toString());
    }


    /**
     * True only for type 14 while the tab_info_favorite_new flag is unset. markFavoriteSeen and
     * hasNewFavorite both set that flag, after which this returns false.
     */
    public static boolean isNewFavoriteTab(int type){
        if (type==14){
            return !SpUtils.getBoolean2("tab_info_favorite_new",false);
        }
        return false;
    }

    public static void markFavoriteSeen(int type) {
        if (type==14){
            SpUtils.putBoolean2("tab_info_favorite_new",true);
        }
    }

    /**
     * Does nothing if the type is already present; otherwise appends it, saves and posts a
     * SortTabChangedEvent. Does nothing while no tabs are saved, so the
     * default set is still built on first use.
     */
    public static void addTab(int type){
        List<TabInfo> tabs = loadTabs();
        if (tabs==null){
            return;
        }
        for (TabInfo tabInfo : tabs) {
            if (tabInfo.type==type){
                return;
            }
        }
       // Only type is set here. Title, icon and badge stay unset in this list because saveTabs
       // stores just the type, and the next createTabs fills in the rest.
       TabInfo info=new TabInfo();
       info.type=type;

        tabs.add(info);
        saveTabs(tabs);
        org.greenrobot.eventbus.EventBus.getDefault().post(new SortTabChangedEvent());
    }

    private static boolean isCleanerAdded(){
        return SpUtils.getBoolean2("tab_info_cleaner_added",false);
    }

    /**
     * Once any favourite exists, the flag is set for good and false is returned. Otherwise this
     * returns true until the flag is set here or by markFavoriteSeen.
     */
    public static boolean hasNewFavorite() {
        if (FavoriteDb.getInstance().hasFavorites()){
            // favorite
            SpUtils.putBoolean2("tab_info_favorite_new",true);
            return false;
        }else{
            return !SpUtils.getBoolean2("tab_info_favorite_new",false);
        }
    }
}
