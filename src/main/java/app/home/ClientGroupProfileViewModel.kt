/*
 * Holds the state of a client-group profile screen. It loads a team's members and splits them into
 * guest members, kept in `managers`, and the rest, then loads the team's shared conversations and
 * reports each operation's progress through separate LiveData holders of Resource status.
 * Callback-based service calls are wrapped in suspend functions with suspendCancellableCoroutine,
 * so loading and member updates run step by step inside viewModelScope. `team` must be set by
 * loadTeamMembers or loadMembers before removeMember, updateMembers or the add and remove helpers
 * run, because they dereference it with `!!`.
 */
package app.home

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.binder2.ConversationManager
import app.binder2.MepCoreManager
import app.call.CallManager
import calls.CallListener
import app.callback.BooleanCallback
import app.chat.CreatePrivateChatTask
import resource.Resource
import app.core.UserModel
import app.interactor.BizGroupInteractorImpl
import app.interactor.MyProfileInteractorImpl
import app.interactor.ResultCallback
import app.interactor.UserTeamsInteractor
import app.livechat.MEPClientDelegate as MEPClientDelegateImpl
import app.media2.DisplayNames
import app.meet.MeetServiceOptions
import app.model2.GroupMember
import app.model2.Team
import app.model2.User
import app.model2.UserBinder
import app.interactor.AppContext
import app.res.MEPClient
import com.belrazo.binder.ui.meet.LiveMeetManager
import com.belrazo.util.Log
import kotlin.coroutines.resume
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

class ClientGroupProfileViewModel : ViewModel() {
    /**
     * Read only by isChatAvailable, where true makes chat unavailable regardless of group settings
     * or membership.
     */
    var paused: Boolean = false
    /**
     * Changed only inside this class by the two load methods, so it stays null until the first
     * load.
     */
    var team: Team? = null
        private set(value) {
            field = value
        }
    /**
     * Filled with the members whose isGuestUser is true, sorted by memberComparator; updateMembers
     * diffs requested users against this list.
     */
    val managers = mutableListOf<GroupMember>()
    /**
     * Non-guest members, filled only by loadTeamMembers; loadMembers leaves it empty.
     */
    val regularMembers = mutableListOf<GroupMember>()
    val conversations = mutableListOf<UserBinder>()

    /**
     * Goes to REQUESTING when a load starts and to COMPLETED when it ends, even if the fetches
     * failed, because a failed fetch yields null and is simply skipped.
     */
    val loadState = MutableLiveData<Resource<Boolean>>()
    val removeState = MutableLiveData<Resource<Boolean>>()
    val updateState = MutableLiveData<Resource<Boolean>>()
    val chatState = MutableLiveData<Resource<Boolean>>()
    val peerChatState = MutableLiveData<Resource<Boolean>>()
    val presenceState = MutableLiveData<Resource<Boolean>>()
    val peerSelection = MutableLiveData<User>()

    val memberState = MutableLiveData<Resource<Boolean>>()

    /** The names AddMembersFragment edits under: the guest members, the save state and the save. */
    val members: List<GroupMember> get() = managers
    val status get() = updateState
    /**
     * Passing the same users already in `managers` gives empty add and remove sets, so no service
     * call is made but COMPLETED is still posted and the lists reload.
     */
    fun saveMembers(members: List<User>) = updateMembers(members)

    private val memberService = UserTeamsInteractor()

    /**
     * Resumes with the service's list, or with null on any error, so callers cannot tell a failure
     * from an absent result; the current `team` is passed as it stands, even if null.
     */
    private suspend fun fetchContacts(): List<GroupMember>? {
        return suspendCancellableCoroutine { continuation ->
            memberService.retrieveClientGroupMembersAndManagers(
                team,
                object : ResultCallback<List<GroupMember>> {
                    override fun onSuccess(response: List<GroupMember>?) {
                        continuation.resume(response)
                    }

                    override fun onError2(errorCode: Int, message: String?) {
                        continuation.resume(null)
                    }

                },
                false
            )
        }
    }

