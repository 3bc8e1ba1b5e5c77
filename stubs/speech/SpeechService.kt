/*
 * Stand-in for the speech-to-text service that turns a recorded voice message into text: the
 * service can't be had here, so asking it for a token fails as an unreachable server does
 * (ConnectException), and a recognition call is handed to the caller and then fails the same way.
 */
package speech

import constants.AccountInfo
import network.Call
import java.net.ConnectException

object SpeechService {

    /** The access token for a recognition request. */
    @Suppress("RedundantSuspendModifier")
    suspend fun requestToken(): String {
        throw ConnectException("speech-to-text service not reachable")
    }

    /** Recognises the audio file in [language]; [onCall] gets the call so that it can be cancelled. */
    @Suppress("RedundantSuspendModifier", "UNUSED_PARAMETER")
    suspend fun recognize(audioPath: String, token: String, language: String,
                          onCall: (Call<AccountInfo>) -> Unit): AccountInfo? {
        val call = Call<AccountInfo>()
        onCall(call)
        throw ConnectException("speech-to-text service not reachable")
    }
}
