/*
 * Handles the result of the timeout request sent by ChatStatusView's request button. Success sets
 * its acdTimedOut flag and asks the controller for status 70, the code the view shows as bot in
 * progress; errors are only logged.
 */
package com.belrazo.binder.ui.chat;

import app.interactor.ResultCallback;

import com.belrazo.util.Log;

class ChatTimeoutCallback implements ResultCallback<Void> {
    final ChatStatusView outer;

    ChatTimeoutCallback(ChatStatusView outerStatus) {
        this.outer = outerStatus;
    }

    @Override
    public void onSuccess(Void data) {
            outer.acdTimedOut = true;
            outer.routingController.setStatus(70L);
    }

    @Override
    public void onError2(int errorCode, String msg) {
            Log.e(ChatStatusView.TAG, "errorCode=" + errorCode + " ,message=" + msg);
    }
}
