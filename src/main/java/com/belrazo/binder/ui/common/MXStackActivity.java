package com.belrazo.binder.ui.common;

import android.os.Bundle;
import android.view.WindowManager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.page.BaseActivity;
import app.res.R;

/**
 * A screen that shows a stack of fragments. The first one is named by the intent's
 * "primary_fragment_clazz" extra and gets the "primary_fragment_args" bundle; pushFragment shows
 * the next one over it, and, where the stack is enabled, back returns to the one before.
 */
public class MXStackActivity extends BaseActivity {

    public static final String PRIMARY_FRAGMENT_TAG = "fragment_tag_primary";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (isEditorActivity()) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
        setContentView(R.layout.activity_content_container);
        String className = getIntent().getStringExtra("primary_fragment_clazz");
        if (savedInstanceState == null && className != null) {
            Fragment fragment = getSupportFragmentManager().getFragmentFactory()
                    .instantiate(getClassLoader(), className);
            fragment.setArguments(getIntent().getBundleExtra("primary_fragment_args"));
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.content_fragment_container, fragment, PRIMARY_FRAGMENT_TAG)
                    .commitNow();
        }
    }

    /** Screens whose fragments stack up on back return true. */
    protected boolean isStackEnabled() {
        return false;
    }

    /** Screens that edit text return true: the window then resizes for the keyboard. */
    protected boolean isEditorActivity() {
        return false;
    }

    public Fragment getFragmentByTag(String tag) {
        return getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** Shows the fragment over the current one, kept on the back stack where the stack is enabled. */
    public void pushFragment(Fragment fragment, String tag) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction()
                .replace(R.id.content_fragment_container, fragment, tag);
        if (isStackEnabled()) {
            transaction.addToBackStack(tag);
        }
        transaction.commitAllowingStateLoss();
    }

    /** Returns to the fragment before, or closes the screen at the first one. */
    public void popFragment() {
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStack();
        } else {
            finish();
        }
    }

    /** The same as popFragment. */
    public void navigateBack() {
        popFragment();
    }
}