    /**
     * Resumes with the shared binders of the current team, or null on error.
     */
    private suspend fun fetchConversations(): List<UserBinder>? {
        return suspendCancellableCoroutine { continuation ->
            BizGroupInteractorImpl().fetchSharedBinders(
                team,
                object : ResultCallback<List<UserBinder>> {
                    override fun onSuccess(response: List<UserBinder>?) {
                        continuation.resume(response as MutableList<UserBinder>)
                    }

                    override fun onError2(errorCode: Int, message: String?) {
                        continuation.resume(null)
                    }
                }
            )
        }
    }

    /**
     * Suspends until the unassign call answers, turning success into true and any error into
     * false.
     */
    private suspend fun awaitRemoveMember(member: User): Boolean {
        return suspendCancellableCoroutine { continuation ->
            memberService.unAssignToClientGroup(
                member,
                team!!,
                object : ResultCallback<Void?> {
                    override fun onSuccess(response: Void?) {
                        continuation.resume(true)
                    }

                    override fun onError2(errorCode: Int, message: String?) {
                        continuation.resume(false)
                    }

                })
        }
    }

    /**
     * Assigns all given user IDs in one service call; resumes true on success, false on error.
     */
    private suspend fun addMembers(userIds: List<String>): Boolean {
        return suspendCancellableCoroutine { continuation ->
            memberService.assignToClientGroup(
                userIds,
                team!!,
                object : ResultCallback<Void?> {
                    override fun onSuccess(response: Void?) {
                        continuation.resume(true)
                    }

                    override fun onError2(errorCode: Int, message: String?) {
                        continuation.resume(false)
                    }
                }
            )
        }
    }

    /**
     * Checks run in order: paused, then whether the current group has client groups enabled, then
     * org admins pass outright. Any other user passes only if their ID is in regularMembers, so a
     * non-admin guest who is listed only in `managers` gets false.
     */
    fun isChatAvailable(): Boolean {
        if (paused) return false
        val groupObject = MepCoreManager.getInstance().sessionManager.currentGroup
        if (!groupObject.isClientGroupEnabled) {
            return false
        }
        if (!MyProfileInteractorImpl.getInstance().currentUser.isOrgAdmin()) {
            return regularMembers.map { it.userId }
                .contains(MyProfileInteractorImpl.getInstance().currentUser.userId)
        }
        return true
    }

    /**
     * Clears all three lists before fetching, so observers see them empty while loadState is
     * REQUESTING. Members, conversations and presence are requested in sequence in one coroutine;
     * the presence result arrives later through presenceState, possibly after loadState is already
     * COMPLETED.
     */
    fun loadTeamMembers(team: Team) {
        this.team = team
        managers.clear()
        regularMembers.clear()
        conversations.clear()
        loadState.value = Resource(Resource.ResourceStatus.REQUESTING)
        viewModelScope.launch {
            val groupMembers = fetchContacts()
            groupMembers?.forEach {
                if (it.isGuestUser) {
                    managers.add(it)
                } else {
                    regularMembers.add(it)
                }
            }
            // Sorting happens once, after every member has been placed in its list.
            managers.sortWith(memberComparator)
            regularMembers.sortWith(memberComparator)
            fetchConversations()?.let {
                conversations.addAll(it.sortedWith(conversationComparator))
            }
            // Presence is queried for the full fetched list, guests and non-guests alike, and only
            // when the member fetch returned a list.
            groupMembers?.let {
                queryPresenceStatus(it)
            }
            loadState.value = Resource(Resource.ResourceStatus.COMPLETED)
            memberState.value = Resource(Resource.ResourceStatus.COMPLETED)
        }
    }

