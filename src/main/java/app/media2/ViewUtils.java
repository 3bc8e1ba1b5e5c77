/*
 * Small view helpers: a bar width from a duration, a guard against rapid repeat clicks for each
 * call site, and shrinking a TextView's text to fit its width.
 */
package app.media2;

import app.interactor.AppContext;

import android.graphics.Paint;
import android.util.TypedValue;
import android.widget.TextView;

import com.belrazo.binder.ui.util.UiUtils;

import java.util.HashMap;
import java.util.Map;

public class ViewUtils {

    private static Map<String, Long> recentClicks     = new HashMap<String, Long>();
    private static int               clickIntervalMs  = 600; //ms

    /**
     * Up to 10 gives the 30dp minimum width. Beyond that, each extra unit adds maxWidth/50 pixels,
     * with integer division. Example at one pixel per dp: 20000 gives d = 20 and a width of 30 +
     * 2*10 = 50.
     */
    public static int durationToWidth(long duration) {
        int maxWidth = UiUtils.dpToPx(AppContext.getAppContext(), 120);
        int minWidth  = UiUtils.dpToPx(AppContext.getAppContext(), 30);

        int d = (int) duration / 1000;

        if (d <= 10) { // <= 10 seconds
            return minWidth;
        } else { // > 10 seconds
            return minWidth + ((maxWidth / (60 - 10)) * (d - 10));
        }
    }

    /**
     * Keyed by the caller's file name and line from the stack, so each call site is timed on its
     * own; a repeat within 600 ms returns true. The first call compares against 0 and returns
     * false, and the map is emptied once it holds more than 1000 keys.
     */
    public static boolean isRapidRepeat() {
        if (recentClicks.size() > 1000) {
            recentClicks.clear();
        }
        StackTraceElement elem = (new Throwable()).getStackTrace()[1] ;
        String key = elem.getFileName() + elem.getLineNumber();
        Long prev = recentClicks.get(key);
        Long current = System.currentTimeMillis();
        recentClicks.put(key, current);
        if (prev == null) {
            prev = 0l;
        }
        long interval = current - prev;
        if (interval > 0 && interval < clickIntervalMs) {
            return true;
        }
        return false;
    }

    public static void fitTextSize(TextView tv, int maxSize, int minSize) {
        Paint textPaint = tv.getPaint();
        int width = tv.getWidth();

        // A width of zero means the view has not been measured yet, so the text size is left
        // unchanged.
        if (width == 0) {
            return;
        }

        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, maxSize);
        // A ratio below one scales maxSize down in proportion, never below minSize. Example: width
        // 200 with text 400 px wide at size 40 gives 20. Text that fits keeps maxSize.
        float ratio = width / textPaint.measureText(tv.getText().toString());

        if (ratio <= 1.0f) {
            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, Math.max(minSize, maxSize * ratio));
        }
    }
}
