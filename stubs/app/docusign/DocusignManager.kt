/*
 * Stand-in for the e-sign service's account link: the service and its servers can't be had here.
 * A sign-in answered with the state this link issued (fetchAuthCode) and an authorization code
 * links the signed-in user's account (isLoggedIn); any other answer fails. The callbacks run in the
 * caller's scope, as a real answer would, so they are dropped when the screen is gone first. The
 * link's code is the access token of the envelope API (DocuSignService).
 */
package app.docusign

import com.talmelor.central.auth.AuthResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.util.UUID

class DocusignManager private constructor() {

    /** The states issued for sign-ins that have not answered yet. */
    private val pendingStates = mutableSetOf<String>()

    /**
     * The users (by id) whose account of the service is linked, with the code they linked it with:
     * kept in the app's preferences, as a client of the service keeps its tokens.
     */
    private fun linked(): android.content.SharedPreferences =
        app.interactor.AppContext.getAppContext().getSharedPreferences("docusign_links", android.content.Context.MODE_PRIVATE)

    private fun currentUserId(): String? =
        app.interactor.MyProfileInteractorImpl.getInstance().currentUser?.userId

    /** Whether an account of the service is linked to this user. */
    val isLoggedIn: Boolean
        get() = currentUserId()?.let { linked().contains(it) } == true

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
                linked().edit().putString(userId, result.code).apply()
                onSuccess()
            } else {
                onError(ERROR_UNAVAILABLE, "${result.provider}: the sign-in was not started here")
            }
        }
    }

    /** Voids an envelope of the linked account at the service (DocuSignService); any other fails. */
    fun voidEnvelope(envelopeId: String, onError: ((Int, String?) -> Unit)?) {
        val envelope = DocuSignService.getEnvelope(envelopeId)
        if (envelope != null && isLoggedIn && envelope.ownerId == currentUserId()) {
            envelope.status = "voided"
        } else {
            onError?.invoke(ERROR_UNAVAILABLE, "$envelopeId: no such envelope of the linked account")
        }
    }

    /** The linked account's access token (the code it was linked with); null while none is linked. */
    fun accessToken(): String? = currentUserId()?.let { linked().getString(it, null) }

    /** The user whose account the token opens; null for a token that no link issued. */
    fun userOfToken(token: String?): String? =
        if (token == null) null else linked().all.entries.firstOrNull { it.value == token }?.key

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
