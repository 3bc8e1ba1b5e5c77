/*
 * Keeps request parameters in insertion order and renders them either as one signed token pair or
 * as URL-encoded pairs, and builds a GET URL with the parameters appended. The JWT name and secret
 * are read only by buildQueryString.
 */
package portal.data

import app.util.JwtHelper
import org.json.JSONObject
import java.net.URLEncoder

class HttpRequest(private val url: String, private val httpMethod: String, private val enableJWT: Boolean) {
    private val params = LinkedHashMap<String, String>()
    var jwtParamName: String? = null
        set(jwtParamName) {
            field = jwtParamName
        }
    var jwtSecret: String? = null
        set(jwtSecret) {
            field = jwtSecret
        }

    fun getHttpMethod(): String {
        return httpMethod
    }

    fun getParams(): Map<String, String> {
        return params
    }

    fun buildQueryString(): String? {
        var queryString: String? = null
        if (enableJWT) {
            val json = JSONObject()
            for (key in params.keys) {
                json.put(key, params[key])
            }
            val token: String

            // With JWT on, every parameter goes into one token signed with jwtSecret, and the
            // query is the single pair "jwtParamName=token".
            token = JwtHelper.sign(params, jwtSecret)
            queryString = jwtParamName + "=" + token

        } else {
            for (key in params.keys) {
                // Each pair is prefixed with "&", so {a:"x y"} gives "&a=x+y" (form encoding turns
                // a space into "+"); with no parameters the result stays null.
                queryString = (queryString ?: "") + "&" + key + "=" + URLEncoder.encode(params[key], "UTF-8")
            }
        }

        return queryString
    }

    fun buildUrl(): String {
        var url = url
        // The match is case-sensitive, so only "GET" gets a query; a "?" is added even with no
        // parameters, so "u" becomes "u?".
        if ("GET".equals(httpMethod, ignoreCase = false)) {
            url += "?"
            for (key in params.keys) {
                // The first pair follows "?" directly and later ones get "&", e.g. {a:1,b:2} gives
                // "u?a=1&b=2".
                url += (if (url.endsWith("?")) "" else "&") + key + "=" + URLEncoder.encode(params[key], "UTF-8")
            }

        }
        return url
    }
}
