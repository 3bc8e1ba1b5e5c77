/*
 * Shows one of two pages under a toolbar, chosen by the integer "type" extra written by the
 * private buildIntent: the actions overview or the home files list. onCreate adds the matching
 * fragment to fragment_container only if that kind is not already there. The toolbar's navigation
 * button and the home menu item both leave the page.
 */
package com.belrazo.mepsdk.overview;

import app.page.BaseActivity;

import app.res.R;

import app.action.ActionsOverviewFragment;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.MaterialToolbar;

import app.binder.files.HomeFilesFragment;

/**
 * Overview page
 */

public class OverviewActivity extends BaseActivity {

    private MaterialToolbar toolbar;

    private static Intent buildIntent(Context context, @OverviewType int type) {

        Intent intent = new Intent(context, OverviewActivity.class);
        // A context that is not an Activity needs FLAG_ACTIVITY_NEW_TASK to start an activity.
        if (context instanceof Application) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        intent.putExtra("type", type);
        return intent;
    }

    public static Intent newIntentForOverviewPage(Context context) {
        return buildIntent(context, OverviewType.OVERVIEW);
    }

    public static Intent newIntentForHomePage(Context context) {
        return buildIntent(context, OverviewType.HOME);
    }

    private void onNavigationClicked(View v) {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.mepsdk_activity_overview);

        Intent intent = getIntent();
        if (intent == null) {
            finish();
            return;
        }

        toolbar = findViewById(R.id.tb_actions_overview);
        setSupportActionBar(toolbar);
        // A navigation click finishes directly, while the home menu item in onOptionsItemSelected
        // goes through onBackPressed.
        toolbar.setNavigationOnClickListener(v1 -> onNavigationClicked(v1));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);

        AppBarLayout abl = findViewById(R.id.abl_actions_overview);

        // A missing extra gives -1, which matches neither case, so no fragment is added and the
        // container stays empty.
        @OverviewType int type = intent.getIntExtra("type", -1);
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment fragment = fragmentManager.findFragmentById(R.id.fragment_container);
        switch (type) {
            case OverviewType.OVERVIEW:
                // On recreation the manager has already restored the fragment in the container,
                // and this check keeps a second copy from being added.
                if (!(fragment instanceof ActionsOverviewFragment)) {
                    // Points the app bar's lift-on-scroll at the view with id
                    // scroll_actions_overview; the home case uses rv_binders instead.
                    abl.setLiftOnScrollTargetViewId(R.id.scroll_actions_overview);
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("arg_is_from_overview", true);
                    ActionsOverviewFragment fragment1 = new ActionsOverviewFragment();
                    fragment1.setArguments(bundle);
                    fragmentManager.beginTransaction()
                            .add(R.id.fragment_container, fragment1)
                            .commit();
                }
                break;
            case OverviewType.HOME:
                if (!(fragment instanceof HomeFilesFragment)) {
                    abl.setLiftOnScrollTargetViewId(R.id.rv_binders);
                    HomeFilesFragment fragment1 = new HomeFilesFragment();
                    fragmentManager.beginTransaction()
                            .add(R.id.fragment_container, fragment1)
                            .commit();
                }
                break;
            default:
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (android.R.id.home == item.getItemId()) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Holds the two page constants and serves as the annotation on the type parameter and local.
     * HOME is 0 and OVERVIEW is 1, so the default of -1 matches neither.
     */
    private @interface OverviewType {
        int HOME = 0;
        int OVERVIEW = 1;
    }
}
