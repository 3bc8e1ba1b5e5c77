package com.belrazo.mepsdk.transaction;

import android.content.Context;
import android.content.Intent;

import app.binder.transaction.TransactionPagerFragment;
import com.belrazo.binder.ui.common.Navigator;

/**
 * The list of the user's transactions (the dashboard's attachment row opens it): the stack screen
 * that shows TransactionPagerFragment.
 */
public final class TransactionListActivity {

    private TransactionListActivity() {
    }

    public static Intent createIntent(Context context) {
        Intent intent = new Intent(context, Navigator.getActivityClass(8));
        intent.putExtra("primary_fragment_clazz", TransactionPagerFragment.class.getName());
        return intent;
    }
}
