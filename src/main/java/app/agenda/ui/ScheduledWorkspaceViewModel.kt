/*
 * Backs a scheduled workspace screen with member, team, hidden-count and presence data, all
 * exposed as LiveData. bind must be called first: it registers for presence updates, creates the
 * BinderInteractor2 repository with board and team callbacks, and starts loading. When loading
 * completes, a Board carrying the binder id is posted and members and teams are fetched. Every
 * later change to members or teams ends in refreshLists, which splits members into those in the
 * board's last workflow and the rest, posts both sorted lists and queries presence. release undoes
 * the listener registration made in bind.
 */
package app.agenda.ui

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.binder2.PresenceManager
import app.binder2.MepCoreManager
import app.interactor.BoardFlowApi
import app.interactor.BinderInteractor2
import app.interactor.PresenceInteractor
import app.interactor.ResultCallback
import app.model2.Board
import app.model2.BoardCollaborator
import app.model2.UserBinder
import com.belrazo.util.Log
import kotlinx.coroutines.launch
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

internal class ScheduledWorkspaceViewModel : ViewModel(), PresenceManager.PresenceListener {

    private var repository: BoardFlowApi? = null
    /**
     * Posted with the binder id once loading completes.
     */
    private val calendarInfoData = MutableLiveData<Board>()
    private val membersData = MutableLiveData<List<BoardCollaborator>>()
    private val allMembersData = MutableLiveData<List<BoardCollaborator>>()
    private val hiddenCountData = MutableLiveData<Int>()
    private val presenceUpdatedData = MutableLiveData<Boolean>()
    private val teams = mutableListOf<BoardCollaborator>()
    private val members = mutableListOf<BoardCollaborator>()
    private val memberComparator = MemberComparator()

    class MemberComparator : Comparator<BoardCollaborator> {

        // Puts the current user first, then read-only collaborators before others. Between two
        // read-only ones, deleted or owner-delegate entries go after the rest. Remaining ties sort
        // by name ignoring case, with a null name treated as empty. For example, read-only "bob"
        // against editable "Amy" puts bob first, while two editable members sort Amy before bob.
        override fun compare(u1: BoardCollaborator, u2: BoardCollaborator): Int {
            return if (u1.isMyself2) {
                -1
            } else if (u2.isMyself2) {
                1
            } else if (u1.isReadOnly && !u2.isReadOnly) {
                -1
            } else if (!u1.isReadOnly && u2.isReadOnly) {
                1
            } else if (u1.isReadOnly && u2.isReadOnly) {
                if ((u1.isBoardUserDeleted ||
                            u1.isOwnerDelegate) &&
                    (!u2.isBoardUserDeleted &&
                            !u2.isOwnerDelegate)
                ) {
                    1
                } else if (!u1.isBoardUserDeleted &&
                    !u1.isOwnerDelegate &&
                    (u2.isBoardUserDeleted ||
                            u2.isOwnerDelegate)
                ) {
                    -1
                } else {
                    u1.name.orEmpty().compareTo(u2.name.orEmpty(), ignoreCase = true)
                }
            } else {
                u1.name.orEmpty().compareTo(u2.name.orEmpty(), ignoreCase = true)
            }
        }
    }

    private var calendarInfo: Board? = null

    private var presenceManager: PresenceManager? = null
    private var scheduledMembers: List<BoardCollaborator>? = null

    companion object

    /**
     * Resumes the waiting coroutine with the list, or with null on error, so loadMembersSuspend
     * returns null on failure.
     */
    class MembersCallback(
        private val continuation: (Continuation<List<BoardCollaborator>?>)
    ) : ResultCallback<List<BoardCollaborator>> {

        override fun onSuccess(response: List<BoardCollaborator>) {
            continuation.resume(response)
        }

        override fun onError2(errorCode: Int, message: String) {
            continuation.resume(null)
        }
    }

    class TeamsCallback(
        private val continuation: (Continuation<List<BoardCollaborator>?>)
    ) : ResultCallback<List<BoardCollaborator>> {

        override fun onSuccess(response: List<BoardCollaborator>) {
            continuation.resume(response)
        }

        override fun onError2(errorCode: Int, message: String) {
            continuation.resume(null)
        }
    }

    /**
     * Remembers the queried list so onPresenceUpdated can match incoming statuses against it.
     * Success only signals through presenceUpdatedData, and failure is just logged.
     */
    private fun queryPresence(showMembers: List<BoardCollaborator>?) {
        scheduledMembers = showMembers
        presenceManager?.queryPresences(showMembers, object : ResultCallback<Void> {
            override fun onSuccess(response: Void?) {
                Log.d("ScheduledWorkspaceViewModel", "query presence status successfully.")
                presenceUpdatedData.postValue(true)
            }

            override fun onError2(errorCode: Int, message: String) {
                Log.d("ScheduledWorkspaceViewModel", "query presence status failed, code={}, msg={}", errorCode, message)
            }
        })
    }

    /**
     * Callback-driven reload used after member add, update or delete events; on error the previous
     * members list is kept.
     */
    private fun loadMembers() {
        this.repository?.retrieveMembers(object : ResultCallback<List<BoardCollaborator>> {
            override fun onSuccess(response: List<BoardCollaborator>) {
                members.clear()
                members.addAll(response.toMutableList())
                refreshLists()
            }

            override fun onError2(errorCode: Int, message: String?) {
                Log.d("ScheduledWorkspaceViewModel", "retrieve members failed, code={}, msg={}", errorCode, message)
            }
        })
    }

