package transfer

import android.text.TextUtils
import app.workflow.ServiceLocator

/** Stops a running upload by the id of its request. */
object UploadManager {

    /** Stops listening for the request's replies; a null or empty id is left alone. */
    @JvmStatic
    fun cancel(requestId: String?) {
        if (!TextUtils.isEmpty(requestId)) {
            ServiceLocator.getSdkClient().unregisterListener(requestId)
        }
    }
}
