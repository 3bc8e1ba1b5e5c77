/*
 * Each phone-state change is judged against the previous one through static fields that outlive
 * single receiver instances.
 */
package com.belrazo.binder.ui.meet;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import java.util.Date;

/**
 * Hears the device's phone-state broadcasts and tells its subclass when an incoming or outgoing
 * call starts and ends, or when an incoming call is missed.
 */
public abstract class MeetUtils extends BroadcastReceiver {

    /** Kept across receiver instances, as each broadcast gets a new one. */
    private static String lastState = TelephonyManager.EXTRA_STATE_IDLE;
    /**
     * Whether the current call began by ringing; this decides which end callback runs when the
     * state returns to idle.
     */
    private static boolean incoming;
    private static Date callStart;
    private static String savedNumber;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_NEW_OUTGOING_CALL.equals(intent.getAction())) {
            // An outgoing-call broadcast only supplies the dialed number, saved here for the later
            // off-hook callback.
            savedNumber = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
            return;
        }
        String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
        // Repeated broadcasts of the same state are ignored, so each callback fires once per
        // change.
        if (state == null || state.equals(lastState)) {
            return;
        }
        String number = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
        if (TelephonyManager.EXTRA_STATE_RINGING.equals(state)) {
            incoming = true;
            callStart = new Date();
            // Replaces any number saved from an earlier outgoing-call broadcast.
            savedNumber = number;
            onIncomingCallStarted(context, number, callStart);
        } else if (TelephonyManager.EXTRA_STATE_OFFHOOK.equals(state)) {
            // Off-hook without ringing first is an outgoing call; after ringing it is the answer.
            if (!TelephonyManager.EXTRA_STATE_RINGING.equals(lastState)) {
                incoming = false;
                callStart = new Date();
                onOutgoingCallStarted(context, savedNumber, callStart);
            }
        } else if (TelephonyManager.EXTRA_STATE_IDLE.equals(state)) {
            // RINGING then OFFHOOK then IDLE gives incoming started and then incoming ended.
            // RINGING straight to IDLE gives a missed call. IDLE to OFFHOOK to IDLE gives outgoing
            // started and then outgoing ended.
            if (TelephonyManager.EXTRA_STATE_RINGING.equals(lastState)) {
                onMissedCall(context, savedNumber, callStart);
            } else if (incoming) {
                onIncomingCallEnded(context, savedNumber, callStart, new Date());
            } else {
                onOutgoingCallEnded(context, savedNumber, callStart, new Date());
            }
        }
        // Updated only after a real change, since missing or unchanged states already returned
        // above.
        lastState = state;
    }

    protected abstract void onIncomingCallStarted(Context context, String number, Date start);

    protected abstract void onOutgoingCallStarted(Context context, String number, Date start);

    protected abstract void onIncomingCallEnded(Context context, String number, Date start, Date end);

    protected abstract void onOutgoingCallEnded(Context context, String number, Date start, Date end);

    protected abstract void onMissedCall(Context context, String number, Date start);
}
