/*
 * Ends a reassign request. On success it clears the activity's reassignMember and shows a
 * confirmation snackbar. On failure it shows the same retry dialog that ReassignRequestCallback
 * uses.
 */
package com.belrazo.mepsdk.domain;

import app.res.R;

import app.media2.SnackbarUtils;

import app.interactor.ResultCallback;

class ReassignResultCallback implements ResultCallback<Void> {

    final ReassignRequestCallback requestCallback;

    ReassignResultCallback(ReassignRequestCallback requestCallback) {
        this.requestCallback = requestCallback;
    }

    @Override
    public void onSuccess(Void ignored) {
        // Clearing the member makes onReassignResult ignore any later pick result until
        // startReassign runs again.
        requestCallback.activity.reassignMember = null;
        SnackbarUtils.showSnackbarFromResId(
                requestCallback.activity.findViewById(R.id.id_fragment_content),
                R.string.reassign_success,
                -1);
    }

    @Override
    public void onError2(int errorCode, String errorMessage) {
        requestCallback.showReassignError(errorCode == 3000);
    }
}
