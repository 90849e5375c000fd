/*
 * Builds the settings screen from the preferences XML resource; PreferenceFragmentCompat stores
 * the values in the default SharedPreferences.
 */
package preferences;

import android.os.Bundle;

import androidx.preference.PreferenceFragmentCompat;

import es.tortenor.controldeaccesosataquilla30.R;

public class SettingsFragment extends PreferenceFragmentCompat {

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.preferences, rootKey);
    }
}
