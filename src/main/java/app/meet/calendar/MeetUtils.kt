/*
 * Extensions that read a meet's start time through BinderUtil, to test it against a given day or
 * to return it as a Calendar.
 */
package app.meet.calendar

import app.media2.BinderUtil
import app.media2.DateTimeUtils
import app.model2.UserBinder
import java.util.Calendar

fun UserBinder.isMeetOnDay(dayInMillis: Long): Boolean {
    return DateTimeUtils.isSameDay(BinderUtil.getMeetStartTime(this), dayInMillis)
}

fun UserBinder.meetStartCalendar(): Calendar =
    Calendar.getInstance().also { it.timeInMillis = BinderUtil.getMeetStartTime(this) }
