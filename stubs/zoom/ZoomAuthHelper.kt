/*
 * Stand-in for the external video service's sign-in: the service and its servers can't be had
 * here, so every sign-in fails. The error callback runs in the caller's lifecycle scope, as a real
 * answer would, so it is dropped when the screen is gone first; the success callback never runs.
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
        scope.launch { onError(ERROR_UNAVAILABLE, "$service: the service is not available") }
    }

    companion object {
        /** The error code of a sign-in that no service answered. */
        const val ERROR_UNAVAILABLE = -1

        @JvmField
        val helper = ZoomAuthHelper()
    }
}
