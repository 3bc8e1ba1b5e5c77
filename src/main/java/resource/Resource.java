package resource;

/**
 * A value that a screen observes while it loads: the data, the state of the request, and the
 * error when it failed.
 */
public class Resource<T> {

    /** The state of the request behind a Resource. */
    public enum ResourceStatus {
        IDLE,
        REQUESTING,
        LOAD_MORE_REQUESTING,
        COMPLETED,
        LOAD_MORE_COMPLETED,
        FAILED
    }

    private final T data;
    private final ResourceStatus status;
    private final int errorCode;
    private final String message;
    private final Throwable error;

    private Resource(T data, ResourceStatus status, int errorCode, String message, Throwable error) {
        this.data = data;
        this.status = status;
        this.errorCode = errorCode;
        this.message = message;
        this.error = error;
    }

    /** Loaded data. */
    public Resource(T data) {
        this(data, ResourceStatus.COMPLETED, 0, null, null);
    }

    public Resource(ResourceStatus status) {
        this(null, status, 0, null, null);
    }

    public Resource(T data, ResourceStatus status) {
        this(data, status, 0, null, null);
    }

    public Resource(ResourceStatus status, Throwable error) {
        this(null, status, 0, error == null ? null : error.getMessage(), error);
    }

    public Resource(ResourceStatus status, int errorCode) {
        this(null, status, errorCode, null, null);
    }

    public Resource(ResourceStatus status, int errorCode, String message) {
        this(null, status, errorCode, message, null);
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

    public String getMessage() {
        return message;
    }

    public Throwable getError() {
        return error;
    }
}
