package app.action2

import org.greenrobot.eventbus.EventBus
import app.interactor.BinderFileFolderInteractorImpl
import app.interactor.BoardCreator
import app.interactor.BinderWorkflowInteractor
import app.interactor.BoardFlowApi
import app.interactor.BoardInteractor
import app.interactor.BoardService
import app.interactor.TodoProfileInteractor
import app.interactor.WorkflowController
import app.model.Payload
import app.model2.Board
import app.model2.Entity
import app.model2.Feed
import app.model2.Folder
import app.model2.SignDocument
import app.model2.Todo
import app.model2.Transaction
import app.model2.Workflow
import app.model2.WorkflowStep
import com.belrazo.util.Log

class ActionObjectSubscriber {
    /**
     * Copied from the entity in subscribeToBaseObject; while it is null, subscribeWorkflowStep
     * does nothing.
     */
    private var workflowStep: WorkflowStep? = null
    private var workflowInteractor: WorkflowController? = null
    private var todoInteractor: BoardService? = null
    private var signatureInteractor: BoardInteractor? = null
    private var todoCompleted = false
    /**
     * Last status seen on binderObject.lastWorkflow; each workflow refresh compares the new status
     * against it.
     */
    private var workflowStatus = 0
    lateinit var binderObject: Board
    lateinit var baseObject: Entity
    lateinit var binderInteractor: BoardFlowApi
    /**
     * Internal so ActionWorkflowStepListener can both read it and overwrite it with the last step
     * status it handled.
     */
    internal var stepStatus = 0
    private var transactionStatus = 0
    private var signatureVersion = 0
    /**
     * Set once the workflow callback is registered, so repeated refreshes do not register it
     * again; cleanup resets it.
     */
    private var workflowSubscribed = false
    /**
     * Set after the first joinBoardById; later loadBinder calls only refresh the subscriptions.
     */
    private var binderLoaded = false

    private fun subscribeSignatureFile() {
        Log.d(TAG, "subscribeSignatureFile")
        // Snapshot taken before subscribing, so the first update is compared against the status at
        // subscribe time.
        signatureVersion = (baseObject as SignDocument).status
        // refreshSubscriptions can run on every online change, so any interactor left from an
        // earlier run gets clearCache before it is replaced.
        signatureInteractor?.clearCache()
        signatureInteractor = BinderFileFolderInteractorImpl()
        signatureInteractor!!.subscribeEvents(binderObject, null, object : BoardInteractor.SignDocumentListener {
            override fun onEventsUpdated(files: List<SignDocument>?) {
                Log.d(TAG, "onSignatureFilesUpdated files = $files")
                // Posts only if the status differs from the snapshot and the document is now
                // closed; for example, 3 to 4 with isClosed true posts, and 4 to 4 does not.
                if (files != null && files.contains(baseObject)) {
                    val version = (baseObject as SignDocument).status
                    if (version != signatureVersion && (baseObject as SignDocument).isClosed) {
                        postObjectStatusChangeEvent()
                    }
                    // Stored even when nothing is posted, so the next update is compared against
                    // the newest status.
                    signatureVersion = version
                }
            }

            override fun onEventsAdded(files: List<SignDocument>?) {
                Log.d(TAG, "onSignatureFilesCreated files = $files")
            }

            override fun onEventsRemoved(files: List<SignDocument>?) {
                Log.d(TAG, "onSignatureFilesDeleted files = $files")
                if (files != null && files.contains(baseObject)) {
                    postObjectDeleteEvent()
                }
            }
        })
        signatureInteractor!!.fetchBinders(null)
    }

    private fun subscribeTodo() {
        Log.d(TAG, "subscribeTodo")
        todoCompleted = (baseObject as Todo).isCompleted
        todoInteractor?.release()
        todoInteractor = TodoProfileInteractor()
        // onComplete serves as the update signal; the completed flag is read from baseObject
        // itself rather than from callback data.
        todoInteractor!!.openBoard(baseObject as Todo, object : BoardService.BoardListener {
            override fun onBoardsLoaded(feeds: List<Feed>) {}
            override fun onComplete() {
                Log.d(TAG, "onTodoUpdated")
                val completed = (baseObject as Todo).isCompleted
                if (todoCompleted != completed && completed) {
                    postObjectStatusChangeEvent()
                }
                todoCompleted = completed
            }

            override fun onCancelled() {
                Log.d(TAG, "onTodoDeleted")
                postObjectDeleteEvent()
            }

            override fun onEntriesLoaded(attachments: List<Folder>) {}
            override fun onEntriesAdded(attachments: List<Folder>) {}
            override fun onEntriesUpdated(attachments: List<Folder>) {}
            override fun onBoardsAdded(feeds: List<Feed>) {}
            override fun onBoardsUpdated(feeds: List<Feed>) {}
            override fun onFinished() {}
        })
    }

