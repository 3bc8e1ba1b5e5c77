/*
 * Wraps the interactor's callback calls for client groups as suspend functions, then uses them to
 * build the group list for currentUser and to apply a changed selection. loadClientGroups fills
 * groups, allTeamIds and assignedTeamIds, then sets loadState to COMPLETED, and the screen reads
 * those lists only after that. updateClientGroupsToUser diffs the chosen ids against
 * assignedTeamIds, adds and then removes the user one group at a time, posts the chosen names on
 * the EventBus and reports through updateState. If currentUser is null, the update makes no
 * membership calls but still posts the event and completes.
 */
package app.home

import org.greenrobot.eventbus.EventBus
import android.os.Bundle
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.interactor.BizGroupInteractorImpl
import app.interactor.MyProfileInteractorImpl
import app.interactor.UserListInteractor
import app.interactor.UserTeamsInteractor
import app.model.Payload
import app.model2.GroupMember
import app.model2.Team
import app.model2.User
import resource.Resource
import com.google.gson.Gson
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

class EditGroupAssignmentViewModel : ViewModel() {
    private val repository: UserListInteractor = UserTeamsInteractor()
    var currentUser: User? = null
    /**
     * Ids of the shown groups whose member list contains currentUser. Updates diff against this
     * list, so it has to come from the last completed load.
     */
    val assignedTeamIds = mutableListOf<String>()
    /**
     * Ids of the groups fetchClientGroups returned. Groups that come only from currentUser's own
     * client teams are not added here.
     */
    val allTeamIds = mutableListOf<String>()
    /**
     * Fetched groups plus currentUser's client teams, one per teamId, sorted by name once loading
     * ends.
     */
    val groups = mutableListOf<Team>()
    /**
     * Goes REQUESTING and then COMPLETED. It also reaches COMPLETED when fetching failed and the
     * lists are empty.
     */
    val loadState = MutableLiveData<Resource<Boolean>>()
    /**
     * Goes REQUESTING, then FAILED at the first failed membership call, or COMPLETED after the
     * event is posted.
     */
    val updateState = MutableLiveData<Resource<Boolean>>()

    /**
     * Success resumes with true. An error resumes with false only for code 3000, so any other
     * error code is counted as done.
     */
    private suspend fun addUserToGroup(user: User, group: Team): Boolean =
        suspendCancellableCoroutine { cont ->
            repository.assignToClientGroup(
                listOf(user.userId),
                group,
                object : app.interactor.ResultCallback<Void?> {
                    override fun onSuccess(response: Void?) {
                        cont.resume(true)
                    }

                    override fun onError2(code: Int, msg: String?) {
                        cont.resume(code != 3000)
                    }
                })
        }

    /**
     * Same result rule as addUserToGroup, applied to removal: only error code 3000 yields false.
     */
    private suspend fun removeUserFromGroup(user: User, group: Team): Boolean =
        suspendCancellableCoroutine { cont ->
            repository.unAssignToClientGroup(
                user,
                group,
                object : app.interactor.ResultCallback<Void?> {
                    override fun onSuccess(response: Void?) {
                        cont.resume(true)
                    }

                    override fun onError2(code: Int, msg: String?) {
                        cont.resume(code != 3000)
                    }
                })
        }

    /**
     * Resumes with null on any error, so the caller treats that group as not containing the user.
     * The trailing true is passed straight to the interactor.
     */
    private suspend fun loadGroupMembers(group: Team): List<GroupMember>? =
        suspendCancellableCoroutine { cont ->
            repository.retrieveClientGroupMembersAndManagers(
                group,
                object : app.interactor.ResultCallback<List<GroupMember>?> {
                    override fun onSuccess(response: List<GroupMember>?) {
                        cont.resume(response)
                    }

                    override fun onError2(code: Int, msg: String?) {
                        cont.resume(null)
                    }
                }, true)
        }

    /**
     * The signed-in profile's isOrgAdmin flag picks the source. When true, the public teams are
     * kept only if their teamType is 20; otherwise the teams the signed-in user manages are used.
     * Either path resumes with null on error.
     */
    private suspend fun fetchClientGroups(): Collection<Team>? =
        suspendCancellableCoroutine { cont ->
            val orgId = MyProfileInteractorImpl.getInstance().currentUser.isOrgAdmin
            if (orgId) {
                BizGroupInteractorImpl().subscribePublicTeams(object :
                    app.interactor.ResultCallback<Collection<Team>?> {
                    override fun onSuccess(response: Collection<Team>?) {
                        cont.resume(response?.filter { it.teamType == 20 })
                    }

                    override fun onError2(code: Int, msg: String?) {
                        cont.resume(null)
                    }
                })
            } else {
                repository.retrieveManagedTeams(object :
                    app.interactor.ResultCallback<Collection<Team>?> {
                    override fun onSuccess(response: Collection<Team>?) {
                        cont.resume(response)
                    }

                    override fun onError2(code: Int, msg: String?) {
                        cont.resume(null)
                    }
                })
            }
        }

