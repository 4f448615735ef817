/*
 * Parcelable description of a storage disk: removability, path, mount state, USB and SD-card
 * flags, two type strings, a manufacturer and an optional uuid. Getters map to fields by what is
 * stored in them, not by field name. isRemovable reads name, getName and setName use diskType, and
 * getDiskType and setDiskType use diskType2. Parcel order is fixed and must match between
 * writeToParcel and the Parcel constructor.
 */
package filemanger.manager.iostudio.manager.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class MyDiskInfo implements Parcelable {

    /**
     * 是否可移动
     */
    private boolean name;

    /**
     * 路径
     */
    private String path;

    /**
     * 是否挂载
     */
    private boolean mounted;

    /**
     * 是否usb
     */
    private boolean usb;

    /**
     * 是否sd卡
     */
    private boolean sdCard;

    /**
     * Read and written by getName and setName, and printed as name in toString.
     */
    private String diskType;

    private String manufacturer;

    /**
     * 硬盘类型
     */
    private String diskType2;


    /**
     * Set only by the nine-argument constructor or the parcel. It is not printed by toString, and
     * it is written to the parcel last.
     */
    private String uuid;



    /**
     * Leaves every field at its default: false flags and null strings.
     */
    public MyDiskInfo(){

    }

    /**
     * Same as the nine-argument constructor without the uuid, which stays null.
     */
    public MyDiskInfo(boolean removable, String path, boolean mounted, boolean isUsb, boolean isSdCard, String diskType, String manufacturer,String diskType2) {
        this.name = removable;
        this.path = path;
        this.mounted = mounted;
        this.usb = isUsb;
        this.sdCard = isSdCard;
        this.diskType2 = diskType2;
        this.diskType = diskType;
        this.manufacturer = manufacturer;
    }

    public MyDiskInfo(String id,boolean removable, String path, boolean mounted, boolean isUsb, boolean isSdCard, String diskType, String manufacturer,String diskType2) {
        this.uuid = id;
        this.name = removable;
        this.path = path;
        this.mounted = mounted;
        this.usb = isUsb;
        this.sdCard = isSdCard;
        this.diskType = diskType;
        this.manufacturer = manufacturer;
        this.diskType2 = diskType2;
    }

    /**
     * Reads in exactly the order writeToParcel writes: the removable flag, path, three flags,
     * diskType, manufacturer, diskType2, then uuid. Each boolean travels as one byte, and any
     * non-zero byte means true.
     */
    protected MyDiskInfo(Parcel in) {
        name = in.readByte() != 0;
        path = in.readString();
        mounted = in.readByte() != 0;
        usb = in.readByte() != 0;
        sdCard = in.readByte() != 0;
        diskType = in.readString();
        manufacturer = in.readString();
        diskType2 = in.readString();
        uuid = in.readString();
    }

    public static final Creator<MyDiskInfo> CREATOR = new Creator<MyDiskInfo>() {
        @Override
        public MyDiskInfo createFromParcel(Parcel in) {
            return new MyDiskInfo(in);
        }

        @Override
        public MyDiskInfo[] newArray(int size) {
            return new MyDiskInfo[size];
        }
    };

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getName() {
        return diskType;
    }

    public void setName(String name) {
        this.diskType = name;
    }


    public boolean isRemovable() {
        return name;
    }

    public boolean isMounted() {
        return mounted;
    }

    public boolean isUsb() {
        return usb;
    }

    public boolean isSdCard() {
        return sdCard;
    }

    public String getDiskType() {
        return diskType2;
    }

    public void setDiskType(String diskType) {
        this.diskType2 = diskType;
    }

    @Override
    public String toString() {
        return "MyDiskInfo{" +
                "removable=" + name +
                ", path='" + path + '\'' +
                ", mounted=" + mounted +
                ", isUsb=" + usb +
                ", isSdCard=" + sdCard +
                ", name='" + diskType + '\'' +
                ", manufacturer='" + manufacturer + '\'' +
                ", diskType='" + diskType2 + '\'' +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Adding or reordering a field here needs the same change in the Parcel constructor, or
        // every later value is read from the wrong slot.
        dest.writeByte((byte) (name ? 1 : 0));
        dest.writeString(path);
        dest.writeByte((byte) (mounted ? 1 : 0));
        dest.writeByte((byte) (usb ? 1 : 0));
        dest.writeByte((byte) (sdCard ? 1 : 0));
        dest.writeString(diskType);
        dest.writeString(manufacturer);
        dest.writeString(diskType2);
        dest.writeString(uuid);
    }
}
