/*
 * Supplies Glide with AudioCoverLoader instances for loads from AudioCoverKey to InputStream.
 */
package filemanger.manager.iostudio.manager.utils.glide.audio;

import com.bumptech.glide.load.model.MultiModelLoaderFactory;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.ModelLoader;
import androidx.annotation.NonNull;

import java.io.InputStream;


public class AudioCoverLoaderFactory implements ModelLoaderFactory<AudioCoverKey, InputStream> {

    @NonNull
    @Override
    public ModelLoader<AudioCoverKey, InputStream> build(@NonNull MultiModelLoaderFactory multiFactory) {
        // The multi-loader factory is not used, and each call returns a new loader with no state.
        return new AudioCoverLoader();
    }

    @Override
    public void teardown() {
    }
}