    private suspend fun loadMembersSuspend(): List<BoardCollaborator>? {
        return suspendCoroutine { c ->
            this.repository?.queryMembers(MembersCallback(c))
        }
    }

    /**
     * Awaits members, then teams, one after the other. A null (failed) result leaves that list
     * unchanged, and refreshLists runs in every case.
     */
    private fun subscribeMembersAndTeams() {
        viewModelScope.launch {
            val w1 = loadMembersSuspend()
            val list = loadTeamsSuspend()
            w1?.let {
                members.clear()
                members.addAll(it.toMutableList())
            }
            list?.let {
                teams.clear()
                teams.addAll(it.toMutableList())
            }
            refreshLists()
        }
    }

    private suspend fun loadTeamsSuspend(): List<BoardCollaborator>? {
        return suspendCoroutine { c ->
            this.repository?.queryTeams(TeamsCallback(c))
        }
    }

    /**
     * For each presence entry, the first remembered member with the same userId gets its order set
     * to the status. Entries with no match are ignored, and the update is signalled once after the
     * loop.
     */
    override fun onPresenceUpdated(datas: Collection<PresenceInteractor.PresenceData>) {
        for (data in datas) {
            var target: BoardCollaborator? = null
            for (member in scheduledMembers ?: emptyList<BoardCollaborator>()) {
                if (data.userId == member.userId) {
                    target = member
                    break
                }
            }
            target?.setOrder(data.status)

        }
        presenceUpdatedData.postValue(true)
    }

    /**
     * Undoes the presence listener registration made in bind and cleans up the repository.
     */
    fun release() {
        repository?.cleanup()
        presenceManager?.removePresenceListener(this)
    }

    fun getCalendarInfo(): Board? {
        return calendarInfo
    }

    fun getMembersData(): MutableLiveData<List<BoardCollaborator>> {
        return membersData
    }

    fun getCalendarInfoData(): MutableLiveData<Board> {
        return calendarInfoData
    }

    fun getHiddenCountData(): MutableLiveData<Int> {
        return hiddenCountData
    }

    fun getAllMembersData(): MutableLiveData<List<BoardCollaborator>> {
        return allMembersData
    }

    fun getPresenceUpdatedData(): MutableLiveData<Boolean> {
        return presenceUpdatedData
    }

    fun bind(userBinder: UserBinder) {
        presenceManager = MepCoreManager.getInstance().getPresenceManager()
        presenceManager!!.addPresenceListener(this)
        repository = BinderInteractor2()
        repository!!.setBoardCallback(object : BoardFlowApi.BoardCallback() {
            override fun onLoadCompleted(upToDate: Boolean) {
                super.onLoadCompleted(upToDate)
                setCalendarInfo(Board())
                // The Board is created here, which is what lets refreshLists dereference
                // calendarInfo; members and teams are fetched only after it exists.
                getCalendarInfo()!!.let {
                    it.setBinderId(userBinder.boardId)
                    calendarInfoData.postValue(it)
                }
                subscribeMembersAndTeams()
            }

            override fun onMembersAdded(members: List<BoardCollaborator>) {
                super.onMembersAdded(members)
                loadMembers()
            }

            override fun onMembersUpdated(members: List<BoardCollaborator>) {
                super.onMembersUpdated(members)
                loadMembers()
            }

            override fun onMembersDeleted(members: List<BoardCollaborator>) {
                super.onMembersDeleted(members)
                loadMembers()
            }
        })
        // Created teams are appended and deleted ones removed by equality; updates only re-run
        // refreshLists without changing the stored list.
        repository!!.setTeamCallback(object : BoardFlowApi.TeamCallback() {
            override fun onTeamsCreated(teams: List<BoardCollaborator>?) {
                this@ScheduledWorkspaceViewModel.teams.addAll(teams!!)
                refreshLists()
            }

            override fun onTeamsUpdated(teams: List<BoardCollaborator>?) {
                refreshLists()
            }

            override fun onTeamsDeleted(teams: List<BoardCollaborator>?) {
                this@ScheduledWorkspaceViewModel.teams.removeAll(teams!!)
                refreshLists()
            }

        })
        // Starts loading; onLoadCompleted above continues the flow.
        repository!!.load(userBinder, null)
    }

    fun setCalendarInfo(board: Board) {
        calendarInfo = board
    }
    /**
     * Requires calendarInfo to be set. Relation members are dropped first. Members whose userId is
     * a value in the last workflow's userIdMap are shown, and the other members plus all teams
     * form the full list. The hidden count uses the unfiltered members: 5 members with 1 relation
     * and 2 in the map gives 2 shown, 2 in the full list besides teams, and a hidden count of 3.
     */
    fun refreshLists() {
        val modifiedMembers = members.filter { !it.isRelation }
        val memberIds = calendarInfo!!.lastWorkflow.userIdMap.values.toCollection(ArrayList())
        val showMembers =
            modifiedMembers.filter { memberIds.contains(it.userId) }.sortedWith(memberComparator)
        membersData.postValue(showMembers)
        val allShowMembers = ArrayList<BoardCollaborator>()
        allShowMembers.addAll(teams)
        allShowMembers.addAll(
            modifiedMembers.filter {
                !memberIds.contains(it.userId)
            })
        allMembersData.postValue(allShowMembers.sortedWith(memberComparator))
        hiddenCountData.postValue(members.size - showMembers.size)
        // Presence is queried for every non-relation member, not only the shown ones.
        queryPresence(modifiedMembers)
    }
}
