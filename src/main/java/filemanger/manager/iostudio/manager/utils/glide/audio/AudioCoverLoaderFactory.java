package filemanger.manager.iostudio.manager.utils.glide.audio;

import androidx.annotation.NonNull;

import java.io.InputStream;

import unnamed.cp;
import unnamed.cq;
import unnamed.ct;

/**
 * Builds a loader for AudioCoverKey models; the multi-factory is unused because the loader needs
 * no other loader.
 */
public class AudioCoverLoaderFactory implements cq<AudioCoverKey, InputStream> {

    @NonNull
    @Override
    public cp<AudioCoverKey, InputStream> a(
            @NonNull ct multiFactory) {
        return new AudioCoverLoader();
    }
}
