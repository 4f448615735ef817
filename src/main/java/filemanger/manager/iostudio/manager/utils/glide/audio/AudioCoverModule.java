package filemanger.manager.iostudio.manager.utils.glide.audio;

import android.content.Context;

import androidx.annotation.NonNull;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Registry;

import java.io.InputStream;

import unnamed.gf;

/**
 * Glide module that registers a loader so AudioCoverKey models decode from the cover picture
 * embedded in the audio file.
 */
public class AudioCoverModule extends gf {

    @Override
    public void a(@NonNull Context context, @NonNull Glide glide, @NonNull Registry registry) {
        super.a(context, glide, registry);
        // Lets audio files be loaded by their embedded cover picture.
        registry.b(AudioCoverKey.class, InputStream.class,
                new AudioCoverLoaderFactory());
    }
}
