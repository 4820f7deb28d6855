/*
 * Checks the Connected movement. The preferences select ConnectedParticles, the particle count
 * follows the percentage, the texture matches the surface, and positions and the trail index
 * advance with each frame. Lines join only particles closer than the connect distance, with an
 * alpha that falls with the squared distance.
 */
package com.gmail.debock.steven.antcolony;

import static com.gmail.debock.steven.antcolony.Internals.get;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.gmail.debock.steven.engine.effects.EffectSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ConnectedEffectTest {
    private Context context;
    private SharedPreferences prefs;
    private ParticleRenderer renderer;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Commits the preferences before building the renderer, then runs surface-created,
     * surface-changed and one frame. Only after that frame can the effect be read from the
     * renderer's particles field.
     */
    private ConnectedParticles connected(int particleNumberPercentage) {
        prefs.edit().putString("particleMovement", "Connected")
                .putInt("particleNumberPercentage", particleNumberPercentage).commit();
        renderer = new ParticleRenderer(context, prefs);
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, 320, 480);
        renderer.onDrawFrame(null);
        return get(renderer, "particles");
    }

    @Test
    public void rendererRunsTheConnectedEffect() {
        ConnectedParticles effect = connected(30);
        assertEquals(320, (int) get(effect, "textureWidth"));
        assertEquals(480, (int) get(effect, "textureHeight"));
        // Two floats per particle: 30 particles give 60.
        assertEquals(30 * 2, ((float[]) get(effect, "positions")).length);
        float[] before = ((float[]) get(effect, "positions")).clone();
        for (int i = 0; i < 3; i++)
            renderer.onDrawFrame(null);
        // Comparing string copies works because the effect moves the particles in the same
        // positions array that was read earlier.
        assertNotEquals(Arrays.toString(before), Arrays.toString((float[]) get(effect, "positions")));
        // Each frame draws its lines into the next slot of the trail ring.
        assertEquals(4, (int) get(effect, "trailIndex"));
    }

    @Test
    public void preferencesMapToConnectedSettings() {
        EffectSettings settings = get(connected(30), "settings");
        assertEquals(30, settings.getParticleCount());
        assertEquals(2, settings.getSize(), 0);
        assertEquals(0.6f, settings.getMaxVelocity(), 1e-6f);
        assertEquals(0, settings.getLifeSpan(), 0);

        // The mapping is not linear: 0 percent gives 2, 30 percent gives 30 and 100 percent gives
        // 60.
        assertEquals(60, ((EffectSettings) get(connected(100), "settings")).getParticleCount());
        assertEquals(2, ((EffectSettings) get(connected(0), "settings")).getParticleCount());
    }

    @Test
    public void onlyParticlesUnderTheConnectDistanceAreJoined() {
        ConnectedParticles effect = connected(3);
        float[] positions = get(effect, "positions");
        float[] velocities = get(effect, "velocities");
        float[] points = {0, 0, 0.2f, 0, 0.5f, 0};
        System.arraycopy(points, 0, positions, 0, 6);
        // The velocities are not zero, so staying still proves that a delta of 0 moves nothing.
        Arrays.fill(velocities, 0.5f);

        // No time passes, so the particles stay where they are put.
        effect.update(context, 0);
        // Squared distances: 0.04 joins the first two; 0.09 and 0.25 are not under 0.09.
        assertEquals(1, (int) get(effect, "lineCount"));
        float[] alphas = get(effect, "lineAlphas");
        // The alpha is 1 minus the squared distance over 0.09: 1 - 0.04/0.09 ≈ 0.556.
        assertEquals(1 - 0.04f / 0.09f, alphas[0], 1e-5f);
        float[] lines = get(effect, "linePositions");
        // Entry 2 is the end x of the first line, the second particle's 0.2, so each line is
        // stored as its start point and then its end point.
        assertEquals(0.2f, lines[2], 0);
    }
}
