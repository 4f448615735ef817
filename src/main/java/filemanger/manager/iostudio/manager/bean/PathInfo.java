package filemanger.manager.iostudio.manager.bean;

/**
 * Immutable path with favourite time, directory flag and type.
 */
public class PathInfo {
    private String path;
    private boolean directory;
    private long favoriteTime;
    private int type;

    /**
     * Defaults to favourite time 0 and directory true.
     */
    public PathInfo(String path, int type){
        this(path,0,true,type);
    }

    public PathInfo(String path, long favoriteTime, boolean directory,int type) {
        this.path = path;
        this.favoriteTime = favoriteTime;
        this.directory = directory;
        this.type=type;
    }

    public int getType(){
        return type;
    }

    public String getPath() {
        return path;
    }

    public long getFavoriteTime() {
        return favoriteTime;
    }

    public boolean isDirectory() {
        return directory;
    }
}
