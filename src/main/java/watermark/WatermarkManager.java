package watermark;

import app.settings.AppSettings;

/**
 * Whether notes show the watermark, read again from the app's settings on refresh.
 */
public final class WatermarkManager {

    private static volatile boolean shown;

    private WatermarkManager() {
    }

    public static void refresh() {
        shown = AppSettings.getInstance().isNoteWatermarkShown();
    }

    public static boolean isShown() {
        return shown;
    }
}
