/*
 * Receives audio-routing broadcasts and dispatches each one by its action. The static filter
 * builder lists the three actions this receiver handles, so a caller registers an instance with
 * that filter. onReceive then routes becoming-noisy, Bluetooth headset audio-state and wired
 * headset-plug intents to separate handlers.
 */
package filemanger.manager.iostudio.manager.service.audio;

import android.bluetooth.BluetoothHeadset;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.util.Log;

public class AudioDeviceControl extends BroadcastReceiver {

    /**
     * The three actions listed here must match the branches in onReceive, because an action
     * missing from either side is never handled.
     */
    public static IntentFilter createIntentFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        filter.addAction(BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED);
        filter.addAction(Intent.ACTION_HEADSET_PLUG);
        return filter;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Intents without an action are ignored rather than compared against the three actions.
        if (action == null) {
            return;
        }
        if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(action)) {
            handleBecomingNoisy(intent);
        } else if (BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED.equals(action)) {
            handleWirelessPlugin(intent);
        } else if (Intent.ACTION_HEADSET_PLUG.equals(action)) {
            handleHeadsetPlug(intent);
        }
    }

    private void handleWirelessPlugin(Intent intent) {
        Log.i("AudioDeviceControl","handleWirelessPlugin:");
    }

    private void handleHeadsetPlug(Intent intent) {
        // The plug broadcast puts 1 in the state extra when a headset is connected and 0 when it
        // is removed. A missing extra also reads as 0, so only a present value of 1 is logged.
        int state = intent.getIntExtra("state",0);
        if(state == 1){
           Log.i("AudioDeviceControl","earphone pluged in!!!");
        }
    }

    private void handleBecomingNoisy(Intent intent) {
    }
}
