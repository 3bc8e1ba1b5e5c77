package testing;

import android.content.Intent;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

/** The screens a test's steps start. */
public final class Screens {
    private Screens() {
    }

    /** The screen started next; many end after work on a background thread, so this waits for it a while. */
    public static Intent nextStarted() {
        for (int tries = 0; tries < 250; tries++) {
            ShadowLooper.idleMainLooper();
            Intent next = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null) {
                return next;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                break;
            }
        }
        return null;
    }
}
