/*
 * Checks the Standard movement with square particles and fixed colours on a 320 by 470 surface. It
 * covers shape, program, the count taken from the screen area, the stored colours, motion,
 * wrapping at the edges with the speed cap, rebirth when a life ends, the finger's pull, and
 * turning touch off.
 */
package com.gmail.debock.steven.antcolony;

import static com.gmail.debock.steven.antcolony.Internals.get;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.MotionEvent;

import org.robolectric.RuntimeEnvironment;

import com.gmail.debock.steven.engine.effects.EffectSettings;
import com.gmail.debock.steven.engine.effects.GlEffect;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class StandardEffectTest {
    private Context context;
    private SharedPreferences prefs;
    private ParticleRenderer renderer;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Both randomizations are 0, so the stored colours can be compared exactly.
        prefs.edit().putString("particleMovement", "Standard").putString("particleShape", "Square")
                .putInt("particleColorStart", 0xFF336699).putInt("particleColorStartRandomization", 0)
                .putInt("particleColorEnd", 0xFFCC0000).putInt("particleColorEndRandomization", 0).commit();
        renderer = new ParticleRenderer(context, prefs);
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, 320, 470);
    }

    private ParticleSystem effect() {
        return get(renderer, "particles");
    }

    @Test
    public void rendererRunsTheStandardEffectFromThePreferences() {
        ParticleSystem effect = effect();
        assertEquals(ParticleShape.SQUARE, get(effect, "shape"));
        assertTrue((int) get(effect, "program") != 0);

        // 30 percent of the screen at size 50, as ParticleSystem counts it.
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // Count = width × height × 0.05 × percentage / 100 / size, rounded down. On a 320 by 470
        // display: 150400 × 0.05 = 7520, × 30 / 100 = 2256, / 50 = 45.12, giving 45.
        int count = (int) Math.floor(dm.widthPixels * dm.heightPixels * .05f * 30 / 100 / 50);
        float[] startColors = get(effect, "startColors");
        float[] endColors = get(effect, "endColors");
        assertEquals(count * 4, startColors.length);
        // Reads particle 1's slot, entries 4 to 7. The start alpha is expected to be 0 although
        // the packed colour's alpha is 0xFF, while the end alpha below is 1.
        assertArrayEquals(new float[] {0x33 / 255f, 0x66 / 255f, 0x99 / 255f, 0},
                Arrays.copyOfRange(startColors, 4, 8), 1e-6f);
        assertArrayEquals(new float[] {0xCC / 255f, 0, 0, 1}, Arrays.copyOfRange(endColors, 4, 8), 1e-6f);

        float[] before = ((float[]) get(effect, "positions")).clone();
        for (int i = 0; i < 3; i++)
            renderer.onDrawFrame(null);
        assertNotEquals(Arrays.toString(before), Arrays.toString((float[]) get(effect, "positions")));
        // Frames without a preference change keep the same effect instance, with no rebuild.
        assertTrue(effect == effect());
    }

    /** Puts particle 0 at (x, y) with velocity (vx, vy) and its whole life left. */
    private void place(GlEffect effect, float x, float y, float vx, float vy) {
        float[] positions = get(effect, "positions");
        float[] velocities = get(effect, "velocities");
        float[] life = get(effect, "remainingLife");
        positions[0] = x;
        positions[1] = y;
        velocities[0] = vx;
        velocities[1] = vy;
        // Gives the particle its full life, so it is not reborn during the update and the placed
        // values are kept.
        life[0] = ((float[]) get(effect, "lifeSpans"))[0];
    }

    @Test
    public void particlesWrapAtTheEdgesAtNoMoreThanTheMaxSpeed() {
        ParticleSystem effect = effect();
        EffectSettings settings = get(effect, "settings");
        assertEquals(0.4f, settings.getMaxVelocity(), 1e-6f);
        float scaleX = get(effect, "scaleX");

        // Speed 1 is held to 0.4, so x moves by 0.4 * scaleX * 0.1 past the right edge.
        place(effect, 0.99f, 0, 1, 0);
        effect.update(context, 0.1f);
        float[] positions = get(effect, "positions");
        // For example, with scaleX 1, x becomes 0.99 + 0.04 = 1.03, which is past the edge, and
        // wrapping subtracts 2 to give -0.97.
        assertEquals(0.99f + 0.04f * scaleX - 2, positions[0], 1e-4f);

        place(effect, -0.99f, 0, -1, 0);
        effect.update(context, 0.1f);
        // Mirrors the right edge: -1.03 has 2 added, giving 0.97 when scaleX is 1.
        assertEquals(-0.99f - 0.04f * scaleX + 2, positions[0], 1e-4f);
    }

    @Test
    public void aParticleIsRebornWhenItsLifeEnds() {
        ParticleSystem effect = effect();
        float[] life = get(effect, "remainingLife");
        // A negative remaining life marks the particle as ended, so the next update must renew it.
        life[0] = -0.01f;
        effect.update(context, 0.01f);
        // A full life of 15 seconds, give or take 20 percent.
        assertTrue(life[0] >= 12 && life[0] <= 18);
        float[] lifeFractions = get(effect, "lifeFractions");
        // Rebirth resets the fraction to exactly 1, as at the start of a life.
        assertEquals(1, lifeFractions[0], 0);
    }

    private void touch(int action) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // Touches the centre of the display. A particle at x 0.5 gets a pull with only a negative
        // x part, which fits the centre mapping to the origin.
        MotionEvent event = MotionEvent.obtain(0, 0, action, dm.widthPixels / 2f, dm.heightPixels / 2f, 0);
        renderer.handleTouch(event);
        event.recycle();
    }

    @Test
    public void particlesArePulledTowardAFingerOnlyWhileItIsDown() {
        ParticleSystem effect = effect();
        float[] velocities = get(effect, "velocities");

        touch(MotionEvent.ACTION_DOWN);
        place(effect, 0.5f, 0, 0, 0);
        effect.update(context, 0.01f);
        assertTrue(velocities[0] < 0);
        assertEquals(0, velocities[1], 1e-6f);

        touch(MotionEvent.ACTION_UP);
        place(effect, 0.5f, 0, 0, 0);
        effect.update(context, 0.01f);
        // With the finger up, nothing pulls, so the velocity placed at 0 stays exactly 0.
        assertEquals(0, velocities[0], 0);
    }

    @Test
    public void touchIsIgnoredWhenDisabled() {
        prefs.edit().putBoolean("particleTouchEnabled", false).commit();
        // A frame is drawn so the renderer takes in the committed preference before the touch
        // arrives.
        renderer.onDrawFrame(null);
        touch(MotionEvent.ACTION_DOWN);
        assertFalse(get(effect(), "touching"));
    }
}