    private fun subscribeTransaction() {
        Log.d(TAG, "subscribeTransaction")
        transactionStatus = (baseObject as Transaction).status
        binderInteractor.setTransactionsCallback(object : BoardFlowApi.FlowDeleteListener {
            override fun onTransactionsUpdated(transactions: List<Transaction>?) {
                Log.d(TAG, "onBinderTransactionsUpdated")
                // Posted for every transactions update, before the check for whether baseObject is
                // in the list.
                postObjectUpdateEvent()
                if (transactions != null && transactions.contains(baseObject)) {
                    val status = (baseObject as Transaction).status
                    // Needs both a status change and isCompleted; a status change on an unfinished
                    // transaction only refreshes the snapshot.
                    if (status != transactionStatus && (baseObject as Transaction).isCompleted) {
                        postObjectStatusChangeEvent()
                    }
                    transactionStatus = status
                }
            }

            override fun onTransactionsDeleted(transactions: List<Transaction>?) {
                Log.d(TAG, "onBinderTransactionsDeleted")
                if (transactions != null && transactions.contains(baseObject)) {
                    postObjectDeleteEvent()
                }
            }

            override fun onTransactionsAdded(transactions: List<Transaction>?) {
                Log.d(TAG, "onBinderTransactionsCreated")
            }
        })
        binderInteractor.subscribeTransactions(null)
    }

    private fun subscribeWorkflow() {
        Log.d(TAG, "subscribeWorkflow: ")
        if (!workflowSubscribed) {
            workflowStatus = binderObject.lastWorkflow.status
            binderInteractor.setWorkflowCallback(object : BoardFlowApi.FlowRefreshListener {
                override fun onRefreshComplete() {
                    val workflowStatus2 = binderObject.lastWorkflow.status
                    // Example: stored 10, new 20 posts 232; new 30 first checks the active steps
                    // and may post 227, then posts 232; stored 20, new 20 posts nothing.
                    if (workflowStatus != workflowStatus2 && (workflowStatus2 == 20 || workflowStatus2 == 30)) {
                        if (workflowStatus2 == 30) {
                            var canceled = true
                            // canceled stays true only if no active step has status 30, which
                            // includes an empty activeSteps list.
                            for (step in binderObject.lastWorkflow.activeSteps) {
                                if (step.status == 30) {
                                    canceled = false
                                }
                            }
                            if (canceled) {
                                Log.d(TAG, "Post event ActionEvent.ACTION_WORKFLOW_IS_CANCELED")
                                val payload =
                                    Payload(baseObject, 227)
                                EventBus.getDefault().post(payload)
                            }
                        }
                        val payload =
                            Payload(baseObject, 232)
                        EventBus.getDefault().post(payload)
                    }
                    // Updated on every refresh so that an unchanged status never posts twice.
                    workflowStatus = workflowStatus2
                }

                override fun onRefreshStart() {}
                override fun onRefreshError() {}
            })
            binderInteractor.subscribeWorkflows()
            workflowSubscribed = true
        }
    }

    private fun subscribeWorkflowStep() {
        // Local copy so the nullable field can be smart-cast inside the block.
        val step = workflowStep
        if (step != null) {
            stepStatus = step.status
            // Destroys the interactor from a previous refresh before creating its replacement.
            workflowInteractor?.destroy()
            workflowInteractor = BinderWorkflowInteractor()
            workflowInteractor!!.init(
                binderObject.lastWorkflow,
                ActionWorkflowStepListener(step, this)
            )
            workflowInteractor?.retrieveSteps(null)
        }
    }

