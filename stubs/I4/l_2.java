/*
 * Stand-in for the task type of the Google Play services libraries (push, integrity), which no
 * registry here serves: a task that is already done, with its result or its failure. Listeners
 * hear at once, on the caller's thread.
 */
package I4;

public final class l_2<T> {

    public interface SuccessListener<T> {
        void onSuccess(T result);
    }

    public interface FailureListener {
        void onFailure(Exception e);
    }

    public interface CanceledListener {
        void onCanceled();
    }

    public interface CompleteListener<T> {
        void onComplete(l_2<T> task);
    }

    private final T result;
    private final Exception exception;

    private l_2(T result, Exception exception) {
        this.result = result;
        this.exception = exception;
    }

    public static <T> l_2<T> forResult(T result) {
        return new l_2<>(result, null);
    }

    public static <T> l_2<T> forException(Exception e) {
        return new l_2<>(null, e);
    }

    /** Whether the task succeeded. */
    public boolean r() {
        return exception == null;
    }

    /** The failure, or null. */
    public Exception m() {
        return exception;
    }

    /** The result, or null on failure. */
    public T n() {
        return result;
    }

    public l_2<T> g(SuccessListener<? super T> listener) {
        if (exception == null) {
            listener.onSuccess(result);
        }
        return this;
    }

    public l_2<T> e(FailureListener listener) {
        if (exception != null) {
            listener.onFailure(exception);
        }
        return this;
    }

    /** A done task is never canceled. */
    public l_2<T> a(CanceledListener listener) {
        return this;
    }

    public l_2<T> c(CompleteListener<T> listener) {
        listener.onComplete(this);
        return this;
    }
}
