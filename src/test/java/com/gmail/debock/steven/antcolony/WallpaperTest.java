/*
 * Finds the one service that answers the wallpaper service intent and checks that it requires
 * BIND_WALLPAPER. It then builds the service and drives its engine. While visible, frames move the
 * particles on the main looper and a touch reaches the effect. While hidden, no frames are drawn.
 * Destroy releases the program and leaves nothing scheduled.
 */
package com.gmail.debock.steven.antcolony;

import static com.gmail.debock.steven.antcolony.Internals.get;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WallpaperTest {
    @Test
    public void theSystemRunsTheWallpaperFromItsManifestEntry() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("particleMovement", "Standard").commit();
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentServices(new Intent(WallpaperService.SERVICE_INTERFACE), 0);
        assertEquals(1, found.size());
        assertEquals("android.permission.BIND_WALLPAPER", found.get(0).serviceInfo.permission);
        Class<? extends WallpaperService> type =
                Class.forName(found.get(0).serviceInfo.name).asSubclass(WallpaperService.class);

        WallpaperService service = Robolectric.buildService(type).create().get();
        WallpaperService.Engine engine = service.onCreateEngine();
        engine.onCreate(null);
        engine.onSurfaceCreated(null);
        engine.onSurfaceChanged(null, PixelFormat.RGBA_8888, 1080, 1920);
        engine.onVisibilityChanged(true);
        ParticleRenderer renderer = get(engine, "renderer");
        ParticleSystem effect = get(renderer, "particles");
        // The array is kept by reference, so each later snapshot shows the effect's in-place
        // updates.
        float[] positions = get(effect, "positions");
        String start = Arrays.toString(positions);
        // Running one second of main looper time lets the engine's posted frames run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        String running = Arrays.toString(positions);
        assertNotEquals(start, running);

        MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0);
        engine.onTouchEvent(down);
        assertTrue(get(effect, "touching"));

        // Hidden, it draws no more frames.
        engine.onVisibilityChanged(false);
        running = Arrays.toString(positions);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(running, Arrays.toString(positions));

        // Made visible again before destroy, so destroy has to stop a loop that is running.
        engine.onVisibilityChanged(true);
        engine.onDestroy();
        // A program of 0 shows that the GL program was released on destroy.
        assertEquals(0, (int) get(effect, "program"));
        running = Arrays.toString(positions);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(running, Arrays.toString(positions));
        // No task is left waiting on the main looper after destroy.
        assertFalse(shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis() > 0);
    }
}
