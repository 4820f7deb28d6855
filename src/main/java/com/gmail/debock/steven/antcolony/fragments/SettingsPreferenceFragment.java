/*
 * Shows the settings from R.xml.settings and enables or disables preferences according to the
 * stored particleMovement value. updatePreferenceStates reads that value each time it runs, so
 * calling it again applies the states again. It needs the preference hierarchy to be inflated
 * first: findPreference would otherwise return null, and the unguarded setShouldDisableView calls
 * would throw a NullPointerException. onCreate keeps that order.
 */
package com.gmail.debock.steven.antcolony.fragments;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;

import com.gmail.debock.steven.antcolony.R;

public class SettingsPreferenceFragment extends PreferenceFragment {

    public void updatePreferenceStates() {
        Preference particleShapePreference;
        Preference particleTouchEnabledPreference;
        Preference particleColorStartRandomizationPreference;
        Preference particleColorEndPreference;
        Preference particleColorEndRandomizationPreference;
        Preference backgroundColorIntPreference;
        Preference particleNumberAmountPreference;
        Preference particleSizePreference;
        Preference particleSizeRandomizationPreference;
        Preference particleSpeedRandomizationPercentagePreference;
        Preference particleLifeTimePreference;
        Preference particleLifeTimeRandomizationPreference;
        final SharedPreferences sharedPreferences = getPreferenceManager().getSharedPreferences();
        // A missing value defaults to "Flaming", which falls into the final else branch below.
        final String particleMovementType = sharedPreferences.getString("particleMovement", "Flaming");
        particleShapePreference = findPreference("particleShape");
        particleTouchEnabledPreference = findPreference("particleTouchEnabled");
        particleColorStartRandomizationPreference = findPreference("particleColorStartRandomization");
        particleColorEndPreference = findPreference("particleColorEnd");
        particleColorEndRandomizationPreference = findPreference("particleColorEndRandomization");
        backgroundColorIntPreference = findPreference("backgroundColorInt");
        particleNumberAmountPreference = findPreference("particleNumberPercentage");
        particleSizePreference = findPreference("particleSizePercentage");
        particleSizeRandomizationPreference = findPreference("particleSizeRandomizationPercentage");
        particleSpeedRandomizationPercentagePreference = findPreference("particleSpeedRandomizationPercentage");
        particleLifeTimePreference = findPreference("particleLifeTime");
        particleLifeTimeRandomizationPreference = findPreference("particleLifeTimeRandomization");
        PreferenceCategory configuration = (PreferenceCategory) findPreference("configuration");

        // Whenever the speed randomization preference is present, it is removed from the
        // configuration category. After removal it is no longer found, so the guard keeps a
        // repeated call harmless.
        if (particleSpeedRandomizationPercentagePreference != null) {
            configuration.removePreference(particleSpeedRandomizationPercentagePreference);
        }

        // With this flag, a disabled preference also renders its view as disabled instead of only
        // ignoring input.
        particleShapePreference.setShouldDisableView(true);
        particleTouchEnabledPreference.setShouldDisableView(true);
        particleColorStartRandomizationPreference.setShouldDisableView(true);
        particleColorEndPreference.setShouldDisableView(true);
        particleColorEndRandomizationPreference.setShouldDisableView(true);
        backgroundColorIntPreference.setShouldDisableView(true);
        particleNumberAmountPreference.setShouldDisableView(true);
        particleSizePreference.setShouldDisableView(true);
        particleSizeRandomizationPreference.setShouldDisableView(true);
        particleLifeTimePreference.setShouldDisableView(true);
        particleLifeTimeRandomizationPreference.setShouldDisableView(true);

        // There are three cases. "Standard" enables all eleven preferences. "Connected" enables
        // three: start color randomization, particle number and size. Any other value, including
        // the default "Flaming", enables only background color and size.
        if (particleMovementType.equals("Standard")) {
            particleShapePreference.setEnabled(true);
            particleTouchEnabledPreference.setEnabled(true);
            particleColorStartRandomizationPreference.setEnabled(true);
            particleColorEndPreference.setEnabled(true);
            particleColorEndRandomizationPreference.setEnabled(true);
            backgroundColorIntPreference.setEnabled(true);
            particleNumberAmountPreference.setEnabled(true);
            particleSizePreference.setEnabled(true);
            particleSizeRandomizationPreference.setEnabled(true);
            particleLifeTimePreference.setEnabled(true);
            particleLifeTimeRandomizationPreference.setEnabled(true);
        } else {
            // Within the first seven preferences, only start color randomization and particle
            // number stay on for "Connected".
            if (particleMovementType.equals("Connected")) {
                particleShapePreference.setEnabled(false);
                particleTouchEnabledPreference.setEnabled(false);
                particleColorStartRandomizationPreference.setEnabled(true);
                particleColorEndPreference.setEnabled(false);
                particleColorEndRandomizationPreference.setEnabled(false);
                backgroundColorIntPreference.setEnabled(false);
                particleNumberAmountPreference.setEnabled(true);
            } else {
                particleShapePreference.setEnabled(false);
                particleTouchEnabledPreference.setEnabled(false);
                particleColorStartRandomizationPreference.setEnabled(false);
                particleColorEndPreference.setEnabled(false);
                particleColorEndRandomizationPreference.setEnabled(false);
                backgroundColorIntPreference.setEnabled(true);
                particleNumberAmountPreference.setEnabled(false);
            }

            // This tail is shared by every non-Standard type: size stays on while size
            // randomization and both lifetime settings are turned off.
            particleSizePreference.setEnabled(true);
            particleSizeRandomizationPreference.setEnabled(false);
            particleLifeTimePreference.setEnabled(false);
            particleLifeTimeRandomizationPreference.setEnabled(false);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The preferences must be inflated before updatePreferenceStates looks them up.
        addPreferencesFromResource(R.xml.settings);
        // Enable or disable the preferences depending on the movement type.
        updatePreferenceStates();
    }
}
