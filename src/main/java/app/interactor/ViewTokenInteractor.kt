package app.interactor

import android.text.TextUtils
import app.model2.Board
import app.model2.SignDocument
import app.model2.TaskEntity
import app.model2.Todo
import app.model2.Transaction
import app.workflow.ServiceLocator
import com.belrazo.util.Log
import java.util.UUID
import protocol.ApiResponse
import protocol.Request

/**
 * Resolves the board behind a view token and looks up objects in it by sequence.
 */
class ViewTokenInteractor {
    /**
     * Set by setViewToken; reading it before that throws UninitializedPropertyAccessException,
     * which readBinder does when no board is cached.
     */
    private lateinit var viewToken: String
    /**
     * Board resolved from the token, kept after the first successful read so later calls skip the
     * request.
     */
    private var accessBinder: Board? = null

    fun setViewToken(viewToken: String) {
        Log.d(TAG, "init: ")
        this.viewToken = viewToken
    }

    fun readBinder(domain: String?, callback: ResultCallback<Board>?) {
        Log.d(TAG, "readBinder: ")
        // Copied to a local so the null check and the callback see the same value.
        val binder = accessBinder
        if (binder != null) {
            callback?.onSuccess(binder)
        } else {
            val req =
                Request("READ_BOARD_BY_ACCESS_TOKEN")
            // A fresh random id is used for each request.
            req.setRequestId(UUID.randomUUID().toString())
            req.put("access_token", viewToken)
            // The domain is sent only when it is non-null and non-empty.
            if (!TextUtils.isEmpty(domain)) {
                req.put("domain", domain)
            }
            Log.i(TAG, "readBinder: req={}", req)
            ServiceLocator.getSdkClient().sendRequest(
                req
            ) { response, _ ->
                run {
                    if (response.status == ApiResponse.ResponseStatus.SUCCESS) {
                        // The board id is taken from the access_board_id key; other keys are
                        // ignored.
                        response.data?.let { data ->
                            data.keys?.forEach { key ->
                                if (key == "access_board_id") {
                                    accessBinder = Board(data.getString(key))
                                }
                            }
                        }
                        // If the response held no access_board_id and no board was cached before,
                        // the caller gets error 404 instead of success.
                        accessBinder?.let {
                            callback?.onSuccess(it)
                        } ?: run {
                            callback?.onError2(404, "cannot access the board")
                        }
                    } else {
                        callback?.onError2(response.errorCode, response.errorMessage)
                    }
                }
            }
        }
    }

    fun findESignObject(sequence: Long, callback: ResultCallback<SignDocument>?) {
        Log.d(TAG, "findESignObject: ")
        accessBinder?.let {
            val folderInteractor = BinderFileFolderInteractorImpl()
            // Event subscription is set up on the board before its folders are fetched.
            folderInteractor.subscribeEvents(it, null, null)
            folderInteractor.fetchFolders(object : ResultCallback<List<SignDocument>> {
                override fun onSuccess(response: List<SignDocument>?) {
                    // When no document has the requested sequence, onSuccess is called with null
                    // rather than an error.
                    val signDocument: SignDocument? = response?.firstOrNull { sequence == it.sequence }
                    callback?.onSuccess(signDocument)
                }

                override fun onError2(errorCode: Int, message: String?) {
                    callback?.onError2(errorCode, message)
                }
            })
        } ?: run {
            // Reads and caches the board, then retries, so the retry takes the lookup branch
            // above; a failed read goes straight to the caller's onError2.
            readBinder(null, object : ResultCallback<Board> {
                override fun onSuccess(response: Board?) {
                    findESignObject(sequence, callback)
                }

                override fun onError2(errorCode: Int, message: String?) {
                    callback?.onError2(errorCode, message)
                }
            })
        }
    }

    fun findTodoObject(sequence: Long, callback: ResultCallback<Todo>?) {
        Log.d(TAG, "findTodoObject: sequence=$sequence")
        accessBinder?.let {
            val todoInteractor = BinderTodoListInteractor()
            todoInteractor.init(it, null)
            todoInteractor.retrieveAllTodoList(object : ResultCallback<List<Todo>> {
                override fun onSuccess(response: List<Todo>?) {
                    val todo: TaskEntity? = response?.firstOrNull { sequence == it.sequence }
                    callback?.onSuccess(todo as? Todo)
                }

                override fun onError2(errorCode: Int, message: String?) {
                    callback?.onError2(errorCode, message)
                }
            })
        } ?: run {
            readBinder(null, object : ResultCallback<Board> {
                override fun onSuccess(response: Board?) {
                    findTodoObject(sequence, callback)
                }

                override fun onError2(errorCode: Int, message: String?) {
                    callback?.onError2(errorCode, message)
                }
            })
        }
    }

    fun findTransactionObject(sequence: Long, callback: ResultCallback<Transaction>?) {
        Log.d(TAG, "findTransactionObject: sequence=$sequence")
        accessBinder?.let {
            val binderInteractor = BoardCreator(it)
            // Transactions are read once through a BoardCreator built on the cached board.
            binderInteractor.retrieveTransactionsOnce(object : ResultCallback<List<Transaction>> {
                override fun onSuccess(response: List<Transaction>?) {
                    val trans: Transaction? = response?.firstOrNull { sequence == it.sequence }
                    callback?.onSuccess(trans)
                }

                override fun onError2(errorCode: Int, message: String?) {
                    callback?.onError2(errorCode, message)
                }
            })
        } ?: run {
            // Same read-then-retry path as in findESignObject.
            readBinder(null, object : ResultCallback<Board> {
                override fun onSuccess(response: Board?) {
                    findTransactionObject(sequence, callback)
                }

                override fun onError2(errorCode: Int, message: String?) {
                    callback?.onError2(errorCode, message)
                }
            })
        }
    }

    companion object {
        private const val TAG = "ViewTokenInteractor"
    }
}
