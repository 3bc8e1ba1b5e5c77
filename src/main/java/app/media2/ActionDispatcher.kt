package app.media2

import app.interactor.BinderFileFolderInteractorImpl
import app.interactor.BinderTodoListInteractor
import app.interactor.BoardCreator
import app.interactor.BoardFlowApi
import app.interactor.BoardInteractor
import app.interactor.TodoListInteractor
import app.model2.Board
import app.model2.SignDocument
import app.model2.TaskEntity
import app.model2.Transaction

class ActionDispatcher(binder: Board, listener: ActionListener) {

    private val listener: ActionListener
    private val binder: Board

    /**
     * Manager for transactions, built as a BoardCreator on the same board and kept so the later
     * calls can reach it.
     */
    private val transactionManager: BoardFlowApi
    private val todoManager: BinderTodoListInteractor
    private val fileManager: BinderFileFolderInteractorImpl

    /**
     * The callbacks are held as fields so they stay the same instances that were handed to the
     * managers.
     */
    private val transactionCallback: BoardFlowApi.FlowDeleteListener
    private val todoCallback: TodoListInteractor.TodoListListener
    private val fileCallback: BoardInteractor.SignDocumentListener

    init {
        this.binder = binder
        this.listener = listener

        // Each of the three callbacks maps its source's added, updated and deleted hooks to the
        // matching listener method, one to one.
        transactionCallback = object : BoardFlowApi.FlowDeleteListener {
            override fun onTransactionsAdded(transactions: List<Transaction>?) {
                if (transactions != null && transactions.isNotEmpty()) {
                    listener.onActionsAdded(transactions)
                }
            }

            override fun onTransactionsUpdated(transactions: List<Transaction>?) {
                if (transactions != null && transactions.isNotEmpty()) {
                    listener.onActionsUpdated(transactions)
                }
            }

            override fun onTransactionsDeleted(transactions: List<Transaction>?) {
                if (transactions != null && transactions.isNotEmpty()) {
                    listener.onActionsRemoved(transactions)
                }
            }
        }

        todoCallback = object : TodoListInteractor.TodoListListener {
            override fun onTodosAdded(todoList: List<TaskEntity>?) {
                if (todoList != null && todoList.isNotEmpty()) {
                    listener.onActionsAdded(todoList)
                }
            }

            override fun onTodosUpdated(todoList: List<TaskEntity>?) {
                if (todoList != null && todoList.isNotEmpty()) {
                    listener.onActionsUpdated(todoList)
                }
            }

            override fun onTodosDeleted(todoList: List<TaskEntity>?) {
                if (todoList != null && todoList.isNotEmpty()) {
                    listener.onActionsRemoved(todoList)
                }
            }
        }

        fileCallback = object : BoardInteractor.SignDocumentListener {
            override fun onEventsAdded(files: List<SignDocument>?) {
                if (files != null && files.isNotEmpty()) {
                    listener.onActionsAdded(files)
                }
            }

            override fun onEventsUpdated(files: List<SignDocument>?) {
                if (files != null && files.isNotEmpty()) {
                    listener.onActionsUpdated(files)
                }
            }

            override fun onEventsRemoved(files: List<SignDocument>?) {
                if (files != null && files.isNotEmpty()) {
                    listener.onActionsRemoved(files)
                }
            }
        }

        // Subscriptions come last, after all three callbacks exist, because each manager is handed
        // its callback right away. The file manager's second argument is passed as null.
        transactionManager = BoardCreator(binder)
        transactionManager.addFlowDeleteListener(transactionCallback)

        todoManager = BinderTodoListInteractor()
        todoManager.init(binder, todoCallback)

        fileManager = BinderFileFolderInteractorImpl()
        fileManager.subscribeEvents(binder, null, fileCallback)
    }

    /**
     * Unregister all listeners
     */
    fun unregisterAll() {
        transactionManager.loadTransactions(null)
        todoManager.subscribe(null)
        fileManager.fetchBinders(null)
    }

    fun registerAll() {
        transactionManager.release()
        todoManager.cleanup()
        fileManager.clearCache()
    }
}
