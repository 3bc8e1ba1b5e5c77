package app.contacts.view;

import app.res.MEPError;

import com.belrazo.util.Log;

import app.callback.BooleanCallback;

/**
 * Result of MeetLinkJoinTask. It reads presenter.view when the result arrives, so
 * with no view attached a failure is neither shown nor logged.
 */
class JoinResultCallback implements BooleanCallback<Void> {
    final MeetJoinPresenter presenter;

    JoinResultCallback(MeetJoinPresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public void onSuccess(Void data) {
        Log.d("InfoInputBeforeJoinMeetingPresenter", "onMeetJoined");
        if (this.presenter.view != null) {
            this.presenter.view.hideProgress();
            this.presenter.view.closePage();
        }
    }

    @Override
    public void onError(int errorCode, String msg) {
        if (this.presenter.view != null) {
            this.presenter.view.hideProgress();
            Log.w("InfoInputBeforeJoinMeetingPresenter", "onMeetJoinFailed(), errCode={}, errMsg={}", Integer.valueOf(errorCode), msg);
            // Code 4 shows the general error message; any code not matched here goes to showError.
            if (errorCode == MEPError.MEPIncorrectMeetPasswordError.getCode()) {
                this.presenter.view.showPasswordError();
            } else if (errorCode == MEPError.MEPMeetLockedError.getCode()) {
                this.presenter.view.showNoticeDialog();
            } else if (errorCode != 4) {
                this.presenter.view.showError(errorCode, msg);
            } else {
                this.presenter.view.showErrorMessage();
            }
        }
    }
}
