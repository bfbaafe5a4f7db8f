/*
 * Shows the settings screen by placing the preference fragment of the same simple name in the
 * activity's content view; the fully qualified name tells it apart from this activity.
 */
package com.cyvilor.earthquakeapp.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * Hosts the preference fragment fragment.Settings.
 */
public class Settings extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only on a fresh start: after recreation the fragment manager restores the fragment
        // itself, and replacing it again would discard that restored instance.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new com.cyvilor.earthquakeapp.fragment.Settings())
                    .commit();
        }
    }
}
