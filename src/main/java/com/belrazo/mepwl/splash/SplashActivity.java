package com.belrazo.mepwl.splash;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.belrazo.mepwl.onboarding.OnBoardingActivity;

/**
 * Starts the app as its launcher does: the onboarding screen, which signs the user in or shows the
 * main window. Opened by screens (a tapped notification) that need the app's start first.
 */
public class SplashActivity extends Activity {

    public static Intent createIntent(Context context) {
        Intent intent = new Intent(context, SplashActivity.class);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startActivity(new Intent(this, OnBoardingActivity.class));
        finish();
    }
}
