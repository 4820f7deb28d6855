/*
 * Main menu: shows a banner ad and offers click handlers, each taking the clicked View, that open
 * the store page, a share chooser, the particle simulation, the settings screen or the live
 * wallpaper picker. The banner loads in onCreate and is paused, resumed and destroyed with the
 * activity. startParticleActivity keeps a launch counter in the default shared preferences and
 * asks the particle activity for an interstitial on every fifth launch.
 */
package com.gmail.debock.steven.antcolony.activities;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Toast;

import com.gmail.debock.steven.antcolony.R;
import com.gmail.debock.steven.antcolony.SDBWallpaperService;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

public class SDBWallpaperMainActivity extends Activity {

    private AdView adView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sdb_wallpaper_main_activity_layout);

        // The ads SDK is initialized before the banner request is loaded below.
        MobileAds.initialize(this, "YOUR_ADMOB_APP_ID");

        adView = (AdView) findViewById(R.id.wallpapermainactivityadview);

        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice("208DCB1AB2519AAF1392E0E79E49D54F")
                .addTestDevice("4EEAC8070EED880B71DF2C8987BB805A")
                .addTestDevice("0488394E9CB8E966DD02A33A0581D372")
                .addTestDevice("084627376C1DF2A58BA042B90ED64AA2")
                .build();
        adView.loadAd(adRequest);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The field is cleared after destroy, so a repeated call does nothing.
        if (null != adView) {
            adView.destroy();
            adView = null;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (null != adView) {
            adView.pause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (null != adView) {
            adView.resume();
        }
    }

    public void rateApp(View view) {
        // The market scheme is handled by a store app; if none is installed, startActivity throws
        // ActivityNotFoundException and a toast is shown instead.
        Uri uri = Uri.parse("market://details?id=" + this.getPackageName());
        Intent intent = new Intent(android.content.Intent.ACTION_VIEW, uri);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException anfex) {
            // in case the market app isn't on the device
            Toast toast = Toast.makeText(this, " unable to find market app", Toast.LENGTH_LONG);
            toast.show();
        }
    }

    public void shareApp(View view) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_TEXT, "A particle based live wallpaper, ant colony live wallpaper: https://play.google.com/store/apps/details?id=com.example.antcolony&hl=en");
        intent.setType("text/plain");
        // The chooser lets the user pick any app that accepts plain text, rather than a remembered
        // default.
        startActivity(Intent.createChooser(intent, "Share this via"));

    }

    /**
     * A missing counter reads as 0. Worked example: stored values 0 to 3 become 1 to 4 with no ad;
     * on the fifth call 4 becomes 5, which meets the threshold, so the flag is set and 0 is
     * stored. commit writes synchronously, so the new count is saved before the particle activity
     * starts.
     */
    public void startParticleActivity(View view) {
        // Check if we've started the particle simulator a total of 5 times to see if we have to show an interstitial ad.
        boolean showInterstitial = false;
        SharedPreferences defaultSP = PreferenceManager.getDefaultSharedPreferences(this);
        int currentValue = defaultSP.getInt("NUMBEROFTIMESFULLSCREENBEFOREINTERSTITIAL", 0);
        SharedPreferences.Editor editor = defaultSP.edit();
        currentValue++;
        if (currentValue >= 5) {
            showInterstitial = true;
            currentValue = 0;
        }
        editor.putInt("NUMBEROFTIMESFULLSCREENBEFOREINTERSTITIAL", currentValue);
        editor.commit();

        Intent intent = new Intent();
        intent.putExtra("booleanShowInterstitial", showInterstitial);
        // The activity is addressed by action string rather than by class, so it resolves through
        // whichever activity declares that action.
        intent.setAction("com.example.antcolony.activities.LAUNCH_PARTICLE_ACTIVITY");
        startActivity(intent);
    }

    public void startSettingsActivity(View view) {
        Intent intent = new Intent();
        intent.setAction("com.example.antcolony.activities.LAUNCH_SETTINGS_ACTIVITY");
        startActivity(intent);
    }

    public void startWallpaper(View view) {
        Intent intent = new Intent();
        // From API 16 the system preview of this app's wallpaper service opens directly; older
        // versions only offer the general live wallpaper chooser.
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
            intent.setAction(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER);
            intent.putExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT, new ComponentName(this, SDBWallpaperService.class));
        } else {
            intent.setAction(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER);
        }
        startActivity(intent);
        // The menu closes after handing off to the wallpaper picker.
        finish();
    }
}
