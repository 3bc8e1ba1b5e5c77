package app.contacts

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.binder2.MepCoreManager
import app.binder2.PresenceManager
import app.interactor.BoardCreator
import app.interactor.BinderWorkflowInteractor
import app.interactor.BoardFlowApi
import app.interactor.OnCompleteListener
import app.interactor.PresenceInteractor
import app.interactor.ResultCallback
import app.interactor.WorkflowController
import app.media2.DisplayNames
import app.model2.Board
import app.model2.BoardCollaborator
import app.model2.User
import kotlinx.coroutines.launch
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

/**
 * Holds a board's member list for the UI. initialize joins the board, and each online change binds
 * the workflow listener and reloads members; a completed workflow also reloads. A reload merges
 * and sorts users, publishes them to membersLiveData, then asks for presence, whose updates write
 * status into cached collaborators and signal updateResult. initialize must run before any other
 * public method because it sets the lateinit fields.
 */
class ReassignMemberViewModel : ViewModel(), OnCompleteListener, PresenceManager.PresenceListener {

    private lateinit var workflowInteractor: WorkflowController
    private lateinit var binderObject: Board
    private lateinit var binderInteractor: BoardFlowApi
    private lateinit var presenceManager: PresenceManager
    /**
     * Holds only the last fetchOthers result, or null if that fetch failed; onPresenceUpdated
     * searches just this list, so users added from fetchMembers or workflow roles never get their
     * order updated.
     */
    private var memberList: List<BoardCollaborator>? = null
    var includeSelected = false
    var upToDate = true
    val membersLiveData = MutableLiveData<List<User>>()
    val actionResult = MutableLiveData<Boolean>()
    val updateResult = MutableLiveData<Boolean>()
    var loadOthers  = true

    companion object {
        private val comparator = Comparator { u1: User?, u2: User? ->
            compareByDisplayName(u1, u2)
        }

        /**
         * Lowercases both display names before comparing, so "alice" sorts before "Bob" even
         * though 'B' precedes 'a' in plain string order.
         */
        private fun compareByDisplayName(u1: User?, u2: User?): Int {
            val u1Name = DisplayNames.userDisplayName(u1).lowercase()
            val u2Name = DisplayNames.userDisplayName(u2).lowercase()
            return u1Name.compareTo(u2Name)
        }
    }

    private suspend fun fetchOthers(): List<BoardCollaborator>? {
        // Turns the callback into a suspend call; an error resumes with null instead of throwing,
        // so loadData skips this source and still publishes the rest.
        return suspendCoroutine { continuation ->
            binderInteractor.loadMembersFiltered(true, object :
                ResultCallback<List<BoardCollaborator>> {
                override fun onSuccess(response: List<BoardCollaborator>) {
                    continuation.resume(response)
                }

                override fun onError2(errorCode: Int, message: String) {
                    continuation.resume(null)
                }

            })
        }
    }

    private suspend fun fetchMembers(): List<BoardCollaborator>? {
        return suspendCoroutine { continuation ->
            binderInteractor.loadTeams(object :
                ResultCallback<List<BoardCollaborator>> {
                override fun onSuccess(response: List<BoardCollaborator>) {
                    continuation.resume(response)
                }

                override fun onError2(errorCode: Int, message: String) {
                    continuation.resume(null)
                }

            })
        }
    }

    /**
     * Points the workflow controller at the board's latest workflow and subscribes, so a completed
     * workflow triggers onComplete and a reload.
     */
    private fun startWorkflow() {
        val last = binderObject.lastWorkflow
        workflowInteractor.init(last)
        workflowInteractor.addListener(this)
    }

    /**
     * Copies each entry's status into order of the cached collaborator with the same userId;
     * entries with no match are ignored, and updateResult is still set even when nothing changed.
     */
    override fun onPresenceUpdated(datas: MutableCollection<PresenceInteractor.PresenceData>) {
        datas.forEach {
            val member = memberList?.find { m ->
                m.userId == it.userId
            }
            if(member != null) {
                member.order = it.status
            }
        }
        updateResult.value = true
    }

    override fun onComplete() {
        loadData()
    }

    /**
     * Reports the outcome through actionResult: true on success, false on any error.
     */
    fun createLabel(label: String) {
        workflowInteractor.assignRoleLabels(
            listOf(label),
            object : ResultCallback<Void> {
                override fun onSuccess(response: Void?) {
                    actionResult.value = true
                }

                override fun onError2(errorCode: Int, message: String?) {
                    actionResult.value = false
                }

            })
    }

    fun release() {
        workflowInteractor.removeListener(this)
        binderInteractor.release()
        presenceManager.removePresenceListener(this)
    }

    fun initialize(binderObject: Board) {
        presenceManager = MepCoreManager.getInstance().pinManager
        presenceManager.addPresenceListener(this)
        workflowInteractor = BinderWorkflowInteractor()
        this.binderObject = binderObject
        binderInteractor = BoardCreator()
        // Nothing is loaded until the board reports an online change after joinBoardById, so the
        // workflow and member fetches run against a joined board.
        binderInteractor.addFlowChangeListener(object : BoardFlowApi.FlowChangeAdapter() {
            override fun onOnlineChanged(upToDate: Boolean) {
                super.onOnlineChanged(upToDate)
                startWorkflow()
                loadData()
            }
        })
        binderInteractor.joinBoardById(binderObject.boardId, null)
    }

    /**
     * Builds the list in a fixed order before sorting: others, then roles with an empty role
     * string if includeSelected, then fetchMembers results if loadOthers. For example, 2 others, 1
     * such role and 3 members give 6 users sorted by name.
     */
    private fun loadData() {
        viewModelScope.launch {
            val list = mutableListOf<User>()
            val others = fetchOthers()
            memberList = others
            others?.let { list.addAll(it) }
            if(includeSelected) {
                binderObject.lastWorkflow?.let {
                    it.roles.forEach { role ->
                        if(role.isRoleStringValueEmpty) {
                            list.add(role)
                        }
                    }
                }
            }
            if(loadOthers) {
                val result = fetchMembers()
                result?.let {
                    list.addAll(it)
                }
            }
            list.sortWith(comparator)
            membersLiveData.value = list
            // Keeps only BoardCollaborator entries, so role users that are not collaborators are
            // left out of the presence refresh.
            val summaryLoadList = list.filterIsInstance<BoardCollaborator>()
            // Refresh presence for at most the first 200 members
            if(summaryLoadList.size <= 200) {
                sendMemberUpdates(summaryLoadList)
            } else {
                // With 250 collaborators, indices 0 to 199 are sent; since the list is already
                // sorted, these are the first 200 by display name.
                sendMemberUpdates(summaryLoadList.subList(0,200))
            }
        }
    }

    fun sendMemberUpdates(members: List<BoardCollaborator>) {
        // Success sets updateResult so observers redraw; errors are silently dropped and leave
        // existing status values as they were.
        presenceManager.refreshPresence(members, object : ResultCallback<Void?> {
            override fun onSuccess(response: Void?) {
                updateResult.value = true
            }

            override fun onError2(errorCode: Int, message: String) {}
        })
    }
}
