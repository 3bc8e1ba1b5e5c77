/*
 * Stand-in for the external video service's instant meeting request (the service can't be had
 * here, see zoom.ZoomAuthHelper): starting a meeting reports that the service is not available.
 */
package app.meeting.zoomcall

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import app.contact.MeetInfo
import resource.Resource
import tokens.ClientTokens
import zoom.ZoomAuthHelper

class ZoomCallViewModel : ViewModel() {

    /** Who started the meeting and the link that opens it. */
    class Detail(val userId: String?, val url: String?)

    /** The service's answer: its code, e.g. "RESPONSE_OK", and the started meeting. */
    class StartResult(val code: String, val detail: Detail?)

    val response = MutableLiveData<Resource<StartResult>>()

    fun startMeet(meetInfo: MeetInfo, token: ClientTokens.Token?) {
        response.value = Resource(Resource.ResourceStatus.FAILED, ZoomAuthHelper.ERROR_UNAVAILABLE,
            "the video service is not available")
    }
}
