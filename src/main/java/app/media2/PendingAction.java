/*
 * Base for work deferred through ActionQueue: subclasses implement run, may carry an Intent, and
 * may refuse an activity by overriding canRun.
 */
package app.media2;

import android.app.Activity;
import android.content.Intent;

public abstract class PendingAction {

    protected final Intent intent;

    public PendingAction(Intent intent) {
        this.intent = intent;

    }

    public PendingAction() {
        this(null);
    }

    public boolean canRun(Activity activity){
        return true;
    }

    public abstract void run(Activity activity);
}