    private fun refreshSubscriptions() {
        // Boards flagged isTypeOneHundred get only the workflow and step subscriptions; the post
        // helpers below also post nothing for them.
        if (binderObject.isTypeOneHundred) {
            subscribeWorkflow()
            subscribeWorkflowStep()
        } else if (baseObject is Transaction) {
            subscribeTransaction()
        } else if (baseObject is Todo) {
            subscribeTodo()
        } else if (baseObject is SignDocument) {
            subscribeSignatureFile()
        }
    }

    private fun loadBinder() {
        Log.d(TAG, "loadBinder: ")
        if (!binderLoaded) {
            // On first load the subscriptions are attached only from the online-change callback,
            // after joinBoardById runs.
            binderInteractor = BoardCreator()
            binderInteractor.addFlowChangeListener(object : BoardFlowApi.FlowChangeAdapter() {
                override fun onOnlineChanged(upToDate: Boolean) {
                    Log.d(TAG, "onBinderLoadSuccess")
                    refreshSubscriptions()
                }
            })
            binderInteractor.joinBoardById(binderObject.boardId, null)
            binderLoaded = true
        } else {
            refreshSubscriptions()
        }
    }

    /**
     * Posts code 223 when the watched object is removed, unless the board is flagged
     * isTypeOneHundred.
     */
    private fun postObjectDeleteEvent() {
        if (!binderObject.isTypeOneHundred) {
            Log.d(
                TAG,
                "postActionObjectDeleteEvent mBaseObject = {}",
                baseObject
            )
            val payload = Payload(baseObject, 223)
            EventBus.getDefault().post(payload)
        }
    }

    /**
     * Posts code 226 when the watched object reaches a finished state, with the same board check.
     */
    private fun postObjectStatusChangeEvent() {
        if (!binderObject.isTypeOneHundred) {
            Log.d(
                TAG,
                "postActionObjectStatusChangeEvent mBaseObject = {}",
                baseObject
            )
            val payload =
                Payload(baseObject, 226)
            EventBus.getDefault().post(payload)
        }
    }

    /**
     * Posts code 244 for any transactions update, with the same board check.
     */
    private fun postObjectUpdateEvent() {
        if (!binderObject.isTypeOneHundred) {
            Log.d(
                TAG,
                "postActionObjectUpdateEvent mBaseObject = {}",
                baseObject
            )
            val payload = Payload(baseObject, 244)
            EventBus.getDefault().post(payload)
        }
    }

    /**
     * Sets binderObject only; baseObject and workflowStep keep whatever an earlier call left in
     * them.
     */
    fun subscribeToWorkflow(workflow: Workflow) {
        Log.d(TAG, "subscribe: ")
        binderObject = Board(workflow.objectId)
        loadBinder()
    }

    /**
     * Entities of any other type leave workflowStep unchanged from an earlier call.
     */
    fun subscribeToBaseObject(baseObject: Entity) {
        Log.d(TAG, "subscribe: ")
        binderObject = Board(baseObject.objectId)
        this.baseObject = baseObject
        if (this.baseObject is Transaction) {
            workflowStep = (baseObject as Transaction).workflowStep
        } else if (this.baseObject is Todo) {
            workflowStep = (baseObject as Todo).workflowStep
        } else if (this.baseObject is SignDocument) {
            workflowStep = (baseObject as SignDocument).workflowStep
        }
        loadBinder()
    }

    /**
     * binderInteractor is lateinit, so calling this before any subscribe throws
     * UninitializedPropertyAccessException.
     */
    fun cleanup() {
        Log.d(TAG, "cleanup: ")
        if (workflowInteractor != null) {
            workflowInteractor!!.destroy()
            workflowInteractor = null
        }
        if (todoInteractor != null) {
            todoInteractor!!.release()
            todoInteractor = null
        }
        if (signatureInteractor != null) {
            signatureInteractor!!.clearCache()
            signatureInteractor = null
        }
        binderInteractor.release()
        // With both flags cleared, the next loadBinder creates a new BoardCreator and registers
        // the workflow callback again.
        workflowSubscribed = false
        binderLoaded = false
    }

    val hasBinderItems: Boolean
        get() {
            // True when the board's lastWorkflow has any active step or milestone; it reads a
            // fresh Board built from boardId.
            val workflow = Board(binderObject.boardId).lastWorkflow
            return workflow.activeSteps.isNotEmpty() || workflow.milestones.isNotEmpty()
        }

    companion object {
        internal const val TAG = "ActionObjectSubscriber"
    }
}
