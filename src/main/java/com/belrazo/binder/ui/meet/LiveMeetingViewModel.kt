/*
 * Mirrors a BoardFlowApi's waiting-room participants in two local lists, republishes each change
 * through LiveData, and sends approve and block status requests. connectToBinder hands the api a
 * binder id. subscribeRosters registers a listener for created, updated and deleted batches, then
 * requests the full current list; a successful result replaces both lists. allRosters keeps every
 * known participant, while pendingRosters keeps those whose waitingUserStatus is pending. Approve
 * and block report progress as a Resource that moves from REQUESTING to COMPLETED or FAILED. Every
 * callback calls setValue, so the api is expected to deliver callbacks on the main thread.
 */
package com.belrazo.binder.ui.meet

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.belrazo.util.Log
import resource.Resource
import app.interactor.BoardFlowApi
import app.interactor.ResultCallback
import app.livedata.PublicSetLiveData
import app.model2.SessionParticipant
import app.workflow.WaitingUserStatus

class LiveMeetingViewModel(private val binderInteractor: BoardFlowApi) : ViewModel() {
    /**
     * Holds the full list from the initial subscription, or an empty list when that request fails.
     */
    val rostersLiveData: MutableLiveData<List<SessionParticipant>?> = MutableLiveData()
    /**
     * Receives only each newly created, non-empty batch, not the whole roster.
     */
    val rostersSubject: PublicSetLiveData<List<SessionParticipant>?> = PublicSetLiveData()
    /**
     * Receives each non-null batch of updated participants, and emits even when the batch is
     * empty.
     */
    val updatedRostersLiveData: MutableLiveData<List<SessionParticipant>?> = MutableLiveData()
    val deletedRostersLiveData: MutableLiveData<List<SessionParticipant>> = MutableLiveData()
    val approveStatusLiveData: MutableLiveData<Resource<List<SessionParticipant>>> = MutableLiveData()
    val blockStatusLiveData: MutableLiveData<Resource<SessionParticipant>> = MutableLiveData()
    /**
     * Holds every known participant. Updates leave it unchanged; only creation, deletion and a
     * full reload alter it.
     */
    private val allRosters = ArrayList<SessionParticipant>()
    /**
     * Holds the participants currently pending. The listener and the full reload keep it in step
     * with allRosters, and callers can read it.
     */
    val pendingRosters: MutableList<SessionParticipant> = ArrayList()

    companion object {
        private const val TAG = "LiveMeetingViewModel"
    }

    override fun onCleared() {
        super.onCleared()
        // Lets the interactor release its resources when this ViewModel is destroyed.
        binderInteractor.cleanup()
    }

    fun connectToBinder(binderId: String) {
        binderInteractor.initialize(binderId, null)
    }