    /**
     * Guest-only variant of loadTeamMembers: regularMembers and conversations stay empty, and no
     * conversations are fetched.
     */
    fun loadMembers(team: Team) {
        this.team = team
        managers.clear()
        regularMembers.clear()
        conversations.clear()
        loadState.value = Resource(Resource.ResourceStatus.REQUESTING)
        viewModelScope.launch {
            val groupMembers = fetchContacts()
            groupMembers?.forEach {
                if (it.isGuestUser) {
                    managers.add(it)
                }
            }
            managers.sortWith(memberComparator)
            groupMembers?.let {
                // The null check is on the fetched list, but only the guest members are sent for
                // presence.
                queryPresenceStatus(managers)
            }
            loadState.value = Resource(Resource.ResourceStatus.COMPLETED)
            memberState.value = Resource(Resource.ResourceStatus.COMPLETED)
        }
    }

    /**
     * Clears the chat-settings and delete-chat listeners on the app's client delegate; the
     * argument is not used and the result is false in every case.
     */
    fun resetDelegate(userObject: User): Boolean {
        (AppContext.getMepClientDelegate() as MEPClientDelegateImpl).resetChatSettingsListener()
        (AppContext.getMepClientDelegate() as MEPClientDelegateImpl).resetDeleteChatListener()
        return false
    }

    /**
     * On success posts COMPLETED to presenceState; on error it only logs, so presenceState keeps
     * whatever value it had.
     */
    fun queryPresenceStatus(users: List<User>) {
        MepCoreManager.getInstance().pinManager.refreshPresence(
            users,
            object : ResultCallback<Void?> {
                override fun onSuccess(response: Void?) {
                    Log.d("ClientGroupProfileViewModel", "queryPresenceStatus onCompleted.")
                    presenceState.value = Resource(Resource.ResourceStatus.COMPLETED)
                }

                override fun onError2(errorCode: Int, message: String) {
                    Log.i(
                        "ClientGroupProfileViewModel",
                        "queryPresenceStatus error, errorCode={}, message={}",
                        errorCode, message
                    )
                }
            }
        )
    }

    /**
     * Reports through removeState only and leaves the local lists untouched, so the removed member
     * stays listed until a reload.
     */
    fun removeMember(member: User) {
        removeState.value = Resource(Resource.ResourceStatus.REQUESTING)
        memberService.unAssignToClientGroup(
            member,
            team!!,
            object : ResultCallback<Void?> {
                override fun onSuccess(response: Void?) {
                    removeState.value = Resource(Resource.ResourceStatus.COMPLETED)
                }

                override fun onError2(errorCode: Int, message: String?) {
                    removeState.value = Resource(Resource.ResourceStatus.FAILED)
                }
            })
    }

    /**
     * `options` is shared by the runnable and the lookup callback, so a binder found by the lookup
     * is attached before the call starts. The session key is read when the runnable runs, not when
     * startCall is entered.
     */
    fun startCall(peer: User, topic: String) {
        peerChatState.value = Resource(Resource.ResourceStatus.REQUESTING)
        val options = MeetServiceOptions.MeetOptions()
        val startCallRunnable = Runnable {
            options.sessionKey =
                MepCoreManager.getInstance().notificationManager.currentSessionKey()
            options.autoJoin = false
            LiveMeetManager.getInstance().startAudioCallNow(topic, UserModel(peer), options,
                object : BooleanCallback<CallListener?> {
                    // The call is registered with CallManager before COMPLETED and peerSelection
                    // are posted.
                    override fun onSuccess(result: CallListener?) {
                        CallManager.getInstance().setCurrentCall(result)
                        peerChatState.value = Resource(Resource.ResourceStatus.COMPLETED)
                        peerSelection.value = peer
                    }

                    override fun onError(errorCode: Int, errorMsg: String?) {
                        peerChatState.value = Resource(Resource.ResourceStatus.FAILED)
                    }
                })
        }
        val getFirstSharedFeedCallback = object : ResultCallback<UserBinder?> {
            override fun onSuccess(response: UserBinder?) {
                options.binder = response
                startCallRunnable.run()
            }

            // A failed binder lookup is logged and the call still starts, without a binder.
            override fun onError2(errorCode: Int, message: String?) {
                Log.e(
                    "ClientGroupProfileViewModel",
                    "queryMyRelationConversation: errorCode=$errorCode, message=$message"
                )
                startCallRunnable.run()
            }
        }
        val conversationManager = MepCoreManager.getInstance().getMessageManager()
        val user = MyProfileInteractorImpl.getInstance().currentUser
        // When exactly one of the two users is internal, a binder is looked up with type 7 only if
        // the connection manager knows the peer; otherwise the call starts at once with no binder.
        // Users of the same kind always get a lookup with type 1.
        if (user.isInternalUser != peer.isInternalUser) {
            val relation = MepCoreManager.getInstance().connectionManager.findUser(peer.userId)
            if (relation != null) {
                conversationManager.fetchFirstMatching(
                    peer.userId, 7,
                    getFirstSharedFeedCallback
                )
            } else {
                startCallRunnable.run()
            }
        } else {
            conversationManager.fetchFirstMatching(
                peer.userId, 1,
                getFirstSharedFeedCallback
            )
        }
    }

