package app.pbx;

/**
 * The events of the PBX (phone system) calls on the event bus: a call's state, and what happened
 * to its connection.
 */
public final class PbxCallManager {

    private PbxCallManager() {
    }

    /** What happened to a PBX call's connection. */
    public enum ConnectionEventType {
        RECONNECT_FAILED
    }

    /** A PBX call's state changed. */
    public static class StateEvent {
    }

    /** A PBX call's connection changed. */
    public static class ConnectionEvent {
        private final ConnectionEventType type;

        public ConnectionEvent(ConnectionEventType type) {
            this.type = type;
        }

        public ConnectionEventType getType() {
            return type;
        }
    }
}
