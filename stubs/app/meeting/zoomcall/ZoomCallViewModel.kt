/*
 * Stand-in for the external video service's instant meeting request (the service can't be had
 * here, see zoom.ZoomAuthHelper): with the token of a sign-in, starting a meeting makes it up as
 * the service would, a meeting number with its join link and the host's start link, and keeps it
 * as a meet of the signed-in user through the SDK (SCHEDULE_MEET with the vendor fields), so it is
 * listed with the user's meets. Without a token, or when the SDK refuses the meet, it fails.
 */
package app.meeting.zoomcall

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import app.contact.MeetInfo
import app.interactor.BinderListInteractor
import app.interactor.ResultCallback
import app.interactor.UserMeetsInteractor
import app.model2.UserBinder
import resource.Resource
import tokens.ClientTokens
import zoom.ZoomAuthHelper

class ZoomCallViewModel : ViewModel() {

    /**
     * The started meeting: userId is what the call-now screen sends on to the binder as the join
     * link of the meeting (its invitation), url the host's link that starts it.
     */
    class Detail(val userId: String?, val url: String?)

    /** The service's answer: its code, e.g. "RESPONSE_OK", the started meeting and the meet that keeps it. */
    class StartResult(val code: String, val detail: Detail?, val meet: UserBinder? = null)

    val response = MutableLiveData<Resource<StartResult>>()

    fun startMeet(meetInfo: MeetInfo, token: ClientTokens.Token?) {
        if (token == null) {
            response.value = Resource(Resource.ResourceStatus.FAILED, ZoomAuthHelper.ERROR_UNAVAILABLE,
                "not signed in to the video service")
            return
        }
        response.value = Resource(Resource.ResourceStatus.REQUESTING)
        val number = (1_000_000_000L + (Math.random() * 8_999_999_999L).toLong()).toString()
        val joinUrl = "https://$HOST/j/$number?pwd=" + java.lang.Long.toHexString(System.nanoTime())
        val startUrl = "https://$HOST/s/$number?zak=" + token.value
        val vendor = BinderListInteractor.VendorMeetServiceData("SERVICE_ZOOM", startUrl, joinUrl, number, null)
        UserMeetsInteractor().createBinderAt(meetInfo.getTopic(), meetInfo.getStartTime().time,
            meetInfo.getEndTime().time, meetInfo.getTimezone() ?: java.util.TimeZone.getDefault().id, null,
            meetInfo.getAgenda(), false, null, 0, false, false, false, null, vendor,
            object : ResultCallback<UserBinder> {
                override fun onSuccess(result: UserBinder?) {
                    response.postValue(Resource(StartResult("RESPONSE_OK", Detail(joinUrl, startUrl), result)))
                }

                override fun onError2(error_code: Int, error_msg: String?) {
                    response.postValue(Resource(Resource.ResourceStatus.FAILED, error_code, error_msg))
                }
            })
    }

    companion object {
        /** The address of the service's meeting links. */
        private const val HOST = "video.example.com"
    }
}
