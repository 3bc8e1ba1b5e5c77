package com.belrazo.binder.ui.pageview;

import android.os.Handler;
import android.os.Looper;

/**
 * Holds the task that refreshes the page view's indicator, sign state and pager while the view
 * is resumed; refresh() runs it on the main thread, and a null task turns refreshing off.
 */
class RefreshHelper {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private Runnable refreshTask;

    void setRefreshTask(Runnable task) {
        this.refreshTask = task;
    }

    void refresh() {
        mainHandler.post(() -> {
            Runnable task = refreshTask;
            if (task != null) {
                task.run();
            }
        });
    }
}
