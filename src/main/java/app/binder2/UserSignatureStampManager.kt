/*
 * Sends signature-stamp upload and removal requests for the current session, and forwards listener
 * and cache calls to a UserStampRepository. Each request gets a fresh random request id and the
 * session id as its object id. Its reply goes to a companion handler, which calls onSuccess(null)
 * when the response reports success and onError2 with the server's code and message otherwise.
 * Cached stamps and change notifications live in the repository, not here.
 */
package app.binder2

import app.interactor.ResultCallback
import app.model2.CurrentUser
import app.model2.Stamp
import app.network.SdkClient
import com.belrazo.util.Log
import protocol.ApiResponse
import protocol.Request
import java.util.UUID

class UserSignatureStampManager(private val isdk: SdkClient, private val me: CurrentUser) {

    private val stampRepository = UserStampRepository(isdk)

    fun clearStamps() {
        stampRepository.clear()
    }

    /**
     * All sequences go as one list in a single request; an empty list is sent unchanged.
     */
    fun removeStamps(sequences: List<Long>, callback: ResultCallback<Void?>) {
        val req = Request("REMOVE_SIGNATURE_STAMP")
        req.requestId = UUID.randomUUID().toString()
        req.objectId = isdk.sessionId
        req.put(PARAM_RESOURCE_SEQUENCES, sequences)
        isdk.sendRequest(req) {
            response, requestId -> onStampRemoved(callback, response, requestId)
        }
    }

    fun addStampListener(listener: ObjectListener<Stamp>) {
        stampRepository.addListener(listener)
    }

    fun removeStampListener(listener: ObjectListener<Stamp>) {
        stampRepository.removeListener(listener)
    }

    /**
     * 上传签名图片
     * @param resource 上传的存储路径
     * @param stampName 签名名字
     */
    fun uploadStamp(resource: String, stampName: String, callback : ResultCallback<Void?>) {
        val req = Request("UPLOAD_SIGNATURE_STAMP")
        req.requestId = UUID.randomUUID().toString()
        req.objectId = isdk.sessionId
        req.put(PARAM_RESOURCE_PATH, resource)
        req.put(PARAM_NAME, stampName)
        Log.d("UserSignatureStampManager", "uploadStamp request={$req}")

        isdk.sendRequest(req) {
            response, requestId -> onStampUploaded(callback, response, requestId)
        }
    }

    companion object {

        /**
         * requestId is ignored; the outcome reaches the caller only through callback.
         */
        private fun onStampRemoved(callback: ResultCallback<Void?>, response: ApiResponse, requestId: String?) {
            Log.d("UserSignatureStampManager", "removeStamp: response={}", response)
            if (response.isSuccess) {
                callback.onSuccess(null)
            } else {
                callback.onError2(response.errorCode, response.errorMessage)
            }
        }

        private fun onStampUploaded(callback: ResultCallback<Void?>, response: ApiResponse, requestId: String?) {
            Log.d("UserSignatureStampManager", "uploadStamp: response={}", response)
            if (response.isSuccess) {
                callback.onSuccess(null)
            } else {
                callback.onError2(response.errorCode, response.errorMessage)
            }
        }

        /**
         * Request parameter keys: removal sends the sequence list, and upload sends the path and
         * the name.
         */
        private val PARAM_RESOURCE_SEQUENCES = "resource_sequences"
        private val PARAM_RESOURCE_PATH = "resource_path"
        private val PARAM_NAME = "name"
    }

}
