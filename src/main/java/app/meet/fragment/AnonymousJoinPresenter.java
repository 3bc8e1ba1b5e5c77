/*
 * Presenter for the pre-join screen that joins through LiveMeetManager by one of three routes. The
 * routes are a scheduled meet by the binder's session key, an audio call built from the binder,
 * and an anonymous join by session code and credentials. After a successful join it applies the
 * mute and video flags, then reports to the attached MeetView, and every callback checks that a
 * view is still attached. attachView starts a main-looper poll of the meet status, which
 * detachView and cleanup stop, so initialize or setSessionCode should come first to give the poll
 * its key. The auto-mute choice is stored per user in SharedPreferences.
 */
package app.meet.fragment;

import app.res.R;
import android.content.Context;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.util.DialogUtils;
import com.belrazo.util.Log;

import app.model2.UserBinder;

import app.interactor.MyProfileInteractorImpl;
import app.interactor.ResultCallback;

import app.core.UserModel;

import app.meet3.MeetParticipant;
import app.callback.BooleanCallback;
import app.interactor.AppContext;
import app.call.CallManager;
import app.meet.MeetServiceOptions.MeetOptions;
import app.meet.MeetRoleChecker;
import calls.CallListener;

public class AnonymousJoinPresenter implements MeetPresenter {
    public static final String TAG = "o0";
    /**
     * Binder set by initialize. It may be null for anonymous joins, and the poll then falls back
     * to meetId.
     */
    private UserBinder meetInfo;
    /**
     * Null while no screen is attached. Callbacks that arrive then are dropped.
     */
    private MeetView view = null;
    /**
     * Session code from setSessionCode, used by the poll only when meetInfo is null.
     */
    private String meetId;
    // Polls the meet status every 5 seconds until it reports 0
    private final Handler pollHandler = new Handler(Looper.getMainLooper()) {

        // Queries by the binder's session key when one is set, otherwise by the session code.
        // Results and errors reschedule the poll only while a view is attached. A 0 result stops
        // polling and reports the timeout to the attached view.
        public void handleMessage(Message message) {
            super.handleMessage(message);
            LiveMeetManager.getInstance().getMeetInfo(meetInfo != null ? meetInfo.getMeetSessionKey() : meetId, new ResultCallback<Integer>() {
                public void onSuccess(Integer o) {
                    int intValue = o.intValue();
                    // After notifying the view, any queued poll messages are removed too, so a
                    // repeated attachView cannot leave a second poll running.
                    if (intValue == 0 && view != null) {
                        view.onAutoJoinTimeout();
                        pollHandler.removeCallbacksAndMessages(null);
                        return;
                    }
                    if (view != null) {
                        pollHandler.sendEmptyMessageDelayed(0, 5000);
                    }
                }

                public void onError2(int i, String str) {
                    if (view != null) {
                        pollHandler.sendEmptyMessageDelayed(0, 5000);
                    }
                }
            });
        }
    };
    /**
     * Null when the current user has no id, and then auto-mute reads return false and writes are
     * dropped.
     */
    private final SharedPreferences prefs;

    /**
     * The preference file is named after the user, for example user id "42" gives "user_cfg_42".
     * The constructor is package-private, so only code in this package creates presenters.
     */
    AnonymousJoinPresenter() {
        String userId = MyProfileInteractorImpl.getInstance().getCurrentUser().getUserId();
        if (!TextUtils.isEmpty(userId)) {
            this.prefs = AppContext.getAppContext().getSharedPreferences("user_cfg_" + userId, Context.MODE_PRIVATE);
            return;
        }
        this.prefs = null;
    }

    /**
     * A null audioMuted sets hasMute false and leaves the meet's mute state alone, while any
     * non-null value is applied. An attendee whose role does not allow video always gets video
     * off, for example attendee, not allowed, videoOn true gives videoOn false. Other roles get
     * videoOn as given.
     */
    private static void applyMeetOptions(Boolean audioMuted, boolean videoOn) {
        MeetOptions.Builder builder = new MeetOptions.Builder();
        if (audioMuted == null) {
            builder.hasMute = false;
        } else {
            builder.hasMute = true;
            builder.audioMuted = audioMuted;
        }
        if (!LiveMeetManager.getInstance().isAttendee() || MeetRoleChecker.isAttendeeVideoAllowed()) {
            builder.videoOn = videoOn;
        } else {
            builder.videoOn = false;
        }
        LiveMeetManager.getInstance().setMeetFlags(builder);
    }

    private void showProgress() {
        if (this.view != null) {
            this.view.showProgress();
        }
    }

    private void hideProgress() {
        if (this.view != null) {
            this.view.hideProgress();
        }
    }

