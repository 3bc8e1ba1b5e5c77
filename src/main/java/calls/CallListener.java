package calls;

/**
 * A call in progress. Its observer hears of the call's life and state changes.
 */
public interface CallListener {

    void setObserver(CallObserver observer);

    /** The call's state. */
    callstate.CallState getState();

    /** The conversation the call belongs to. */
    feed.FeedContract getSession();

    /** The user at the other end of the call. */
    app.user.ChatFileContract getPeer();

    interface CallObserver {

        void onPeerUpdated();

        void onCallCreated(CallListener call);

        void onCallEnded(CallListener call);

        void onCallJoined(CallListener call);

        void onCallStateChanged(callstate.CallState state);

        void onCallLeft(CallListener call);
    }
}