    private fun compareGroupsByName(o1: Team, o2: Team): Int {
        // The comparison ignores case, so "alpha" sorts before "Beta".
        return o1.name.compareTo(o2.name, true)
    }

    val groupComparator = Comparator<Team> { group1, group2 -> compareGroupsByName(group1, group2) }

    fun loadClientGroups() {
        // Clearing before the launch stops a reload from appending to the previous results.
        assignedTeamIds.clear()
        allTeamIds.clear()
        groups.clear()
        loadState.value =
            Resource<Boolean>(Resource.ResourceStatus.REQUESTING)
        viewModelScope.launch {
            val userGroups = currentUser?.clientTeams
            val allGroups = fetchClientGroups()
            allGroups?.let {
                allTeamIds.addAll(it.map { group -> group.teamId })
            }
            // union keeps the fetched copy first, and distinctBy on teamId drops the user's
            // duplicate; fetched A,B plus the user's B,C gives A,B,C. If the fetch fails, groups
            // stays empty even when the user has teams.
            if (null != userGroups) {
                allGroups?.let {
                    val set = (allGroups union userGroups).distinctBy { group -> group.teamId }
                    groups.addAll(set)
                }
            } else {
                allGroups?.let { groups.addAll(it) }
            }
            // Member lists are fetched one group after another, each awaited before the next.
            groups.forEach { team ->
                loadGroupMembers(team)?.let { members ->
                    val userIds = members.map { it.userId }
                    if (userIds.contains(currentUser?.userId)) {
                        assignedTeamIds.add(team.teamId)
                    }
                }
            }
            // Sorting happens after the membership pass, so assignedTeamIds keeps the merge order.
            groups.sortWith(groupComparator)
            loadState.value =
                Resource<Boolean>(Resource.ResourceStatus.COMPLETED)
        }
    }

    fun updateClientGroupsToUser(newGroups: List<Team>) {
        updateState.value =
            Resource<Boolean>(Resource.ResourceStatus.REQUESTING)
        viewModelScope.launch {
            val newTeamIds = newGroups.map { it.teamId }
            // This refers to the live assignedTeamIds list, not a copy. It is not updated after
            // changes, so only a new load refreshes it.
            val against = assignedTeamIds
            // Ids present on both sides are left alone; with assigned A,B and new B,C, toAdd is C
            // and toRemove is A.
            val toAdd = newTeamIds subtract against.toSet()
            val toRemove = against subtract newTeamIds.toSet()
            // Adds run before removes, and each call finishes before the next one starts.
            val flow = channelFlow<Boolean> {
                currentUser?.let { user ->
                    toAdd.forEach { p ->
                        val team = Team()
                        // Only the team id (the object id of a team read as an object) is set; the other Team
                        // fields keep their defaults.
                        team.objectId = p
                        val added = addUserToGroup(user, team)
                        // A failed call sets FAILED and cancels the producer scope.
                        if (!added) {
                            updateState.value =
                                Resource<Boolean>(Resource.ResourceStatus.FAILED)
                            cancel()
                        } else {
                            send(true)
                        }
                    }
                    toRemove.forEach { p ->
                        val team = Team()
                        team.objectId = p
                        val removed = removeUserFromGroup(user, team)
                        if (!removed) {
                            updateState.value =
                                Resource<Boolean>(Resource.ResourceStatus.FAILED)
                            cancel()
                        } else {
                            send(true)
                        }
                    }
                }
            }
            // Collecting only drives the updates; emitted values are ignored.
            flow.collect {

            }

            // The payload carries the names of the full new list, not the adds and removes.
            val json = Gson().toJson(newGroups.map { it.name })
            val payload = Payload(236)
            val bundle = Bundle()
            bundle.putString("groups", json)
            payload.extras = bundle
            EventBus.getDefault().post(payload)

            updateState.value =
                Resource<Boolean>(Resource.ResourceStatus.COMPLETED)
        }
    }
}
