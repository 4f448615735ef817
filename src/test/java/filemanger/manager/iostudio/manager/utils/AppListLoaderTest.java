/*
 * Installs three fake packages in Robolectric's package manager, each with a temp file as its APK,
 * runs AppListLoader, and checks the LocalFile list it delivers. The system app is left out.
 * 1Password, whose name starts with a digit, comes before Zeta. Each entry carries the package
 * name in mimeType, the APK path in path and the APK's byte count in dateAdded.
 */
package filemanger.manager.iostudio.manager.utils;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import filemanger.manager.iostudio.manager.bean.LocalFile;
import unnamed.TestStorage;

@RunWith(RobolectricTestRunner.class)
public class AppListLoaderTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The APK text sets the file size: "zzzz" is 4 bytes, which the test later reads back from
     * zeta.dateAdded.
     */
    private void install(String pkg, String label, int flags, String apkText) throws Exception {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.flags = flags;
        info.applicationInfo.sourceDir = TestStorage.write(tmp.newFile(pkg + ".apk"), apkText).getAbsolutePath();
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    @Test
    public void userAppsOnlyWithLetterNamesAfterTheRest() throws Exception {
        install("com.example.zeta", "Zeta", 0, "zzzz");
        install("com.example.digits", "1Password", 0, "12");
        install("com.example.system", "System UI", ApplicationInfo.FLAG_SYSTEM, "s");

        AtomicReference<List<LocalFile>> loaded = new AtomicReference<>();
        // The callback copies the list it receives, and waitUntil then polls until that copy is
        // set.
        new AppListLoader().loadApps((list, callback) -> loaded.set(new ArrayList<>(list)));
        TestStorage.waitUntil(() -> loaded.get() != null);

        List<String> names = new ArrayList<>();
        for (LocalFile app : loaded.get()) {
            // Keeps only the fake packages, ignoring any other package the loader returns.
            if (app.mimeType.startsWith("com.example.")) {
                names.add(app.name);
            }
        }
        assertEquals(List.of("1Password", "Zeta"), names);
        LocalFile zeta = null;
        for (LocalFile app : loaded.get()) {
            if (app.mimeType.equals("com.example.zeta")) {
                zeta = app;
            }
        }
        assertEquals(4L, zeta.dateAdded);
        assertEquals(new File(tmp.getRoot(), "com.example.zeta.apk").getAbsolutePath(), zeta.path);
    }
}
