package app.constants

import org.json.JSONObject

/**
 * The e-sign account an envelope is made with, as the envelope's custom data stores it (base_uri,
 * account_id, auth_id, creator_docusign_email); a missing key reads as null.
 */
class DocuSignCredentials(json: JSONObject) {
    val baseUri: String? = json.optString("base_uri").ifEmpty { null }
    val accountId: String? = json.optString("account_id").ifEmpty { null }
    val authId: String? = json.optString("auth_id").ifEmpty { null }
    val email: String? = json.optString("creator_docusign_email").ifEmpty { null }
}