    /**
     * On success the binder is opened with the value the task returns, then COMPLETED is posted to
     * chatState.
     */
    fun startChat(userObject: User) {
        Log.d("ClientGroupProfileViewModel", "startChat: ")
        chatState.value = Resource(Resource.ResourceStatus.REQUESTING)
        val createPrivateChatTask = CreatePrivateChatTask(object : BooleanCallback<String?> {
            override fun onSuccess(result: String?) {
                AppContext.openBinder(result!!, 0, null)
                chatState.value = Resource(Resource.ResourceStatus.COMPLETED)
            }

            override fun onError(errorCode: Int, errorMsg: String?) {
                chatState.value = Resource(Resource.ResourceStatus.FAILED)
            }
        })
        val loginUser = MyProfileInteractorImpl.getInstance().currentUser
        // A relation is looked up only when exactly one of the two users is internal; for users of
        // the same kind it is always null.
        val relation = when {
            loginUser.isInternalUser != userObject.isInternalUser -> {
                MepCoreManager.getInstance().connectionManager.findUser(userObject.userId)
            }

            else -> {
                null
            }
        }

        // Falls back to the user itself when no relation was found or none was looked up.
        if (relation != null) {
            createPrivateChatTask.execute(relation)
        } else {
            createPrivateChatTask.execute(userObject)
        }
    }

    /**
     * Example: managers hold IDs [a, b] and the request holds [b, c], so newIds is {c} and
     * removeIds is {a}. The diff is computed before the coroutine starts, against `managers` as it
     * is at call time.
     */
    fun updateMembers(members: List<User>) {
        updateState.value = Resource(Resource.ResourceStatus.REQUESTING)
        val userIds = members.map { it.userId }
        val managerIds = managers.map { it.userId }
        val newIds = userIds.subtract(managerIds.toSet())
        val removeIds = managerIds.subtract(userIds.toSet())
        viewModelScope.launch {
            if (newIds.isNotEmpty()) {
                // Additions run first; if they fail, no removal is tried.
                if (!addMembers(newIds.toList())) {
                    updateState.value = Resource(Resource.ResourceStatus.FAILED)
                    return@launch
                }
            }
            if (removeIds.isNotEmpty()) {
                // Removals run one at a time, and the first failure stops the loop while earlier
                // removals stay applied; IDs not found in `managers` are skipped.
                removeIds.forEach { id ->
                    managers.find { it.userId == id }?.let {
                        if (!awaitRemoveMember(it)) {
                            updateState.value = Resource(Resource.ResourceStatus.FAILED)
                            return@launch
                        }
                    }
                }
            }
            // COMPLETED is posted before the reload, which then sets loadState back to REQUESTING.
            updateState.value = Resource(Resource.ResourceStatus.COMPLETED)
            // the lists load the saved members again
            team?.let { loadTeamMembers(it) }
        }
    }

