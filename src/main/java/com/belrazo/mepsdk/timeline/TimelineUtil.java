/*
 * Answers one static check by handing the binder to TimelineFeature.canToggleNotify and returning
 * its result.
 */
package com.belrazo.mepsdk.timeline;

import app.model2.UserBinder;

/** The settings presenter's name for TimelineFeature.canToggleNotify. */
public final class TimelineUtil {

    private TimelineUtil() {
    }

    public static boolean toTimelineBinder(UserBinder binder) {
        return TimelineFeature.canToggleNotify(binder);
    }
}
