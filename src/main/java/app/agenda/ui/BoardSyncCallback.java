/*
 * Resumes a meeting schedule once a local board has synced. On success it logs the returned board
 * id and queries the user binders for that id, passing itself to a MeetingQueryCallback. On
 * failure it logs and hides the presenter's progress if a view is still attached. The fields hold
 * the presenter's showDetails arguments across both asynchronous steps.
 */
package app.agenda.ui;

import com.belrazo.util.Log;

import app.contact.MeetInfo;

import java.util.List;

import app.model2.UserBinder;

import app.core.InteractorFactory;

import app.interactor.ResultCallback;

class BoardSyncCallback implements ResultCallback<String> {

    /**
     * Package-visible and final so MeetingQueryCallback can read these after the query returns.
     */
    final UserBinder binder;
    final List collaborators;
    final List contacts;
    final MeetingSchedulePresenter presenter;
    final MeetInfo meetInfo;

    BoardSyncCallback(MeetingSchedulePresenter meetingSchedulePresenter, UserBinder binder, MeetInfo meetInfo, List contacts, List collaborators) {
        this.presenter = meetingSchedulePresenter;
        this.binder = binder;
        this.meetInfo = meetInfo;
        this.contacts = contacts;
        this.collaborators = collaborators;
    }

    @Override
    public void onSuccess(String boardId) {
        Log.i(MeetingSchedulePresenter.TAG, "syncLocalBoard: response={}", boardId);
        // The next callback gets this object so it can reach the stored meeting info, contacts and
        // collaborators.
        InteractorFactory.getInstance().createBinderInteractor().queryUserBinders(boardId, new MeetingQueryCallback(this));
    }

    @Override
    public void onError2(int errorCode, String errorMsg) {
        Log.e(MeetingSchedulePresenter.TAG, "syncLocalBoard: errorCode={}, message={}", errorCode, errorMsg);
        // The view is null once detached, so progress is hidden only while a screen exists.
        if (this.presenter.view != null) {
            this.presenter.view.hideProgress();
        }
    }
}
