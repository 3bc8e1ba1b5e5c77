/*
 * Handles the result of confirming a relation before an audio call. On success it looks up the
 * user binder for the returned id and hands the result to QueryBinderCallback, which starts the
 * call. On failure it shows a call error and hides progress on the presenter's view, if one is
 * attached.
 */
package app.actionitems;

import com.belrazo.util.Log;

import app.core.InteractorFactory;
import app.interactor.ResultCallback;
import app.model2.UserBinder;
import app.model2.UserRelation;

class ConfirmRelationCallback implements ResultCallback<String> {
    final RelationListPresenter outer;
    final UserRelation relation;

    ConfirmRelationCallback(final RelationListPresenter outer, final UserRelation relation) {
        this.outer = outer;
        this.relation = relation;
    }

    @Override
    public void onSuccess(final String id) {
        Log.d(RelationListPresenter.TAG, "confirmRelation: onCompleted binderId = {}", id);

        final InteractorFactory factory =
                InteractorFactory.getInstance();
        ResultCallback<UserBinder> callback =
                new QueryBinderCallback(this);
        // The id returned by the confirmation is used as the binder id to look up; outer and
        // relation travel on through this callback to QueryBinderCallback.
        factory.createBinderInteractor().queryUserBinders(id, callback);
    }

    @Override
    public void onError2(int errorCode, String errorMessage) {
        Log.w(RelationListPresenter.TAG, "confirmRelation: errorCode = {}, message = {}", errorCode, errorMessage);

        // The view may have been detached while the request was in flight, so it is checked before
        // use.
        if (null != this.outer.view) {
            this.outer.view.showCallError();
            this.outer.view.hideProgress();
        }
    }
}
