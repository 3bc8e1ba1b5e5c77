/*
 * Stand-in for the external video service's sign-in: the service and its servers can't be had
 * here, so a sign-in to a named service succeeds at once with a new token (an opaque value, as
 * the service's own tokens are), which the meet screens get under "client_token" and send with
 * their requests (see app.meeting.zoomcall.ZoomCallViewModel). A sign-in that names no service
 * fails. Either callback runs in the caller's lifecycle scope, as a real answer would, so it is
 * dropped when the screen is gone first.
 */
package zoom

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import tokens.ClientTokens

class ZoomAuthHelper {

    fun authenticate(
        scope: CoroutineScope,
        service: String,
        onSuccess: (ClientTokens.Token) -> Unit,
        onError: (Int, String) -> Unit
    ) {
        scope.launch {
            if (service.isEmpty()) {
                onError(ERROR_UNAVAILABLE, "no service named")
            } else {
                onSuccess(ClientTokens.Token(java.util.UUID.randomUUID().toString()))
            }
        }
    }

    companion object {
        /** The error code of a sign-in that no service answered. */
        const val ERROR_UNAVAILABLE = -1

        @JvmField
        val helper = ZoomAuthHelper()
    }
}
