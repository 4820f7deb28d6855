/*
 * Preference that acts as a button, choosing its action by key on click. The rate key opens this
 * app's store listing through a market URI built from the package name, and shows a toast when no
 * activity can handle it. The share key offers a plain-text message through a chooser. Other keys
 * do nothing.
 */
package com.gmail.debock.steven.antcolony;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.preference.Preference;
import android.util.AttributeSet;
import android.widget.Toast;

public class MyButtonPreference extends Preference {
    /**
     * Kept from construction to start activities and show the toast.
     */
    private Context context;

    public MyButtonPreference(Context context) {
        super(context);
        this.context = context;
    }

    public MyButtonPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    @Override
    protected void onClick() {
        super.onClick();

        String value = getKey();
        if (value.equals("rate")) {
            Uri uri = Uri.parse("market://details?id=" + context.getPackageName());
            Intent rateIntent = new Intent(Intent.ACTION_VIEW, uri);
            try {
                context.startActivity(rateIntent);
            }catch (ActivityNotFoundException e) {
                Toast.makeText(context, " unable to find market app", Toast.LENGTH_LONG).show();
            }
        } else if (value.equals("share")) {
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            String share_text = "A particle based live wallpaper, ant colony live wallpaper: https://play.google.com/store/apps/details?id=com.example.antcolony&hl=en";
            shareIntent.putExtra(Intent.EXTRA_TEXT, share_text);
            shareIntent.setType("text/plain");

            // The chooser lets the user pick the target app for each share.
            context.startActivity(Intent.createChooser(shareIntent, "Share this via"));
        }
    }
}
