/*
 * Tracks USB mass-storage devices and media mount events and reports them to one Listener. The
 * constructor registers the broadcast receivers and seeds the device list with devices that
 * already have permission. Attach broadcasts add a device and start polling on the main looper.
 * Each poll reports the first known device, and polling ends once DiskUtils lists a USB volume or
 * after 30 tries. Detach broadcasts remove the device and stop polling. Callers must call release
 * to unregister the receivers.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.system.Os;
import android.system.StructStatVfs;

import filemanger.manager.iostudio.manager.MyApplication;
import filemanger.manager.iostudio.manager.bean.MyDiskInfo;
import filemanger.manager.iostudio.manager.utils.DiskUtils;
import filemanger.manager.iostudio.manager.utils.StreamUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class UsbDeviceMonitor {
    private Context context;
    /**
     * Holds only devices whose first interface is mass storage. refreshDevices replaces the list
     * object, while the receivers and loadGrantedDevices change it in place.
     */
    private ArrayList<UsbDevice> devices;
    private UsbManager usbManager;
    private String usbPermissionAction = "com.android.usb.host.USB_PERMISSION";
    private Handler handler;
    private Listener listener;
    private int retryCount;

    public UsbDeviceMonitor(UsbManager usbManager, Context context) {
        this.usbManager = usbManager;
        this.context = context;
        devices = new ArrayList<>();
        // Receivers are registered before the device list is seeded and before the handler exists.
        initialize();
        loadGrantedDevices();
        handler = new Handler(Looper.getMainLooper());
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Queries UsbManager on every call, so the returned list reflects attached devices whether or
     * not permission was granted.
     */
    public ArrayList<UsbDevice> getDevices() {
        refreshDevices();
        return devices;
    }

    /**
     * Leaves the current list untouched when the system returns no map. Otherwise it installs a
     * new list, which may be empty.
     */
    public void refreshDevices() {
        HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
        if (deviceList != null) {
            ArrayList<UsbDevice> usbs = new ArrayList<>();
            for (UsbDevice device : deviceList.values()) {
                if (getInterfaceClass2(device) != UsbConstants.USB_CLASS_MASS_STORAGE) continue;
                usbs.add(device);
            }
            this.devices = usbs;
        }
    }

    /**
     * Only the first interface is checked. A null device or one with no interfaces yields 0, which
     * never equals the mass-storage class.
     */
    private int getInterfaceClass2(UsbDevice usbDevice) {
        return usbDevice != null && usbDevice.getInterfaceCount() > 0 ? usbDevice.getInterface(0).getInterfaceClass() : 0;
    }

    public boolean hasPermission(UsbDevice usb) {
        return usbManager.hasPermission(usb);
    }

    /**
     * Keeps only devices that already have permission. If nothing is attached, it returns before
     * clearing, so the list stays as it was.
     */
    private void loadGrantedDevices() {
        if (usbManager == null) {
            return;
        }
        HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
        if (deviceList == null || deviceList.isEmpty()) return;
        devices.clear();
        for (UsbDevice device : deviceList.values()) {
            if (getInterfaceClass2(device) != UsbConstants.USB_CLASS_MASS_STORAGE || !hasPermission(device))
                continue;
            devices.add(device);
        }
    }

    /**
     * Forwards the mount point from the intent's data URI. Eject broadcasts are registered but
     * fall through without a callback.
     */
    private BroadcastReceiver mediaReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Intent.ACTION_MEDIA_MOUNTED.equals(action)) {
                Uri uri = intent.getData();
                if (uri != null) {
                    String path = uri.getPath();
                    if (listener != null) {
                        listener.onMediaMounted(path);
                    }
                }
            } else if (Intent.ACTION_MEDIA_UNMOUNTED.equals(action)) {
                Uri uri = intent.getData();
                if (uri != null) {
                    String path = uri.getPath();
                    if (listener != null) {
                        listener.onMediaUnmounted(path);
                    }
                }
            }
        }
    };

    private BroadcastReceiver usbReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {

                UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                // A null device also fails this check, so it is filtered out before getDeviceId is
                // read.
                if (getInterfaceClass2(device) != UsbConstants.USB_CLASS_MASS_STORAGE) return;

                // Duplicates are matched by device id, so a repeated attach broadcast neither adds
                // the device twice nor restarts polling.
                for(int i =0;i<devices.size();i++) {
                    if(devices.get(i).getDeviceId() == device.getDeviceId()) {
                        return;
                    }
                }

                devices.add(device);
                startPolling();
            } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                if (getInterfaceClass2(device) != UsbConstants.USB_CLASS_MASS_STORAGE) return;
                // The listener is told before the device leaves the list, so during the callback
                // it still appears in getDevices only if a refresh keeps it.
                if (listener != null) {
                    listener.onDeviceDetached(device);
                }
                for(int i =0;i<devices.size();i++) {
                    if(devices.get(i).getDeviceId() == device.getDeviceId()) {
                        devices.remove(i);
                        break;
                    }
                }
                // Cancels any pending poll, even when other devices are still attached.
                stopPolling();
            }


        }
    };

    private void registerReceivers() {
        registerMediaReceiver();
        registerUsbReceiver();
    }

    private void registerMediaReceiver() {
        IntentFilter mediaFilter = new IntentFilter();
        mediaFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        mediaFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        mediaFilter.addAction(Intent.ACTION_MEDIA_EJECT);
        // Media mount broadcasts carry a file URI, and without a data scheme the filter would
        // match none of them.
        mediaFilter.addDataScheme("file");
        context.registerReceiver(mediaReceiver, mediaFilter);
    }

    private void registerUsbReceiver() {
        IntentFilter usbFilter = new IntentFilter();
        usbFilter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        usbFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        usbFilter.addAction(usbPermissionAction);
        context.registerReceiver(usbReceiver, usbFilter);

    }

    private void unregisterReceivers() {
        context.unregisterReceiver(usbReceiver);
        context.unregisterReceiver(mediaReceiver);
    }

    private void initialize() {
        registerReceivers();
    }

    /**
     * After release the receivers are gone and callbacks stop, but a pending poll is not cancelled
     * here.
     */
    public void release() {
        unregisterReceivers();
        context = null;
        listener = null;
    }

    /**
     * Cancels any earlier poll and resets the counter, then runs the task after 1000 ms. Each miss
     * reposts it for another 1000 ms, so it gives up after about 30 seconds without a USB volume.
     */
    public void startPolling() {
        stopPolling();
        retryCount = 0;
        Runnable task = new Runnable() {
            @Override
            public void run() {
                // Clears any duplicate copy of this task, so only one chain of polls is pending.
                handler.removeCallbacks(this);
                if(retryCount >= 30) {
                    retryCount = 0;
                    return;
                }
                if(devices == null || devices.isEmpty()) {
                    refreshDevices();
                }
                if(devices != null && !devices.isEmpty() && listener != null) {
                    // Fires on every tick while a device is known, so the listener can get
                    // repeated calls with the same device.
                    listener.onDeviceAttached(devices.get(0));
                }
                if (hasMountedDisk()) {
                    if(listener != null) {
                        // A null device signals that a USB volume is now visible, and polling
                        // stops here.
                        listener.onDeviceAttached(null);
                    }
                    retryCount = 0;
                } else {
                    retryCount++;
                    handler.postDelayed(this, 1000);
                }
            }
        };

        handler.postDelayed(task, 1000);
    }

    private boolean hasMountedDisk() {
        List<MyDiskInfo> volumeDisks = DiskUtils.getVolumeDisks();
        if (volumeDisks != null && !volumeDisks.isEmpty()) {
            for (MyDiskInfo disk : volumeDisks) {
                if (disk.isUsb()) {
                    return true;
                }
            }
        }
        return false;
    }

    public void stopPolling() {
        // Removes every pending task and message on this handler. Polling is the only user of the
        // handler.
        handler.removeCallbacksAndMessages(null);
    }

    public interface Listener {
        void onDeviceAttached(UsbDevice device);

        void onDeviceDetached(UsbDevice device);

        void onMediaMounted(String mountPoint);

        void onMediaUnmounted(String mountPoint);
    }

    public static class StorageSpace {
        public long totalBytes;
        public long freeBytes;
    }

    /**
     * Reads capacity through statvfs on a file descriptor opened from a tree URI. Total is
     * f_blocks times f_bsize, and free is f_bavail times f_bsize. For example, 1,000,000 blocks of
     * 4096 bytes give 4,096,000,000 bytes. Any exception, including a descriptor that could not be
     * opened, leaves both fields at 0.
     */
    public static StorageSpace getStorageSpace(Uri uri) {
        Uri docTree = DocumentsContract.buildDocumentUriUsingTree(uri,
                DocumentsContract.getTreeDocumentId(uri));
        StorageSpace space = new StorageSpace();
        // 打开到该文档的文件描述符
        ParcelFileDescriptor pfd = null;
        try {
            pfd =
                    MyApplication.getInstance().getContentResolver().openFileDescriptor(docTree, "r");
            assert pfd != null;
            final StructStatVfs vfs = Os.fstatvfs(pfd.getFileDescriptor());

            space.totalBytes = vfs.f_blocks * vfs.f_bsize;
            space.freeBytes = vfs.f_bavail * vfs.f_bsize;
        } catch (Exception exception) {
            exception.printStackTrace();
        } finally {
            if (pfd != null) {
                // The descriptor is closed in every case once opened, including when fstatvfs
                // throws.
                StreamUtils.closeQuietly(pfd);
            }
        }
        return space;
    }

}