    /**
     * The current user sorts first; everyone else is ordered by fallback display name ignoring
     * case, so "anna" comes before "Bob".
     */
    val memberComparator = Comparator<GroupMember>
    { u1, u2 ->
        if (u1.isMyself2 && !u2.isMyself2) {
            -1
        } else if (!u1.isMyself2 && u2.isMyself2) {
            1
        } else {
            DisplayNames.fallbackName(u1)
                .compareTo(DisplayNames.fallbackName(u2), ignoreCase = true)
        }
    }

    // Conversations first, then relations with a non-zero social type, then those with a zero one;
    // within a group the most recent feed comes first.
    private val conversationComparator = Comparator<UserBinder>
    { o1, o2 ->
        if (o1.isConversation && o2.isConversation) {
            // Passing o2 before o1 gives descending order by timestamp, newest first;
            // compareValues ranks null as smallest, so binders without a timestamp end up last in
            // their group.
            compareValues(o2.lastFeedTimestamp, o1.lastFeedTimestamp)
        } else if (o1.isConversation) {
            -1
        } else if (o2.isConversation) {
            1
        } else if (o1.isRelation && o1.socialType != 0 && o2.isRelation && o2.socialType != 0) {
            compareValues(o2.lastFeedTimestamp, o1.lastFeedTimestamp)
        } else if (o1.isRelation && o1.socialType != 0) {
            -1
        } else if (o2.isRelation && o2.socialType != 0) {
            1
        } else if (o1.isRelation && o1.socialType == 0 && o2.isRelation && o2.socialType == 0) {
            compareValues(o2.lastFeedTimestamp, o1.lastFeedTimestamp)
        } else if (o1.isRelation && o1.socialType == 0) {
            -1
        } else if (o2.isRelation && o2.socialType == 0) {
            1
        } else {
            // Reached only when neither binder is a conversation or a relation, and such binders
            // are also ordered newest first.
            compareValues(o2.lastFeedTimestamp, o1.lastFeedTimestamp)
        }
    }

    /**
     * True when a binder of the peer's conversation type already exists, or when live sessions are
     * enabled and the peer has no social link. On error only the second test counts.
     */
    suspend fun isPeerChatAvailable(user: User): Boolean {
        return suspendCancellableCoroutine { continuation ->
            MepCoreManager.getInstance().messageManager.fetchFirstMatching(
                user.userId,
                ConversationManager.getConversationType(user),
                object : ResultCallback<UserBinder?> {
                    override fun onSuccess(response: UserBinder?) {
                        val result = (response != null) ||
                                (MEPClient.isLiveSessionEnabled() && !user.hasSocial())
                        continuation.resume(result, null)
                    }

                    override fun onError2(errorCode: Int, message: String?) {
                        val result = MEPClient.isLiveSessionEnabled() && !user.hasSocial()
                        continuation.resume(result, null)
                    }

                })
        }
    }

    /**
     * The first group is false only when the current user is internal, the target is a guest,
     * collaborator conversations are disabled and the target is not a known connection. A disabled
     * target, or a current user who is a guest, always yields false.
     */
    fun canRemoveMember(user: User): Boolean {
        val sessionObject = MepCoreManager.getInstance().sessionManager.currentGroup
        val isConnected =
            MepCoreManager.getInstance().connectionManager.findUser(user.userId) != null
        return (!MyProfileInteractorImpl.getInstance().currentUser.isInternalUser || !user.isGuestUser || !sessionObject.isCreateCollaboratorConversationDisabled || isConnected) // Disallow internal users to remove Guests when Collaboration is restricted.
                && !user.isDisabled && !MyProfileInteractorImpl.getInstance().currentUser.isGuestUser
    }

    /**
     * Needs the notification manager to allow calls and the target to have no social link.
     */
    fun canStartCall(user: User): Boolean {
        return MepCoreManager.getInstance().notificationManager.canCall() && !user.hasSocial()
    }

}
