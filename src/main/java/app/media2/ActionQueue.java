/*
 * Holds deferred PendingAction objects in one shared, thread-safe FIFO queue until an Activity can
 * run them. Callers enqueue with add, which keeps at most one UniqueAction. They later drain the
 * queue in one of two ways: runOn runs every action whose canRun accepts the activity, and
 * takeNext hands out actions one at a time.
 */
package app.media2;

import android.app.Activity;

import java.util.Iterator;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class ActionQueue {

    /**
     * Created eagerly; the public constructor still allows separate queues besides this shared
     * one.
     */
    private volatile static ActionQueue instance = new ActionQueue();

    private ConcurrentLinkedQueue<PendingAction> actions;

    public static ActionQueue getInstance() {
        return instance;
    }

    public ActionQueue() {
        actions = new ConcurrentLinkedQueue<>();
    }

    /**
     * Adding a UniqueAction first removes every queued UniqueAction, so the new one replaces them;
     * adding any other action removes nothing.
     */
    public void add(PendingAction action) {
        if (!actions.isEmpty()) {
            Iterator<PendingAction> it = actions.iterator();
            while (it.hasNext()) {
                PendingAction next = it.next();
                if ((action instanceof UniqueAction) && (next instanceof UniqueAction)) {
                    // only the newest UniqueAction stays queued
                    it.remove();
                }
            }
        }
        actions.add(action);
    }

    public Queue<PendingAction> getActions() {
        return actions;
    }

    public boolean hasPending() {
        return !actions.isEmpty();
    }

    /** Runs, in order, the queued actions that accept the activity; the others stay queued. */
    public void runOn(Activity activity) {
        // Each action is removed before it runs, so it leaves the queue even if run throws. The
        // weakly consistent iterator may or may not see actions added while the loop runs.
        Iterator<PendingAction> it = actions.iterator();
        while (it.hasNext()) {
            PendingAction action = it.next();
            if (action.canRun(activity)) {
                it.remove();
                action.run(activity);
            }
        }
    }

    public PendingAction takeNext() {
        return actions.poll();
    }

}
