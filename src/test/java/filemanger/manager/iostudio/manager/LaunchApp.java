/*
 * A manual launcher. It builds an intent from system properties, starts that activity under
 * Robolectric and follows hand-offs from activities that finish. It then prints the visible view
 * tree and saves a PNG of the decor view. launch drives the sequence, start builds one activity
 * and idles the looper, and dump walks the views recursively. Running through the JUnit runner
 * gives it the Robolectric environment and the native graphics it needs to draw.
 */
package filemanger.manager.iostudio.manager;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the program under Robolectric as Android would, prints the view tree of the activity that
 * ends up on screen and writes target/screenshots/<Activity>.png. Not a test: run it with
 * mvn -q test -Dtest=LaunchApp [-Dlaunch.activity=fq.Class] [-Dlaunch.extras=key=value,...]
 * [-Dlaunch.grant=true]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class LaunchApp {

    @Test
    public void launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Permissions are granted only when -Dlaunch.grant=true is set; otherwise none are granted
        // here.
        if (Boolean.getBoolean("launch.grant"))
            shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Intent intent;
        String name = System.getProperty("launch.activity", "");
        // When no activity is named, the first activity that answers MAIN/LAUNCHER for this
        // package is used. If the list is empty, get(0) throws.
        if (name.isEmpty()) {
            Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
            ResolveInfo info = app.getPackageManager().queryIntentActivities(main, 0).get(0);
            intent = main.setClassName(app, info.activityInfo.name);
        } else {
            intent = new Intent().setClassName(app, name);
        }
        // Extras are comma-separated key=value pairs: "count=3,title=Docs" puts the int 3 and the
        // string "Docs". Pairs with no '=' or an empty key (eq <= 0) are skipped, which also
        // covers the empty default. An all-digit value outside the int range makes parseInt throw.
        for (String pair : System.getProperty("launch.extras", "").split(",")) {
            int eq = pair.indexOf('=');
            if (eq <= 0) continue;
            String value = pair.substring(eq + 1);
            if (value.matches("-?\\d+")) intent.putExtra(pair.substring(0, eq), Integer.parseInt(value));
            else intent.putExtra(pair.substring(0, eq), value);
        }
        Activity activity = start(intent);
        // An activity that hands over and finishes (the permission gate) is followed to the next one.
        for (int hop = 0; hop < 3 && activity.isFinishing(); hop++) {
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next == null) break;
            activity = start(next);
        }
        View root = activity.getWindow().getDecorView();
        System.out.println("Started " + activity.getClass().getName());
        dump(root, "");
        File dir = new File("target/screenshots");
        dir.mkdirs();
        // The bitmap takes the decor view's laid-out size; a width or height of 0 would make
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File(dir, activity.getClass().getSimpleName() + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // The quality value of 100 has no effect on the lossless PNG format.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }

    private static Activity start(Intent intent) throws Exception {
        // asSubclass throws ClassCastException if the named class is not an Activity.
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
        // Idles the main looper so that work posted during startup has run before the activity is
        // returned.
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    /**
     * Prints one line per visible view, indented two spaces per level of depth, with its class,
     * resource entry name and any text. An invisible or gone view is skipped together with its
     * whole subtree.
     */
    private static void dump(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) return;
        StringBuilder line = new StringBuilder(indent).append(view.getClass().getSimpleName());
        if (view.getId() != View.NO_ID) {
            try {
                // Ids with no resource entry throw here; the line is then printed without a name.
                line.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
            } catch (Exception ignored) {
            }
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            line.append(" \"").append(((TextView) view).getText()).append('"');
        System.out.println(line);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                dump(((ViewGroup) view).getChildAt(i), indent + "  ");
    }
}
