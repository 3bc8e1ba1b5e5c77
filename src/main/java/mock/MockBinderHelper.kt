package mock

import app.interactor.ResultCallback
import app.workflow.ServiceLocator
import protocol.ApiResponse
import protocol.Request
import java.util.UUID

/**
 * The stand-in (mock) binders that the app shows until the real binder is made: converting one
 * asks the server to turn it into a real binder with the same id.
 */
object MockBinderHelper {

    /** The callback hears success, or the error code and message of the failed request. */
    @JvmStatic
    fun convertMockBinder(binderId: String?, callback: ResultCallback<Void>?) {
        val req = Request("CONVERT_MOCK_BOARD")
        req.setRequestId(UUID.randomUUID().toString())
        req.setObjectId(binderId)
        ServiceLocator.getSdkClient().sendRequest(req) { resp: ApiResponse, _: String? ->
            if (resp.status == ApiResponse.ResponseStatus.SUCCESS) {
                callback?.onSuccess(null)
            } else {
                callback?.onError2(resp.errorCode, resp.errorMessage)
            }
        }
    }
}
