package com.belrazo.mepsdk.subscription;

import app.actionitems.BinderInfo;
import app.page.BaseActivity;
import app.res.R;
import app.util.InsetsHelper;
import app.util.WindowInsetsHelper;

import com.belrazo.binder.ui.util.DialogUtils;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.core.view.W_2;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.appbar.MaterialToolbar;

public class GeneralFeedDetailActivity extends BaseActivity {

    private MaterialToolbar toolbar;

    public static Intent createIntent(Context context, BinderInfo data) {
        Intent it = new Intent(context, GeneralFeedDetailActivity.class);
        if (context instanceof Application) {
            it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        it.putExtra("data", data);
        return it;
    }

    private void onBackClicked(View v) {
        onBackPressed();
    }

    private void applyInsets(View view, int statusBarSize, int navigationBarSize) {
        int start = W_2.c(toolbar);
        int end = W_2.d(toolbar);
        int top = statusBarSize;
        int bottom = W_2.b(toolbar);
        InsetsHelper.apply(toolbar, start, top, end, bottom);

        start = W_2.c(view);
        end = W_2.d(view);
        top = W_2.e(view);
        InsetsHelper.apply(view, start, top, end, navigationBarSize);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_general_feed_detail);
        toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationOnClickListener(v -> onBackClicked(v));

        if (DialogUtils.isTablet()) {
            View v = findViewById(R.id.container);
            WindowInsetsHelper.setInsetsListener(this, (topPadding, bottomPadding) -> applyInsets(v, topPadding, bottomPadding));
        }

        if (getIntent() != null) {
            Intent it = getIntent();

            // 获取feed数据
            BinderInfo data = it.getParcelableExtra("data");
            if (data != null) {
                toolbar.setTitle(data.getName());
            }

            // 配置fragment
            FragmentManager fm = getSupportFragmentManager();
            Fragment f = fm.k0(R.id.container);
            if (f == null) {
                f = GeneralFeedDetailFragment.newInstance(data);
                FragmentTransaction ts = getSupportFragmentManager().q();
                ts.b(R.id.container, f);
                ts.j();
            }
        }
    }
}
