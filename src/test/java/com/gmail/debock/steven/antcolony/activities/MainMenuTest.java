/*
 * Drives the main menu's buttons by clicking them, found by label beside the ad view, and checks
 * what each one starts. Preview opens ParticleActivity with an interstitial on every fifth launch,
 * Settings opens SettingsActivity, and Set wallpaper asks the picker for this service and closes
 * the menu. Rate opens the store page or shows a toast, and Share opens a chooser. The last test
 * shows the chosen effect full screen.
 */
package com.gmail.debock.steven.antcolony.activities;

import static com.gmail.debock.steven.antcolony.Internals.get;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.gmail.debock.steven.antcolony.ParticleRenderer;
import com.gmail.debock.steven.antcolony.R;
import com.gmail.debock.steven.antcolony.SDBWallpaperService;
import com.gmail.debock.steven.antcolony.view.AntColonyView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {
    private SDBWallpaperMainActivity menu;

    @Before
    public void setUp() {
        menu = Robolectric.setupActivity(SDBWallpaperMainActivity.class);
    }

    /** Clicks the menu's button with this text, as a user would, and returns what it started. */
    private Intent click(String text) {
        // The buttons are looked up as siblings of the ad view, matching how AppStart finds them.
        ViewGroup buttons = (ViewGroup) menu.findViewById(R.id.wallpapermainactivityadview).getParent();
        for (int i = 0; i < buttons.getChildCount(); i++) {
            View child = buttons.getChildAt(i);
            if (child instanceof Button && text.contentEquals(((Button) child).getText())) {
                // performClick returns true only when a click listener ran, so a button with no
                // handler fails here.
                assertTrue(child.performClick());
                // Returns null when the click started no activity, which the Rate fallback relies
                // on.
                return shadowOf(menu).getNextStartedActivity();
            }
        }
        throw new AssertionError("no button " + text);
    }

    private boolean launchShowsInterstitial() {
        Intent intent = click("Preview");
        assertEquals(ParticleActivity.class.getName(),
                menu.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
        // The log is cleared so that only this launch's output is checked for the interstitial
        // tag.
        ShadowLog.clear();
        // Each Preview launch builds a new ParticleActivity from the intent the click produced.
        Robolectric.buildActivity(ParticleActivity.class, intent).setup();
        return !ShadowLog.getLogsForTag("InterstitialAd").isEmpty();
    }

    @Test
    public void everyFifthFullScreenLaunchShowsAnInterstitial() {
        // Launches 1 to 4 show nothing, launch 5 shows an interstitial and launch 6 does not. The
        // count carries over from one activity to the next within a test.
        for (int launch = 1; launch <= 4; launch++)
            assertFalse("launch " + launch, launchShowsInterstitial());
        assertTrue(launchShowsInterstitial());
        assertFalse(launchShowsInterstitial());
    }

    @Test
    public void settingsButtonOpensTheSettings() {
        Intent intent = click("Settings");
        assertEquals(SettingsActivity.class.getName(),
                menu.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
    }

    @Test
    public void setWallpaperOpensThePickerOnThisWallpaperAndClosesTheMenu() {
        Intent intent = click("Set wallpaper");
        assertEquals(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER, intent.getAction());
        assertEquals(new ComponentName(menu, SDBWallpaperService.class),
                intent.getParcelableExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT));
        // Besides starting the picker, the click finishes the menu.
        assertTrue(menu.isFinishing());
    }

    @Test
    public void rateOpensTheStorePageOrSaysThereIsNoStore() {
        Intent intent = click("Rate");
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("market://details?id=com.gmail.debock.steven.antcolony", intent.getDataString());

        // With activity checks on, starting an intent that no activity resolves throws
        // ActivityNotFoundException, so Rate takes its fallback and starts nothing.
        shadowOf(menu.getApplication()).checkActivities(true);
        assertEquals(null, click("Rate"));
        // The leading space is part of the expected toast text.
        assertEquals(" unable to find market app", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareOpensAChooserWithTheShareText() {
        Intent chooser = click("Share");
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("ant colony live wallpaper"));
    }

    @Test
    public void particleActivityShowsTheChosenEffectFullScreen() {
        // The preference is committed before the activity is built, so the renderer picks
        // Connected on its first frame.
        android.preference.PreferenceManager.getDefaultSharedPreferences(menu).edit()
                .putString("particleMovement", "Connected").commit();
        ParticleActivity activity = Robolectric.setupActivity(ParticleActivity.class);
        AntColonyView view = get(activity, "glView");
        assertNotNull(view.getParent());
        ParticleRenderer renderer = get(view, "renderer");
        // The test calls the renderer's surface and frame callbacks itself, so the particles exist
        // to be inspected.
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, 320, 480);
        renderer.onDrawFrame(null);
        // The simple class name is compared because ConnectedParticles is not imported here.
        assertEquals("ConnectedParticles", get(renderer, "particles").getClass().getSimpleName());
    }
}