    /**
     * Does nothing when a meet is already in progress. meetInfo must be set, since it is
     * dereferenced. An empty session key also does nothing, with no progress and no callback.
     */
    public void startScheduledMeet(@Nullable final Boolean audioMuted, final boolean videoOn) {
        if (LiveMeetManager.isMeetInProgress()) {
            Log.w(TAG, "startScheduledMeet(), meet already started!");
            return;
        }
        Log.d(TAG, "joinMeet meetId" + meetInfo.getMeetSessionKey());
        if (!TextUtils.isEmpty(this.meetInfo.getMeetSessionKey())) {
            showProgress();
            LiveMeetManager.getInstance().joinMeet(this.meetInfo.getMeetSessionKey(), new LiveMeetManager.MeetJoinListener() {
                public void onJoinFailed(int i, String str) {
                    if (view != null) {
                        hideProgress();
                        view.onJoinError(i, str);
                    }
                }

                public void onJoined(String str) {
                    // The options are applied before the view navigates away, so the new meet
                    // screen starts with the chosen mute and video state.
                    applyMeetOptions(audioMuted, videoOn);
                    if (view != null) {
                        view.onJoinFinished(str);
                        hideProgress();
                    }
                }

                public void onStateChanged(LiveMeetManager.PersonalRoomState personalRoomState) {
                }
            }, (MeetOptions) null);
        }
    }

    /**
     * Defaults to false when there is no stored value or no user id.
     */
    public boolean isAutoMute() {
        SharedPreferences sharedPreferences = this.prefs;
        if (sharedPreferences != null) {
            return sharedPreferences.getBoolean("auto_mute", false);
        }
        return false;
    }

    public void initialize(UserBinder userBinder) {
        this.meetInfo = userBinder;
    }

    /**
     * Refuses to join during a system phone call and only shows an error in that case. On success
     * the call is registered with CallManager and the options are applied before the view is told.
     * The view receives the binder's board wrapped as a UserModel under "call_peer_user".
     */
    public void joinAudio(@Nullable final Boolean audioMuted, final boolean videoOn) {
        if (DialogUtils.isInPhoneCall(AppContext.getAppContext())) {
            Log.w(TAG, "joinMeet: in system phone call, cannot start/join call");
            MeetView meetView = this.view;
            if (meetView != null) {
                meetView.showError(AppContext.getResourceString(R.string.phone_call_in_progress));
                return;
            }
            return;
        }
        showProgress();
        final MeetParticipant meetParticipant = new MeetParticipant(this.meetInfo);
        LiveMeetManager.getInstance().joinAudioCall(meetParticipant, new BooleanCallback<CallListener>() {
            public void onSuccess(CallListener callListener) {
                Log.i(AnonymousJoinPresenter.TAG, "joinAudioCall: completed");
                CallManager.getInstance().setCurrentCall(callListener);
                applyMeetOptions(audioMuted, videoOn);
                hideProgress();
                Bundle bundle = new Bundle();
                bundle.putParcelable("call_peer_user", new UserModel(meetInfo.getBoard()));
                if (view != null) {
                    view.onJoinSuccess(meetParticipant, bundle);
                }
            }

            public void onError(int i, String str) {
                Log.e(AnonymousJoinPresenter.TAG, "joinAudioCall: errorCode={}, errorMsg={}", Integer.valueOf(i), str);
                hideProgress();
                if (view != null) {
                    view.onJoinError(i, str);
                }
            }
        });
    }

    /**
     * Each call queues one immediate poll. The poll reschedules itself every 5 seconds while a
     * view is attached.
     */
    public void attachView(MeetView meetView) {
        this.view = meetView;
        this.pollHandler.sendEmptyMessage(0);
    }

    public void setSessionCode(String sessionCode) {
        this.meetId = sessionCode;
    }

    /**
     * Clearing the view first means any in-flight poll result finds no view and does not
     * reschedule.
     */
    public void detachView() {
        this.view = null;
        this.pollHandler.removeCallbacksAndMessages((Object) null);
    }

    public void onViewAttached() {
    }

    /**
     * Stops polling but keeps the view attached.
     */
    public void cleanup() {
        this.pollHandler.removeCallbacksAndMessages((Object) null);
    }

    /**
     * Unlike the other routes, this one does not call showProgress, although its callbacks hide
     * progress. The manager receives the name before the email, the reverse of this method's
     * parameter order.
     */
    public void joinAnonymously(@Nullable String email, @Nullable String name, @Nullable String password, String sessionCode, final Boolean audioMuted, final boolean videoOn) {
        LiveMeetManager.getInstance().joinAnonymousMeet(sessionCode, name, email, password, new LiveMeetManager.MeetJoinListener() {
            public void onJoinFailed(int i, String str) {
                if (view != null) {
                    view.hideProgress();
                    view.onJoinError(i, str);
                }
            }

            public void onJoined(String str) {
                applyMeetOptions(audioMuted, videoOn);
                if (view != null) {
                    view.onJoinFinished(str);
                    view.hideProgress();
                }
            }

            public void onStateChanged(LiveMeetManager.PersonalRoomState personalRoomState) {
            }
        });
    }

    /**
     * apply() writes asynchronously, and the value is read back by isAutoMute, which onViewCreated
     * uses to seed the mute toggle.
     */
    public void setAutoMute(boolean autoMute) {
        SharedPreferences sharedPreferences = this.prefs;
        if (sharedPreferences != null) {
            sharedPreferences.edit().putBoolean("auto_mute", autoMute).apply();
        }
    }
}
