/*
 * Stand-in for the e-sign service's account link: the service and its servers can't be had here,
 * so no account is ever linked (isLoggedIn stays false) and every authentication fails. The error
 * callback runs in the caller's scope, as a real answer would, so it is dropped when the screen is
 * gone first; the success callback never runs.
 */
package app.docusign

import com.talmelor.central.auth.AuthResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.util.UUID

class DocusignManager private constructor() {

    /** Whether an account of the service is linked to this user. */
    val isLoggedIn: Boolean
        get() = false

    /** The client id the sign-in is made for; none is configured here. */
    val clientId: String
        get() = ""

    /** A fresh state value for the next sign-in, which its answer must carry back. */
    suspend fun fetchAuthCode(): String = UUID.randomUUID().toString()

    fun authenticate(
        scope: CoroutineScope,
        result: AuthResult,
        onSuccess: () -> Unit,
        onError: (Int, String?) -> Unit
    ) {
        scope.launch { onError(ERROR_UNAVAILABLE, "${result.provider}: the service is not available") }
    }

    /** Voids an envelope at the service; with no linked account it fails as [authenticate] does. */
    fun voidEnvelope(envelopeId: String, onError: ((Int, String?) -> Unit)?) {
        onError?.invoke(ERROR_UNAVAILABLE, "$envelopeId: the service is not available")
    }

    /** isLoggedIn, as the envelope screens ask it. */
    val isConnected: Boolean
        get() = isLoggedIn

    /** fetchAuthCode, as the envelope screens call it. */
    suspend fun getAuthCode(): String = fetchAuthCode()

    /** clientId, as the envelope screens call it. */
    fun getAccountId(): String = clientId

    /** authenticate, as the envelope screens call it. */
    fun authorize(
        scope: CoroutineScope,
        result: AuthResult,
        onSuccess: () -> Unit,
        onError: (Int, String?) -> Unit
    ) = authenticate(scope, result, onSuccess, onError)

    companion object {
        /** The error code of an authentication that no service answered. */
        const val ERROR_UNAVAILABLE = -1

        @JvmStatic
        val instance: DocusignManager = DocusignManager()
    }
}
