/*
 * Hosts the presence editor: on first creation it adds an EditPresenceFragment, using the
 * launching intent's extras as its arguments, and sends back presses to that fragment.
 */
package com.belrazo.mepsdk.profile.presence;

import app.page.BaseActivity;

import app.res.R;

import app.presence.EditPresenceFragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.core.view.WindowCompat;
import androidx.fragment.app.Fragment;

public class EditPresenceActivity extends BaseActivity {
    /**
     * Tag shared by onCreate, which adds the fragment under it, and onBackPressed, which looks it
     * up.
     */
    private static final String TAG_EDIT_PRESENCE = "EditPresenceActivity";

    /**
     * The position travels as the fragment_index extra and reaches the fragment as part of its
     * arguments in onCreate.
     */
    public static void startAtFragment(Context context, int position) {
        Intent intent = new Intent(context, EditPresenceActivity.class);
        intent.putExtra("fragment_index", position);
        context.startActivity(intent);
    }

    @Override
    public void onBackPressed() {
        // super is never called, so back navigation is left to the fragment's goBack; if no tagged
        // fragment is found, a back press does nothing.
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(TAG_EDIT_PRESENCE);
        if (fragment instanceof EditPresenceFragment) {
            ((EditPresenceFragment)fragment).goBack();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lets the content draw behind the system bars.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        setContentView(R.layout.profile_edit_presence_activity);
        // After recreation the fragment manager restores the tagged fragment itself, so adding
        // another here would stack a duplicate.
        if (savedInstanceState != null) {
            return;
        }
        Fragment fragment = new EditPresenceFragment();
        if (getIntent() != null) {
            fragment.setArguments(getIntent().getExtras());
        }

        getSupportFragmentManager()
                .beginTransaction()
                .add(R.id.fragment_container, fragment, TAG_EDIT_PRESENCE)
                .commit();
    }
}
