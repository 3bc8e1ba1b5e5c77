package app.workflow;

/**
 * Where a user waiting to be let into a meet stands, as the roster's "waiting_user_status" code
 * gives it.
 */
public enum WaitingUserStatus {
    /** The user never waited, e.g. one who joined straight into the meet. */
    none(0),
    pending(1),
    approved(2),
    blocked(3);

    private final int code;

    WaitingUserStatus(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /** Null for a code that names no status. */
    public static WaitingUserStatus fromCode(int code) {
        for (WaitingUserStatus status : values()) {
            if (status.code == code) {
                return status;
            }
        }
        return null;
    }
}
