/*
 * Groups file entries under one folder path and exposes the folder name, entry count and set of
 * entry paths. Callers feed in modification times and sizes, which are kept as a running maximum
 * and a running sum. Neither aggregate is derived from items, and both start at 0.
 */
package filemanger.manager.iostudio.manager.bean;

import java.io.File;
import java.util.HashSet;
import java.util.List;

/**
 * A folder group of files with the latest modification time and summed sizes.
 */
public class FileGroup {
    public String path;
    private long latestModified;
    private long total;

    public String getName2(){
        String name;
        if (path==null){
            name="";
        }else{
            name=new File(path).getName();
        }
        return name;
    }

    public List<FileEntry> items;



    /**
     * Latest modification time among the files in the group
     */
    public long getLatestModified() {
        return latestModified;
    }

    /**
     * Holds full paths, not names. Returns null rather than an empty set when there are no items.
     */
    public HashSet<String> getNames(){
        if (items==null||items.isEmpty()){
            return null;
        }else{
            HashSet<String> set=new HashSet<>();
            for (FileEntry item : items) {
                set.add(item.getPath());
            }
            return set;
        }

    }

    public int getCount(){
        return items==null?0:items.size();
    }


    public void setLatestModified(long value) {
        // Only ever raises the value: feeding 300 and then 200 leaves 300.
        if (value>latestModified){
            latestModified=value;
        }
    }

    public void addTotal(long value){
        total+=value;
    }

    public long getTotal(){
        return total;
    }
}
