/*
 * Hosts the detail screen for one feed. createIntent packs a BinderInfo under the "data" extra,
 * and onCreate reads it back to title the toolbar and hand it to a GeneralFeedDetailFragment
 * placed in the container view. On tablet layouts, window insets become padding so the toolbar
 * clears the status bar and the container clears the navigation bar. The toolbar's navigation
 * button goes through the normal back handling.
 */
package com.belrazo.mepsdk.subscription;

import app.actionitems.BinderInfo;
import app.page.BaseActivity;
import app.res.R;
import app.util.WindowInsetsUtils;

import com.belrazo.binder.ui.util.DialogUtils;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.appbar.MaterialToolbar;

public class GeneralFeedDetailActivity extends BaseActivity {

    private MaterialToolbar toolbar;

    public static Intent createIntent(Context context, BinderInfo data) {
        Intent it = new Intent(context, GeneralFeedDetailActivity.class);
        // A non-activity context such as the Application has no task to start into, so starting an
        // activity from it needs FLAG_ACTIVITY_NEW_TASK; activity contexts keep the default launch
        // behaviour.
        if (context instanceof Application) {
            it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        it.putExtra("data", data);
        return it;
    }

    private void onBackClicked(View v) {
        onBackPressed();
    }

    /**
     * Only the toolbar's top padding and the view's bottom padding are replaced. Start, end and
     * the other vertical padding are read back first so they stay as they were, and the relative
     * getters and setters keep start and end right in right-to-left layouts.
     */
    private void applyInsets(View view, int statusBarSize, int navigationBarSize) {
        int start = ViewCompat.getPaddingStart(toolbar);
        int end = ViewCompat.getPaddingEnd(toolbar);
        int top = statusBarSize;
        int bottom = toolbar.getPaddingBottom();
        ViewCompat.setPaddingRelative(toolbar, start, top, end, bottom);

        start = ViewCompat.getPaddingStart(view);
        end = ViewCompat.getPaddingEnd(view);
        top = view.getPaddingTop();
        ViewCompat.setPaddingRelative(view, start, top, end, navigationBarSize);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_general_feed_detail);
        toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationOnClickListener(v -> onBackClicked(v));

        // Insets are handled only for tablet layouts; on other layouts the padding stays as
        // inflated.
        if (DialogUtils.isTabletLayout()) {
            View v = findViewById(R.id.container);
            WindowInsetsUtils.setInsetsListener(this, (topPadding, bottomPadding) -> applyInsets(v, topPadding, bottomPadding));
        }

        if (getIntent() != null) {
            Intent it = getIntent();

            // 获取feed数据
            BinderInfo data = it.getParcelableExtra("data");
            // A missing extra leaves the toolbar title unchanged, while the fragment below is
            // still created with the null value.
            if (data != null) {
                toolbar.setTitle(data.getName());
            }

            // 配置fragment
            FragmentManager fm = getSupportFragmentManager();
            // On recreation the fragment manager restores the earlier fragment into the container,
            // so a new one is added only when none is found; without this check a second detail
            // fragment would stack on top.
            Fragment f = fm.findFragmentById(R.id.container);
            if (f == null) {
                f = GeneralFeedDetailFragment.newInstance(data);
                FragmentTransaction ts = getSupportFragmentManager().beginTransaction();
                ts.add(R.id.container, f);
                ts.commit();
            }
        }
    }
}
