/*
 * First step after syncLocalBoard starts a local board sync: the response string is used as the
 * query for queryUserBinders, whose result goes to a BinderQueryCallback that reads this object's
 * kind and presenter. A failed sync shows the view's error when a view is attached.
 */
package app.conversation;

import app.core.InteractorFactory;
import app.interactor.ResultCallback;
import app.model.ActionRequest;

import com.belrazo.util.Log;

class BoardSyncCallback implements ResultCallback<String> {
    private static final String TAG = "ChatContract.Presenter";
    final ActionRequest.ActionKind kind;
    final ChatPresenter presenter;

    BoardSyncCallback(ChatPresenter presenter, ActionRequest.ActionKind actionKind) {
        this.presenter = presenter;
        this.kind = actionKind;
    }

    @Override
    public void onSuccess(String s) {
        Log.i(TAG, "syncLocalBoard: response={}", s);
        InteractorFactory.getInstance().createBinderInteractor().queryUserBinders(s, new BinderQueryCallback(this));

    }

    @Override
    public void onError2(int errorCode, String message) {
        Log.e(TAG, "syncLocalBoard: errorCode={}, message={}", errorCode, message);
        //show error message!
        if (presenter.view != null) {
            presenter.view.showError();
        }
    }
}
