package filemanger.manager.iostudio.manager.utils.glide.audio;

import com.bumptech.glide.load.data.DataFetcher;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import androidx.annotation.NonNull;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DataSource;

import filemanger.manager.iostudio.manager.MyApplication;

import java.io.ByteArrayInputStream;
import java.io.FileDescriptor;
import java.io.InputStream;


class AudioCoverFetcher implements DataFetcher<InputStream> {

    private final AudioCoverKey model;

    public AudioCoverFetcher(AudioCoverKey model) {
        this.model = model;
    }

    @Override
    public void loadData(@NonNull Priority priority,
                  @NonNull DataFetcher.DataCallback<? super InputStream> callback) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (model.path == null || !model.path.startsWith("content://")) {
                retriever.setDataSource(model.path);
            } else {
                // Opened read-only, and the descriptor is closed as soon as setDataSource returns.
                // If openFileDescriptor returns null, getFileDescriptor throws, and the catch
                // below reports it.
                try (ParcelFileDescriptor parcelFileDescriptor =
                        MyApplication.getInstance().getContentResolver().
                                openFileDescriptor(Uri.parse(model.path), "r")) {
                    FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
                    retriever.setDataSource(fileDescriptor);
                }
            }
            byte[] data = retriever.getEmbeddedPicture();
            if (data != null) {
                // The stream only wraps bytes in memory, so cleanup has nothing to close.
                InputStream inputStream = new ByteArrayInputStream(data);
                callback.onDataReady(inputStream);
            } else {
                callback.onLoadFailed(new RuntimeException("No frame found"));
            }
        } catch (Exception e) {
            callback.onLoadFailed(e);
        } finally {
            try {
                // Reached on success and failure alike, so every retriever created above is
                // released.
                retriever.release();
            } catch (java.io.IOException ignored) {
            }
        }
    }

    @Override
    public void cleanup() {
        // Nothing to do.
    }

    @Override
    public void cancel() {
        // Nothing to do.
    }

    @NonNull
    @Override
    public Class<InputStream> getDataClass() {
        return InputStream.class;
    }

    @NonNull
    @Override
    public DataSource getDataSource() {
        return DataSource.LOCAL;
    }
}
