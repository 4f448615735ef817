package filemanger.manager.iostudio.manager.bean;

/**
 * Immutable path with size, selection state and type.
 */
public class PathInfo {
    private String path;
    private boolean selected;
    private long size;
    private int type;

    /**
     * Defaults to size 0 and selected true.
     */
    public PathInfo(String path, int type){
        this(path,0,true,type);
    }

    public PathInfo(String path, long size, boolean selected,int type) {
        this.path = path;
        this.size = size;
        this.selected = selected;
        this.type=type;
    }

    public int getType(){
        return type;
    }

    public String getPath() {
        return path;
    }

    public long getSize() {
        return size;
    }

    public boolean isSelected() {
        return selected;
    }
}
