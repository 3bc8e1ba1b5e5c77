package app.http

import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import okio.Timeout
import java.io.IOException
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicBoolean

/**
 * The Call that HttpClient.newCall returns: it runs the request through HttpClient.sendRequest,
 * so the SDK performs it, and hands back the content as the body of a 200 response.
 */
class FeedAdapter(private val client: HttpClient, private val request: Request) : Call {
    private val executed = AtomicBoolean(false)
    @Volatile
    private var canceled = false

    override fun request(): Request = request

    override fun execute(): Response {
        check(executed.compareAndSet(false, true)) { "Already Executed" }
        val latch = CountDownLatch(1)
        var result: Response? = null
        var error: IOException? = null
        send({ result = it; latch.countDown() }, { error = it; latch.countDown() })
        latch.await()
        error?.let { throw it }
        return result!!
    }

    override fun enqueue(responseCallback: Callback) {
        check(executed.compareAndSet(false, true)) { "Already Executed" }
        send({ responseCallback.onResponse(this, it) }, { responseCallback.onFailure(this, it) })
    }

    private fun send(onResponse: (Response) -> Unit, onError: (IOException) -> Unit) {
        client.sendRequest(request, { content ->
            if (canceled) {
                onError(IOException("Canceled"))
            } else {
                onResponse(
                    Response.Builder()
                        .request(request)
                        .protocol(Protocol.HTTP_1_1)
                        .code(200)
                        .message("OK")
                        .body(content.toResponseBody("application/json".toMediaType()))
                        .build()
                )
            }
        }, { code, desc ->
            onError(IOException(if (code != null) "$code: $desc" else desc))
        })
    }

    override fun cancel() {
        canceled = true
    }

    override fun isExecuted(): Boolean = executed.get()

    override fun isCanceled(): Boolean = canceled

    override fun timeout(): Timeout = Timeout.NONE

    override fun clone(): Call = FeedAdapter(client, request)
}
