package com.gmail.debock.steven.antcolony.activities;

import android.app.Activity;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.gmail.debock.steven.antcolony.R;
import com.gmail.debock.steven.antcolony.fragments.AdMobFragment;
import com.gmail.debock.steven.antcolony.fragments.OpenGLFragment;
import com.gmail.debock.steven.antcolony.fragments.SettingsPreferenceFragment;

/**
 * The class representing the activity that shows the preferenceFragment to edit the settings.
 *
 * <p>
 * The SettingsActivity contains the preference fragment used for editing the settings, it also contains the fragment
 * for showing admob ads.
 * </p>
 */
public class SettingsActivity extends Activity {
    /**
     * Holds the activity only while it is in the foreground. It is set in onResume and cleared in
     * onPause.
     */
    public static SettingsActivity instance = null;
    private static final String FRAGMENT_TAG_ADMOBFRAGMENT = "FRAGMENT_TAG_ADMOBFRAGMENT";
    private static final String FRAGMENT_TAG_SETTINGSFRAGMENT = "FRAGMENT_TAG_SETTINGSFRAGMENT";
    private static final String FRAGMENT_TAG_OPENGLFRAGMENT = "FRAGMENT_TAG_OPENGLFRAGMENT";
    private static final String TAG = "SettingsActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.v(TAG, "onCreate called");
        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);

        // Read once per onCreate, so later connectivity changes don't alter the ad area's
        // visibility.
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

        setContentView(R.layout.settings_activity_layout);

        // On recreation the fragment manager restores the three tagged fragments itself. Adding
        // them again would duplicate them.
        if (null == savedInstanceState) {
            // Load the AdMobFragment if this is the first time opening the Activity
            getFragmentManager().beginTransaction()
                    .add(R.id.SettingsActivityAdmobFragment, new AdMobFragment(), FRAGMENT_TAG_ADMOBFRAGMENT).commit();
            // Load the OpenGLFragment if this is the first time opening the Activity
            getFragmentManager().beginTransaction()
                    .add(R.id.SettingsActivityOpenGLFragment, new OpenGLFragment(), FRAGMENT_TAG_OPENGLFRAGMENT).commit();
            // Load the SettingsPreferenceFragment if this is the first time opening the Activity
            getFragmentManager().beginTransaction()
                    .add(R.id.SettingsActivitySettingsFragment, new SettingsPreferenceFragment(), FRAGMENT_TAG_SETTINGSFRAGMENT).commit();
        }
        // Without an active connection the ad container is set to GONE, so it takes no space in
        // the layout.
        if (activeNetwork != null && activeNetwork.isConnected()) {
            findViewById(R.id.SettingsActivityAdmobFragment).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.SettingsActivityAdmobFragment).setVisibility(View.GONE);
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        SettingsActivity.instance = null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        SettingsActivity.instance = this;
    }
}
