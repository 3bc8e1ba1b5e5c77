/*
 * An immutable holder for one request's status, data and error details. Every constructor hands
 * off to the four-argument one and fills the parts it lacks with null data, error code 0 or a null
 * message. Only the Throwable constructor sets error, and it copies the throwable's message into
 * errorMessage.
 */
package resource;

/**
 * The state of one request as a screen observes it: its status, the data it completed with, and
 * the error code and message it failed with.
 */
public class Resource<T> {

    public enum ResourceStatus {
        IDLE,
        REQUESTING,
        COMPLETED,
        FAILED,
        LOAD_MORE_REQUESTING,
        LOAD_MORE_COMPLETED
    }

    private final T data;
    private final ResourceStatus status;
    private final int errorCode;
    private final String errorMessage;
    /**
     * Not final because only the Throwable constructor sets it, after the call it hands off to; in
     * every other case it stays null.
     */
    private Throwable error;

    public Resource(T data, ResourceStatus status, int errorCode, String errorMessage) {
        this.data = data;
        this.status = status;
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    /** An empty state, before any request: IDLE, with no data or error. */
    public Resource() {
        this(null, ResourceStatus.IDLE, 0, null);
    }

    /**
     * Data alone means a finished request: COMPLETED, error code 0 and no message.
     */
    public Resource(T data) {
        this(data, ResourceStatus.COMPLETED);
    }

    public Resource(T data, ResourceStatus status) {
        this(data, status, 0, null);
    }

    public Resource(ResourceStatus status) {
        this(null, status, 0, null);
    }

    public Resource(ResourceStatus status, int errorCode) {
        this(null, status, errorCode, null);
    }

    public Resource(ResourceStatus status, String errorMessage) {
        this(null, status, 0, errorMessage);
    }

    public Resource(ResourceStatus status, Throwable error) {
        // A null throwable leaves both the message and error null. Otherwise, new Resource(FAILED,
        // new IOException("timeout")) gets the message "timeout".
        this(null, status, 0, error == null ? null : error.getMessage());
        this.error = error;
    }

    public Resource(ResourceStatus status, int errorCode, String errorMessage) {
        this(null, status, errorCode, errorMessage);
    }

    public T getData() {
        return data;
    }

    public ResourceStatus getStatus() {
        return status;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    /**
     * Returns the same value as getErrorMessage.
     */
    public String getMessage() {
        return errorMessage;
    }

    public Throwable getError() {
        return error;
    }
}
