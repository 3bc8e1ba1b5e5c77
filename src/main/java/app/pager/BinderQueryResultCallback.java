/*
 * Runs once the user binder for a synced id has arrived. It posts an ActionRequest carrying the
 * parent's original id and that binder on the default EventBus. It then calls the presenter's
 * queryBinder again with the synced id and the parent's folder and file. Failures go to the
 * attached view and are keyed by the parent's original id.
 */
package app.pager;

import com.belrazo.util.Log;

import org.greenrobot.eventbus.EventBus;

import app.model.ActionRequest;

import app.model2.UserBinder;

import app.interactor.ResultCallback;

/**
 * <p> A {@link ResultCallback} that will be invoked when the queried binder has been fetched.
 */
class BinderQueryResultCallback implements ResultCallback<UserBinder> {

    final BinderIdCallback parent;
    /**
     * The id the sync returned. The repeat call to queryBinder uses it, while errors are still
     * reported under parent.binderId.
     */
    final String queryId;

    BinderQueryResultCallback(BinderIdCallback parent, String id) {
        this.parent = parent;
        this.queryId = id;
    }

    @Override
    public void onSuccess(UserBinder userBinder) {
        Log.i(PagerPresenter.TAG, "queryBinder: success==" + userBinder);
        final ActionRequest resolved = new ActionRequest(null, parent.binderId, userBinder);
        EventBus.getDefault().post(resolved);
        parent.presenter.queryBinder(queryId, parent.folder, parent.file);
    }

    @Override
    public void onError2(int errorCode, String message) {
        Log.e(PagerPresenter.TAG, "queryBinder: errorCode={}, message={}", errorCode, message);
        if (parent.presenter.view != null) {
            parent.presenter.view.onBinderQueryFailed(parent.binderId, parent.folder, parent.file, errorCode == 3000);
        }
    }
}
