/*
 * Final step of the relation-confirm call chain. It takes the queried binder and the confirmed
 * relation, reached through the wrapped ConfirmRelationCallback, and passes them to
 * startAudioCallForPeer. On failure it shows the call error and hides loading if a view is
 * attached.
 */
package com.belrazo.mepsdk.dashboard;

import com.belrazo.util.Log;

import app.model2.UserBinder;

import app.interactor.ResultCallback;

class QueryBinderCallback implements ResultCallback<UserBinder> {
    final/* package */ ConfirmRelationCallback confirmCallback;

    QueryBinderCallback(ConfirmRelationCallback confirmCallback) {
        this.confirmCallback = confirmCallback;
    }

    @Override
    public void onSuccess(UserBinder userBinder) {
        Log.d("DashboardPresenter", "queryBinder() onCompleted, userBinder={}", userBinder);
        // From here, startAudioCallForPeer applies its usual board check and meet service choice.
        confirmCallback.presenter.startAudioCallForPeer(userBinder, confirmCallback.relation);
    }

    @Override
    public void onError2(int errorCode, String message) {
        Log.w("DashboardPresenter", "queryBinder() onError, errorCode={}, message={}", errorCode, message);
        if (confirmCallback.presenter.view != null) {
            confirmCallback.presenter.view.showCallError();
            confirmCallback.presenter.view.hideLoading();
        }
    }
}
