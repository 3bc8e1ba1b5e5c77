/*
 * Orders meets ascending by BinderUtil's sort time; equal times compare as 0, and times 5 against
 * 9 give -1.
 */
package app.meet.flow

import app.media2.BinderUtil
import app.model2.UserBinder

class MeetTimeComparator : Comparator<UserBinder> {
    override fun compare(lhs: UserBinder, rhs: UserBinder): Int {
        val lh = BinderUtil.getMeetSortTime(lhs)
        val lr = BinderUtil.getMeetSortTime(rhs)
        return if (lh == lr) 0 else if (lh - lr > 0) 1 else -1
    }
}
