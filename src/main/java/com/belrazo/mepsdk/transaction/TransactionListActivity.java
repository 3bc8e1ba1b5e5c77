/*
 * Builds the launch intent, hosts a single TransactionListFragment in the content view and acts as
 * that fragment's action listener, either finishing the screen or passing the chosen filter rules
 * back into the list.
 */
package com.belrazo.mepsdk.transaction;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import java.util.List;

import app.filter.FilterRule;
import app.page.BaseActivity;
import app.transactionlist.TransactionListFragment;

/**
 * The user's transactions, as the home screen opens them: a screen that holds the transaction
 * list; the list's close item closes it, and its send item applies the selected filters.
 */
public class TransactionListActivity extends BaseActivity implements TransactionListFragment.TransactionActionListener {

    public static Intent createIntent(Context context) {
        Intent intent = new Intent(context, TransactionListActivity.class);
        // Starting an activity from a context that is not an Activity, such as the application
        // context, needs a new task.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }

    private TransactionListFragment list;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After recreation the fragment manager restores the fragment under its tag, so a new one
        // is added only when none is found; the listener is set on every create, found or new, so
        // the list reports to the current activity.
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(TransactionListFragment.TAG);
        if (fragment == null) {
            fragment = new TransactionListFragment();
            // commitNow attaches the fragment at once, so the cast and setListener below act on an
            // added fragment.
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, fragment, TransactionListFragment.TAG)
                    .commitNow();
        }
        list = (TransactionListFragment) fragment;
        list.setListener(this);
    }

    @Override
    public void onSendSelected(List<FilterRule> selected) {
        list.setSelectedItems(selected);
    }

    @Override
    public void onClose() {
        finish();
    }
}
