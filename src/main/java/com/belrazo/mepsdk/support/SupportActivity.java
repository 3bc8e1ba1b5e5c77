package com.belrazo.mepsdk.support;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentManager;

import app.account.SupportFragment;
import app.page.BaseActivity;
import app.res.R;

/** Hosts SupportFragment, the screen that offers to email the org's support. */
public class SupportActivity extends BaseActivity {

    /** fromChat tells that the screen was opened from a conversation's settings. */
    public static void start(Activity from, boolean fromChat) {
        Intent intent = new Intent(from, SupportActivity.class);
        intent.putExtra("from_chat", fromChat);
        from.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.contact_us_act);
        FragmentManager fm = getSupportFragmentManager();
        if (fm.findFragmentById(R.id.content) == null) {
            fm.beginTransaction().add(R.id.content, new SupportFragment(), "SupportFragment").commit();
        }
    }
}
