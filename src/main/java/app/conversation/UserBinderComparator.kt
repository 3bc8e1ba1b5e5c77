/*
 * Comparator for sorting user binders in ascending order of their effective start time.
 */
package app.conversation

import app.model2.UserBinder

// Orders by meet start time, falling back to the scheduled start time
val USER_BINDER_COMPARATOR: (UserBinder, UserBinder) -> Int = { o1, o2 ->

        val meetStartTime1 = o1.meetStartTime
        val meetStartTime2 = o1.meetStartTime
        val left = if (meetStartTime1 > 0) meetStartTime2 else o1.scheduledStartTime
        val meetStartTime3 = o2.meetStartTime
        val meetStartTime4 = o2.meetStartTime
        val number = if (meetStartTime3 > 0) meetStartTime4 else o2.scheduledStartTime

        when {
            left == number -> 0
            // Example: o1 with meet time 0 and scheduled time 500, and o2 with meet time 300,
            // compare as 500 > 300, so 1 is returned and o1 sorts after o2.
            left > number -> 1
            else -> -1
        }
    }
