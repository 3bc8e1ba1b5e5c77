package com.belrazo.binder.ui.chat

import resource.Resource
import resource.Resource.RequestStatus
import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.z_2
import app.interactor.BoardFlowApi
import app.interactor.BoardFlowApi.FlowChangeListener
import app.interactor.BoardFlowApi.FlowHolder
import app.interactor.ResultCallback
import app.model2.BoardCollaborator
import com.belrazo.util.Log
import app.request.ChatSearchRequest

class BinderViewModel(application: Application, val binderInteractor: BoardFlowApi) :
    AndroidViewModel(application) {
    val inviteState = z_2<Resource<Boolean>>()
    val joinedMembers = z_2<List<BoardCollaborator>>()
    private val pendingMembers = z_2<List<BoardCollaborator>>()
    val backupMembers = z_2<List<BoardCollaborator>>()
    /**
     * Only the member callbacks and onBinderUpToDate act; every other event is ignored.
     */
    private val binderListener: FlowChangeListener = object : FlowChangeListener {
        override fun onBinderLoadFailed(i: Int, s: String?) {

        }


        override fun onBinderDeleted() {

        }

      

        override fun onBinderUpdateFailed(i: Int, s: String?) {

        }
        override fun onBinderSyncFailed(i: Int, s: String?) {
        }

        override fun onBinderMembersUpdated(members: List<BoardCollaborator>?) {
            // Updates go to pendingMembers, not joinedMembers; backupMembers mirrors whichever
            // list arrived last.
            pendingMembers.p(members)
            backupMembers.p(members)
        }



        override fun onBinderClosed() {
        }

        override fun onBinderStatusChanged(status: FlowHolder?) {

        }


        override fun onBinderLeft() {

        }

        override fun onBinderEvent(i: Int) {

        }

        override fun onBinderMembersCreated(members: List<BoardCollaborator>?) {
            Log.d(TAG, "onBinderMembersCreated()")
            joinedMembers.p(members)
            backupMembers.p(members)
        }

        override fun onBinderSynced() {

        }

        override fun onBinderMembersDeleted(members: List<BoardCollaborator>?) {

        }

        override fun onBinderLoaded() {
        }

        override fun onBinderUpdated() {
        }

        override fun onBinderUpToDate(upToDate: Boolean) {
            // Members are reloaded whether upToDate is true or false.
            binderInteractor.loadMembers(null)
        }

        override fun onMemberActivity(collaborator: BoardCollaborator?, state: Long) {
        }

        override fun onBinderReady() {

        }
    }

    fun inviteBackupUser2(userId: String) {
        Log.d(TAG, "inviteBackupUser(), userId=$userId")

        val request = ChatSearchRequest()
        request.setUserIds(listOf(userId))

        // Observers see REQUESTING first, then COMPLETED or FAILED carrying the error code and
        // message.
        inviteState.p(Resource(RequestStatus.REQUESTING))
        binderInteractor.inviteMembers(request,
            200,
            null,
            false,
            false,
            true,
            object : ResultCallback<Void?> {
                override fun onSuccess(`object`: Void?) {
                    Log.d(TAG, "inviteBackupUser() onCompleted")
                    inviteState.p(Resource(RequestStatus.COMPLETED))
                }

                override fun onError2(i: Int, s: String?) {
                    Log.e(TAG, "inviteBackupUser() onError, errorCode=$i, message=$s")
                    inviteState.p(Resource(RequestStatus.FAILED, i, s))
                }

            })
    }

    fun joinBinder(binderId: String) {
        // The listener is registered before loading so no load event is missed.
        binderInteractor.setup(binderListener, null)
        binderInteractor.loadBinder(binderId, null)
    }

    override fun onCleared() {
        super.onCleared()
        // Releases the interactor and its listener when the ViewModel is discarded.
        binderInteractor.cleanup()
    }

    companion object {
        private const val TAG = "BinderViewModel"
    }
}
