/*
 * Final step of the anonymous lookup: it reaches the presenter through userCallback.task and
 * reports the query result to the presenter's view, hiding the progress indicator on both success
 * and failure.
 */
package app.contacts.view;

import app.interactor.ResultCallback;
import app.model2.UserBinder;

import com.belrazo.util.Log;

class AnonymousMeetQueryCallback implements ResultCallback<UserBinder> {
    final AnonymousUserCallback userCallback;

    AnonymousMeetQueryCallback(AnonymousUserCallback anonymousUserCallback) {
        this.userCallback = anonymousUserCallback;
    }

    @Override
    public void onSuccess(UserBinder meet) {
        Log.d("InfoInputBeforeJoinMeetingPresenter", "queryMeetAnonymous() onCompleted");
        // The view is checked when the result arrives, so a result that comes in after the view is
        // gone is logged and dropped.
        if (this.userCallback.task.presenter.view != null) {
            this.userCallback.task.presenter.view.hideProgress();
            this.userCallback.task.presenter.view.onMeetingLoaded(meet);
        }
    }

    @Override
    public void onError2(int errorCode, String msg) {
        Log.e("InfoInputBeforeJoinMeetingPresenter", "queryMeetAnonymous(), errorCode={}, msg={}", Integer.valueOf(errorCode), msg);
        // Errors are logged even when no view is attached.
        if (this.userCallback.task.presenter.view != null) {
            this.userCallback.task.presenter.view.hideProgress();
            this.userCallback.task.presenter.view.onLoadMeetingFailed(errorCode);
        }
    }
}
