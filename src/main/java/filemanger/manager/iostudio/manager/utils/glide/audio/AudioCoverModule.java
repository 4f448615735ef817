/*
 * Glide app module that registers the audio-cover loader factory, so an AudioCoverKey given as a
 * model is read into an InputStream by AudioCoverFetcher.
 */
package filemanger.manager.iostudio.manager.utils.glide.audio;

import android.content.Context;

import androidx.annotation.NonNull;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Registry;
import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.module.AppGlideModule;

import java.io.InputStream;


@GlideModule
public class AudioCoverModule extends AppGlideModule {

    @Override
    public void registerComponents(@NonNull Context context, @NonNull Glide glide, @NonNull Registry registry) {
        // Calling super first keeps the base registrations ahead of the factory appended below.
        super.registerComponents(context, glide, registry);
        // Lets audio files be loaded by their embedded cover picture.
        registry.append(AudioCoverKey.class, InputStream.class,
                new AudioCoverLoaderFactory());
    }
}
