/*
 * Second step of the confirm-then-call chain: it receives the user binder found for the confirmed
 * relation and passes it, with the relation kept by ConfirmRelationCallback, to
 * RelationListPresenter.doStartAudioCall. A failed lookup shows a call error and hides progress if
 * a view is attached.
 */
package app.actionitems;

import com.belrazo.util.Log;

import app.interactor.ResultCallback;
import app.model2.UserBinder;

class QueryBinderCallback implements ResultCallback<UserBinder> {
    final ConfirmRelationCallback outer;

    QueryBinderCallback(final ConfirmRelationCallback outer) {
        this.outer = outer;
    }

    @Override
    public void onSuccess(UserBinder userBinder) {
        Log.d(RelationListPresenter.TAG, "queryBinder() onCompleted, userBinder={}", userBinder);
        this.outer.outer.doStartAudioCall(userBinder, this.outer.relation);
    }

    @Override
    public void onError2(int errorCode, String errorMessage) {
        Log.w(RelationListPresenter.TAG, "queryBinder() onError, errorCode={}, message={}", errorCode, errorMessage);

        if (null != this.outer.outer.view) {
            this.outer.outer.view.showCallError();
            this.outer.outer.view.hideProgress();
        }
    }
}
