/*
 * Callback that receives the whole list of loaded media results at once.
 */
package filemanger.manager.iostudio.manager.bean;

import java.util.ArrayList;

public interface MediaLoadListener<T> {
    void onMediaLoaded(ArrayList<T> results);

}
