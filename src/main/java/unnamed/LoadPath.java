/*
 * Tries an ordered list of decode paths on one data source until one yields a resource, and
 * otherwise throws one failure that holds every path's exception. load borrows a scratch list from
 * the pool, runDecoders fills it with failures, and the list goes back to the pool whatever the
 * outcome.
 */
package unnamed;

import androidx.annotation.NonNull;
import androidx.core.util.Pools;

import com.bumptech.glide.load.Options;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class LoadPath<Data, ResourceType, Transcode> {
    private final Class<Data> dataClass;
    private final List<? extends DecodePath<Data, ResourceType, Transcode>> decodePaths;
    private final String failureMessage;
    private final Pools.Pool<List<Throwable>> pool;

    public LoadPath(Class<Data> dataClass, Class<ResourceType> resourceClass, Class<Transcode> transcodeClass,
                    List<DecodePath<Data, ResourceType, Transcode>> decodePaths, Pools.Pool<List<Throwable>> pool) {
        this.dataClass = dataClass;
        this.pool = pool;
        this.decodePaths = Preconditions.checkNotNull(decodePaths);
        // Built once. For InputStream, Bitmap and Drawable it reads Failed
        // LoadPath{InputStream->Bitmap->Drawable}.
        this.failureMessage =
                "Failed LoadPath{" + dataClass.getSimpleName() + "->" + resourceClass.getSimpleName() + "->"
                        + transcodeClass.getSimpleName() + "}";
    }


    public Resource<Transcode> load(DataRewinder<Data> rewinder, @NonNull Options options,
                              int width, int height, DecodePath.DecodeCallback<ResourceType> callback) throws LoadFailedException {
        // Fails fast if the pool yields null, so runDecoders can add to the list without checks.
        List<Throwable> acquired = Preconditions.checkNotNull(pool.acquire());
        try {
            return runDecoders(rewinder, options, width, height, callback, acquired);
        } finally {
            // Released in finally, so it happens on success and on a thrown LoadFailedException
            // alike.
            pool.release(acquired);
        }
    }


    private Resource<Transcode> runDecoders(DataRewinder<Data> rewinder, @NonNull Options options,
                                      int width, int height, DecodePath.DecodeCallback<ResourceType> callback,
                                      List<Throwable> exceptions) throws LoadFailedException {
        Resource<Transcode> result = null;
        // The first non-null result wins, and later paths are not tried.
        for (int i = 0, size = decodePaths.size(); i < size; i++) {
            DecodePath<Data, ResourceType, Transcode> path = decodePaths.get(i);
            try {
                result = path.decode(rewinder, width, height, options, callback);
            } catch (LoadFailedException e) {
                // A failing path is recorded and the next one is tried.
                exceptions.add(e);
            }
            if (result != null) {
                break;
            }
        }

        if (result == null) {
            // Copied because the scratch list returns to the pool once load ends.
            throw new LoadFailedException(failureMessage, new ArrayList<>(exceptions));
        }

        return result;
    }

    @Override
    public String toString() {
        return "LoadPath{"
                + "decodePaths=" + Arrays.toString(decodePaths.toArray())
                + '}';
    }
}
