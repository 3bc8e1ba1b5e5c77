/*
 * Stand-in for the external video service's meeting requests (update, delete, the user's
 * recording settings): the service can't be had here (see zoom.ZoomAuthHelper), so each request
 * reports that the service is not available, as a failed answer would.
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
        unavailable(updateResult)
    }

    fun deleteMeet(vendorMeetId: String?, token: ClientTokens.Token?) {
        unavailable(deleteResult)
    }

    fun fetchCurrentUser(token: ClientTokens.Token?) {
        unavailable(settingsResult)
    }

    private fun <T> unavailable(result: MutableLiveData<Resource<T>>) {
        result.value = Resource(Resource.ResourceStatus.FAILED, ZoomAuthHelper.ERROR_UNAVAILABLE,
            "the video service is not available")
    }
}
