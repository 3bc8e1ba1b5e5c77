/*
 * Carries a picked contact's chooser result and user through user verification for
 * SelectSignersFragment. On success it adds the contact with addSigner, and on error it shows the
 * permission dialog, choosing the admin variant when the code is 3000.
 */
package app.signature;

import app.interactor.ResultCallback;
import app.model2.User;

import androidx.activity.result.ActivityResult;

/**
 * Continues adding a picked contact once it has been verified.
 */
class ContactCallback implements ResultCallback<Boolean> {
    final ActivityResult result;
    final User user;
    final SelectSignersFragment fragment;

    ContactCallback(SelectSignersFragment fragment, ActivityResult result, User user) {
        this.fragment = fragment;
        this.result = result;
        this.user = user;
    }

    @Override
    public void onSuccess(Boolean result) {
        fragment.addSigner(this.result, this.user);
    }

    @Override
    public void onError2(int errorCode, String errorMessage) {
        fragment.setPermissionError(errorCode == 3000);
    }
}
