/*
 * Pauses the live meet's VoIP audio and meet flags while a phone call is in progress and restores
 * them when the call ends or is missed. Incoming and outgoing start callbacks both go to
 * onCallStarted, and every end or missed callback goes to onCallEnded. The static voipLeft flag
 * pairs the two, so a restore runs only after a leave has happened.
 */
package com.belrazo.binder.ui.meet.misc;

import com.belrazo.binder.ui.meet.MeetUtils;

import android.content.Context;

import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.util.Log;

import java.util.Date;

public class CallReceiver extends MeetUtils {
    private static final String TAG = CallReceiver.class.getSimpleName();

    /**
     * Static, so it is shared by every instance; true only between a start that left VoIP and the
     * next end event.
     */
    private static boolean voipLeft = false;

    private void onCallStarted() {
        Log.i(TAG, "callStarted");
        // Without a meet manager there is nothing to save, and voipLeft stays false, so the
        // matching end event restores nothing.
        if (LiveMeetManager.getInstance() == null) {
            return;
        }
        voipLeft = true;
        LiveMeetManager.logToSession("CallReceiver callStarted");
        LiveMeetManager.getInstance().saveAndLeaveVoip();
        LiveMeetManager.getInstance().saveAndDisableMeetFlags();
    }

    private void onCallEnded() {
        Log.i(TAG, "callEnded: isVoipLeft={}", voipLeft);
        // A missed call, or an end with no prior start, finds voipLeft false and does nothing.
        if ((LiveMeetManager.getInstance() == null) || (!voipLeft)) {
            return;
        }
        // Cleared before restoring, so a second end event for the same call cannot restore twice.
        voipLeft = false;
        LiveMeetManager.logToSession("CallReceiver callEnded");
        LiveMeetManager.getInstance().restoreVoip();
        LiveMeetManager.getInstance().restoreMeetFlags();
    }

    @Override
    protected void onIncomingCallStarted(Context context, String number, Date start) {
        onCallStarted();
    }

    @Override
    protected void onOutgoingCallStarted(Context context, String number, Date start) {
        onCallStarted();
    }

    @Override
    protected void onIncomingCallEnded(Context context, String number, Date start, Date end) {
        Log.i(TAG, "onIncomingCallEnded");
        onCallEnded();
    }

    @Override
    protected void onOutgoingCallEnded(Context context, String number, Date start, Date end) {
        Log.i(TAG, "onOutgoingCallEnded");
        onCallEnded();
    }

    @Override
    protected void onMissedCall(Context context, String number, Date start) {
        Log.i(TAG, "onMissedCall");
        onCallEnded();
    }

}
