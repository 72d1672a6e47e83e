package de.normezo;

import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

/** Rechner-Einstellungen: eigener Tarif (nur für Premium-Nutzer) und die Version der App. */
@SuppressWarnings("deprecation")
public class CalculatorSettingsActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);

        // Den eigenen Tarif dürfen nur Premium-Nutzer setzen
        findPreference(getString(R.string.useowntariffkey)).setEnabled(getIntent().getBooleanExtra("PREMIUM", false));

        // Die von der MainActivity gespeicherte Version anzeigen
        findPreference(getString(R.string.versionkey)).setSummary(
                PreferenceManager.getDefaultSharedPreferences(this).getString(getString(R.string.versionkey), ""));
    }
}
