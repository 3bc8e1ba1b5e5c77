package com.belrazo.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Runs tasks off the main thread and reports their result, failure or cancellation on the main
 * thread.
 */
public final class ThreadHelper {

    private static final ExecutorService IO = Executors.newCachedThreadPool(r -> daemon(r, "app-io"));
    private static final ScheduledExecutorService CPU = Executors.newScheduledThreadPool(
            Math.max(2, Runtime.getRuntime().availableProcessors()), r -> daemon(r, "app-cpu"));
    private static final Map<Task<?>, Future<?>> RUNNING = new ConcurrentHashMap<>();

    private ThreadHelper() {
    }

    /**
     * Work done in the background (doInBackground), then one of onSuccess, onFail or onCancel on
     * the main thread.
     */
    public abstract static class Task<T> {
        private volatile boolean cancelled;

        public abstract T doInBackground() throws Throwable;

        public abstract void onSuccess(T result);

        public abstract void onCancel();

        public abstract void onFail(Throwable error);

        public boolean isCancelled() {
            return cancelled;
        }

        /** Whether the task is neither waiting nor running: it has finished, was cancelled or never started. */
        public boolean isDone() {
            return !RUNNING.containsKey(this);
        }

        void run() {
            if (cancelled) {
                return;
            }
            try {
                T result = doInBackground();
                AppExecutors.mainHandler().post(() -> {
                    if (!cancelled) {
                        onSuccess(result);
                    }
                });
            } catch (Throwable t) {
                AppExecutors.mainHandler().post(() -> {
                    if (!cancelled) {
                        onFail(t);
                    }
                });
            } finally {
                RUNNING.remove(this);
            }
        }
    }

    /** Runs an I/O-bound task (disk, streams). */
    public static <T> void executeByIo(Task<T> task) {
        task.cancelled = false;
        FutureTask<Void> future = new FutureTask<>(task::run, null);
        RUNNING.put(task, future);
        IO.execute(future);
    }

    /** Runs a CPU-bound task. */
    public static <T> void executeByCpu(Task<T> task) {
        task.cancelled = false;
        FutureTask<Void> future = new FutureTask<>(task::run, null);
        RUNNING.put(task, future);
        CPU.execute(future);
    }

    /** Runs a CPU-bound task after the delay. */
    public static <T> void executeByCpuWithDelay(Task<T> task, long delay, TimeUnit unit) {
        task.cancelled = false;
        RUNNING.put(task, CPU.schedule(task::run, delay, unit));
    }

    /** Cancels a task not yet finished; its onCancel runs on the main thread. */
    public static void cancel(Task<?> task) {
        if (task == null) {
            return;
        }
        Future<?> future = RUNNING.remove(task);
        if (future != null) {
            future.cancel(true);
            if (!task.cancelled) {
                task.cancelled = true;
                AppExecutors.mainHandler().post(task::onCancel);
            }
        }
    }

    private static Thread daemon(Runnable r, String name) {
        Thread thread = new Thread(r, name);
        thread.setDaemon(true);
        return thread;
    }
}
