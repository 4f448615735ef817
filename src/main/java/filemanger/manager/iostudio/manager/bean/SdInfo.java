/*
 * Parcelable storage volume entry for lists: path, removable and mounted flags, total and free
 * size, label, an int type and a selected flag. It also holds a USB flag and a UsbDevice that have
 * no accessors here. The parcel carries every field except selected, which is therefore false
 * after a round trip. Field order must match between writeToParcel and the Parcel constructor.
 */
package filemanger.manager.iostudio.manager.bean;

import android.hardware.usb.UsbDevice;
import android.os.Parcel;
import android.os.Parcelable;

public class SdInfo extends BaseBean implements Parcelable {

    /**
     * 路径
     */
    private String path;

    /**
     * 是否可移动
     */
    private boolean removable;

    /**
     * 是否mounted
     */
    private boolean mounted;

    /**
     * 总大小
     */
    private long totalSize;

    /**
     * 剩余大小
     */
    private long freeSize;

    /**
     * 别名
     */
    private String label;

    private int type;


    /**
     * 是否选中
     */
    private boolean selected;


    public void setType(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isSelected() {
        return selected;
    }

    /**
     * Leaves type 0, selected false, usb false and usbDevice null. Set the type afterwards through
     * setType.
     */
    public SdInfo(String path, boolean removable, boolean mounted, long totalSize, long freeSize, String label) {
        this.path = path;
        this.removable = removable;
        this.mounted = mounted;
        this.totalSize = totalSize;
        this.freeSize = freeSize;
        this.label = label;
    }

    /**
     * Reads back in writeToParcel order. Each boolean is true only for a byte of exactly 1, and
     * usbDevice is restored with UsbDevice's class loader.
     */
    public SdInfo(Parcel in) {
        path = in.readString();
        removable = in.readByte() == 1;
        mounted = in.readByte() == 1;
        totalSize = in.readLong();
        freeSize = in.readLong();
        label = in.readString();
        type = in.readInt();
        usb = in.readByte() == 1;
        // Null when null was written, since writeParcelable records a null value as its own
        // marker.
        usbDevice = in.readParcelable(UsbDevice.class.getClassLoader());
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public boolean isRemovable() {
        return removable;
    }

    public void setRemovable(boolean removable) {
        this.removable = removable;
    }

    public boolean isMounted() {
        return mounted;
    }

    public void setMounted(boolean mounted) {
        this.mounted = mounted;
    }

    public long getTotalSize() {
        return totalSize;
    }

    public void setTotalSize(long totalSize) {
        this.totalSize = totalSize;
    }

    public long getFreeSize() {
        return freeSize;
    }

    public void setFreeSize(long freeSize) {
        this.freeSize = freeSize;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Each write pairs with a read in the Parcel constructor: path, removable, mounted,
        // totalSize, freeSize, label, type, usb, usbDevice.
        dest.writeString(path);
        dest.writeByte((byte) (removable ? 1 : 0));
        dest.writeByte((byte) (mounted ? 1 : 0));
        dest.writeLong(totalSize);
        dest.writeLong(freeSize);
        dest.writeString(label);
        dest.writeInt(type);
        dest.writeByte((byte) (usb ? 1 : 0));
        // Must stay last to match the constructor, which reads it after the usb byte.
        dest.writeParcelable(usbDevice, flags);
    }

    public static final Creator<SdInfo> CREATOR = new Creator<SdInfo>() {
        @Override
        public SdInfo createFromParcel(Parcel in) {
            return new SdInfo(in);
        }

        @Override
        public SdInfo[] newArray(int size) {
            return new SdInfo[size];
        }
    };


    public SdInfo() {
    }

    /**
     * Has no getter or setter here; only the parcel code reads or writes it.
     */
    private UsbDevice usbDevice;

    private boolean usb;
}
