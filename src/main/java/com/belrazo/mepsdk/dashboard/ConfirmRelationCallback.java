/*
 * Second step of a call to a relation that has no binder yet. After the relation is confirmed, it
 * queries the user binder for the returned binder id. It then passes itself to
 * QueryBinderCallback, which reads presenter and relation to start the call. A failure shows the
 * call error and hides loading when a view exists.
 */
package com.belrazo.mepsdk.dashboard;

import com.belrazo.util.Log;

import app.model2.UserRelation;

import app.interactor.ResultCallback;

import app.core.InteractorFactory;

class ConfirmRelationCallback implements ResultCallback<String> {
    final/* package */ DashboardPresenter presenter;
    final/* package */ UserRelation relation;

    ConfirmRelationCallback(DashboardPresenter presenter, UserRelation relation) {
        this.presenter = presenter;
        this.relation = relation;
    }

    @Override
    public void onSuccess(String binderId) {
        Log.d("DashboardPresenter", "confirmRelation: onCompleted binderId = {}", binderId);
        InteractorFactory.getInstance().createBinderInteractor().queryUserBinders(binderId, new QueryBinderCallback(this));
    }

    @Override
    public void onError2(int errorCode, String message) {
        Log.w("DashboardPresenter", "confirmRelation: errorCode = {}, message = {}", errorCode, message);
        if (presenter.view != null) {
            presenter.view.showCallError();
            presenter.view.hideLoading();
        }
    }
}
