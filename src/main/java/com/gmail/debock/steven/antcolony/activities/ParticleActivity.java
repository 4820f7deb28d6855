/*
 * Runs the particle simulation full screen in an OpenGL surface view and requests an interstitial
 * ad only when the launching intent asks for one. onCreate builds the view and creates the
 * interstitial with a ParticleAdListener, which shows the ad once it has loaded. onPause and
 * onResume forward to the view so its render thread stops and restarts with the activity.
 */
package com.gmail.debock.steven.antcolony.activities;

import android.app.Activity;
import android.os.Bundle;

import com.gmail.debock.steven.antcolony.view.AntColonyView;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

public class ParticleActivity extends Activity {

    private AntColonyView glView;
    InterstitialAd interstitialAd;


    /**
     * Called only after onCreate has assigned interstitialAd; loading starts the listener chain
     * that ends in show().
     */
    private void loadAdRequest() {
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice("208DCB1AB2519AAF1392E0E79E49D54F")
                .addTestDevice("D61832BA072223D85B402332ABAB88E6")
                .addTestDevice("4EEAC8070EED880B71DF2C8987BB805A")
                .addTestDevice("0488394E9CB8E966DD02A33A0581D372")
                .addTestDevice("084627376C1DF2A58BA042B90ED64AA2")
                .build();
        interstitialAd.loadAd(adRequest);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Create GLSurfaceView
        glView = new AntColonyView(this);
        setContentView(glView);

        // A missing extra reads as false, so no ad is requested; the main menu sets it true on
        // every fifth launch.
        boolean showInterstitial = getIntent().getBooleanExtra("booleanShowInterstitial", false);

        // Create the InterstitialAd and set the adUnitId
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId("YOUR_INTERSTITIAL_AD_UNIT_ID");
        // Create an ad listener to listen for ad events
        interstitialAd.setAdListener(new ParticleAdListener(this));

        if (showInterstitial) {
            loadAdRequest();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        glView.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        glView.onResume();
    }
}
