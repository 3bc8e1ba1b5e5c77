package com.talmelor.service.data

import org.json.JSONException
import org.json.JSONObject

/**
 * The signer an envelope's payload names ({"signer_id": ..., "signer_name": ...}); a payload that
 * is no JSON object names nobody (both null).
 */
class SignerInfo(json: String) {
    val signerId: String?
    val signerName: String?

    init {
        val obj = try {
            JSONObject(json)
        } catch (e: JSONException) {
            JSONObject()
        }
        signerId = obj.optString("signer_id").ifEmpty { null }
        signerName = obj.optString("signer_name").ifEmpty { null }
    }
}
