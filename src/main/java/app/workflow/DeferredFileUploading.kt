/*
 * Holds a response handler to run later; onResponse logs the response, then invokes the handler.
 */
package app.workflow

import com.belrazo.util.Log
import protocol.ApiResponse

data class DeferredFileUploading(private val block: (ApiResponse) -> Unit) {
    fun onResponse(resp: ApiResponse) {
        Log.d("Geotagging", "defer: response=$resp")
        block.invoke(resp)
    }
}
