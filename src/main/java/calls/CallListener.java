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

    /** The joined meeting the call is held over; null once the call is over. */
    app.session.Connection getConnection();

    /** Sends the invitations the call needs before it is handed out. */
    void invite(app.callback.BooleanCallback<Void> callback);

    /** Others were invited to the call, so it goes on as a meet. */
    void onInvited();

    void sendDtmf(char code);

    /** Hangs up; the callback gets the meeting's key. */
    void end(app.callback.BooleanCallback<String> callback);

    interface CallObserver {

        void onPeerUpdated();

        void onCallCreated(CallListener call);

        void onCallEnded(CallListener call);

        void onCallJoined(CallListener call);

        void onCallStateChanged(callstate.CallState state);

        void onCallLeft(CallListener call);

        default void onReconnecting(CallListener call) {
        }

        default void onReconnectFailed(CallListener call) {
        }

        default void onReconnected(CallListener call) {
        }
    }
}
