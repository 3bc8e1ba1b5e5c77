/*
 * Tracks the app's activities as a process-wide stack of weak references so they can be found,
 * finished or popped by instance or by exact class. Callers push each activity and remove it when
 * it goes away; the newest entry sits at the end of the stack and counts as the top. Since entries
 * are weak, collected activities leave cleared references behind, which most traversals delete as
 * they pass. Every caller shares the one static stack through the eagerly created singleton.
 */
package app.media2;

import android.app.Activity;

import com.belrazo.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;

public class ActivityStack {

    /**
     * Static, so every call through getInstance works on the same stack; weak references keep this
     * stack from holding activities in memory.
     */
    private static Stack<WeakReference<Activity>> activityStack = new Stack<>();
    private static volatile ActivityStack instance = new ActivityStack();

    private ActivityStack() {
    }

    public static ActivityStack getInstance() {
        return instance;
    }

    public void push(Activity activity) {
        // Appends to the end, which is the top that getTopActivity and popActivitiesExcept read;
        // pushing the same activity twice leaves two entries.
        activityStack.add(new WeakReference<>(activity));
    }

    /**
     * Deletes entries whose activity has been collected, so the size and lastElement calls below
     * see only live activities.
     */
    public void removeCleared() {
        Iterator<WeakReference<Activity>> iter = activityStack.iterator();
        while (iter.hasNext()) {
            if (iter.next().get() == null) {
                iter.remove();
            }
        }
    }

    /**
     * Finishes a given activity.
     */
    public void finishActivity(Activity activity) {
        if (activity != null) {
            Activity act;
            Iterator<WeakReference<Activity>> iter = activityStack.iterator();
            while (iter.hasNext()) {
                act = iter.next().get();
                // Drops cleared references and every entry for this instance, duplicates included,
                // through the iterator so the loop stays valid.
                if (act == null) {
                    iter.remove();
                } else if (act == activity) {
                    iter.remove();
                }
            }
            // The activity is finished even when it was never pushed.
            activity.finish();
        }
    }

    /**
     * Finishes all activities of a given class.
     */
    public void finishActivitiesOf(Class<?> clazz) {
        Activity act;
        Iterator<WeakReference<Activity>> iter = activityStack.iterator();
        while (iter.hasNext()) {
            // Matching uses exact class equality, so instances of subclasses of clazz are left on
            // the stack.
            act = iter.next().get();
            if (act == null) {
                iter.remove();
            } else if (act.getClass().equals(clazz)) {
                iter.remove();
                act.finish();
            }
        }
    }

    /**
     * Finishes all activities except those of the given class.
     */
    public void finishActivitiesExcept(Class<?> clazz) {
        Activity act;
        Iterator<WeakReference<Activity>> iter = activityStack.iterator();
        while (iter.hasNext()) {
            act = iter.next().get();
            if (act == null) {
                iter.remove();
            } else if (act.getClass().equals(clazz)) {
                // Activities of exactly clazz stay on the stack unfinished, while cleared entries
                // are still dropped.
                continue;
            } else {
                iter.remove();
                act.finish();
            }
        }
    }

    /**
     * Finds the first activity of a given class.
     */
    public Activity findActivity(Class<?> clazz) {
        Activity act;
        Activity ret;
        // Iteration starts at index 0, the bottom, so the oldest matching activity is returned
        // rather than the top one.
        Iterator<WeakReference<Activity>> iter = activityStack.iterator();
        while (iter.hasNext()) {
            act = iter.next().get();
            if (act != null) {
                if (act.getClass().equals(clazz)) {
                    ret = act;
                    return ret;
                }
            }
        }
        return null;
    }

    public Activity findActivityByName(String className) {
        Activity act;
        Activity ret;
        Iterator<WeakReference<Activity>> iter = activityStack.iterator();
        while (iter.hasNext()) {
            act = iter.next().get();
            if (act != null) {
                // Compares against the fully qualified name from getName, such as app.media2.Foo
                // rather than Foo.
                if (act.getClass().getName().equals(className)) {
                    ret = act;
                    return ret;
                }
            }
        }
        return null;

    }

    /**
     * The live activities, bottom first, after pruning cleared entries.
     */
    public List<Activity> getActivities() {
        removeCleared();
        // A new list is returned, so changing it does not change the stack.
        List<Activity> activities = new ArrayList<>(activityStack.size());
        for (WeakReference<Activity> ref : activityStack) {
            Activity activity = ref.get();
            if (activity != null) {
                activities.add(activity);
            }
        }
        return activities;
    }

    /**
     * Gets the top activity.
     */
    public Activity getTopActivity() {
        removeCleared();
        // Empty after pruning means no live activity remains.
        if (activityStack.empty()) {
            return null;
        }

        return activityStack.lastElement().get();
    }

    /**
     * Pops activities until the given activity appears on the top.
     */
    public void popActivitiesExcept(Activity activity) {
        // Example: with stack A, B, C and C on top, passing A pops and finishes C, then B, and
        // stops with A on top.
        while (!activityStack.isEmpty()) {
            // Stops once the top entry holds this instance, leaving it and everything below
            // untouched; if the instance is not on the stack, the loop empties the whole stack.
            if (activityStack.peek().get() == activity) {
                break;
            }

            // Cleared entries are popped without any finish call.
            Activity top = activityStack.pop().get();
            if (top != null) {
                Log.d("AppManager", "popActivitiesExcept: finishing activity={}...", top);
                top.finish();
            }
        }
    }

    /**
     * Removes an activity from the stack.
     */
    public void removeActivity(Activity activity) {
        // Like finishActivity but only forgets the entries; the activity itself keeps running, and
        // a null argument is ignored.
        if (activity != null) {
            Activity act;
            Iterator<WeakReference<Activity>> iter = activityStack.iterator();
            while (iter.hasNext()) {
                act = iter.next().get();
                if (act == null) {
                    iter.remove();
                } else if (act == activity) {
                    iter.remove();
                }
            }
        }
    }
}
