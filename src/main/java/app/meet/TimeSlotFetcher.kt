/*
 * Sends a QUERY_USERS_AVAILABILITY request built from the user ids, time window and duration, then
 * hands the result to the callbacks on the main dispatcher of the caller's scope. A successful
 * answer is turned into start and end pairs and grouped by groupByDay into one TimeSlot per local
 * day. Any other finished answer goes to onFailure.
 */
package app.meet

import app.workflow.ServiceLocator
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import protocol.Request
import java.util.Calendar
import java.util.UUID

/**
 * Asks the server for the times between start and end when every given user is free for a meet
 * of the given duration, and groups the answer by day.
 */
object TimeSlotFetcher {

    fun queryTimeSlots(
        scope: CoroutineScope,
        userIds: List<String>,
        startTime: Long,
        endTime: Long,
        duration: Long,
        onSuccess: (List<TimeSlot>) -> Unit,
        onFailure: (Int, String?) -> Unit
    ) {
        val request = Request("QUERY_USERS_AVAILABILITY")
        request.setRequestId(UUID.randomUUID().toString())
        request.put("user_ids", userIds)
        request.put("start_time", startTime)
        request.put("end_time", endTime)
        request.put("duration", duration)
        ServiceLocator.getSdkClient().sendRequest(request) { response, message ->
            if (!response.isFinished) {
                // Unfinished responses return here without calling either handler.
                return@sendRequest
            }
            // If scope is already cancelled, neither handler runs.
            scope.launch(Dispatchers.Main) {
                val data = response.data
                if (response.isSuccess && data != null) {
                    onSuccess(groupByDay(data.getList("slots").map { it.getLong("start_time") to it.getLong("end_time") }))
                } else {
                    // The response's own error message is used first, and the callback message
                    // only when that is null.
                    onFailure(response.errorCode, response.errorMessage ?: message)
                }
            }
        }
    }

    private fun groupByDay(slots: List<Pair<Long, Long>>): List<TimeSlot> {
        val days = LinkedHashMap<Long, TimeSlot>()
        val calendar = Calendar.getInstance()
        // Sorting by start makes the LinkedHashMap keep both days and slots in ascending order.
        for ((start, end) in slots.sortedBy { it.first }) {
            // Midnight in the default time zone is the key, so a slot that crosses midnight is
            // filed under the day it starts.
            calendar.timeInMillis = start
            calendar.set(Calendar.HOUR_OF_DAY, 0)
            calendar.set(Calendar.MINUTE, 0)
            calendar.set(Calendar.SECOND, 0)
            calendar.set(Calendar.MILLISECOND, 0)
            days.getOrPut(calendar.timeInMillis) { TimeSlot(calendar.timeInMillis) }.slots.add(TimeSlot.Slot(start, end))
        }
        return days.values.toList()
    }
}
