package app.res;

/**
 * The client-side error kinds that callers compare a request's error code against. The code is
 * the one the SDK client answers with (404 for an object that does not exist).
 */
public enum MEPError {
    MEPUnknownError(-1),
    MEPObjectNotFoundError(404);

    private final int code;

    MEPError(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
