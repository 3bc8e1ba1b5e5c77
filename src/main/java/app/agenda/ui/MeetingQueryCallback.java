/*
 * Final step of the local-board sync path. When the binder query returns, it posts a
 * MEET_SCHEDULED ActionRequest on the default EventBus, carrying the original binder's board id
 * and the returned binder. It then calls the presenter's showDetails again with the stored meeting
 * info, contacts and collaborators, but with the fresh binder. On failure it only logs and hides
 * progress.
 */
package app.agenda.ui;

import app.model.ActionRequest;

import org.greenrobot.eventbus.EventBus;

import com.belrazo.util.Log;

import app.model2.UserBinder;

import app.interactor.ResultCallback;

class MeetingQueryCallback implements ResultCallback<UserBinder> {

    final BoardSyncCallback boardSyncCallback;

    MeetingQueryCallback(BoardSyncCallback callback) {
        this.boardSyncCallback = callback;
    }

    @Override
    public void onSuccess(UserBinder binder) {
        // The presenter's scheduling flag is still true from the sync, so the showDetails call
        // below skips a second sync and takes the scheduling branch, which clears the flag.
        Log.i(MeetingSchedulePresenter.TAG, "queryBinder: success");
        //post a MEET_SCHEDULED event for the synced binder.
        ActionRequest actionRequest = new ActionRequest(ActionRequest.ActionKind.MEET_SCHEDULED, this.boardSyncCallback.binder.getBoardId(), binder);
        // The event uses the board id of the binder passed to the sync, not one read from the
        // query result.
        EventBus.getDefault().post(actionRequest);
        //continue creating the meet once the binder is synced.
        this.boardSyncCallback.presenter.showDetails(this.boardSyncCallback.meetInfo, this.boardSyncCallback.contacts, binder, this.boardSyncCallback.collaborators);
    }

    @Override
    public void onError2(int errorCode, String errorMsg) {
        Log.e(MeetingSchedulePresenter.TAG, "queryBinder: errorCode={}, message={}", errorCode, errorMsg);
        // The view is null after detachView, so nothing is shown then.
        if (this.boardSyncCallback.presenter.view != null) {
            this.boardSyncCallback.presenter.view.hideProgress();
        }
    }
}
