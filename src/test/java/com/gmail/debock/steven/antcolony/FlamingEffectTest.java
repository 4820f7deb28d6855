/*
 * Checks the Flaming movement, which holds a native handle. The renderer builds FlamingParticles
 * with a handle other than 0 and the expected speed and size. A size change makes the renderer
 * build a new effect on the next frame and clear the old one's handle to 0. releaseParticles
 * clears the current effect's handle.
 */
package com.gmail.debock.steven.antcolony;

import static com.gmail.debock.steven.antcolony.Internals.get;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.gmail.debock.steven.engine.effects.EffectSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FlamingEffectTest {
    @Test
    public void rendererRunsTheNativeFlamesAndRebuildsThemOnAChange() {
        Context context = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().putString("particleMovement", "Flaming").commit();
        ParticleRenderer renderer = new ParticleRenderer(context, prefs);
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, 320, 480);
        for (int i = 0; i < 5; i++)
            renderer.onDrawFrame(null);

        FlamingParticles flames = get(renderer, "particles");
        // A handle other than 0 marks the native side as created.
        assertNotEquals(0L, (long) get(flames, "handle"));
        EffectSettings settings = get(flames, "settings");
        assertEquals(0.5f, settings.getMaxVelocity(), 1e-6f);
        assertEquals(10, settings.getSize(), 1e-6f);

        // Committing alone changes nothing. The change is picked up on the next onDrawFrame, which
        // rebuilds the effect, and 100 percent gives size 20 where the earlier settings gave 10.
        prefs.edit().putInt("particleSizePercentage", 100).commit();
        renderer.onDrawFrame(null);
        FlamingParticles rebuilt = get(renderer, "particles");
        assertNotSame(flames, rebuilt);
        // The replaced effect's handle is 0, so the old native side was released during the
        // rebuild.
        assertEquals(0L, (long) get(flames, "handle"));
        assertTrue((long) get(rebuilt, "handle") != 0);
        assertEquals(20, ((EffectSettings) get(rebuilt, "settings")).getSize(), 1e-6f);

        renderer.releaseParticles();
        assertEquals(0L, (long) get(rebuilt, "handle"));
    }
}
