/*
 * Change listener that ties settings edits to a ParticleRenderer: every change raises the
 * renderer's needsRefresh flag, so the next frame rebuilds the effect. When
 * SettingsActivity.instance is set and the key equals particleMovement ignoring case, it also
 * looks up the settings fragment by tag and tells it to update its preference states.
 */
package com.gmail.debock.steven.antcolony;

import android.content.SharedPreferences;

import com.gmail.debock.steven.antcolony.activities.SettingsActivity;
import com.gmail.debock.steven.antcolony.fragments.SettingsPreferenceFragment;

class PreferenceListener implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Renderer whose flag this listener sets and whose context and preferences it reads.
     */
    final ParticleRenderer renderer;

    PreferenceListener(ParticleRenderer renderer) {
        this.renderer = renderer;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        renderer.needsRefresh = true;
        if (SettingsActivity.instance != null) {
            SettingsPreferenceFragment spf = (SettingsPreferenceFragment) SettingsActivity.instance.getFragmentManager().findFragmentByTag("FRAGMENT_TAG_SETTINGSFRAGMENT");

            if (key.equalsIgnoreCase("ParticleMovement"))
                spf.updatePreferenceStates();
        }

        // Build the key of the currently selected particle setting.
        if (renderer.context != null && key.equalsIgnoreCase("ParticleMovement")) {

            switch (key) {
                case "particleMovement":
                    key += "_" + renderer.prefs.getString("particleMovement", "Standard");
                    break;
                case "particleShape":
                    key += "_" + renderer.prefs.getString("particleShape", "Circle");
                    break;
                default:
                    return;
            }
        }
    }
}