    fun subscribeRosters() {
        binderInteractor.setWaitingRoomUsersListener(object : BoardFlowApi.FlowUpdateListener {
            override fun onRoomUsersCreated(members: List<SessionParticipant>?) {
                Log.d(TAG, "onRoomUsersCreated()")
                // A null or empty batch is ignored, and nothing is emitted.
                if (members != null && members.isNotEmpty()) {
                    allRosters.addAll(members)
                    for (SessionParticipant in members) {
                        if (SessionParticipant.waitingUserStatus === WaitingUserStatus.pending) {
                            pendingRosters.add(SessionParticipant)
                        }
                    }
                    rostersSubject.setValue(members)
                }
            }

            override fun onRoomUsersUpdated(members: List<SessionParticipant>?) {
                Log.d(TAG, "onRoomUsersUpdated()")
                if (members != null) {
                    for (SessionParticipant in members) {
                        if (SessionParticipant.waitingUserStatus === WaitingUserStatus.pending) {
                            // The contains check stops duplicates: a participant reported as
                            // pending in two updates is added only once.
                            if (!pendingRosters.contains(SessionParticipant)) {
                                pendingRosters.add(SessionParticipant)
                            }
                        } else {
                            // A participant whose status is no longer pending, such as approved or
                            // blocked, drops out of the pending list.
                            if (pendingRosters.contains(SessionParticipant)) {
                                pendingRosters.remove(SessionParticipant)
                            }
                        }
                    }
                }
                if (members != null) {
                    updatedRostersLiveData.setValue(members)
                }
            }

            override fun onRoomUsersDeleted(members: List<SessionParticipant>?) {
                Log.d(TAG, "onRoomUsersDeleted()")
                if (members != null) {
                    for (SessionParticipant in members) {
                        // Deleted participants leave both lists. The lookups rely on
                        // SessionParticipant equality.
                        if (allRosters.contains(SessionParticipant)) {
                            allRosters.remove(SessionParticipant)
                        }
                        if (pendingRosters.contains(SessionParticipant)) {
                            pendingRosters.remove(SessionParticipant)
                        }
                    }
                }
                if (members != null) {
                    deletedRostersLiveData.setValue(members)
                }
            }
        })
        binderInteractor.subscribeWaitingRoomUsers(object : ResultCallback<List<SessionParticipant>> {
            override fun onSuccess(response: List<SessionParticipant>) {
                Log.d(TAG, "subscribeWaitingRoomUsers() onCompleted")
                // Clearing first makes the reload a replacement, so participants from earlier
                // created batches are not counted twice.
                allRosters.clear()
                pendingRosters.clear()
                allRosters.addAll(response)
                for (SessionParticipant in allRosters) {
                    if (SessionParticipant.waitingUserStatus === WaitingUserStatus.pending) {
                        pendingRosters.add(SessionParticipant)
                    }
                }
                rostersLiveData.setValue(response)
            }

            override fun onError2(errorCode: Int, message: String?) {
                Log.e(
                    TAG,
                    "subscribeWaitingRoomUsers() errorCode=$errorCode, message=$message"
                )
                // On failure, observers still receive a value, but both local lists keep their
                // previous contents.
                rostersLiveData.setValue(emptyList())
            }
        })
    }

    fun approveRosters(rosterList: List<SessionParticipant>) {
        Log.d(TAG, "approveWaitingRoomUsers()")
        // REQUESTING is emitted synchronously before the request starts, so observers see it
        // before any result.
        approveStatusLiveData.setValue(Resource(Resource.ResourceStatus.REQUESTING))
        binderInteractor.setWaitingRoomUserStatus(rosterList, WaitingUserStatus.approved, object : ResultCallback<Void> {
            override fun onSuccess(response: Void?) {
                Log.d(TAG, "approveWaitingRoomUsers() onCompleted")
                // COMPLETED carries the same list that was requested. pendingRosters is not
                // changed here.
                approveStatusLiveData.setValue(Resource(rosterList, Resource.ResourceStatus.COMPLETED))
            }

            override fun onError2(errorCode: Int, message: String?) {
                Log.e(
                    TAG,
                    "approveWaitingRoomUsers() onError, errorCode=$errorCode, message=$message"
                )
                approveStatusLiveData.setValue(
                    Resource(
                        Resource.ResourceStatus.FAILED,
                        errorCode,
                        message
                    )
                )
            }

        })
    }

    fun blockRoster(sessionRoster: SessionParticipant) {
        Log.d(TAG, "blockWaitingRoomUser()")
        blockStatusLiveData.setValue(Resource(Resource.ResourceStatus.REQUESTING))
        // The status call takes a list, so the single participant is wrapped in a one-element
        // list.
        val users = ArrayList<SessionParticipant>()
        users.add(sessionRoster)
        binderInteractor.setWaitingRoomUserStatus(users, WaitingUserStatus.blocked, object : ResultCallback<Void> {
            override fun onSuccess(response: Void?) {
                Log.d(TAG, "blockWaitingRoomUser() onCompleted")
                // On success, the COMPLETED status carries the blocked participant itself.
                blockStatusLiveData.setValue(Resource(sessionRoster, Resource.ResourceStatus.COMPLETED))
            }

            override fun onError2(errorCode: Int, message: String?) {
                Log.e(
                    TAG,
                    "blockWaitingRoomUser() onError, errorCode=$errorCode, message=$message"
                )
                blockStatusLiveData.setValue(
                    Resource(
                        Resource.ResourceStatus.FAILED,
                        errorCode,
                        message
                    )
                )
            }
        })
    }
}
