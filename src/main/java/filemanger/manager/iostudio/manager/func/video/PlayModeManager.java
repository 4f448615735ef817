/*
 * Keeps the current playback mode, saves its position in a fixed cycle to shared preferences, and
 * notifies registered listeners on each change.
 */
package filemanger.manager.iostudio.manager.func.video;

import filemanger.manager.iostudio.manager.utils.SpUtils;

import java.util.ArrayList;

public class PlayModeManager {

    public enum PlayMode { LOOP_ONE, LOOP_ALL, SHUFFLE, ORDER }

    public interface ModeListener {
        void onModeChanged(PlayMode mode);
    }

    private ArrayList<ModeListener> listeners = new ArrayList<>();
    private PlayMode[] modes = {
            PlayMode.LOOP_ALL,
            PlayMode.LOOP_ONE,
            PlayMode.SHUFFLE,
            PlayMode.ORDER
    };

    private String prefKey = "loop_pref";
    /**
     * Read at construction; with nothing stored it is 0, giving LOOP_ALL. It must be declared
     * before mode, whose initializer uses it.
     */
    private int modeIndex = SpUtils.getInt2(prefKey, 0);
    private PlayMode mode = modes[modeIndex];

    private void setMode(PlayMode mode) {
        this.mode = mode;
        // Saves modeIndex, not the mode argument, so callers must update the index first.
        SpUtils.putInt2(prefKey, modeIndex);
        for (ModeListener listener : listeners) {
            listener.onModeChanged(mode);
        }
    }

    public PlayMode getMode() { return mode; }

    public void cycleMode() {
        modeIndex++;
        // Wraps after the last entry, e.g. index 3 (ORDER) becomes 4, then 0 (LOOP_ALL).
        if (modeIndex > modes.length - 1) modeIndex = 0;
        setMode(modes[modeIndex]);
    }

    public void addListener(ModeListener listener) {
        listeners.add(listener);
        if (listener != null) {
            listener.onModeChanged(mode);
        }
    }

    public void removeListener(ModeListener listener) { listeners.remove(listener); }
}
