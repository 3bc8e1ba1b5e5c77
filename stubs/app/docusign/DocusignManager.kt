/*
 * Stand-in for the e-sign service's account link: the service and its servers can't be had here.
 * A sign-in answered with the state this link issued (fetchAuthCode) and an authorization code
 * links the signed-in user's account (isLoggedIn); any other answer fails. The callbacks run in the
 * caller's scope, as a real answer would, so they are dropped when the screen is gone first. The
 * envelope API itself (DocuSignService) still answers nothing.
 */
package app.docusign

import com.talmelor.central.auth.AuthResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.util.UUID

class DocusignManager private constructor() {

    /** The states issued for sign-ins that have not answered yet. */
    private val pendingStates = mutableSetOf<String>()

    /** The users (by id) whose account of the service is linked, with the code they linked it with. */
    private val linked = mutableMapOf<String, String>()

    private fun currentUserId(): String? =
        app.interactor.MyProfileInteractorImpl.getInstance().currentUser?.userId

    /** Whether an account of the service is linked to this user. */
    val isLoggedIn: Boolean
        get() = currentUserId()?.let { synchronized(linked) { linked.containsKey(it) } } == true

    /** The client id the sign-in is made for; none is configured here. */
    val clientId: String
        get() = ""

    /** A fresh state value for the next sign-in, which its answer must carry back. */
    suspend fun fetchAuthCode(): String =
        UUID.randomUUID().toString().also { synchronized(pendingStates) { pendingStates.add(it) } }

    fun authenticate(
        scope: CoroutineScope,
        result: AuthResult,
        onSuccess: () -> Unit,
        onError: (Int, String?) -> Unit
    ) {
        val issued = result.state != null && synchronized(pendingStates) { pendingStates.remove(result.state) }
        val userId = currentUserId()
        scope.launch {
            if (issued && !result.code.isNullOrEmpty() && !userId.isNullOrEmpty()) {
                synchronized(linked) { linked[userId] = result.code }
                onSuccess()
            } else {
                onError(ERROR_UNAVAILABLE, "${result.provider}: the sign-in was not started here")
            }
        }
    }

    /** Voids an envelope at the service; the envelope API isn't served here, so it fails. */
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
