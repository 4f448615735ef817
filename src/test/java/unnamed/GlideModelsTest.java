/*
 * Checks that Glide's registry has a loader for each thumbnail model the lists use. It also checks
 * that an installed app's icon loads through ApkIconModel when given a package name. That load
 * runs on a worker thread while the test thread keeps idling the main looper. Whatever comes back,
 * a drawable or an exception, is passed out through an AtomicReference.
 */
package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Registry;
import com.bumptech.glide.request.FutureTarget;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import filemanger.manager.iostudio.manager.utils.glide.audio.AudioCoverKey;

/**
 * The thumbnail models of the lists reach Glide through the generated module registration.
 */
@RunWith(RobolectricTestRunner.class)
public class GlideModelsTest {

    @Test
    public void everyThumbnailModelHasARegisteredLoader() {
        Context context = RuntimeEnvironment.getApplication();
        Registry registry = Glide.get(context).getRegistry();
        // A minimal ResolveInfo, with an activity name and its application's package name, is
        // built for AppInfoModel. The paths given to the other models need not exist, because only
        // the loader lookup is checked.
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.name = "x.Main";
        info.activityInfo.applicationInfo = new ApplicationInfo();
        info.activityInfo.applicationInfo.packageName = "x";
        assertFalse(registry.getModelLoaders(new VideoThumbnailModel("/v.mp4")).isEmpty());
        assertFalse(registry.getModelLoaders(new ApkIconModel("/a.apk")).isEmpty());
        assertFalse(registry.getModelLoaders(new AppInfoModel(info)).isEmpty());
        assertFalse(registry.getModelLoaders(new AudioCoverKey("/s.mp3")).isEmpty());
    }

    @Test
    public void installedAppIconLoadsThroughTheApkIconModel() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        android.content.pm.PackageInfo pkg = new android.content.pm.PackageInfo();
        pkg.packageName = "com.example.notes";
        pkg.applicationInfo = new ApplicationInfo();
        pkg.applicationInfo.packageName = pkg.packageName;
        // Installs the package with a red ColorDrawable as its icon through the shadow package
        // manager.
        org.robolectric.Shadows.shadowOf(context.getPackageManager()).installPackage(pkg);
        org.robolectric.Shadows.shadowOf(context.getPackageManager())
                .setApplicationIcon(pkg.packageName, new android.graphics.drawable.ColorDrawable(0xFFFF0000));
        AtomicReference<Object> result = new AtomicReference<>();
        // FutureTarget.get blocks, and Glide does not allow it on the main thread, so the load
        // runs on its own thread.
        Thread loader = new Thread(() -> {
            FutureTarget<Drawable> target = Glide.with(context).load(new ApkIconModel("com.example.notes")).submit();
            try {
                result.set(target.get(10, TimeUnit.SECONDS));
            } catch (Exception e) {
                // Failures are stored as well, so the check below can report them.
                result.set(e);
            }
        });
        loader.start();
        // At most 1000 rounds of 10 ms, about ten seconds, which matches the get timeout. Each
        // round idles the main looper so that work Glide posts there can run.
        for (int i = 0; i < 1000 && loader.isAlive(); i++) {
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertNotNull(result.get());
        // Anything other than a Drawable, such as a stored exception, fails with its string form
        // as the message.
        if (!(result.get() instanceof Drawable)) throw new AssertionError(String.valueOf(result.get()));
    }
}
