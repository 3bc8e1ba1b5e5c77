/*
 * Completes the move branch after CopyTodoCallback calls the presenter's interactor.refresh. It
 * holds no state of its own and reads the presenter and target binder through the wrapped
 * CopyTodoCallback. It logs the forward activity, hides progress, and tells an attached view to
 * reload and react to the move.
 */
package app.datepicker;

import app.interactor.ResultCallback;
import app.media2.PostActivityUtil;
import app.model2.Todo;

import com.belrazo.util.Log;

class MoveTodoCallback implements ResultCallback<Void> {
    final CopyTodoCallback copyCallback;

    MoveTodoCallback(CopyTodoCallback callback) {
        this.copyCallback = callback;
    }

    @Override
    public void onSuccess(Void response) {
        Log.i(TodoDetailPresenter.TAG, "onCompleted called with: response = {}", response);
        PostActivityUtil.logTodoForwarded(copyCallback.presenter.binderObject.getUserBoard(), copyCallback.binder, (Todo) copyCallback.presenter.baseObject);
        copyCallback.presenter.hideProgress();
        // Progress is hidden before this check, so a detached view still leaves no progress
        // showing.
        if (copyCallback.presenter.view != null) {
            copyCallback.presenter.view.refreshTodo();
            copyCallback.presenter.view.onTodoMoved();
        }
    }

    @Override
    public void onError2(int errorCode, String message) {
        Log.e(TodoDetailPresenter.TAG, "onError called with: errorCode = {}, message = {}", errorCode, message);
        copyCallback.presenter.hideProgress();
        copyCallback.presenter.showError(message);
    }
}
