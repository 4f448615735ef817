/*
 * Builds FileListEntry rows for two display sections: app cache folders listed by PackageUtils and
 * items reported by the RecycleBin. Each load method builds a fresh list on the caller's thread,
 * with one entry per source item in source order. The recycle bin path measures directory sizes,
 * so that file system work runs on whatever thread calls it. One instance is created through the
 * nested holder, and the static getInstance and the companion's getInstance return that same
 * object.
 */
package unnamed;

import filemanger.manager.iostudio.manager.bean.LocalFile;
import filemanger.manager.iostudio.manager.utils.PackageUtils;
import filemanger.manager.iostudio.manager.utils.StorageFiles;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public final class FileCacheLoader {
    /**
     * Gives Kotlin-style static access; its getInstance delegates to the static method.
     */
    public static final Companion companion = new Companion(null);
    private static final FileCacheLoader instance = SingletonHolder.INSTANCE.getInstance();

    public static final FileCacheLoader getInstance() {
        return instance;
    }

    private FileCacheLoader() {
    }

    public FileCacheLoader(DefaultConstructorMarker marker) {
        this();
    }

    /**
     * Copies path, name, mimeType and dateAdded of each LocalFile into path, title, subtitle and
     * totalSize of an APP_CACHE entry. An empty source yields an empty list.
     */
    public final List<FileListEntry> loadAppCaches() {
        List<LocalFile> allAppCache = PackageUtils.listAppCaches();
        Intrinsics.checkNotNullExpressionValue(allAppCache, "allAppCache");
        // Presizes to the source size; the fallback of 10 applies only to iterables that are not
        // collections.
        List<FileListEntry> destination = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(allAppCache, 10));

        for (LocalFile it : allAppCache) {
            FileListEntry item = new FileListEntry(FileListEntry.SectionType.APP_CACHE);
            item.setPath(it.path);
            item.setTitle(it.name);
            item.setSubtitle(it.mimeType);
            item.setTotalSize(it.dateAdded);
            destination.add(item);
        }
        return destination;

    }

    /**
     * Builds one RECYCLE_BIN entry per item that listRecycledFiles returns. Each such item sits
     * directly under a tag folder, so a recycled directory appears once, with its total size,
     * instead of as its contents.
     */
    public final List<FileListEntry> loadRecycleBinItems() {
        RecycleBin recycleBin = RecycleBin.getInstance();
        Intrinsics.checkNotNullExpressionValue(recycleBin, "RecycleBin.getInstance()");
        List<File> allRecycleBinFile = recycleBin.listRecycledFiles();
        Intrinsics.checkNotNullExpressionValue(allRecycleBinFile, "allRecycleBinFile");
        List<FileListEntry> destination = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(allRecycleBinFile, 10));

        for (File it : allRecycleBinFile) {
            FileListEntry fileEntry2x = new FileListEntry(FileListEntry.SectionType.RECYCLE_BIN);
            Intrinsics.checkNotNullExpressionValue(it, "it");
            fileEntry2x.setPath(it.getAbsolutePath());
            fileEntry2x.setTitle(it.getName());
            // The expanded flag marks directories here, and the size branch below reads it back.
            fileEntry2x.setExpanded(it.isDirectory());
            // directories need their total content size, plain files their length
            if (fileEntry2x.isExpanded()) {
                fileEntry2x.setTotalSize(StorageFiles.getFileSize(it));
            } else {
                fileEntry2x.setTotalSize(it.length());
            }
            destination.add(fileEntry2x);
        }
        return destination;
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        public final FileCacheLoader getInstance() {
            return FileCacheLoader.getInstance();
        }

    }

    private static final class SingletonHolder {
        public static final SingletonHolder INSTANCE = new SingletonHolder();
        /**
         * Created the first time SingletonHolder is touched, which happens during
         * FileCacheLoader's own static initialisation.
         */
        private static final FileCacheLoader instance = new FileCacheLoader((DefaultConstructorMarker) null);

        public final FileCacheLoader getInstance() {
            return instance;
        }
    }
}
