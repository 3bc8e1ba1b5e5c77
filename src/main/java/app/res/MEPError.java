package app.res;

/**
 * The client-side error kinds that callers compare a request's error code against. The code is
 * the one the SDK client answers with (404 for an object that does not exist).
 */
public enum MEPError {
    MEPUnknownError(-1),
    MEPObjectNotFoundError(404),
    MEPPermissionError(403),
    /** The meet's join answers: ended, wrong password, locked by the host (the server's codes). */
    MEPMeetEndedError(60020),
    MEPIncorrectMeetPasswordError(60030),
    MEPMeetLockedError(60050);

    private final int code;

    MEPError(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
