/*
 * Builds the contact list of external users from presence data, and assembles the team groups
 * shown in the chat split view. fetchSubscribedContacts takes every presence entry and looks up
 * each user locally. IDs it cannot find are fetched remotely in batches through
 * awaitOnlineContacts inside the lifecycle scope, and the merged list is then passed to
 * setListItems. setTeams merges collaborator teams and managed teams by teamId, preferring the
 * matching clientsGroup entry. State from the base class (searchMode, contactType,
 * includeExternal, view, teamLoader) steers both paths.
 */
package app.contacts2

import android.text.TextUtils
import androidx.lifecycle.LifecycleCoroutineScope
import app.binder2.MepCoreManager
import app.interactor.MyProfileInteractorImpl
import app.interactor.PresenceInteractor
import app.interactor.ResultCallback
import app.interactor.UserListInteractor
import app.interactor.UserTeamsInteractor
import app.model2.GroupMember
import app.model2.Team
import app.model2.User
import com.belrazo.util.Log
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

class ContactsPresenterImpl(
    val lifecycleScope: LifecycleCoroutineScope?
) : ContactsPresenter() {

    /**
     * @param subList List<String> 一次请求的用户ID列表
     * @return List<GroupMember>? 返回用户列表，出错时返回null
     */
    private suspend fun awaitOnlineContacts(subList: List<String>) =
        suspendCancellableCoroutine<List<GroupMember>?> {
            contactRepository.fetchGroupsByIds(subList, object :
                ResultCallback<List<GroupMember>> {
                override fun onSuccess(response: List<GroupMember>) {
                    it.resume(response)
                }

                override fun onError2(code: Int, error: String?) {
                    it.resume(null)
                }
            })
        }

    override fun fetchSubscribedContacts(filter: String?, onlyDM: Boolean) {
        presenceManager.fetchAllPresence(object :
            ResultCallback<List<PresenceInteractor.PresenceData>> {
            override fun onSuccess(response: List<PresenceInteractor.PresenceData>) {
                val noFilter = TextUtils.isEmpty(filter)
                // Results are discarded when the filter state disagrees with the mode. For
                // example, an empty filter gives noFilter true, so if searchMode is also true the
                // callback returns without updating the list.
                if (noFilter == searchMode) {
                    return
                }

                // The list is built only in the EXTERNAL scope; in any other scope a successful
                // response changes nothing.
                if (contactType == ContactScope.EXTERNAL) {
                    val showGuests =
                        !MepCoreManager.getInstance().sessionManager.currentGroup.isCollaboratorDisabled
                    val presenceList = mutableListOf<User>()

                    val data = mutableMapOf<String, PresenceInteractor.PresenceData>()
                    val userIds = arrayListOf<String>()

                    response.forEach { presence ->

                        var isGuest = false
                        // A user is looked up first, then a chat. A hit from the chat lookup is
                        // treated as a guest, which matters for the collaborator check below.
                        var user: User? = contactRepository.findUser(presence.userId)

                        if (user == null) {
                            user = contactRepository.findChat(presence.userId)
                            isGuest = true
                        }

                        if (user == null) {
                            // Unresolved IDs are kept for the remote fetch. The map is keyed by
                            // userId, so a repeated presence entry for the same user overwrites
                            // the earlier one.
                            data[presence.userId] = presence
                            userIds.add(presence.userId)
                        } else {
                            // Guests are skipped when the org disables collaborators.
                            if (isGuest && !showGuests) {
                                return@forEach
                            }
                            if (TextUtils.isEmpty(filter)) {
                                // The presence status is stored in order on the user object
                                // itself, so the shared user instance is changed.
                                user.order = presence.status
                                presenceList.add(user)
                            } else if (matchesKeyword(filter!!, user)) {
                                user.order = presence.status
                                presenceList.add(user)
                            }
                        }
                    }

                    val me = MyProfileInteractorImpl.getInstance().currentUser
                    // The current user is added only when external contacts are included and that
                    // user is a guest, and only if they match any non-empty filter.
                    if (includeExternal && me.isGuestUser) {
                        if (!TextUtils.isEmpty(filter)) {
                            if (matchesKeyword(filter!!, me)) {
                                presenceList.add(me)
                            }
                        } else {
                            presenceList.add(me)
                        }
                    }

                    // When every ID resolved locally, the list is sorted and shown synchronously
                    // with no coroutine.
                    if (data.isNullOrEmpty()) {
                        val list = sortByName(presenceList)
                        setListItems(list, onlyDM)
                    } else {
                        lifecycleScope?.launch {
                            val newList = arrayListOf<User>()
                            // 将userIds分页，一页200条
                            flow {
                                // The flow emits one chunk at a time and waits for each fetch
                                // before starting the next. For example, 450 IDs become requests
                                // of 200, 200 and 50, made in sequence.
                                for (chunk in userIds.chunked(200)) {
                                    emit(awaitOnlineContacts(chunk))
                                }
                            }.collect { item ->
                                item?.let {
                                    newList.addAll(it)
                                }
                            }
                            // Each pending presence is matched to a fetched member by userId with
                            // a linear search. Users the server did not return are left out of the
                            // list.
                            data.values.forEach { presence ->
                                val user = newList.find { temp ->
                                    temp.userId == presence.userId
                                }
                                if (user != null) {
                                    if (TextUtils.isEmpty(filter)) {
                                        user.order = presence.status
                                        presenceList.add(user)
                                    } else if (matchesKeyword(filter!!, user)) {
                                        user.order = presence.status
                                        presenceList.add(user)
                                    }
                                }
                            }
                            val list = sortByName(presenceList)
                            setListItems(list, onlyDM)
                        }
                    }
                }
            }

            // On failure the error is only logged and the current list stays as it was.
            override fun onError2(errCode: Int, errMessage: String?) {
                Log.e(
                    TAG,
                    "queryOnlineContacts errorCode={},message={}",
                    errCode,
                    errMessage
                )
            }
        })
    }

    override fun setTeams(teams: List<Team>, clientsGroup: List<Team>) {
        Log.d(TAG, "handlerClientsGroup:$clientsGroup")
        val currentUser = MyProfileInteractorImpl.getInstance().currentUser
        // Org admins get clientsGroup unchanged. Other users get a merged collaborator and managed
        // team list.
        if (!currentUser.isOrgAdmin) {

            // The loader is created once and reused on later calls.
            teamLoader = teamLoader ?: UserTeamsInteractor()

            val groups = arrayListOf<Team>()
            val teamIds = arrayListOf<String>()

            teamLoader!!.retrieveCollabTeams().forEach {
                if (!teamIds.contains(it.teamId)) {
                    teamIds.add(it.teamId)
                    // teamIds blocks duplicates. The clientsGroup instance with the same teamId is
                    // used when one exists, and the loaded team otherwise.
                    groups.add(clientsGroup.find { team ->
                        it.teamId == team.teamId
                    } ?: it)
                }
            }

            // Managed teams are merged after collaborator teams, so a team present in both keeps
            // its collaborator-side entry. The callback stays subscribed for later changes.
            val managedTeams = teamLoader!!.subscribeManagedTeams(manageTeamsCallback)
            Log.d(TAG, "retrieveManagedTeams response:$managedTeams")
            managedTeams.forEach {
                // Remove duplicated teams
                if (!teamIds.contains(it.teamId)) {
                    teamIds.add(it.teamId)
                    groups.add(clientsGroup.find { team ->
                        it.teamId == team.teamId
                    } ?: it)
                }
            }

            Log.d(TAG, "teamIds:$teamIds")

            view?.let { view ->
                Log.d(TAG, "groups:$groups")
                view.showChatSplit(teams, groups)

            }
        } else {
            view?.showChatSplit(teams, clientsGroup)
        }
    }

    /**
     * Additions and loads are only logged. Removals set isDeleted on the given Team objects, and
     * nothing here refreshes the view.
     */
    private val manageTeamsCallback = object : UserListInteractor.UserListListener {
        override fun onTeamsAdded(teams: Collection<Team?>) {
            Log.d(TAG, "onTeamsAdded, size=${teams.size}")
        }

        override fun onTeamsLoaded(teams: Collection<Team?>) {
            Log.d(TAG, "onTeamsLoaded, size=${teams.size}")
        }

        override fun onTeamsRemoved(teams: Collection<Team>) {
            Log.d(TAG, "onTeamsRemoved, size=${teams.size}")
            teams.forEach {
                it.isDeleted = true
            }
        }
    }
}
