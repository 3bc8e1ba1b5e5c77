/*
 * Five optional boolean display flags that convert to and from JSON. A null flag means unset and
 * is left out of toJson, but parse fills every flag, so parsed options always write all five keys.
 */
package portal.data

import org.json.JSONException
import org.json.JSONObject

class DisplayOptions {
    var profile: Boolean? = null
        set(profile) {
            field = profile
        }
    var brandingLogo: Boolean? = null
        set(brandingLogo) {
            field = brandingLogo
        }
    var gallery: Boolean? = null
        set(gallery) {
            field = gallery
        }
    var loggedInMobile: Boolean? = null
        set(loggedInMobile) {
            field = loggedInMobile
        }
    var dismiss: Boolean? = null
        set(dismiss) {
            field = dismiss
        }

    /**
     * Only non-null flags are written, so a fresh instance gives an empty object.
     */
    fun toJson(): JSONObject {
        val json = JSONObject()
        profile?.let { json.put("profile", it) }
        brandingLogo?.let { json.put("brandingLogo", it) }
        gallery?.let { json.put("gallery", it) }
        loggedInMobile?.let { json.put("loggedInMobile", it) }
        dismiss?.let { json.put("dismiss", it) }
        return json
    }

    companion object {
        @JvmStatic
        fun parse(value: String): DisplayOptions? {
            // An empty string returns null without trying to parse.
            if (value.length > 0) {
                try {
                    val json = JSONObject(value)
                    val options = DisplayOptions()
                    // optBoolean gives false for a missing or non-boolean key, so "{}" parses to
                    // all five flags false rather than null.
                    options.profile = json.optBoolean("profile")
                    options.brandingLogo = json.optBoolean("brandingLogo")
                    options.gallery = json.optBoolean("gallery")
                    options.loggedInMobile = json.optBoolean("loggedInMobile")
                    options.dismiss = json.optBoolean("dismiss")
                    return options
                } catch (e: JSONException) {
                    // Malformed JSON is logged here and falls through to the null return.
                    e.printStackTrace()
                }

            }

            return null
        }
    }
}
