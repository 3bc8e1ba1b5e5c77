package app.interactor;

/**
 * The option types that the pending-operation holders (ResourceTask, PageRequestTask, UriTask,
 * ContentTask, PagedTask) carry with their arguments, one per kind of operation. They declare no
 * members: nothing reads more of them than the type.
 */
public final class TaskOptions {

    private TaskOptions() {
    }

    public interface ResourceOptions {
    }

    public interface PageOptions {
    }

    public interface UriOptions {
    }

    public interface ContentOptions {
    }

    public interface PagedOptions {
    }
}
