/*
 * Hosts a single banner ad. onCreateView inflates the layout, finds the AdView and starts a load
 * each time the view is created. The other lifecycle callbacks forward pause, resume and destroy
 * to the banner. onDestroy also clears the field, so the null checks turn later calls into no-ops.
 */
package com.gmail.debock.steven.antcolony.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.gmail.debock.steven.antcolony.R;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

/**
 * A fragment containing only the admob advertisements.
 * <p/>
 * Its responsibilities are to load and show admob advertisements on the UI.
 */
public class AdMobFragment extends Fragment {

    private AdView adView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        View rootView = inflater.inflate(R.layout.admob_fragment_layout, container, false);
        adView = (AdView) rootView.findViewById(R.id.AdMobFragment);

        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice("208DCB1AB2519AAF1392E0E79E49D54F")
                .addTestDevice("4EEAC8070EED880B71DF2C8987BB805A")
                .addTestDevice("0488394E9CB8E966DD02A33A0581D372")
                .addTestDevice("084627376C1DF2A58BA042B90ED64AA2")
                .build();
        // The request is built fresh on each view creation, so recreating the view loads a new ad.
        adView.loadAd(adRequest);
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (null != adView) {
            adView.destroy();
            adView = null;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (null != adView) {
            adView.pause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (null != adView) {
            adView.resume();
        }
    }
}
