/*
 * Runs the screen of a one-to-one call on top of the shared meet fragment. At creation it takes
 * the current call and its peer from CallManager, falling back to the peer in the arguments, and
 * hands the call to a LiveMeetPresenterImpl. When the view is built it shows either the chat panel
 * or the call panel. Call-state changes set the status text, the ringtone and the closing of the
 * screen. Meanwhile onResume and onSessionReady keep message 1004 queued one second ahead, so the
 * elapsed time can be redrawn from connectedTimeMillis.
 */
package app.call;

import callstate.CallState;

import app.res.R;

import android.os.Bundle;
import android.os.Message;
import android.text.format.DateUtils;
import android.view.View;

import feed.FeedContract;

import calls.CallListener;

import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.meet.LiveMeetPresenterImpl;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.meetsdk.Roster;
import com.belrazo.util.Log;

import app.interactor.AppContext;

import app.media2.FragmentDialogs;

import app.meet.fragment.AbsMeetFragment;

import app.user.ChatFileContract;

import app.meet.MeetRoleChecker;

import java.util.List;

public class CallFragment extends AbsMeetFragment {
    private static final String TAG = "a";
    private FeedContract callSession;

    private ChatFileContract getPeerUser() {
        if (getArguments() == null) return null;
        return super.getArguments().getParcelable("call_peer_user");
    }

    /**
     * True only when CallManager holds a call and that call reports CallState.CONNECTED; with no
     * current call it is false.
     */
    private boolean isCallConnected() {
        CallListener callListener = CallManager.getInstance().getCurrentCall();
        return callListener != null && callListener.getState() == CallState.CONNECTED;
    }

    @Override
    public void showChatPanel() {
        super.showChatPanel();
        stopRingtoneAndRipple();
    }

