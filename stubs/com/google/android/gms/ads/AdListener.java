// Stand-in for the ads SDK's listener: onAdLoaded() is the call that an ad has loaded.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }
}
