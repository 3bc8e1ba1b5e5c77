package callstate;

/**
 * The states of a one-to-one call, from set-up to its end.
 */
public enum CallState {
    INITIALIZED,
    RINGING,
    CONNECTING,
    CONNECTED,
    DECLINED,
    NO_ANSWER,
    CANCELED,
    FAILED,
    ENDED;

    /** The status code a call log records for this state: its place in the order above. */
    public int getLogStatus() {
        return ordinal();
    }
}
