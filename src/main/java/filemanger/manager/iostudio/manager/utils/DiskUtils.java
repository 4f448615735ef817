/*
 * Finds storage volumes by reflecting on hidden platform storage classes, wraps them as MyDiskInfo
 * records, and answers path questions by matching a file's absolute path against those records'
 * paths. getVolumeDisks lists mounted, writable removable volumes through VolumeInfo on Android M
 * and later, and through getLegacyDisks before that; getAllDisks puts an internal-storage entry
 * ahead of them. findDiskInfo and the is… checks re-query the system on every call, as nothing is
 * cached apart from the last SD card UUID kept through SpUtils. Most reflection failures are
 * printed and produce null, or a partial list in getVolumePaths.
 */
package filemanger.manager.iostudio.manager.utils;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.os.storage.StorageManager;
import android.text.TextUtils;

import filemanger.manager.iostudio.manager.MyApplication;
import filemanger.manager.iostudio.manager.R;
import filemanger.manager.iostudio.manager.bean.MyDiskInfo;

import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import unnamed.FileEntry2;
import unnamed.JavaFileEntry;

public final class DiskUtils {
    /**
     * @return 只有可移动存储设备 removable=true，只有内部存储 removable=false
     */
    public static List<String> getVolumePaths(boolean removable) {
        // Never returns null: if reflection fails partway through the loop, the paths added so far
        // are returned.
        List<String> result = new ArrayList<>();
        StorageManager sm = (StorageManager) MyApplication.getInstance().getSystemService(Context.STORAGE_SERVICE);
        try {
            Class<?> volumeClass = Class.forName("android.os.storage.StorageVolume");
            Method getVolumeList = StorageManager.class.getMethod("getVolumeList");
            Method getPath = volumeClass.getMethod("getPath");
            Method isRemovable = volumeClass.getMethod("isRemovable");
            Object result2 = getVolumeList.invoke(sm);
            final int length = Array.getLength(result2);
            for (int i = 0; i < length; i++) {
                Object storageVolumeElement = Array.get(result2, i);
                String path = (String) getPath.invoke(storageVolumeElement);
                boolean removable2 = (Boolean) isRemovable.invoke(storageVolumeElement);
                // Keeps only volumes whose removable flag equals the argument, so false gives
                // internal volumes and true gives removable ones.
                if (removable == removable2) {
                    result.add(path);
                }
            }
        } catch (ClassNotFoundException | InvocationTargetException | NoSuchMethodException | IllegalAccessException e) {
            e.printStackTrace();
        }
        return result;
    }


    public static boolean isOnRemovableDisk(File file) {
        List<MyDiskInfo> disks = getVolumeDisks();
        if (disks != null) {
            for (MyDiskInfo disk : disks) {
                // True only for a disk flagged SD card and not USB whose path is a prefix of the
                // file's path; a null disk list gives false.
                if (file.getAbsolutePath().startsWith(disk.getPath()) && disk.isSdCard() && !disk.isUsb()) {
                    return true;
                }
            }
        }
        return false;
    }

    public static MyDiskInfo findDiskInfo(FileEntry2 file) {
        // Returns the first disk whose path prefixes the file's path, trying the internal-storage
        // entry before volume disks; null when nothing matches.
        List<MyDiskInfo> disks = getAllDisks();
        for (MyDiskInfo disk : disks) {
            if (file.getAbsolutePath().startsWith(disk.getPath())) {
                return disk;
            }
        }
        return null;
    }

