/*
 * Drives a screen that edits a board's name and description or creates a new blank workspace,
 * reporting progress through LiveData as Resource values. Editing goes through a controller built
 * in setBinder, so setBinder must run before saveDetails. Creation chains three callback APIs,
 * turned into suspend calls, inside viewModelScope: create the binder from inputName and
 * description, load it, then label its last workflow with the values in roleNames. Controllers
 * made along the way are destroyed in onCleared.
 */
package app.roles

import android.util.Log
import android.util.SparseArray
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import resource.Resource
import app.conversation.ConversationSettingsPresenter
import app.core.InteractorFactory
import app.interactor.BinderInteractor2
import app.interactor.BinderWorkflowInteractor
import app.interactor.BoardFlowApi
import app.interactor.ChatLifecycle
import app.interactor.ResultCallback
import app.media2.BinderUtil
import app.model2.Board
import app.model2.UserBinder
import app.model2.Workflow
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

class WorkspaceViewModel : ViewModel() {

    val saveStatus: MutableLiveData<Resource<Boolean>> = MutableLiveData<Resource<Boolean>>()
    val createStatus: MutableLiveData<Resource<UserBinder>> = MutableLiveData<Resource<UserBinder>>()
    /**
     * Role labels to apply after creation; only the values are used, taken in ascending key order.
     */
    val roleNames: SparseArray<String> = SparseArray<String>()
    private var binderObject: Board? = null
    /**
     * Must be set before createBlankWorkspace, since createWorkflow reads it.
     */
    lateinit var inputName: String
    var description: String? = null
    private val service: ChatLifecycle = InteractorFactory.getInstance().createBinderInteractor()
    private var binderController: BoardFlowApi? = null
    private val requestGate = ConversationSettingsPresenter()
    /**
     * Controllers made by loadBinder, kept so onCleared can destroy them.
     */
    private val controllers: MutableList<BoardFlowApi> = ArrayList()

    fun getTitle(): String {
        return BinderUtil.getDisplayTitle(binderObject)
    }

    fun getBinderId(): String {
        return binderObject?.getId() ?: ""
    }

    fun setBinder(binder: Board?) {
        binderObject = binder
        // The previous controller is destroyed before it is replaced, so only one edit controller
        // is alive at a time.
        binderController?.destroy()
        binderController = BinderInteractor2(binder)
        binderController!!.load(null)
    }

    fun saveDetails(newName: String, newDescription: String?) {
        Log.d("WorkspaceViewModel", "save: newName=" + newName + ", newDescription=" + newDescription)
        // postValue lets the callbacks below report from any thread; if setBinder was never called
        // the controller is null and the status stays at REQUESTING.
        saveStatus.postValue(Resource(Resource.ResourceStatus.REQUESTING))
        binderController?.updateDetails(newName, newDescription, object : ResultCallback<Void?> {
            override fun onSuccess(response: Void?) {
                saveStatus.postValue(Resource(true, Resource.ResourceStatus.COMPLETED))
            }

            override fun onError2(errorCode: Int, message: String?) {
                saveStatus.postValue(Resource(Resource.ResourceStatus.FAILED, errorCode, message))
            }
        })
    }

    fun createBlankWorkspace() {
        Log.d("WorkspaceViewModel", "createBlankWorkspace: title=" + inputName + ", description=" + description)
        createStatus.postValue(Resource(Resource.ResourceStatus.REQUESTING))
        viewModelScope.launch {
            // Only WorkspaceException is caught here; createWorkflow and loadBinder raise it from
            // their error callbacks.
            try {
                val userBinder = createWorkflow()
                // Nothing is reported when the server hands back no binder
                if (userBinder != null) {
                    val binder = loadBinder(userBinder)
                    // Runs only after loadBinder resumes, so loading has finished before the last
                    // workflow is read.
                    addRolesInternal(binder.lastWorkflow)
                    createStatus.postValue(Resource(userBinder, Resource.ResourceStatus.COMPLETED))
                }
            } catch (exception: WorkspaceException) {
                Log.e("WorkspaceViewModel", "createBlankWorkspace: ")
                createStatus.postValue(Resource(Resource.ResourceStatus.FAILED, exception.code, exception.message))
            }
        }
    }

