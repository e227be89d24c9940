package com.peltatro.anpr.activity;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.peltatro.anprservice.oem.R;

/**
 * Edits the AnprSettings keys in the default shared preferences; the running service picks each
 * change up through the AnprSettings preference listener.
 */
public class AnprSettingsActivity extends PreferenceActivity {

    /**
     * addPreviewsFromResource is deprecated on PreferenceActivity, hence the suppression; the
     * whole screen is built from the anpr_preferences XML.
     */
    @Override
    @SuppressWarnings("deprecation")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.anpr_preferences);
    }
}
