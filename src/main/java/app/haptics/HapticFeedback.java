/*
 * Plays short, throttled vibrations, but only while the system haptic-feedback setting is on and
 * the app holds the VIBRATE permission. start() gets the vibrator only if that permission is
 * granted, reads the setting, and registers an observer that re-reads it whenever it changes.
 * stop() drops the vibrator and unregisters the observer, so each start() must be paired with a
 * stop(). Until start() runs, vibrateThrottled() does nothing because the vibrator is null.
 */
package app.haptics;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.SystemClock;
import android.os.Vibrator;
import android.provider.Settings;

public class HapticFeedback {

    private final Context context;

    private Vibrator vibrator;
    /**
     * Volatile because an observer built with a null Handler gets onChange on a binder thread, not
     * on the caller's thread.
     */
    private volatile boolean hapticEnabled;
    private long lastVibrateTime;

    private final ContentObserver settingsObserver;

    private static boolean isHapticEnabled(Context context) {
        // A missing setting reads as 0, which counts as disabled.
        return Settings.System.getInt(context.getContentResolver(), "haptic_feedback_enabled", 0) == 1;
    }

    public HapticFeedback(Context context) {
        this.context = context;
        settingsObserver = new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange) {
                hapticEnabled = isHapticEnabled(context);
            }
        };
    }

    private boolean hasVibratePermission(Context context) {
        return context.getPackageManager().checkPermission(Manifest.permission.VIBRATE, context.getPackageName())
                == PackageManager.PERMISSION_GRANTED;
    }

    public void start() {
        if (hasVibratePermission(context)) {
            vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        }

        hapticEnabled = isHapticEnabled(context);
        Uri uri = Settings.System.getUriFor(Settings.System.HAPTIC_FEEDBACK_ENABLED);
        context.getContentResolver().registerContentObserver(uri, false, settingsObserver);
    }

    public void stop() {
        vibrator = null;
        context.getContentResolver().unregisterContentObserver(settingsObserver);
    }

    // Vibrates at most once every 125 ms.
    public void vibrateThrottled() {
        if (vibrator != null && hapticEnabled) {
            long now = SystemClock.uptimeMillis();
            // Example: a call at 1000 ms vibrates; a call at 1100 ms is skipped (100 < 125); a
            // call at 1125 ms vibrates again.
            if (now - lastVibrateTime >= 125) {
                // The vibration lasts 50 ms, which is shorter than the 125 ms gap.
                vibrator.vibrate(50);
                lastVibrateTime = now;
            }
        }
    }
}
