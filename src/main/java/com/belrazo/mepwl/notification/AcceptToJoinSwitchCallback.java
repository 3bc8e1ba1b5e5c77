/*
 * Completes an accept-to-join request after a successful account switch by joining the meet stored
 * in the originating `AcceptToJoinAccountCallback`. On failure it only logs the error code and
 * message.
 */
package com.belrazo.mepwl.notification;

import app.interactor.ResultCallback;

import com.belrazo.util.Log;

class AcceptToJoinSwitchCallback implements ResultCallback<Void> {
    private static final String TAG = "MEPNotificationActivity";

    final AcceptToJoinAccountCallback accountCallback;

    AcceptToJoinSwitchCallback(AcceptToJoinAccountCallback accountCallback) {
        this.accountCallback = accountCallback;
    }

    @Override
    public void onSuccess(Void result) {
        AcceptToJoinAccountCallback c = accountCallback;
        MEPNotificationActivity.acceptToJoin(c.meetId, c.userId);
    }

    @Override
    public void onError2(int errorCode, String errorMessage) {
        Log.e(TAG, "switchAccount: errorCode={}, message={}", errorCode, errorMessage);
    }
}
