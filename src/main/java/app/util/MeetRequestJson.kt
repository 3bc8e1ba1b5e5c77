package app.util

import app.meet.CreateMeetRequest
import com.google.gson.Gson
import org.json.JSONObject

/**
 * Reads the meet request that a meet request transaction keeps in its custom data, under the
 * "meetRequest" key, as MeetRequestViewModel.buildSummaryJson writes it.
 */
object MeetRequestJson {

    /** The stored request; an empty one when the data holds none. */
    @JvmStatic
    fun parse(customData: String?): CreateMeetRequest {
        if (customData.isNullOrEmpty()) {
            return CreateMeetRequest()
        }
        val inner = JSONObject(customData).optJSONObject("meetRequest") ?: return CreateMeetRequest()
        return Gson().fromJson(inner.toString(), CreateMeetRequest::class.java) ?: CreateMeetRequest()
    }
}
