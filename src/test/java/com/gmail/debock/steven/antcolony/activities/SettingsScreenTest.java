/*
 * Robolectric tests of the settings screen. Each test builds SettingsActivity through a
 * controller, and close() ends that activity after the test. The tests reach the settings
 * PreferenceFragment and the preview's renderer by fragment tag, and check them against values
 * written to the default SharedPreferences. They cover the preview view and the ad banner, which
 * is hidden with no active network, and which options each particle movement enables. They also
 * cover a seek bar storing its value, the intents started by the rate and share entries, and the
 * preview switching its particle class on its next frame.
 */
package com.gmail.debock.steven.antcolony.activities;

import static com.gmail.debock.steven.antcolony.Internals.get;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.opengl.GLSurfaceView;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;

import com.gmail.debock.steven.antcolony.ParticleRenderer;
import com.gmail.debock.steven.antcolony.R;
import com.gmail.debock.steven.antcolony.SeekBarPreference;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest {
    /**
     * Holds the activity opened last, so close() can end it; open() replaces it on each call.
     */
    private ActivityController<SettingsActivity> controller;

    private SettingsActivity open() {
        // setup() takes the activity through create, start and resume, so its fragments and views
        // exist when it is returned.
        controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        return controller.get();
    }

    @After
    public void close() {
        if (controller != null)
            controller.pause().stop().destroy();
    }

    private PreferenceFragment settings(SettingsActivity activity) {
        return (PreferenceFragment) activity.getFragmentManager().findFragmentByTag("FRAGMENT_TAG_SETTINGSFRAGMENT");
    }

    private ParticleRenderer preview(SettingsActivity activity) {
        return get(activity.getFragmentManager().findFragmentByTag("FRAGMENT_TAG_OPENGLFRAGMENT"), "renderer");
    }

    private SharedPreferences prefs() {
        // This is the same store the screen reads, so a value committed before open() sets the
        // state the screen starts in.
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    @Test
    public void opensWithPreviewOptionsAndABannerWhenOnline() {
        SettingsActivity activity = open();
        View preview = activity.findViewById(R.id.SettingsActivityOpenGLFragment);
        assertTrue(((android.view.ViewGroup) preview).getChildAt(0) instanceof GLSurfaceView);
        assertTrue(settings(activity).findPreference("particleMovement") != null);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.SettingsActivityAdmobFragment).getVisibility());
        assertTrue(activity.findViewById(R.id.AdMobFragment).isShown());
        // Ends the online activity before the network is removed; the open() below replaces
        // controller, so @After ends only the second activity.
        close();

        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network info, the banner container of the next activity opened is
        // expected to be GONE rather than merely invisible.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals(View.GONE, open().findViewById(R.id.SettingsActivityAdmobFragment).getVisibility());
    }

    @Test
    public void optionsFollowTheMovementAndSpeedRandomizationIsRemoved() {
        prefs().edit().putString("particleMovement", "Connected").commit();
        PreferenceFragment fragment = settings(open());
        // In Connected movement the speed randomization entry is removed from the fragment, not
        // just disabled, so findPreference gives null.
        assertNull(fragment.findPreference("particleSpeedRandomizationPercentage"));
        assertFalse(fragment.findPreference("particleShape").isEnabled());
        assertTrue(fragment.findPreference("particleNumberPercentage").isEnabled());
        assertFalse(fragment.findPreference("backgroundColorInt").isEnabled());

        // Changed while the screen is open, through the preview's renderer.
        prefs().edit().putString("particleMovement", "Standard").commit();
        // Each switch is checked on the same open fragment: Standard enables shape again, and
        // Flaming then disables the particle number and enables the background color.
        assertTrue(fragment.findPreference("particleShape").isEnabled());
        prefs().edit().putString("particleMovement", "Flaming").commit();
        assertFalse(fragment.findPreference("particleNumberPercentage").isEnabled());
        assertTrue(fragment.findPreference("backgroundColorInt").isEnabled());
    }

    @Test
    public void aSeekBarKeepsItsValueWhenReleased() {
        PreferenceFragment fragment = settings(open());
        SeekBarPreference size = (SeekBarPreference) fragment.findPreference("particleSizePercentage");
        ListView list = fragment.getView().findViewById(android.R.id.list);
        SeekBar bar = size.getView(null, list).findViewById(R.id.seekBarPrefSeekBar);
        // 50 is the expected starting progress when no size has been stored.
        assertEquals(50, bar.getProgress());

        // Calls the preference's SeekBar listener methods directly; the stored value is checked
        // only after onStopTrackingTouch, the release.
        size.onProgressChanged(bar, 70, true);
        size.onStopTrackingTouch(bar);
        assertEquals(70, prefs().getInt("particleSizePercentage", -1));
        // A null convertView makes getView build a new row, so this bar shows the value that was
        // stored, not the old bar's state.
        bar = size.getView(null, list).findViewById(R.id.seekBarPrefSeekBar);
        assertEquals(70, bar.getProgress());
    }

    /** Clicks the entry with this key in the settings list, as a user would. */
    private Intent clickEntry(SettingsActivity activity, String key) {
        PreferenceFragment fragment = settings(activity);
        Preference entry = fragment.findPreference(key);
        ListView list = fragment.getView().findViewById(android.R.id.list);
        // Finds the entry's position by identity among the adapter items; if the key is absent,
        // nothing is clicked.
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (list.getAdapter().getItem(i) == entry)
                list.performItemClick(null, i, i);
        // getNextStartedActivity takes the intent off the shadow's queue, so consecutive clicks
        // each get their own intent.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void rateAndShareEntriesOpenTheStoreAndTheChooser() {
        SettingsActivity activity = open();
        Intent rate = clickEntry(activity, "rate");
        assertEquals("market://details?id=com.gmail.debock.steven.antcolony", rate.getDataString());
        Intent share = clickEntry(activity, "share");
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        assertEquals("text/plain", ((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
    }

    @Test
    public void thePreviewDrawsTheNewSettingsOnItsNextFrame() {
        prefs().edit().putString("particleMovement", "Standard").commit();
        SettingsActivity activity = open();
        ParticleRenderer renderer = preview(activity);
        // Robolectric has no GL context, so the test drives the renderer's surface calls and first
        // frame itself, with null GL arguments and a 320 by 160 surface.
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, 320, 160);
        renderer.onDrawFrame(null);
        Object standard = get(renderer, "particles");

        View view = activity.findViewById(R.id.SettingsActivityOpenGLFragment);
        ((android.view.ViewGroup) view).getChildAt(0)
                .dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        assertTrue(get(standard, "touching"));

        prefs().edit().putString("particleMovement", "Connected").commit();
        // The next frame after the change to Connected is expected to replace the particles with
        // ConnectedParticles and leave the old object's program at 0.
        renderer.onDrawFrame(null);
        assertEquals("ConnectedParticles", get(renderer, "particles").getClass().getSimpleName());
        assertEquals(0, (int) get(standard, "program"));
    }
}
