/*
 * Activity that fills its content area with the sync settings fragment and shows the action bar up
 * arrow.
 */
package de.brarovo.Kochbuch.activity;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.recipe.ui.SyncSettingsFragment;

public class Preferences extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        // replace puts in a new fragment on every onCreate, including recreation after rotation.
        fragmentTransaction.replace(android.R.id.content, new SyncSettingsFragment()).commit();

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }
}
