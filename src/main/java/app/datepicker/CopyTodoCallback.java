package app.datepicker;

import app.interactor.ResultCallback;
import app.media2.PostActivityUtil;
import app.model2.Todo;
import app.model2.UserBinder;

import com.belrazo.util.Log;

class CopyTodoCallback implements ResultCallback<Todo> {
    /**
     * Package-visible so MoveTodoCallback can reach the presenter and the target binder through
     * this object.
     */
    final TodoDetailPresenter presenter;
    final UserBinder binder;

    CopyTodoCallback(TodoDetailPresenter presenter, UserBinder targetBinder) {
        this.presenter = presenter;
        this.binder = targetBinder;
    }

    @Override
    public void onSuccess(Todo response) {
        Log.i(TodoDetailPresenter.TAG, "copyTodo: success");
        if (presenter.isMove) {
            presenter.interactor.refresh(new MoveTodoCallback(this));
        } else {
            PostActivityUtil.logTodoCopied(presenter.binderObject.getUserBoard(), binder, presenter.baseObject);
            // Progress is hidden even when no view is attached, so the spinner state stays
            // consistent after detach.
            presenter.hideProgress();
            if (presenter.view != null) {
                presenter.view.onTodoCopied();
            }
        }
    }

    @Override
    public void onError2(int errorCode, String message) {
        Log.e(TodoDetailPresenter.TAG, "copyTodo: errorCode = {}, message = {}", errorCode, message);
        presenter.hideProgress();
        presenter.showError(message);
    }
}