    @Override
    protected void finishMeetActivity() {
        // While LiveMeetManager reports an active call the activity stays open, so leaving the
        // meet view does not close a call that is still running.
        if (!LiveMeetManager.getInstance().isCallActive()) {
            super.finishActivity();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without an initialized AppContext it skips both the call lookup and the presenter setup,
        // leaving callSession null; onViewCreated guards meetController against null.
        if (!AppContext.isInitialized()) return;

        CallListener callListener = CallManager.getInstance().getCurrentCall();
        if (callListener != null) {
            callSession = callListener.getSession();
            contextMenuHelper = callListener.getPeer();
            if (contextMenuHelper == null) {
                contextMenuHelper = getPeerUser();
            }
        }
        // The presenter is built even when CallManager has no current call, in which case it
        // receives null.
        meetController = new LiveMeetPresenterImpl(callListener);
        meetController.onCreate(null);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        // Only when a call session exists, the start time is reloaded from LiveMeetManager so the
        // count runs from the meet start, and message 1004 is queued one second later.
        if (mainHandler != null && callSession != null) {
            connectedTimeMillis = LiveMeetManager.getInstance().getMeetStartTime();
            Message message = mainHandler.obtainMessage(1004, 1004, 0);
            mainHandler.sendMessageDelayed(message, 1000L);
        }
        super.onResume();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        List<Roster> participants = LiveMeetManager.getInstance().getParticipants();
        // More than two participants, for example three, or no active call shows the chat panel; a
        // two-person active call gets the call panel instead.
        if ((participants != null && participants.size() > 2) || !LiveMeetManager.getInstance().isCallActive()) {
            super.showChatPanel();
        } else if (FragmentDialogs.findFragment(super.getHostFragmentManager(), R.id.callPanelContainer) == null) {
            setupCallPanel();
        }
        if (meetController != null) {
            meetController.onViewCreate(this);
        }
    }

    @Override
    protected void onSessionReady() {
        // Example: connectedTimeMillis 65,000 ms in the past gives 65 seconds, shown as 01:05. The
        // time appears only when a start time is set and the call is CONNECTED; otherwise the
        // primary layout shows the connecting status, or the secondary label is hidden.
        if (isMeetViewAttached()) {
            // Timer view
            if (connectedTimeMillis > 0L && isCallConnected()) {
                elapsedTimeView.setText(DateUtils.formatElapsedTime((System.currentTimeMillis() - connectedTimeMillis) / 1000L));
                elapsedTimeView.setVisibility(View.VISIBLE);

                connectingStatusView.setVisibility(View.GONE);
            } else {
                elapsedTimeView.setVisibility(View.GONE);

                connectingStatusView.setVisibility(View.VISIBLE);
            }
        } else if (secondaryTimeView != null) {
            if (connectedTimeMillis > 0L && isCallConnected()) {
                secondaryTimeView.setText(DateUtils.formatElapsedTime((System.currentTimeMillis() - connectedTimeMillis) / 1000L));
                secondaryTimeView.setVisibility(View.VISIBLE);
            } else {
                secondaryTimeView.setVisibility(View.GONE);
            }
        }
        if (mainHandler != null) {
            Message message = mainHandler.obtainMessage(1004, 1004, 0);
            mainHandler.sendMessageDelayed(message, 1000L);
        }
    }

    @Override
    protected void onCallStateChanged(CallState state) {
        Log.i(TAG, "updateCallState: state={}", state);
        if (getHostActivity() == null) return;
        if (!isMeetViewAttached()) return;

        // hasPeer needs the session, its peer and that peer's availability; the failure dialog,
        // ringing and connected handling below depend on it.
        boolean hasPeer = callSession != null && callSession.getPeer() != null && callSession.getPeer().isAvailable();
        boolean isConnected = state == CallState.CONNECTED;
        if (state != null) {
            if (connectingStatusView != null) {
                connectingStatusView.setVisibility(View.VISIBLE);
            }
            switch (state) {
                case INITIALIZED:
                    break;
                case NO_ANSWER:
                    if (connectingStatusView != null) {
                        connectingStatusView.setText(R.string.noAnswer);
                    }
                    // When the meet has files to save and the role allows uploads, the screen
                    // stays open and only the ringtone stops; otherwise it closes like the other
                    // end states.
                    if (LiveMeetManager.getInstance().hasFilesToSave() && MeetRoleChecker.isUploadAllowed())
                        stopRingtoneAndRipple();
                    else
                        finishWithDelay(0, 2000);
                    break;
                case DECLINED:
                    // Resetting the start time hides the timer on the next update; the declined
                    // call hangs up, and its screen closes once it has.
                    connectedTimeMillis = 0;
                    if (connectingStatusView != null) {
                        connectingStatusView.setText(R.string.callDeclined);
                    }
                    finishWithDelay(0, 2000);
                    break;
                case CANCELED:
                    if (connectingStatusView != null) {
                        connectingStatusView.setText(R.string.callCanceled);
                    }
                    finishWithDelay(0, 2000);
                    break;
                case FAILED:
                    if (connectingStatusView != null) {
                        connectingStatusView.setText(R.string.callFailed);
                    }
                    // With an available peer the failure is explained in a dialog, and the screen
                    // closes with zero delay once it is tapped; without one it closes like the
                    // other failures.
                    if (hasPeer)
                        MXAlertDialog.showMessage(AppContext.getAppContext(), AppContext.getResourceString(R.string.callFailedMessage), new MXAlertDialog.AlertCallback() {
                            @Override
                            public void onClick() {
                                finishWithDelay(0, 0);
                            }
                        });
                    else
                        finishWithDelay(0, 2000);
                    break;
                case ENDED:
                    connectedTimeMillis = 0;
                    if (connectingStatusView != null) {
                        connectingStatusView.setText(R.string.callEnded);
                    }
                    finishWithDelay(0, 2000);
                    break;
                default:
                    // States not handled here, CONNECTED among them, go to the base fragment.
                    super.onCallStateChanged(state);
                    break;
            }
        }
        if (hasPeer) {
            // A null state skips the switch entirely and, with an available peer, shows ringing
            // and starts the ringtone.
            if (state == null) {
                connectingStatusView.setText(R.string.ringing);
                startRingtone();
            }
            if (isConnected) {
                stopRingtoneAndRipple();
                hideVideo();
            }
        }
    }
}
