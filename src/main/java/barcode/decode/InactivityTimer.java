/*
 * Keeps a single restartable countdown: each call to onUserActivity cancels any pending task and
 * schedules a TimeoutTask for the activity 300 seconds later on a one-thread scheduler. The
 * constructor starts the first countdown. shutdown cancels the pending task and stops the
 * scheduler.
 */
package barcode.decode;

import android.app.Activity;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

public final class InactivityTimer {

    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(new DaemonThreadFactory());
    private final Activity activity;
    private ScheduledFuture<?> inactivityTask = null;

    public InactivityTimer(Activity activity) {
        this.activity = activity;
        onUserActivity();
    }

    private void cancelTask() {
        if (inactivityTask != null) {
            // cancel(true) also interrupts the task if it is already running.
            inactivityTask.cancel(true);
            inactivityTask = null;
        }
    }

    public void onUserActivity() {
        cancelTask();
        inactivityTask = executor.schedule(new TimeoutTask(activity),
                300L,
                TimeUnit.SECONDS);
    }

    public void shutdown() {
        cancelTask();
        executor.shutdown();
    }

    private static final class DaemonThreadFactory implements ThreadFactory {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable);
            // Daemon threads do not keep the JVM from exiting.
            thread.setDaemon(true);
            return thread;
        }
    }


}
