/*
 * Logs, under a fixed debug tag, the item count and byte size that 7-Zip-JBinding reports while
 * opening an archive, first as totals and then as progress.
 */
package unnamed;

import android.util.Log;

import net.sf.sevenzipjbinding.IArchiveOpenCallback;

public class ArchiveOpenLogger implements IArchiveOpenCallback {

    private String tag = "ArchiveOpen_";

    @Override
    public void setTotal(Long aLong, Long aLong2) {
        Log.d(tag, "total count: " + aLong + "    size: " + aLong2);
    }

    @Override
    public void setCompleted(Long aLong, Long aLong2) {
        Log.d(tag, "completed    total count: " + aLong + "    size: " + aLong2);
    }
}
