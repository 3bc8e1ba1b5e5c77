package calls;

/**
 * A call in progress. Its observer hears of the call's life and state changes.
 */
public interface CallListener {

    void setObserver(CallObserver observer);

    interface CallObserver {

        void onPeerUpdated();

        void onCallCreated(CallListener call);

        void onCallEnded(CallListener call);

        void onCallJoined(CallListener call);

        void onCallStateChanged(callstate.CallState state);

        void onCallLeft(CallListener call);
    }
}
