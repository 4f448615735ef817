/*
 * Builds an EngineKey by handing the model, signature, target width and height, transformations,
 * resource and transcode classes and options straight to its constructor.
 */
package unnamed;

import com.bumptech.glide.load.Transformation;

import java.util.Map;

 class EngineKeyFactory {
  EngineKey newEngineKey(Object model, com.bumptech.glide.load.g signature, int width, int height,
      Map<Class<?>, Transformation<?>> transformations, Class<?> resourceClass, Class<?> transcodeClass, com.bumptech.glide.load.j options) {
    return new EngineKey(model, signature, width, height, transformations, resourceClass, transcodeClass, options);
  }
}
