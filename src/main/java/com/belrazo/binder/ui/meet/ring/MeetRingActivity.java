package com.belrazo.binder.ui.meet.ring;

import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;

import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.vo.UserBinderVO;

import app.binder2.MepCoreManager;
import app.interactor.ResultCallback;
import app.meet.call.CallActivity;
import app.meet.call.CallPresenterImpl;
import app.model2.BoardCollaborator;
import app.model2.UserBinder;
import notification.NotificationHelper;
import parcel.ParcelUtils;

/**
 * The screen that rings for a meet the user is called into (Navigator.navigateToRing): the meet
 * comes in the intent ("UserBinderVO"), its host is the caller, and CallPresenterImpl does the work:
 * accepting joins the meet, declining sets the user's answer, a reply message is sent to the host.
 */
public class MeetRingActivity extends CallActivity {

    private UserBinder meet;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Parcelable wrapped = getIntent().getParcelableExtra("UserBinderVO");
        UserBinderVO meetVO = wrapped == null ? null : ParcelUtils.unwrap(wrapped);
        meet = meetVO == null ? new UserBinder() : meetVO.toUserBinder();
        // a meet of another account comes as its board's ids (Navigator.navigateToRingWithAccount)
        Parcelable board = getIntent().getParcelableExtra("MeetBinderObjectVO");
        if (board != null) {
            com.belrazo.binder.ui.vo.EntityVO boardVO = ParcelUtils.unwrap(board);
            String meetKey = new app.model2.MeetingEntity(boardVO.getObjectId()).getStringProperty("meet_session_key");
            // the user's binder of that meet, as the ring screen reads a meet
            new app.interactor.UserBindersInteractorImpl().queryMeet(meetKey, new ResultCallback<UserBinder>() {
                @Override
                public void onSuccess(UserBinder userBinder) {
                    if (userBinder != null) {
                        meet.setObjectId(userBinder.getObjectId());
                        meet.setId(userBinder.getId());
                    }
                }

                @Override
                public void onError2(int errorCode, String message) {
                }
            });
        }
        presenter = new CallPresenterImpl();
        presenter.initialize(meet);
        super.onCreate(savedInstanceState);
        presenter.attachView(this);
    }

    /** The meet rings the user: a call coming in, from its host (the caller shown). */
    @Override
    protected boolean isIncoming() {
        return true;
    }

    @Override
    protected boolean isAlreadyInMeet() {
        return LiveMeetManager.isCurrentMeet(getMeetId());
    }

    @Override
    protected boolean hasMeetPermission() {
        return MepCoreManager.getInstance().getNotificationManager().isCallNowEnabled();
    }

    /** A reply message goes to the host; the close item declines at once. */
    @Override
    protected void sendReply(String text, boolean dismiss) {
        if (dismiss) {
            presenter.setMuted(true);
        } else {
            presenter.onCallStateUpdated(text, false);
        }
    }

    @Override
    protected void declineCall(View view) {
        NotificationHelper.getInstance().meetRingHandled(getMeetId());
        presenter.setMuted(true);
    }

    @Override
    protected void acceptCall(View view) {
        NotificationHelper.getInstance().meetRingHandled(getMeetId());
        presenter.onMeetingNameUpdated(getMeetId());
    }

    /** The caller ended the meet while it rang. */
    @Override
    public void onMeetEnded() {
        NotificationHelper.getInstance().meetCanceled(getMeetId());
        super.onMeetEnded();
    }

    @Override
    public void onDestroy() {
        NotificationHelper.getInstance().meetRingEnded(getMeetId());
        super.onDestroy();
    }

    @Override
    protected void checkHasOneOneChat(ResultCallback<Boolean> resultCallback) {
        resultCallback.onSuccess(presenter.isOneOneChat(getCallerMember()));
    }

    @Override
    protected String getMeetId() {
        return meet.getMeetSessionKey();
    }

    @Override
    protected String getCallerName() {
        BoardCollaborator caller = getCallerMember();
        return caller == null ? null : caller.getDisplayName();
    }

    @Override
    protected BoardCollaborator getCallerMember() {
        return meet.getBoard();
    }
}
