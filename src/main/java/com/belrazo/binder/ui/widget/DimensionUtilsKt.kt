/*
 * Holds numeric helpers that convert dp to pixels using the system display density and move a
 * float toward a target value.
 */
package com.belrazo.binder.ui.widget

import android.content.res.Resources

val Int.dpToPx: Float get() = this.times(Resources.getSystem().displayMetrics.density)


/**
 * This moves toward compareWith by gap/scaleFactor only when the larger/smaller ratio exceeds
 * allowedDiff. For example, 10 toward 40 with allowedDiff 2 and scaleFactor 3 gives a ratio of 4,
 * so the result is 10+30/3=20.
 */
fun Float.nudgeTowards(compareWith: Float, allowedDiff: Float, scaleFactor: Float): Float {
    return if (scaleFactor == 0f)
        this
    else if (compareWith > this && (compareWith / this) > allowedDiff) {
        this + (((this.coerceAtLeast(compareWith) - this.coerceAtMost(compareWith))) / scaleFactor)
    } else if (this > compareWith && this / compareWith > allowedDiff) {
        this - (((this.coerceAtLeast(compareWith) - this.coerceAtMost(compareWith))) / scaleFactor)
    } else this
}
