/*
 * Keeps the one current call for the process and acts as its observer, turning the call's peer and
 * state callbacks into CallEvent objects posted on the default EventBus. setCurrentCall registers
 * the observer. When the call reports its end, the call is detached and the status is reset to 0,
 * both in the field and in the MEPClient call-status live data.
 */
package app.call;

import callstate.CallState;

import calls.CallListener;

import org.greenrobot.eventbus.EventBus;

public class CallManager implements CallListener.CallObserver {

    /**
     * The JVM creates INSTANCE on the first getInstance call, and class initialization makes that
     * happen once even across threads.
     */
    private static class InstanceHolder {
        private final static CallManager INSTANCE = new CallManager();
    }

    public static CallManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    private CallListener currentCall;

    private int callStatus;

    public void setCurrentCall(CallListener currentCall) {
        this.currentCall = currentCall;
        if (currentCall != null) {
            currentCall.setObserver(this);
        }
    }

    public CallListener getCurrentCall() {
        return currentCall;
    }

    /** Hangs up the current call, if there is one; its end event clears it. */
    public void endCall() {
        if (currentCall != null) {
            currentCall.end(null);
        }
    }

    private CallManager() {
    }

    /**
     * The status is mirrored into the MEPClient live data so observers of that value see each
     * change.
     */
    public void setCallStatus(int status) {
        this.callStatus = status;
        app.res.MEPClient.getCallStatusLiveData().set(status);
    }

    private void clearCurrentCall() {
        if (currentCall != null) {
            // Detaching the observer before dropping the reference keeps the ended call from
            // reporting back into this manager.
            currentCall.setObserver(null);
            currentCall = null;
        }
        callStatus = 0;
        app.res.MEPClient.getCallStatusLiveData().set(0);
    }

    @Override
    public void onPeerUpdated() {
        CallEvent event = new CallEvent(currentCall, CallEventType.PEER_UPDATED);
        EventBus.getDefault().post(event);
    }

    @Override
    public void onCallCreated(CallListener call) {

    }

    @Override
    public void onCallEnded(CallListener call) {
        clearCurrentCall();
    }

    @Override
    public void onCallJoined(CallListener call) {

    }

    @Override
    public void onCallStateChanged(CallState state) {
        CallEvent event = new CallEvent(currentCall, CallEventType.CALL_STATE_CHANGED);
        // Only state events carry a payload, the new CallState; peer events leave it null.
        event.setPayload(state);
        EventBus.getDefault().post(event);
    }

    @Override
    public void onCallLeft(CallListener call) {
    }

    public enum CallEventType {
        MEET_STARTED,
        ENDED,
        CALL_STATE_CHANGED,
        PEER_UPDATED
    }

    public static class CallEvent {
        private CallListener call;
        private CallEventType type;
        private Object payload;

        public CallEvent(CallListener call, CallEventType type) {
            this.call = call;
            this.type = type;
        }

        public Object getPayload() {
            return payload;
        }

        public CallEventType getType() {
            return type;
        }

        public void setPayload(Object payload) {
            this.payload = payload;
        }
    }
}
