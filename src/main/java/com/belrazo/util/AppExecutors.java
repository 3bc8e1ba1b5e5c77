package com.belrazo.util;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Process-wide executors: one background thread for disk work, and a handler on the main looper.
 */
public final class AppExecutors {

    private static final ExecutorService DISK_IO = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "app-disk-io");
        thread.setDaemon(true);
        return thread;
    });

    private static volatile Handler mainHandler;

    private AppExecutors() {
    }

    /**
     * Runs tasks one after another, in submission order, off the main thread.
     */
    public static Executor diskIO() {
        return DISK_IO;
    }

    public static Handler mainHandler() {
        if (mainHandler == null) {
            synchronized (AppExecutors.class) {
                if (mainHandler == null) {
                    mainHandler = new Handler(Looper.getMainLooper());
                }
            }
        }
        return mainHandler;
    }
}
