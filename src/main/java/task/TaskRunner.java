package task;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import app.chat.CallbackTask;
import com.belrazo.util.AppExecutors;

/**
 * Runs a task off the main thread within a time limit (in seconds). The callback hears, on the
 * main thread, that it started, then that it completed (true) or failed (false), or that it was
 * cancelled because the limit passed.
 */
public class TaskRunner {

    public interface TaskCallback {
        void onStart();

        void onComplete(boolean success);

        void onCancel();
    }

    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    private final TaskCallback callback;
    private final int timeoutSeconds;
    private volatile Future<?> running;

    public TaskRunner(TaskCallback callback, int timeoutSeconds) {
        this.callback = callback;
        this.timeoutSeconds = timeoutSeconds;
    }

    public <T> void execute(final CallbackTask<T, ?> task, final T param) {
        run(() -> task.execute(param));
    }

    public static void execute(Runnable block, TaskCallback callback, int timeoutSeconds) {
        new TaskRunner(callback, timeoutSeconds).run(block);
    }

    /** Stops the running task; its callback then hears onCancel. */
    public void cancel() {
        Future<?> future = running;
        if (future != null) {
            future.cancel(true);
        }
    }

    private void run(final Runnable block) {
        AppExecutors.mainHandler().post(callback::onStart);
        final Future<?> future = EXECUTOR.submit(block);
        running = future;
        EXECUTOR.execute(() -> {
            try {
                future.get(timeoutSeconds, TimeUnit.SECONDS);
                AppExecutors.mainHandler().post(() -> callback.onComplete(true));
            } catch (TimeoutException e) {
                future.cancel(true);
                AppExecutors.mainHandler().post(callback::onCancel);
            } catch (java.util.concurrent.CancellationException e) {
                AppExecutors.mainHandler().post(callback::onCancel);
            } catch (ExecutionException | InterruptedException e) {
                AppExecutors.mainHandler().post(() -> callback.onComplete(false));
            }
        });
    }
}
