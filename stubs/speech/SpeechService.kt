/*
 * Stand-in for the speech-to-text service that turns a recorded voice message into text: no
 * speech engine or service can be had here, so what is said to the device is handed to the
 * stand-in as text (speak), as a test holds up a picture to the camera stand-in; a recognition of
 * a recording answers the words said since the last one (code "0"), and nothing when none were.
 */
package speech

import constants.AccountInfo
import network.Call
import java.io.File
import java.util.UUID

object SpeechService {

    /** The words said to the device and not recognised yet. */
    @Volatile
    private var heard: String? = null

    /** Says the words to the device: the next recognition hears them. */
    @JvmStatic
    fun speak(words: String?) {
        heard = words
    }

    /** The access token for a recognition request. */
    @Suppress("RedundantSuspendModifier")
    suspend fun requestToken(): String {
        return UUID.randomUUID().toString()
    }

    /**
     * Recognises the audio file in [language]: the words said while it was recorded; [onCall]
     * gets the call so that it can be cancelled. A missing recording or cancelled call answers null.
     */
    @Suppress("RedundantSuspendModifier", "UNUSED_PARAMETER")
    suspend fun recognize(audioPath: String, token: String, language: String,
                          onCall: (Call<AccountInfo>) -> Unit): AccountInfo? {
        val call = Call<AccountInfo>()
        onCall(call)
        if (call.isCanceled || !File(audioPath).exists()) {
            return null
        }
        val words = heard ?: ""
        heard = null
        return AccountInfo("0", words)
    }
}
