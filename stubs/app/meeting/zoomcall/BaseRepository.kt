/*
 * Stand-in for the external video service's meeting requests (update, delete, the user's
 * recording settings): the service can't be had here (see zoom.ZoomAuthHelper). Its meetings are
 * only what the user's meets keep of them (see ZoomCallViewModel), so with the token of a sign-in
 * it accepts a change or deletion of one ("RESPONSE_OK") and the editor goes on to the meet, and
 * answers the signed-in user's recording settings (both local and cloud recording offered); any
 * request without a token reports that the service is not available.
 */
package app.meeting.zoomcall

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import app.constants.RecordSettings
import app.contact.MeetInfo
import resource.Resource
import tokens.ClientTokens
import zoom.ZoomAuthHelper

class BaseRepository : ViewModel() {

    /** The service's answer to a change: its status text, e.g. "RESPONSE_OK". */
    class VendorResult(val status: String?)

    class UserSettings(val settings: RecordSettings?)

    class SettingsResult(val data: UserSettings?)

    val updateResult = MutableLiveData<Resource<VendorResult>>()
    val deleteResult = MutableLiveData<Resource<VendorResult>>()
    val settingsResult = MutableLiveData<Resource<SettingsResult>>()

    fun updateMeet(meetInfo: MeetInfo?, token: ClientTokens.Token?) {
        accepted(updateResult, token)
    }

    fun deleteMeet(vendorMeetId: String?, token: ClientTokens.Token?) {
        accepted(deleteResult, token)
    }

    private fun accepted(result: MutableLiveData<Resource<VendorResult>>, token: ClientTokens.Token?) {
        if (token == null) {
            unavailable(result)
        } else {
            result.value = Resource(VendorResult("RESPONSE_OK"))
        }
    }

    fun fetchCurrentUser(token: ClientTokens.Token?) {
        if (token == null) {
            unavailable(settingsResult)
        } else {
            settingsResult.value = Resource(SettingsResult(UserSettings(RecordSettings(isLocalRecording = true, isCloudRecording = true))))
        }
    }

    private fun <T> unavailable(result: MutableLiveData<Resource<T>>) {
        result.value = Resource(Resource.ResourceStatus.FAILED, ZoomAuthHelper.ERROR_UNAVAILABLE,
            "the video service is not available")
    }
}
