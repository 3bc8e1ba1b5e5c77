package app.http

import okhttp3.Request
import okio.Buffer

/**
 * Builds the payload that HttpClient hands to the SDK from an HTTP request's body.
 */
object AccountEvent {
    /**
     * The request body as UTF-8 text, or null when the request has no body.
     */
    @JvmStatic
    fun buildPayload(request: Request): String? {
        val body = request.body ?: return null
        val buffer = Buffer()
        body.writeTo(buffer)
        return buffer.readUtf8()
    }
}
