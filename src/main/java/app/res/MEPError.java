package app.res;

/**
 * The client-side error kinds that callers compare a request's error code against. The code is
 * the one the SDK client answers with (404 for an object that does not exist).
 */
public enum MEPError {
    MEPUnknownError(-1, "Unknown error"),
    MEPObjectNotFoundError(404, "Some object related with the request is invalid"),
    MEPPermissionError(403, "No permission for the request"),
    /** The meet's join answers: ended, wrong password, locked by the host (the server's codes). */
    MEPMeetEndedError(60020, "Meeting already ended"),
    MEPIncorrectMeetPasswordError(60030, "Incorrect meet password"),
    MEPMeetLockedError(60050, "The meeting is locked");

    private final int code;
    private final String message;

    MEPError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    /** The text of the error. */
    public String getMessage() {
        return message;
    }
}
