package filemanger.manager.iostudio.manager.bean;

import java.util.ArrayList;

/**
 * 文件加载的回调
 */
public interface FileLoadListener<T> {
    /**
     * 文件加载完成
     */
    void onFileLoaded(ArrayList<T> results);
}
