/*
 * Turns an OkHttp request into a SEND_HTTP_REQUEST protocol request and sends it through the SDK
 * client rather than over OkHttp's own network stack. sendRequest copies the method, URL, an
 * optional no-cache flag, the body (as a single payload or as multi-parts) and the headers into
 * the protocol request, then registers a callback. That callback passes the ApiResponse to the
 * companion's handleResponse, which reduces it to a string for onSuccess or a code and description
 * for onFailure. The protocol request is returned once it has been handed to the SDK client.
 */
package app.http

import android.text.TextUtils
import okhttp3.Call
import okhttp3.Request as HttpRequest
import protocol.ApiResponse
import protocol.Request
import app.workflow.ServiceLocator
import com.belrazo.util.Log
import org.json.JSONArray
import java.util.UUID

class HttpClient : Call.Factory {

    public override fun newCall(request: HttpRequest): Call {
        // Each OkHttp call is wrapped in a FeedAdapter that is given both this client and the
        // request.
        return FeedAdapter(this, request)
    }

    /**
     * Sends a request
     */
    fun sendRequest(
        request: HttpRequest,
        onSuccess: (content: String) -> Unit,
        onFailure: (code: Int?, desc: String) -> Unit
    ): Request {
        val req = Request("SEND_HTTP_REQUEST")
        // A fresh random id is made per call, so sending the same OkHttp request twice still
        // yields two distinct request ids.
        req.requestId = UUID.randomUUID().toString()
        req.sessionId = ServiceLocator.getSdkClient().sessionId
        req.put("method", request.method)
        req.put("url", request.url.toString())

        val noCache = request.tag(NoCacheTag::class.java)
        // The key is omitted entirely unless a NoCacheTag is attached and reports isNoCache; a tag
        // set to false adds nothing.
        if (noCache != null && noCache.isNoCache) {
            req.put("no_cache", true) // No cache requested
        }

        val payload = AccountEvent.buildPayload(request)
        // For this custom method the payload must be JSON array text; org.json's JSONArray throws
        // JSONException on anything else, before the request is sent.
        if (request.method == "UPLOAD_MULTIPART") {
            // Upload multipart form with multi-parts
            req.put("multi_parts", JSONArray(payload))
        } else {
            // A null or empty body, as with a plain GET, leaves out the payload key rather than
            // sending an empty string.
            if (!TextUtils.isEmpty(payload)) {
                req.put("payload", payload)
            }
        }

        val headers = request.headers
        if (headers.size > 0) {
            // LinkedHashMap keeps OkHttp's header order, but a name that appears twice keeps only
            // its last value. For example, two Accept headers collapse to the second one.
            val newHeaders: MutableMap<String?, String?> = LinkedHashMap()
            val count = headers.size
            for (i in 0 until count) {
                val name = headers.name(i)
                val value = headers.value(i)
                newHeaders[name] = value
            }
            req.put("extra_headers", newHeaders)
        }

        Log.d(TAG, "sendRequest: req={}", req)
        // The original OkHttp request is captured here so handleResponse can check whether the
        // method was DOWNLOAD.
        ServiceLocator.getSdkClient().sendRequest(req) { _response: ApiResponse, _statusCode: String? ->
            handleResponse(
                onSuccess,
                onFailure,
                request,
                _response,
                _statusCode
            )
        }

        return req
    }

    companion object {
        private const val TAG = "MoxoHttpClient"
        private fun handleResponse(
            onSuccess: (content: String) -> Unit,
            onFailure: (code: Int?, desc: String) -> Unit,
            request: HttpRequest,
            response: ApiResponse,
            statusCode: String?
        ) {
            Log.d(TAG, "sendRequest: response=$response")
            // On success with method DOWNLOAD and file_path /a/b.txt, onSuccess receives {"code":
            // "RESPONSE_OK", "data": {"file_path": "/a/b.txt"}}. Without properties it receives
            // {"code": "RESPONSE_ERROR"}, still through onSuccess. For other methods it receives
            // the content field.
            if (response.isSuccess) {
                var ret: String? = null
                val data = response.data
                if (data != null) {
                    if (request.method == "DOWNLOAD") {
                        val properties = data.getObject("properties")
                        ret = if (properties != null) {
                            "{\"code\": \"RESPONSE_OK\", \"data\": {\"file_path\": \"" + properties.getString(
                                "file_path"
                            ) + "\"}}"
                        } else {
                            "{\"code\": \"RESPONSE_ERROR\"}"
                        }
                    } else {
                        ret = data.getString("content")
                    }
                }

                Log.d(TAG, "sendRequest: response={}", ret)
                // With no data, ret stays null and onSuccess gets an empty string.
                onSuccess(ret ?: "")
            } else {
                // A failed response that carries non-empty original error text is still reported
                // through onSuccess, with that text as content. onFailure runs only when that text
                // is null or empty, and its code may be null.
                val origErr = response.originalError
                if (!TextUtils.isEmpty(origErr)) {
                    Log.d(TAG, "sendRequest: origErr=$origErr")
                    onSuccess(origErr!!)
                } else {
                    val errCode = response.errorCode
                    val errDesc = response.errorMessage
                    onFailure(errCode, errDesc)
                }
            }
        }
    }
}
