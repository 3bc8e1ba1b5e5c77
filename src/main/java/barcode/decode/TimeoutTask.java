package barcode.decode;

import android.app.Activity;

/**
 * What InactivityTimer runs once the scan screen has been idle too long: it closes the screen.
 */
final class TimeoutTask implements Runnable {

    private final Activity activity;

    TimeoutTask(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.finish();
    }
}
