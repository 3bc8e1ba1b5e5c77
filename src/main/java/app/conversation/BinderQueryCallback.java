/*
 * Last step after a local board sync: the fetched user binder is posted on the default EventBus as
 * an ActionRequest with the saved action kind, and a failed query shows the view's error when a
 * view is attached.
 */
package app.conversation;

import org.greenrobot.eventbus.EventBus;

import app.interactor.ResultCallback;
import app.model.ActionRequest;
import app.model2.UserBinder;

import com.belrazo.util.Log;

class BinderQueryCallback implements ResultCallback<UserBinder> {
    private static final String TAG = "ChatContract.Presenter";
    final BoardSyncCallback boardSync;

    BinderQueryCallback(BoardSyncCallback boardSync) {
        this.boardSync = boardSync;
    }

    @Override
    public void onSuccess(UserBinder userBinder) {
        Log.i(TAG, "queryBinder: success");
        // The board id is read from the presenter's binderObject when the result arrives, not when
        // the query started.
        ActionRequest request = new ActionRequest(boardSync.kind,
                boardSync.presenter.binderObject.getId(), userBinder);
        EventBus.getDefault().post(request);
    }

    @Override
    public void onError2(int errorCode, String message) {
        Log.e(TAG, "queryBinder: errorCode={}, message={}", errorCode, message);
        if (boardSync.presenter.view != null) {
            boardSync.presenter.view.showError();
        }
    }
}
