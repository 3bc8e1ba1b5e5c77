/*
 * Holds the observable state for one board's member list and for backup-user invitations, on top
 * of a BoardFlowApi interactor. joinBinder registers binderListener and then asks the interactor
 * to load the board. Member callbacks post the received list into joinedMembers and backupMembers.
 * inviteBackupUser drives inviteState through REQUESTING and then COMPLETED or FAILED. All
 * LiveData writes use postValue, so interactor callbacks may arrive on any thread, and onCleared
 * releases the interactor when the ViewModel goes away.
 */
package com.belrazo.binder.ui.chat

import resource.Resource
import resource.Resource.ResourceStatus
import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import app.interactor.BoardFlowApi
import app.interactor.BoardFlowApi.FlowChangeListener
import app.interactor.BoardFlowApi.FlowHolder
import app.interactor.ResultCallback
import app.model2.BoardCollaborator
import com.belrazo.util.Log
import app.request.ChatSearchRequest

class BinderViewModel(application: Application, val binderInteractor: BoardFlowApi) :
    AndroidViewModel(application) {
    /**
     * Each inviteBackupUser call moves this through REQUESTING and then COMPLETED, or FAILED
     * carrying the error code and message.
     */
    val inviteState = MutableLiveData<Resource<Boolean>>()
    val joinedMembers = MutableLiveData<List<BoardCollaborator>>()
    private val pendingMembers = MutableLiveData<List<BoardCollaborator>>()
    val backupMembers = MutableLiveData<List<BoardCollaborator>>()
    /**
     * Only the member callbacks and onOnlineChanged act; every other event is ignored.
     */
    private val binderListener: FlowChangeListener = object : FlowChangeListener {
        override fun onError(i: Int, s: String?) {

        }


        override fun onCancelled() {

        }

      

        override fun onRequestFailed(i: Int, s: String?) {

        }
        override fun onFailure(i: Int, s: String?) {
        }

        override fun onCollaboratorsUpdated(members: List<BoardCollaborator>?) {
            // Updates go to joinedMembers; backupMembers mirrors whichever
            // list arrived last.
            joinedMembers.postValue(members)
            backupMembers.postValue(members)
        }



        override fun onPaused() {
        }

        override fun onFlowChanged(status: FlowHolder?) {

        }


        override fun onStarted() {

        }

        override fun onCountChanged(i: Int) {

        }

        override fun onCollaboratorsAdded(members: List<BoardCollaborator>?) {
            Log.d(TAG, "onBinderMembersCreated()")
            joinedMembers.postValue(members)
            backupMembers.postValue(members)
        }

        override fun onSynced() {

        }

        override fun onCollaboratorsRemoved(members: List<BoardCollaborator>?) {

        }

        override fun onLoadStarted() {
        }

        override fun onRefreshed() {
        }

        override fun onOnlineChanged(upToDate: Boolean) {
            // Any change in online state, true or false, requests a fresh member load.
            binderInteractor.loadMembers(null)
        }

        override fun onCollaboratorUpdated(collaborator: BoardCollaborator?, state: Long) {
        }

        override fun onCompleted() {

        }
    }

    fun inviteBackupUser(userId: String) {
        Log.d(TAG, "inviteBackupUser(), userId=$userId")

        // The request names exactly one user, the id passed in.
        val request = ChatSearchRequest()
        request.setUserIds(listOf(userId))

        // REQUESTING is posted before the call starts, so observers see the pending state even if
        // the callback answers at once.
        inviteState.postValue(Resource(ResourceStatus.REQUESTING))
        binderInteractor.searchChatWithFlags(request,
            200,
            null,
            false,
            false,
            true,
            object : ResultCallback<Void?> {
                // Void callback, so success carries no data and only the status changes.
                override fun onSuccess(`object`: Void?) {
                    Log.d(TAG, "inviteBackupUser() onCompleted")
                    inviteState.postValue(Resource(ResourceStatus.COMPLETED))
                }

                override fun onError2(i: Int, s: String?) {
                    Log.e(TAG, "inviteBackupUser() onError, errorCode=$i, message=$s")
                    inviteState.postValue(Resource(ResourceStatus.FAILED, i, s))
                }

            })
    }

    fun joinBinder(binderId: String) {
        // The listener is registered before the load starts so that member events produced by the
        // load reach it.
        binderInteractor.addListeners(binderListener, null)
        binderInteractor.loadMeetResult(binderId, null)
    }

    override fun onCleared() {
        super.onCleared()
        // Runs after super.onCleared(); the interactor is owned by this ViewModel and is not used
        // again afterwards.
        binderInteractor.release()
    }

    companion object {
        private const val TAG = "BinderViewModel"
    }
}
