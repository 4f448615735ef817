/*
 * Pulls one video frame as a Bitmap for Glide. A MediaMetadataRetriever is pointed at either a
 * content URI, opened read-only through the ContentResolver, or a plain path. Any exception is
 * passed to onLoadFailed, and the retriever is released in every case.
 */
package unnamed;

import com.bumptech.glide.load.data.DataFetcher;
import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import androidx.annotation.NonNull;

import filemanger.manager.iostudio.manager.MyApplication;

class MediaThumbnailFetcher implements DataFetcher<Bitmap> {
    private final VideoThumbnailModel model;

    public MediaThumbnailFetcher(VideoThumbnailModel model) {
        this.model = model;
    }

    @Override
    public void loadData(@NonNull com.bumptech.glide.Priority priority,
                         @NonNull DataFetcher.DataCallback<? super Bitmap> callback) {
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        Bitmap frame = null;
        try {
            if (model.path != null && model.path.startsWith("content://")) {
                ContentResolver mContentResolver = MyApplication.getInstance().getContentResolver();
                Uri mUri = Uri.parse(model.path);
                ParcelFileDescriptor videoFd;
                // The descriptor is closed in a finally right after setDataSource, so it is closed
                // even if setDataSource throws. A failure while opening it goes to the outer
                // catch.
                videoFd = mContentResolver.openFileDescriptor(mUri, "r");
                try {
                    mmr.setDataSource(videoFd.getFileDescriptor());
                } finally {
                    videoFd.close();
                }
            } else {
                mmr.setDataSource(model.path);
            }
            // A negative time lets the retriever pick a representative frame rather than one at a
            // set position.
            frame = mmr.getFrameAtTime(-1);
            if (frame != null) {
                callback.onDataReady(frame);
            } else {
                callback.onLoadFailed(new RuntimeException("No frame found"));
            }
        } catch (Exception e) {
            callback.onLoadFailed(e);
        } finally {
            // release gets its own try, so an exception there is only printed and cannot reach the
            // callback a second time.
            try {
                mmr.release();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    @Override
    public void cleanup() {

    }

    @Override
    public void cancel() {

    }

    @NonNull
    @Override
    public Class<Bitmap> getDataClass() {
        return Bitmap.class;
    }

    @NonNull
    @Override
    public com.bumptech.glide.load.DataSource getDataSource() {
        return com.bumptech.glide.load.DataSource.LOCAL;
    }
}
