package com.belrazo.mepwl.integration

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import app.binder.files.BinderLoader
import app.chat3.ChatController
import app.core.InteractorFactory
import app.core.ValueCache
import app.media2.ActionQueue
import app.media2.UniqueAction
import app.model2.Entity
import app.model2.FeedEntry
import app.model2.SignDocument
import app.model2.Todo
import app.model2.Transaction
import app.model2.UserBinder
import app.res.MEPClient
import app.roles.ProjectActivity
import app.callback.BooleanCallback
import com.belrazo.binder.ui.common.Navigator
import com.belrazo.mepsdk.domain.OpenChat
import com.belrazo.util.Log
import app.interactor.BoardCreator
import app.interactor.ResultCallback

class FlowObjectDetailHandler(mCallback: SchemeHandler.Callback) {
    /**
     * This is the loader currently in flight, or null when none is running. It is written only by
     * loadBaseObject and clearTask.
     */
    private var task: BinderLoader? = null
    private val callback: SchemeHandler.Callback = mCallback
    /**
     * Releases the current loader and forgets it. With no loader this only sets task to null.
     */
    private fun clearTask() {
        if (task != null) {
            task!!.release()
        }
        task = null
    }

    private fun loadBaseObject(binderId: String, objSequence: String, type: String) {
        Log.i("FlowObjectDetailHandler", "loadBaseObject: ")
        // Any earlier loader is released first, so a repeated call replaces it instead of leaving
        // two loaders running.
        clearTask()
        // objSequence must parse as a Long. The parse happens before the loader exists, so a
        // non-numeric value is reported as an invalid link before any loader starts.
        val sequence = objSequence.toLongOrNull()
        if (sequence == null) {
            Log.w("FlowObjectDetailHandler", "loadBaseObject: invalid object sequence!")
            callback.hideProgress()
            callback.onInvalidLink()
            return
        }
        task = BinderLoader(binderId, when {
            TextUtils.equals(type, "todo") -> "todo"
            TextUtils.equals(type, "signature") -> "signature"
            TextUtils.equals(type, "transaction") -> "transaction"
            else -> ""
        }, sequence, object : ResultCallback<Entity> {
            override fun onSuccess(param: Entity?) {
                // The loader that just delivered this result is released before the entity is
                // acted on.
                clearTask()
                if (param != null) {
                    if (param is Todo) {
                        // The open methods receive 0L as the chat sequence here, not the entity's
                        // own sequence.
                        openTodo(param, 0L)
                    } else if (param is SignDocument) {
                        openSignature(param, 0L)
                    } else if (param is Transaction) {
                        openTransaction(param, 0L)
                    } else {
                        Log.w("FlowObjectDetailHandler", "loadBaseObject: unknown base obj -> $param")
                    }
                    // onOpened fires once the open is dispatched, not when it finishes. It also
                    // fires for an unknown entity type, because the open methods report only their
                    // failures.
                    callback.hideProgress()
                    callback.onOpened()
                } else {
                    Log.w("FlowObjectDetailHandler", "loadBaseObject: invalid base object!")
                    callback.hideProgress()
                    callback.onInvalidLink()
                }
            }

            override fun onError2(errorCode: Int, message: String) {
                clearTask()
                callback.hideProgress()
                callback.showError()
            }
        })
        // The loader is started only after task is assigned, so a callback that runs clearTask
        // releases this loader.
        task!!.loadBinder()
    }

    private fun loadBinder(binderId: String, objSequence: String?, type: String?) {
        Log.i("FlowObjectDetailHandler", "loadBinder: binderId=$binderId, objSequence=$objSequence, type=$type")
        // Each result path below calls hideProgress before it reports invalid link, opened or
        // error.
        callback.showProgress()
        val interactor = InteractorFactory.getInstance().createBinderInteractor()
        interactor.queryUserBinders(binderId, object : ResultCallback<UserBinder?> {
            override fun onSuccess(param: UserBinder?) {
                if (param == null) {
                    Log.w("FlowObjectDetailHandler", "queryBinder: invalid binder!")
                    callback.hideProgress()
                    callback.onInvalidLink()
                    return
                }
                // Both values must be non-empty. For example, objSequence "12" with a null type
                // falls through and opens the plain chat at sequence 0.
                if (!TextUtils.isEmpty(objSequence) && !TextUtils.isEmpty(type)) {
                    loadBaseObject(binderId, objSequence!!, type!!)
                    return
                }
                Log.i("FlowObjectDetailHandler", "queryBinder: opening chat...")
                // Opening the chat is itself the success point here; onOpened follows as soon as
                // openChat succeeds.
                MEPClient.openChat(binderId, 0L, null, object : BooleanCallback<Void> {
                    override fun onSuccess(param: Void?) {
                        callback.hideProgress()
                        callback.onOpened()
                    }

                    override fun onError(errorCode: Int, errorMessage: String?) {
                        callback.hideProgress()
                        callback.showError()
                    }
                })
            }

            override fun onError2(errorCode: Int, errorMessage: String?) {
                callback.hideProgress()
                callback.showError()
            }
        })
    }

