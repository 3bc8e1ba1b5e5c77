/*
 * Reads the system animator duration scale, falling back to 1.0 when unset.
 */
package device.settings;

import android.content.ContentResolver;
import android.provider.Settings;

public class AnimatorScaleReader {

    public float getAnimatorScale(ContentResolver cr) {
        return Settings.Global.getFloat(cr, Settings.Global.ANIMATOR_DURATION_SCALE, 1.0f);
    }
}
