package com.belrazo.binder.ui.pageview;

/**
 * Holds the task that refreshes the page view's indicator, sign state and pager while the view
 * is resumed; refresh() runs it, and a null task turns refreshing off.
 */
class RefreshHelper {
    private Runnable refreshTask;

    void setRefreshTask(Runnable task) {
        this.refreshTask = task;
    }

    void refresh() {
        Runnable task = refreshTask;
        if (task != null) {
            task.run();
        }
    }
}
