/*
 * Middle step of the anonymous lookup: it takes the string returned by getFlowLink and uses it as
 * the user id in the meet query, or reports the failure to the view.
 */
package app.contacts.view;

import app.interactor.ResultCallback;

import com.belrazo.util.Log;

class AnonymousUserCallback implements ResultCallback<String> {
    final AnonymousJoinTask task;

    AnonymousUserCallback(AnonymousJoinTask anonymousJoinTask) {
        this.task = anonymousJoinTask;
    }

    @Override
    public void onSuccess(String userId) {
        // binderInteractor is assigned in MeetJoinPresenter.attachView, so the presenter must have
        // been attached before this runs.
        this.task.presenter.binderInteractor.queryMeetByKey(this.task.meetId, userId, this.task.meetPwd, new AnonymousMeetQueryCallback(this));
    }

    @Override
    public void onError2(int errorCode, String msg) {
        // On this failure no meet query is made.
        Log.e("InfoInputBeforeJoinMeetingPresenter", "getAnonymousUser(), errorCode={}, msg={}", Integer.valueOf(errorCode), msg);
        if (this.task.presenter.view != null) {
            this.task.presenter.view.hideProgress();
            this.task.presenter.view.onLoadMeetingFailed(errorCode);
        }
    }
}