    /**
     * Used below Android M: returns null when the volume list is null or empty or reflection
     * fails, and otherwise a list, possibly empty, of removable volumes in the "mounted" state.
     */
    private static List<MyDiskInfo> getLegacyDisks(StorageManager sm) {
        try {
            Method method = sm.getClass().getDeclaredMethod("getVolumeList");
            method.setAccessible(true);
            Object[] invoke = ((Object[]) method.invoke(sm));
            if (invoke != null && invoke.length != 0) {
                List<MyDiskInfo> result = new ArrayList<>();
                int length = invoke.length;
                int i = 0;
                MyDiskInfo diskInfo;
                while (true) {
                    // The label id is reset to USB on each pass, so only a non-USB path switches
                    // it to the SD card label.
                    int id = R.string.usb_device;
                    if (i >= length) {
                        break;
                    }
                    Object obj2 = invoke[i];
                    Method method2 = obj2.getClass().getDeclaredMethod("isRemovable");
                    method2.setAccessible(true);
                    if (((Boolean) method2.invoke(obj2)).booleanValue()) {
                        Method method3 = obj2.getClass().getDeclaredMethod("getState");
                        method3.setAccessible(true);
                        if ("mounted".equals((String) method3.invoke(obj2))) {
                            Method method4 = obj2.getClass().getDeclaredMethod("getPath");
                            method4.setAccessible(true);
                            String path2 = (String) method4.invoke(obj2);
                            // A path containing "usb" in any letter case is treated as a USB
                            // device and every other removable path as an SD card.
                            boolean isUsb = path2.toLowerCase().contains("usb");
                            if (!isUsb) {
                                id = R.string.sd_card;
                            }
                            diskInfo = new MyDiskInfo(true, path2, true, isUsb, !isUsb, MyApplication.getInstance().getString(id), null, null);
                            result.add(diskInfo);
                        }
                    }
                    i++;
                }
                // On Meizu devices each entry under /data/system/scsi is added as a USB disk;
                // listFiles gives null when that directory can't be listed, and then nothing is
                // added.
                if (DeviceHelper.isMeizu()) {
                    File[] scsiFiles = new File("/data/system/scsi").listFiles();
                    if (scsiFiles != null) {
                        for (File file : scsiFiles) {
                            diskInfo = new MyDiskInfo(true, file.getAbsolutePath(), true, true, false, MyApplication.getInstance().getString(R.string.usb_device), null, null);
                            result.add(diskInfo);
                        }
                    }
                }
                return result;
            }
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static List<MyDiskInfo> getVolumeDisks() {
        StorageManager sm = (StorageManager) MyApplication.getInstance().getSystemService(Context.STORAGE_SERVICE);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return getLegacyDisks(sm);
        }
        try {
            Method method = sm.getClass().getDeclaredMethod("getVolumes");
            method.setAccessible(true);
            // From here on, a null volume list, disk object or path raises NullPointerException,
            // which the catch below turns into a null result for the whole call rather than a
            // partial list.
            List volumes = (List) method.invoke(sm);
            Class<?> clazz = Class.forName("android.os.storage.VolumeInfo");
            Method clazzM = clazz.getDeclaredMethod("isMountedWritable");
            clazzM.setAccessible(true);
            Field openPath = clazz.getDeclaredField("path");
            openPath.setAccessible(true);
            Field myPath = clazz.getDeclaredField("internalPath");
            myPath.setAccessible(true);
            Field diskField = clazz.getDeclaredField("disk");
            diskField.setAccessible(true);
            Field fsUuidField = clazz.getDeclaredField("fsUuid");
            fsUuidField.setAccessible(true);

            Class<?> diskInfo = Class.forName("android.os.storage.DiskInfo");
            Method usb = diskInfo.getDeclaredMethod("isUsb");
            usb.setAccessible(true);
            Method diskM = diskInfo.getDeclaredMethod("isSd");
            diskM.setAccessible(true);

            List<MyDiskInfo> result = new ArrayList<>();
            for (Object volume : volumes) {
                String fsUuid = (String) fsUuidField.get(volume);
                if (fsUuid == null) continue; // 只要存储设备

                final boolean isWritable = (Boolean) clazzM.invoke(volume);
                if (!isWritable) continue; // 剔除只读设备

                final String path = (String) openPath.get(volume);

                final Object disk = diskField.get(volume);
                boolean isUsb = false;
                boolean isSd = false;
                if (diskInfo != null) {
                    if (usb != null && usb.invoke(disk) != null) {
                        isUsb = (Boolean) usb.invoke(disk);
                    }
                    isSd = (Boolean) diskM.invoke(disk);
                    // UUID tracking applies only to SD volumes whose mount path contains
                    // "/sdcard"; when the stored UUID differs, the new UUID is saved and the URI
                    // permission that DocumentUriHelper keeps for this path is released.
                    if (isSd && !TextUtils.isEmpty(fsUuid) && path.contains("/sdcard")) {
                        String lastUuid = SpUtils.getString2("last_sd_uuid", "");
                        if ("".equals(lastUuid)) {
                            // 第一次
                            SpUtils.putString2("last_sd_uuid", fsUuid);
                        } else if (!fsUuid.equals(lastUuid)) {
                            // uuid 变了
                            SpUtils.putString2("last_sd_uuid", fsUuid);
                            // 挂载目录变了，释放之前拥有的权限
                            Uri oldUri = DocumentUriHelper.loadUri(path);
                            DocumentUriHelper.releaseUriPermission(oldUri);
                        }
                    }
                }

                // The label is USB when isUsb is set and SD card otherwise, including volumes
                // flagged as neither.
                MyDiskInfo myDiskInfo = new MyDiskInfo(fsUuid, true, path, isWritable, isUsb, isSd, MyApplication.getInstance().getString(isUsb ? R.string.usb_device : R.string.sd_card), null, null);
                result.add(myDiskInfo);
            }

            // 第一个 usb 设备移到最后
            MyDiskInfo remove = null;
            // Only the first USB entry moves: [USB1, SD, USB2] becomes [SD, USB2, USB1].
            for (MyDiskInfo myDiskInfo : result) {
                if (myDiskInfo.isUsb()) {
                    remove = myDiskInfo;
                    break;
                }
            }
            if (remove != null) {
                result.remove(remove);
                result.add(remove);
            }
            return result;
        } catch (NoSuchMethodException | InvocationTargetException | IllegalAccessException | NoSuchFieldException | ClassNotFoundException | NullPointerException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns null rather than an empty list when no removable path exists with a non-zero
     * File.length().
     */
    public static List<String> getExistingRemovablePaths() {
        List<String> removablePaths = getVolumePaths(true);
        if (removablePaths.size() > 0) {
            final List<String> existingRemovablePaths = new ArrayList<>();
            for (final String removablePath : removablePaths) {
                final File f = new File(removablePath);
                if (f.exists() && f.length() > 0) {
                    existingRemovablePaths.add(removablePath);
                }
            }
            return existingRemovablePaths.isEmpty() ? null : existingRemovablePaths;
        }
        return null;
    }

    public static String getInternalStoragePath() {
        List<String> paths = getVolumePaths(false);
        if (paths.size() > 0) {
            // The first non-removable volume in platform order is taken as internal storage.
            return paths.get(0);
        }
        return null;
    }

    /**
     * Never returns null; it is empty only when neither an internal path nor any volume disk is
     * found.
     */
    public static List<MyDiskInfo> getAllDisks() {
        String inner = getInternalStoragePath();
        List<MyDiskInfo> result = new ArrayList<>();
        if (inner != null) {
            MyDiskInfo v = new MyDiskInfo(false,
                    inner, true, false, false,
                    MyApplication.getInstance().getLocalizedString(R.string.internal_storage), null, null);
            result.add(v);
        }
        List<MyDiskInfo> disks = getVolumeDisks();
        if (disks != null) {
            result.addAll(disks);
        }
        return result;

    }

    /**
     * @return 剩余空间
     */
    public static long getAvailableBytes(String path) {
        // A StatFs failure, such as a missing path, returns 0 just like an empty path, so a caller
        // can't tell no free space from an error.
        if (TextUtils.isEmpty(path)) {
            return 0;
        }
        try {
            final StatFs stats = new StatFs(path);
            return stats.getBlockSizeLong() * stats.getAvailableBlocksLong();
        } catch (Exception ex) {
            return 0;
        }
    }

    /**
     * @return 卷容量
     */
    public static long getTotalBytes(String path) {
        // As with getAvailableBytes, an empty path and a StatFs failure both return 0.
        if (TextUtils.isEmpty(path)) {
            return 0;
        }
        try {
            final StatFs stats = new StatFs(path);
            return stats.getTotalBytes();
        } catch (Exception ex) {
            return 0;
        }
    }

    /**
     * @param errCode -1：不满足条件 -2：检测过程中出错。
     * @return 卷容量
     */
    public static long getTotalBytesChecked(String path, int[] errCode) {
        // errCode needs at least one slot and is left unchanged on success, so the caller must
        // preset it before reading it afterwards.
        if (TextUtils.isEmpty(path)) {
            errCode[0] = -1;
            return 0;
        }
        try {
            final StatFs stats = new StatFs(path);
            return stats.getTotalBytes();
        } catch (Exception ex) {
            errCode[0] = -2;
            return 0;
        }
    }

    public static boolean isRootStoragePath(String path) {
        return isStoragePath(path, false);
    }

    public static boolean isStoragePath(String path, boolean excludeUsb) {
        String root = Environment.getExternalStorageDirectory().getAbsolutePath();
        // The trailing-slash form is accepted only for the primary external storage root; volume
        // paths must match exactly.
        if (root.equals(path) || (root + "/").equals(path)) {
            return true;
        }
        List<MyDiskInfo> disks = getVolumeDisks();
        if (disks != null) {
            for (MyDiskInfo disk : disks) {
                if (disk.isMounted() && disk.getPath().equals(path)) {
                    // A matching USB volume is skipped only when excludeUsb is set, and the loop
                    // continues in case a later entry with the same path qualifies.
                    if (excludeUsb && disk.isUsb()) {
                        continue;
                    }
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean isUnrestrictedPath(String path) {
        return isUnrestrictedLocation(new JavaFileEntry(path));
    }

    public static boolean isUnrestrictedLocation(FileEntry2 file) {
        MyDiskInfo disk = DiskUtils.findDiskInfo(file);
        // True when no disk matches or the matched disk is neither SD card nor USB, which is the
        // case for the internal-storage entry from getAllDisks.
        return disk == null || (!disk.isSdCard() && !disk.isUsb());
    }

    public static boolean isInternalLocation(FileEntry2 file) {
        MyDiskInfo disk = DiskUtils.findDiskInfo(file);
        // True when no disk matches or the matched disk is flagged USB.
        return disk == null || disk.isUsb();
    }
}
