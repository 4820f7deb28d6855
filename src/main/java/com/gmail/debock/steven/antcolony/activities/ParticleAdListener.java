package com.gmail.debock.steven.antcolony.activities;

import com.google.android.gms.ads.AdListener;

/**
 * This class listens for ad events of the interstitialAd and shows the interstitialAd when notified.
 */
class ParticleAdListener extends AdListener {
    final ParticleActivity activity;

    ParticleAdListener(final ParticleActivity activity) {
        this.activity = activity;
    }

    /**
     * Shows the activity's interstitial whenever an ad has loaded. The interstitial must already
     * be assigned by then.
     */
    @Override
    public void onAdLoaded() {
        super.onAdLoaded();
        activity.interstitialAd.show();
    }
}
