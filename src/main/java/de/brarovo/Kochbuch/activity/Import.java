package de.brarovo.Kochbuch.activity;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import dialogs.ImportDialog;

/**
 * Opens a recipe file handed over by another app: shows ImportDialog for it, which finishes this
 * activity when it closes.
 */
public class Import extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null && getIntent().getData() != null)
            ImportDialog.newInstance(getIntent().getData()).show(getSupportFragmentManager(), "import");
        else if (savedInstanceState == null)
            finish();
    }
}
