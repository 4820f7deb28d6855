// Stand-in for the ads SDK's interstitial: loadAd tells the listener at once that the ad loaded,
// and show() only logs that it was shown. Nothing is fetched or displayed.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public class InterstitialAd {
    private static final String TAG = "InterstitialAd";

    private String adUnitId;
    private AdListener listener;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdRequest request) {
        if (listener != null)
            listener.onAdLoaded();
    }

    public void show() {
        Log.i(TAG, "Interstitial shown: " + adUnitId);
    }
}
