/*
 * Turns each AudioCoverKey into a Glide load. The key, wrapped in an ObjectKey, is the cache key,
 * and an AudioCoverFetcher reads the picture.
 */
package filemanger.manager.iostudio.manager.utils.glide.audio;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.signature.ObjectKey;

import java.io.InputStream;


public class AudioCoverLoader implements ModelLoader<AudioCoverKey, InputStream> {

    @Nullable
    @Override
    public LoadData<InputStream> buildLoadData(
            @NonNull AudioCoverKey model,
            int width, int height, @NonNull Options options) {
        // Width, height and options are ignored, so requests for different sizes get the same
        // cache key.
        return new LoadData<>(new ObjectKey(model),
                new AudioCoverFetcher(model));
    }

    @Override
    public boolean handles(@NonNull AudioCoverKey model) {
        // Every key is accepted, even one with a null path; such failures surface in the fetcher.
        return true;
    }
}