    private suspend fun createWorkflow(): UserBinder? {
        // Bridges the creation callback to a suspend call: success resumes with the possibly null
        // binder, and an error resumes with a WorkspaceException carrying the returned code and
        // message.
        return suspendCancellableCoroutine<UserBinder?> { cont ->
            Log.d("WorkspaceViewModel", "createWorkflow: ")
            service.createBinder(inputName, description, object : ResultCallback<UserBinder?> {
                override fun onError2(errorCode: Int, message: String?) {
                    Log.e("WorkspaceViewModel", "createWorkflow: errorCode=" + errorCode + ", message=" + message)
                    cont.resumeWithException(WorkspaceException(errorCode, message))
                }

                override fun onSuccess(response: UserBinder?) {
                    Log.d("WorkspaceViewModel", "createWorkflow: success")
                    cont.resume(response, null)
                }
            })
        }
    }

    private suspend fun loadBinder(userBinder: UserBinder): Board {
        return suspendCancellableCoroutine<Board> { cont ->
            Log.d("WorkspaceViewModel", "loadBinder: ")
            // The controller starts without a board; attach below gives it the new binder, and the
            // listener passed to load resumes the coroutine.
            val controller = BinderInteractor2()
            controller.load(object : BoardFlowApi.FlowChangeAdapter() {
                override fun onLoaded(upToDate: Boolean) {
                    // The result is a new Board built from the binder's board id, not the
                    // controller's own object.
                    cont.resume(Board(userBinder.getBoardId()), null)
                }

                override fun onLoadError(code: Int, message: String?) {
                    cont.resumeWithException(WorkspaceException(code, message))
                }

                // Both load error callbacks end the same way, as a WorkspaceException.
                override fun onLoadFailed(code: Int, message: String?) {
                    cont.resumeWithException(WorkspaceException(code, message))
                }
            })
            controller.attach(userBinder, null)
            // Kept so onCleared destroys it; nothing here destroys it on success.
            controllers.add(controller)
        }
    }

    private suspend fun addRolesInternal(workflow: Workflow): Unit? {
        return suspendCancellableCoroutine<Unit?> { cont ->
            Log.d("WorkspaceViewModel", "addRoles: ")
            // Copies the labels out of roleNames; for example keys 2 to "Reviewer" and 0 to
            // "Owner" give ["Owner", "Reviewer"], since SparseArray indexes keys in ascending
            // order.
            val names: MutableList<String> = ArrayList<String>()
            val array = roleNames
            val size = array.size()
            for (i in 0 until size) {
                array.keyAt(i)
                names.add(array.valueAt(i))
            }
            if (!names.isEmpty()) {
                val roleChangeInteractor = BinderWorkflowInteractor()
                roleChangeInteractor.init(workflow, null)
                // Role failures are only logged; creation goes on either way
                roleChangeInteractor.assignRoleLabels(names, object : ResultCallback<Void> {
                    override fun onError2(errorCode: Int, message: String?) {
                        Log.e("WorkspaceViewModel", "addRoles: errorCode=" + errorCode + ", message=" + message)
                        cont.resume(null, null)
                    }

                    override fun onSuccess(response: Void?) {
                        Log.d("WorkspaceViewModel", "addRoles: success")
                        cont.resume(null, null)
                    }
                })
            } else {
                // With no labels the step finishes at once without creating an interactor.
                cont.resume(null, null)
            }
        }
    }

    override fun onCleared() {
        super.onCleared()
        // Destroys the creation controllers and the edit controller when the view model is
        // cleared.
        for (controller in controllers) controller.destroy()
        binderController?.destroy()
    }
}