    /**
     * Opens the transaction's chat, then queues work that joins the board by the transaction's
     * objectId and fetches its flow entity. That entity is shown with navigateToFlowKeyboard in
     * the activity that runs the action.
     */
    private fun openTransaction(transaction: Transaction, sequence: Long) {
        MEPClient.openChat(transaction.objectId, sequence, null, object : BooleanCallback<Void> {
            override fun onSuccess(param: Void?) {
                ActionQueue.getInstance().add(object : UniqueAction() {
                    // canRun keeps the action queued until a chat or project activity is current.
                    // run checks the type again before using the activity.
                    override fun canRun(activity: Activity?): Boolean {
                        return activity is OpenChat.ChatActivity || activity is ProjectActivity
                    }

                    override fun run(activity: Activity) {
                        if (activity is OpenChat.ChatActivity || activity is ProjectActivity) {
                            val interactor = BoardCreator()
                            // No callback is set and joinBoardById gets null, so the join result
                            // is never waited for; fetchFlowEntity starts right away.
                            interactor.setCallback(null)
                            val binderId = transaction.objectId
                            if (binderId != null) {
                                interactor.joinBoardById(binderId, null)
                            }
                            interactor.fetchFlowEntity(transaction, object : ResultCallback<FeedEntry> {
                                override fun onSuccess(param: FeedEntry?) {
                                    Navigator.navigateToFlowKeyboard(activity, param, false)
                                }

                                // Failures here are ignored, and no callback is reported. An
                                // openChat failure below shows an error.
                                override fun onError2(errorCode: Int, errorMessage: String?) {}
                            })
                        }
                    }
                })
            }

            override fun onError(errorCode: Int, errorMessage: String?) {
                callback.showError()
            }
        })
    }

    fun load(binderId: String, objSequence: String?, type: String?) {
        // An empty binderId does nothing at all: no progress is shown and no callback fires.
        if (!TextUtils.isEmpty(binderId)) {
            loadBinder(binderId, objSequence, type)
        }
    }

    fun openSignature(signature: SignDocument, sequence: Long) {
        MEPClient.openChat(signature.objectId, sequence, null, object : BooleanCallback<Void> {
            override fun onSuccess(param: Void?) {
                ActionQueue.getInstance().add(object : UniqueAction() {
                    override fun canRun(activity: Activity?): Boolean {
                        return activity is OpenChat.ChatActivity || activity is ProjectActivity
                    }

                    override fun run(activity: Activity) {
                        if (activity is OpenChat.ChatActivity || activity is ProjectActivity) {
                            // The controller lookup waits 500 ms on the main thread. If ValueCache
                            // holds no ChatController under the signature's objectId by then, only
                            // a warning is logged and the signature is not opened.
                            Handler(Looper.getMainLooper()).postDelayed({
                                val obj = ValueCache.getInstance()[signature.objectId, "ChatController"]
                                val controller: ChatController? = if (obj is ChatController) obj else null
                                if (controller == null) {
                                    Log.w("FlowObjectDetailHandler", "openSignature: invalid chat controller!")
                                }
                                controller?.openSignature(signature.id)
                            }, 500L)
                        }
                    }
                })
            }

            override fun onError(errorCode: Int, errorMessage: String?) {
                callback.showError()
            }
        })
    }

    /**
     * This follows the same flow as openSignature, with the same queued 500 ms lookup. It differs
     * only in the call made on the controller.
     */
    fun openTodo(todo: Todo, sequence: Long) {
        MEPClient.openChat(todo.objectId, sequence, null, object : BooleanCallback<Void> {
            override fun onSuccess(param: Void?) {
                ActionQueue.getInstance().add(object : UniqueAction() {
                    override fun canRun(activity: Activity?): Boolean {
                        return activity is OpenChat.ChatActivity || activity is ProjectActivity
                    }

                    override fun run(activity: Activity) {
                        if (activity is OpenChat.ChatActivity || activity is ProjectActivity) {
                            Handler(Looper.getMainLooper()).postDelayed({
                                val obj = ValueCache.getInstance()[todo.objectId, "ChatController"]
                                val controller: ChatController? = if (obj is ChatController) obj else null
                                if (controller == null) {
                                    Log.w("FlowObjectDetailHandler", "openTodo: invalid chat controller!")
                                }
                                controller?.openTodo(todo.sequence.toString())
                            }, 500L)
                        }
                    }
                })
            }

            override fun onError(errorCode: Int, errorMessage: String?) {
                callback.showError()
            }
        })
    }
}
