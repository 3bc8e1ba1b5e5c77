package com.belrazo.mepsdk.account;

import android.os.Bundle;

import app.interactor.ResultCallback;
import app.model2.AccountEntity;
import app.page.BaseActivity;
import app.res.R;
import com.belrazo.binder.ui.util.DialogUtils;

/**
 * Asks the user to confirm deleting their account, then deletes the current account; the screen
 * closes on cancel, on success, and after an error has been shown.
 */
public class DeleteAccountActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DialogUtils.showAlertDialog(this, R.string.delete_account_title, R.string.delete_account_message,
                R.string.delete, (dialog, which) -> deleteAccount(), R.string.cancel, (dialog, which) -> finish(), false);
    }

    private void deleteAccount() {
        AccountEntity account = AccountManager.getInstance().getCurrentAccount();
        if (account == null) {
            finish();
            return;
        }
        AccountManager.getInstance().deleteAccount2(account, new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                finish();
            }

            @Override
            public void onError2(int errorCode, String message) {
                DialogUtils.showErrorDialog(DeleteAccountActivity.this, (dialog, which) -> finish());
            }
        });
    }
}
