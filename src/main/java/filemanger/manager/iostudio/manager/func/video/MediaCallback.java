/*
 * Callback that hands one result of type T to its receiver.
 */
package filemanger.manager.iostudio.manager.func.video;

public interface MediaCallback<T> {
    void onMediaCallback(T data);
}
