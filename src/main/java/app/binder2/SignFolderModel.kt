/*
 * Loads the page list of one board as folder contents by asking for its pages property and turning
 * each returned page id into a BinderPage cached in pagesById. loadSubfolders clears the cache,
 * stores a fresh request id, registers a listener under that id and then builds the request. The
 * listener's onFailure path sends the reply through the companion to handlePagesResponse, which
 * fills the cache and reports it. reset and each loadSubfolders empty the cache, so pages only
 * accumulate within one load.
 */
package app.binder2

import app.interactor.ResultCallback
import app.model2.Board
import app.model2.BinderPage
import app.model2.Entity
import app.model2.FolderItem
import app.network.SdkClient
import app.workflow.ServiceLocator
import com.belrazo.util.Log
import protocol.ApiResponse
import protocol.Request
import java.util.UUID

class SignFolderModel(binder: Board) : FolderModel(binder,null) {
    /**
     * Page cache keyed by page id. mutableMapOf keeps insertion order, so callers get pages in the
     * order their ids first arrived.
     */
    private val pagesById = mutableMapOf<String,BinderPage>()

    override fun reset() {
        super.reset()
        pagesById.clear()
    }

    override fun loadFiles(parent: FolderItem?, callback: ResultCallback<List<Entity>>?) {
        TODO("Not supported")
    }

    override fun loadSubfolders(parent: FolderItem?, callback: ResultCallback<List<BinderPage>>?) {
        cancelSubscription()
        pagesById.clear()
        val req = Request("RETRIEVE_LIST")
        // Must be set before registerListener, which reads the id back with !!, and before it is
        // copied onto the request, so that replies match this listener.
        setRequestId(UUID.randomUUID().toString())
        ServiceLocator.getSdkClient().registerListener(getRequestId()!!, object : SdkClient.FailureCallback {
            override fun onError(response: ApiResponse, requestId: String) {
                relayPageUpdate(this@SignFolderModel,response)
            }

            override fun onFailure(response: ApiResponse, requestId: String) {
                relayPagesResponse(this@SignFolderModel,response,callback)
            }
        })
        req.requestId = getRequestId()
        req.itemId = parent?.id ?: ""
        req.objectId = getBinder().getObjectId()
        req.isSubscribe = true
        req.put("property","pages")
        Log.i("SignFolderModel", "subscribePages(), req={}", req)
        ServiceLocator.getSdkClient().cancelRequest(req)
    }

    companion object {

        fun relayPagesResponse(model: SignFolderModel, response: ApiResponse?, callback: ResultCallback<List<BinderPage>>?) {
            model.handlePagesResponse(response, callback)
        }

        fun relayPageUpdate(model: SignFolderModel, response: ApiResponse?) {
            model.handlePageUpdate(response)
        }
    }

    private fun handlePageUpdate(response: ApiResponse?) {
    }

    private fun handlePagesResponse(response: ApiResponse?,callback: ResultCallback<List<BinderPage>>?) {
        // A null response is only logged, and the callback is never called.
        if (response == null) {
            Log.w("SignFolderModel", "handlePagesResponse(), no response content!")
            return
        }
        if (response.status == ApiResponse.ResponseStatus.SUCCESS) {
            val data = response.data
            if (data != null) {
                val dataPages = data.getList("pages")
                dataPages?.forEach {
                    val id = it.getString("id")
                    // Ids already cached are skipped, so a repeated id keeps its first BinderPage.
                    if (pagesById[id] == null) {
                        val page = BinderPage().apply {
                            this.id = id
                            setObjectId(this@SignFolderModel.getBinder().getObjectId())
                        }
                        pagesById[id] = page
                    }
                }
            }
            // Also runs when data or its pages list is null, and then reports whatever is already
            // cached.
            callback?.onSuccess(pagesById.values.toList())
        } else {
            callback?.onError2(response.errorCode,response.errorMessage)
        }
    }
}
