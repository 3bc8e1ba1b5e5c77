package app.resource;

/**
 * The state of a request as the view models post it to the screens: its status, and the data it
 * brought or the error it failed with.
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

    private final ResourceStatus status;
    private final T data;
    private final int errorCode;
    private final String errorMessage;

    public Resource(ResourceStatus status) {
        this(null, status, 0, null);
    }

    public Resource(T data, ResourceStatus status) {
        this(data, status, 0, null);
    }

    public Resource(ResourceStatus status, int errorCode) {
        this(null, status, errorCode, null);
    }

    public Resource(ResourceStatus status, String errorMessage) {
        this(null, status, 0, errorMessage);
    }

    public Resource(ResourceStatus status, int errorCode, String errorMessage) {
        this(null, status, errorCode, errorMessage);
    }

    private Resource(T data, ResourceStatus status, int errorCode, String errorMessage) {
        this.data = data;
        this.status = status;
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public ResourceStatus getStatus() {
        return status;
    }

    public T getData() {
        return data;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
