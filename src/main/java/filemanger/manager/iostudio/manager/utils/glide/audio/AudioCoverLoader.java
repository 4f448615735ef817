package filemanger.manager.iostudio.manager.utils.glide.audio;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.load.Options;

import java.io.InputStream;

import unnamed.cp;
import unnamed.hu;

/**
 * Maps an AudioCoverKey to a load that uses the key itself as the cache key, so the width, height
 * and options do not change it.
 */
public class AudioCoverLoader implements cp<AudioCoverKey, InputStream> {

    @Nullable
    @Override
    public cp.a<InputStream> a(
            @NonNull AudioCoverKey model,
            int width, int height, @NonNull Options options) {
        return new cp.a<>(new hu(model),
                new AudioCoverFetcher(model));
    }

    @Override
    public boolean a(@NonNull AudioCoverKey model) {
        // Accepts every key; a bad path shows up only later, as a fetch failure.
        return true;
    }
}
