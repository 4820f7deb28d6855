/*
 * Plays the host's part in Robolectric, as a launcher and the wallpaper picker would. It starts
 * the app's launcher activity, finds the menu buttons and saves a PNG of the decor view. It then
 * clicks "Set wallpaper", reads the live wallpaper component from the started intent, builds that
 * service and takes its engine through create, surface, visible, one second of looper time, hidden
 * and destroy. Each step is printed.
 */
package com.gmail.debock.steven.antcolony;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The start: does the host's part, as a launcher and the wallpaper picker would. Run it with
 * mvn -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    /**
     * Native graphics mode is what makes drawing onto the Canvas below produce real pixels for the
     * screenshot.
     */
    @Test
    public void start() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // If no launcher activity is found this returns null, and the next line fails with a
        // NullPointerException.
        ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launch, 0);
        System.out.println("Launching " + launcher.activityInfo.name);
        Activity menu = Robolectric.buildActivity(
                Class.forName(launcher.activityInfo.name).asSubclass(Activity.class), launch).setup().get();

        View root = menu.getWindow().getDecorView();
        Button setWallpaper = null;
        // The buttons are found as siblings of the ad view, so this only works while the layout
        // keeps them under the same parent.
        ViewGroup group = (ViewGroup) menu.findViewById(R.id.wallpapermainactivityadview).getParent();
        for (int i = 0; i < group.getChildCount(); i++)
            if (group.getChildAt(i) instanceof Button) {
                Button button = (Button) group.getChildAt(i);
                System.out.println("Button: " + button.getText());
                // contentEquals is used because getText returns a CharSequence, which need not be
                // a String.
                if ("Set wallpaper".contentEquals(button.getText()))
                    setWallpaper = button;
            }

        // createBitmap throws if the decor view has not been laid out to a size above zero.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/main-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());

        System.out.println("Clicking 'Set wallpaper'");
        // If no button is labelled exactly "Set wallpaper", this is still null and the click
        // fails.
        setWallpaper.performClick();
        // The shadow records the intent instead of launching it, so the picker request can be
        // inspected here.
        Intent picker = shadowOf(menu).getNextStartedActivity();
        ComponentName component = picker.getParcelableExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT);
        System.out.println("Picker asked for " + component.flattenToShortString());

        WallpaperService service = Robolectric.buildService(
                Class.forName(component.getClassName()).asSubclass(WallpaperService.class)).create().get();
        System.out.println("Service created");
        WallpaperService.Engine engine = service.onCreateEngine();
        // Passes null where the system would pass a Bundle and a surface holder, so the engine
        // must tolerate null in these calls.
        engine.onCreate(null);
        System.out.println("Engine created: " + engine.getClass().getSimpleName());
        engine.onSurfaceCreated(null);
        engine.onSurfaceChanged(null, PixelFormat.RGBA_8888, 1080, 1920);
        System.out.println("Surface 1080x1920 given");
        engine.onVisibilityChanged(true);
        System.out.println("Visible; running the looper for a second");
        // Moves the main looper's clock one second ahead, which runs the frame callbacks the
        // engine posted while visible.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        engine.onVisibilityChanged(false);
        engine.onDestroy();
        System.out.println("Engine destroyed");
    }
}
