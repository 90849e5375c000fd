/*
 * Hosts SettingsFragment as the whole screen content by replacing android.R.id.content in a single
 * fragment transaction, done on every creation.
 */
package es.tortenor.controldeaccesosataquilla30.ui.settings;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import preferences.SettingsFragment;

public class SettingsActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Display the fragment as the main content.
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction =
                fragmentManager.beginTransaction();
        // Replace rather than add, so any fragment already in the content container is swapped out
        // instead of stacked beneath.
        fragmentTransaction.replace(android.R.id.content,
                new SettingsFragment());
        fragmentTransaction.commit();
    }
}
