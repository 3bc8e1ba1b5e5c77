package com.belrazo.binder.ui.pageview.sign.stamp;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Shows the stamp picker (SelectStampFragment); the picker sets this activity's result, with the
 * stamp's path under "extra_arg_stamp_path", and finishes it.
 */
public class StampActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, SelectStampFragment.Companion.newInstance())
                    .commit();
        }
    }
}
