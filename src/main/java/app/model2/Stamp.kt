package app.model2

import app.workflow.ResponseCallback
import com.belrazo.util.Log
import java.util.UUID
import protocol.ApiResponse
import protocol.Request

/**
 * Data-class equality uses only the two constructor ids.
 */
data class Stamp(val stampObjectId: String?, val stampItemId: String?) : Entity(stampObjectId, stampItemId) {

    /**
     * Retrieves the resource path property of this stamp.
     *
     * @param listener callback to listen the retrieving result.
     */
   fun retrieveProperties(listener: Entity.Callback) {
        val request = Request("RETRIEVE_PROPERTY")
        // Each call gets a fresh random request id, so repeated calls are separate requests.
        request.requestId = UUID.randomUUID().toString()
        request.objectId = objectId
        request.itemId = id

        // Only resource_path is requested; resourcePath reflects it after a successful response.
        request.put("properties", listOf("resource_path"))
        request.put("signature_required", true)
        apiClient.sendRequest(request, object : ResponseCallback("signature", listener) {
            override fun onError(response: ApiResponse, requestId: String) {
                // The base callback passes the result to the listener; success here only adds a
                // log line.
                super.onError(response, requestId)
                if (response.isSuccess) {
                    Log.d("Stamp", "downloadResource success")
                }
            }
        })
    }

   val resourceName: String
        get() = getStringProperty("name")

   val resourcePath: String
        get() = getStringProperty("resource_path")

    /**
     * Get the sequence properties
     *
     * @return The sequence number of this stamp.
     */
    val sequence: Long
        get() = getLongProperty("sequence")

}
