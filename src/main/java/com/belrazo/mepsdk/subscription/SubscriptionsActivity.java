/*
 * A plain host screen for subscriptions. createIntent builds the launch intent, and onCreate
 * installs the toolbar as the action bar with an up arrow and the Subscriptions title, sending its
 * navigation button to the normal back handling.
 */
package com.belrazo.mepsdk.subscription;

import app.page.BaseActivity;
import app.res.R;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

public class SubscriptionsActivity extends BaseActivity {
    private Toolbar toolbar;

    public static Intent createIntent(Context context) {
        Intent it = new Intent(context, SubscriptionsActivity.class);
        if (context instanceof Application) {
            it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        return it;
    }

    private void onBackClicked(View v) {
        onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_subscriptions);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Title display is turned off and then on again two lines later, so in the end the title
        // is shown.
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);

        // 配置工具栏标题
        setTitle(R.string.Subscriptions);

        toolbar.setNavigationOnClickListener(v -> onBackClicked(v));
    }
}
