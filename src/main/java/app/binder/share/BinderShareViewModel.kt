/*
 * Holds the sharing-screen state for one board. It loads the board through the board interactor
 * and listens for board, team, workflow, action and presence events, then republishes the results
 * as LiveData fields. Once the board reports it is up to date, the board listener wires the team
 * and workflow callbacks, syncs the board and calls reloadAll. reloadAll rebuilds the assigned
 * user and team id sets from the workflow, then runs refreshMembers and updateUnassignedRoles.
 * Most requests post 100 before the call, then a result value in the callback, then 0. onCleared
 * detaches the listeners and releases the interactors.
 */
package app.binder.share

import android.text.TextUtils
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import app.interactor.AppContext
import app.media2.ActionDispatcher
import app.media2.ActionEntry as ActionItem
import app.media2.ActionListener
import app.media2.BinderActionUtil
import app.media2.BinderUtil
import app.media2.WorkflowUtil
import app.model2.Board
import app.model2.BoardCollaborator
import app.model2.Entity
import app.model2.GroupMember
import app.model2.ShareLink
import app.model2.Team
import app.model2.User
import app.model2.Workflow
import app.model2.WorkflowRole
import app.interactor.BoardCreator as BinderInteractor2
import app.interactor.BinderWorkflowInteractor
import app.interactor.BizGroupInteractorImpl
import app.interactor.BoardFlowApi
import app.interactor.MyProfileInteractorImpl
import app.interactor.ResultCallback
import app.binder2.MepCoreManager
import app.binder2.PresenceManager
import app.livechat.MEPClientDelegate
import app.request.ChatSearchRequest
import app.session.UserSession
import com.belrazo.util.Log
import java.net.HttpURLConnection
import java.util.Locale

class BinderShareViewModel(binderId: String) : ViewModel() {
    companion object {
        private val TAG = BinderShareViewModel::class.java.simpleName

        // Maps a server error code to the status code posted to the UI
        private fun toErrorCode(errorCode: Int) = when (errorCode) {
            // Example: a server code of 3000 posts 313, 120 posts 312, and any other code, such as
            // 409, posts 300.
            3000 -> 313
            120 -> 312
            else -> 300
        }
    }

    /**
     * Written only by memberManager's onUsersChanged callback and starts as an empty list.
     */
    val users = MutableLiveData<List<BoardCollaborator>>(emptyList())
    /**
     * createShareLink sets this to 100 before the request, 200 or 300 in the callbacks, and then
     * 0.
     */
    val shareLinkState = MutableLiveData(0)
    /**
     * Driven only by resendInvite, which leaves it at 200 or 300 and never resets it to 0.
     */
    val addUserStatus = MutableLiveData(0)
    /**
     * Set by inviteMember and InviteMemberCallback, and reset to 0 after every result.
     */
    val inviteStatus = MutableLiveData(0)
    /**
     * Set by assignRoles: 100 before the invite, then 200 or a toErrorCode value, then 0.
     */
    val inviteRoleStatus = MutableLiveData(0)
    val renameRoleStatus = MutableLiveData(0)
    val roleStatus = MutableLiveData(0)
    /**
     * Written by updateLinkStatus: 100 when the earliest share token is member-only, otherwise 0.
     */
    val linkActive = MutableLiveData(0)
    /**
     * These are plain lists, not LiveData. refreshMembers clears and refills them on every call,
     * so they hold only the latest refresh.
     */
    val members = mutableListOf<BoardCollaborator>()
    /**
     * Holds the board members followed by any not-joined team entries that MembersCallback
     * appended.
     */
    val allUsers = mutableListOf<BoardCollaborator>()
    /**
     * refreshMembers posts this after the presence query returns, on success or failure.
     * presenceListener reads it and changes collaborator order in place.
     */
    val presenceStatus = MutableLiveData<WorkflowRules>()
    /**
     * Replaced on every reloadAll with the map built by BinderActionUtil.buildActionMap.
     */
    val userRoles = mutableMapOf<String, ActionItem>()
    val unassignedRoles = MutableLiveData<List<UnassignedRole>>()
    /**
     * Set true only when a presence update matched at least one collaborator.
     */
    val presenceChanged = MutableLiveData<Boolean?>()
    /**
     * Set true only in onFlowDeleted.
     */
    val upToDate = MutableLiveData<Boolean?>()
    /**
     * Set true by onTeamRequired, or when the current user appears in a removal list.
     */
    val teamRequired = MutableLiveData<Boolean>()
    val binder = Board(binderId)
    /**
     * Captured at construction. If it is null, the first refresh that finds a last workflow fills
     * it, and no code replaces it after that.
     */
    private var workflow: Workflow? = binder.lastWorkflow
    /**
     * reloadAll rebuilds both sets from the workflow assignees: owner assignees add their team id
     * and all others add their user id.
     */
    private val userIds = mutableSetOf<String>()
    private val teamIds = mutableSetOf<String>()
    private val binderInteractor = BinderInteractor2()
    /**
     * Set only in onOnlineChanged. onCleared calls registerAll on whichever dispatcher was stored
     * last.
     */
    private var observer: ActionDispatcher? = null
    private val roleInteractor = BinderWorkflowInteractor()
    private val teamInteractor = BizGroupInteractorImpl()
    /**
     * Forwards each user list change into users.
     */
    private val memberManager = AccountInfoHolder(binderInteractor, object : MeetEditModel {

        override fun onUsersChanged(people: List<BoardCollaborator>) {
            this@BinderShareViewModel.users.setValue(people)
        }
    })
    /**
     * The presence listener is added in init and removed in onCleared.
     */
    private val presenceManager = MepCoreManager.getInstance().getPinManager()
    /**
     * Computed once, on first read, from the self board user. It is false when there is no self
     * user.
     */
    private val isGroupBinder by lazy {
        val binderUser = binder.getSelfBoardUser()
        binderUser != null && binderUser.isInternalUser
    }

    /**
     * Every team event triggers a full member refresh. This listener is attached only in
     * onOnlineChanged, and only for an admin.
     */
    private val teamListener: BoardFlowApi.FlowEventListener = object : BoardFlowApi.FlowEventListener {
        override fun onChanged(teams: List<BoardCollaborator>?) {
            refreshMembers()
        }

        override fun onRemoved(teams: List<BoardCollaborator>?) {
            refreshMembers()
        }

        override fun onAdded(teams: List<BoardCollaborator>) {
            refreshMembers()
        }
    }
    /**
     * Any action removal triggers a full reload, not just a member refresh.
     */
    private val actionListener: ActionListener = object : ActionListener() {
        override fun onActionsRemoved(actions: List<Entity>) {
            reloadAll()
        }
    }
    private val workflowListener: BoardFlowApi.FlowRefreshListener = object : BoardFlowApi.FlowRefreshListener {
        override fun onRefreshStart() {
        }

        // Acts only on the first refresh that finds a workflow. The role interactor is initialised
        // with it before reloadAll so that role data reflects it.
        override fun onRefreshComplete() {
            val currentWorkflow = binder.lastWorkflow
            if (workflow == null && currentWorkflow != null) {
                workflow = currentWorkflow
                roleInteractor.init(currentWorkflow)
                reloadAll()
            }
        }

        // Reloads with whatever workflow is currently held, which may still be null.
        override fun onRefreshError() {
            reloadAll()
        }
    }
    private val binderListener: BoardFlowApi.FlowChangeAdapter = object : BoardFlowApi.FlowChangeAdapter() {
        // The link status is refreshed only when the current group has workspace links enabled.
        override fun onFlowUpdated() {
            if (isGroupBinderState()) {
                updateLinkStatus()
            }
            reloadAll()
        }

        override fun onFlowDeleted() {
            if (isGroupBinderState()) {
                updateLinkStatus()
            }
            upToDate.setValue(true)
            reloadAll()
        }

        // Not-up-to-date events are ignored. Every up-to-date event repeats the whole setup below.
        override fun onOnlineChanged(upToDate: Boolean) {
            if (!upToDate) {
                return
            }
            binderInteractor.setRefreshCallback(null)
            if (isCurrentUserAdmin) {
                // The teams callback is set before subscribeTeams so that the subscription's
                // events reach teamListener.
                binderInteractor.setTeamsCallback(teamListener)
                binderInteractor.subscribeTeams(null)
                memberManager.reload()
            }
            if (isGroupBinderState()) {
                updateLinkStatus()
            }

            // Each up-to-date event creates a fresh dispatcher, calls unregisterAll on it, and
            // stores it in place of the previous one.
            val dispatcher = ActionDispatcher(binder, actionListener)
            dispatcher.unregisterAll()
            observer = dispatcher
            binderInteractor.setWorkflowCallback(workflowListener)
            binderInteractor.syncBoard()
            // The role interactor is initialised before reloadAll so that the role data it serves
            // matches the held workflow.
            if (workflow != null) {
                roleInteractor.init(workflow!!)
            }

            reloadAll()
        }

        override fun onTeamRequired() {
            teamRequired.setValue(true)
        }

        override fun onCollaboratorsAdded(members: List<BoardCollaborator>) {
            refreshMembers()
        }

        override fun onCollaboratorsUpdated(members: List<BoardCollaborator>) {
            refreshMembers()
        }

        override fun onCollaboratorsRemoved(removedMembers: List<BoardCollaborator>) {
            // The loop stops at the first removed member that is the current user. In that case
            // the list is not rebuilt.
            var removed = false
            for (member in removedMembers) {
                if (member.isMyself2) {
                    removed = true
                    break
                }
            }
            if (removed) {
                teamRequired.setValue(true)
            } else {
                refreshMembers()
            }
        }
    }

    /**
     * Example: if the posted rules hold collaborators with ids A and B and an update lists A and
     * C, only A's order is set and presenceChanged posts true. An update naming neither posts
     * nothing, and nothing happens before presenceStatus has a value.
     */
    private val presenceListener = PresenceManager.PresenceListener { presenceStatusList ->
        val workflowRules = presenceStatus.value
        if (workflowRules != null) {
            val assignees = workflowRules.assigned

            val collaborators = assignees + workflowRules.unassigned
            // If a user id appears in both lists, associateBy keeps the entry from unassigned,
            // since it comes last.
            val collaboratorMap =
                collaborators.associateBy { it.userId }
            var hasValidData = false
            for (presence in presenceStatusList) {
                val collaborator = collaboratorMap[presence.userId]
                if (collaborator != null) {
                    collaborator.order = presence.status
                    hasValidData = true
                }
            }
            if (hasValidData) {
                presenceChanged.setValue(true)
            }
        }
    }

    /**
     * The callback is set before loadBinder so that events raised while loading reach
     * binderListener.
     */
    init {
        binderInteractor.setCallback(binderListener)
        binderInteractor.loadBinder(binderId, null)
        presenceManager.addPresenceListener(presenceListener)
    }

    /**
     * Posts 100, then 200 on success or 300 on any error.
     */
    fun resendInvite(user: BoardCollaborator) {
        addUserStatus.setValue(100)
        memberManager.resendInvitation(user, object : ResultCallback<Void?> {
            override fun onSuccess(response: Void?) {
                addUserStatus.setValue(200)
            }

            override fun onError2(errorCode: Int, errorMsg: String?) {
                addUserStatus.setValue(300)
            }
        })
    }

    /**
     * On success posts 200 then 0. On error posts the toErrorCode mapping then 0.
     */
    fun deleteRole(role: WorkflowRole) {
        roleStatus.setValue(100)
        roleInteractor.removeRole(
            role.roleName,
            object : ResultCallback<Void> {
                override fun onSuccess(response: Void?) {
                    roleStatus.setValue(200)
                    roleStatus.setValue(0)
                }

                override fun onError2(errorCode: Int, errorMsg: String?) {
                    roleStatus.setValue(toErrorCode(errorCode))
                    roleStatus.setValue(0)
                }
            })
    }

    /**
     * The result goes straight to the caller's callback, with no status field updated.
     */
    fun inviteUsers(invitees: ChatSearchRequest, callback: ResultCallback<Void?>) {
        binderInteractor.inviteMembers(invitees, 200, null, false, false, callback)
    }

    fun isTeamFeatureEnabled(): Boolean {
        return MyProfileInteractorImpl.getInstance().getCurrentUser().isTeamsEnabled()
    }

    fun isGroupBinderState(): Boolean {
        return MepCoreManager.getInstance().sessionManager.currentGroup.isWorkspaceLinkEnabled()
    }

    fun loadTeamMembers(
        team: Team,
        callback: ResultCallback<List<GroupMember>>
    ) {
        teamInteractor.fetchTeamMembers2(team, callback)
    }

    /**
     * An owner on either side is sent by team id with the user id slot null, and anyone else by
     * user id with the team id slot null. A plain User target counts as an owner when its teamId
     * is non-empty. Example: from an owner with team T to a non-owner collaborator U sends null,
     * U, T, null.
     */
    fun transferOwnership(
        from: BoardCollaborator,
        to: User,
        callback: ResultCallback<Void?>
    ) {
        val isOldOwnerAdmin = from.isOwner()
        val isNewOwnerAdmin =
            if (to is BoardCollaborator) to.isOwner() else !to.teamId.isNullOrEmpty()

        binderInteractor.reassignActions(
            if (isOldOwnerAdmin) null else from.userId,
            if (isNewOwnerAdmin) null else to.userId,
            if (isOldOwnerAdmin) from.teamId else null,
            if (isNewOwnerAdmin) to.teamId else null,
            callback
        )
    }

    fun removeMember(member: BoardCollaborator, callback: ResultCallback<Void?>?) {
        binderInteractor.removeMember(member, callback)
    }

    /**
     * Uses the same status sequence as deleteRole, but on renameRoleStatus.
     */
    fun renameRole(role: WorkflowRole, newName: String) {
        renameRoleStatus.setValue(100)
        roleInteractor.updateRole(role.roleName, newName, object : ResultCallback<Void> {
            override fun onSuccess(response: Void?) {
                renameRoleStatus.setValue(200)
                renameRoleStatus.setValue(0)
            }

            override fun onError2(errorCode: Int, errorMsg: String?) {
                renameRoleStatus.setValue(toErrorCode(errorCode))
                renameRoleStatus.setValue(0)
            }
        })
    }

    /**
     * After ensureShareLink succeeds, builds a workspace URL only when the board has a workspace
     * id. Otherwise it reports success with null.
     */
    fun fetchShareLink(callback: ResultCallback<String?>) {
        ensureShareLink(false, object : ResultCallback<Void?> {
            override fun onSuccess(response: Void?) {
                val wsId = binder.getWorkspaceId()
                val linkUrl = if (!wsId.isNullOrEmpty()) String.format(
                    "https://%s/w?id=%s",
                    UserSession.getInstance().getDomain(),
                    wsId
                ) else null
                callback.onSuccess(linkUrl)
            }

            override fun onError2(errorCode: Int, errorMsg: String?) {
                callback.onError2(errorCode, errorMsg)
            }
        })
    }

    fun updateMember(member: BoardCollaborator, callback: ResultCallback<Void?>) {
        binderInteractor.updateMember(member, callback)
    }

    override fun onCleared() {
        super.onCleared()

        presenceManager.removePresenceListener(presenceListener)
        // Destroys the role interactor only if a workflow was held, matching the places that call
        // init.
        if (workflow != null) {
            roleInteractor.destroy()
        }
        memberManager.release()
        if (observer != null) {
            observer!!.registerAll()
        }
        binderInteractor.release()
    }

    /**
     * A type of 100 makes the link external. Any other value passes false.
     */
    fun createShareLink(type: Int) {
        val isExternal = type == 100
        shareLinkState.setValue(100)
        val updateCallback: ResultCallback<Void?> = object : ResultCallback<Void?> {
            override fun onSuccess(response: Void?) {
                shareLinkState.setValue(200)
                shareLinkState.setValue(0)
                updateLinkStatus()
            }

            override fun onError2(errorCode: Int, errorMsg: String?) {
                shareLinkState.setValue(300)
                shareLinkState.setValue(0)
            }
        }
        // ensureShareLink first creates or reuses a link. Then share tokens whose isMemberOnly
        // differs from isExternal are updated to isExternal.
        ensureShareLink(isExternal, object : ResultCallback<Void?> {
            override fun onSuccess(response: Void?) {
                // update binder link type after create it
                val tokenIds =
                    binderInteractor.retrieveViewTokens()
                        .filter { token: ShareLink -> token.isShareToken && token.isMemberOnly != isExternal }
                        .map { obj: ShareLink -> obj.getId() }
                        .toMutableList()
                // With nothing to update, this branch finishes exactly like updateCallback's
                // success path.
                if (tokenIds.isEmpty()) {
                    Log.d(
                        TAG,
                        "updateShareLinkType, No view_token with different type retrieved after creation!"
                    )
                    shareLinkState.setValue(200)
                    shareLinkState.setValue(0)
                    updateLinkStatus()
                } else {
                    binderInteractor.updateViewToken(
                        tokenIds,
                        isExternal,
                        updateCallback
                    )
                }
            }

            override fun onError2(errorCode: Int, errorMsg: String?) {
                shareLinkState.setValue(300)
                shareLinkState.setValue(0)
            }
        })
    }

    /**
     * Requires an available chat, sharing enabled in the notification manager, and an admin
     * current user.
     */
    fun canShareExternally(): Boolean {
        val context = AppContext.getMepClientDelegate()
        (context as MEPClientDelegate).chatMenuListener
        return !BinderUtil.isUnavailableChat(binder) && MepCoreManager.getInstance()
            .getNotificationManager().isShareEnabled()
                && isCurrentUserAdmin
    }

    fun canManageMembers(): Boolean {
        return !BinderUtil.isUnavailableChat(binder) && isCurrentUserAdmin
    }

    /**
     * The invite runs through memberManager, and InviteMemberCallback handles role assignment and
     * the status values.
     */
    fun inviteMember(
        user: BoardCollaborator,
        isClient: Boolean = true,
        assignedRoles: List<WorkflowRole> = emptyList(),
        isFromInvite: Boolean = false
    ) {
        inviteStatus.setValue(100)
        memberManager.inviteUser(user, isClient, InviteMemberCallback(assignedRoles, isFromInvite))
    }

    /**
     * First invites the users and teams named as map values, then assigns the roles. A 409 from
     * the invite still proceeds to role assignment. Example: any other invite error, such as 120,
     * posts 312 then 0, and no roles are assigned.
     */
    fun assignRoles(
        roleName2UserIds: Map<String, String>,
        roleName2TeamIds: Map<String, String>
    ) {
        val request = ChatSearchRequest()
        request.userIds = roleName2UserIds.values.toList()
        request.teamIds = roleName2TeamIds.values.toList()

        val roleUpdateCallback = object : ResultCallback<Void> {
            override fun onSuccess(response: Void?) {
                inviteRoleStatus.setValue(200)
                inviteRoleStatus.setValue(0)
            }

            override fun onError2(errorCode: Int, errorMsg: String?) {
                inviteRoleStatus.setValue(toErrorCode(errorCode))
                inviteRoleStatus.setValue(0)
            }
        }
        val userUpdateCallback: ResultCallback<Void?> = object : ResultCallback<Void?> {
            override fun onSuccess(response: Void?) {
                roleInteractor.assignRoles(roleName2UserIds, roleName2TeamIds, roleUpdateCallback)
            }

            override fun onError2(errorCode: Int, errorMsg: String?) {
                if (errorCode == 409) {
                    roleInteractor.assignRoles(roleName2UserIds, roleName2TeamIds, roleUpdateCallback)
                } else {
                    inviteRoleStatus.setValue(toErrorCode(errorCode))
                    inviteRoleStatus.setValue(0)
                }
            }
        }

        inviteRoleStatus.setValue(100)
        inviteUsers(request, userUpdateCallback)
    }

    /**
     * True only when the chat is available and the self user exists and is both read-only and
     * internal.
     */
    fun isInviteAllowed(): Boolean {
        val isOneOnOne: Boolean = BinderUtil.isUnavailableChat(binder)
        val selfBinderUser = binder.getSelfBoardUser()
        return !isOneOnOne && selfBinderUser != null && selfBinderUser.isReadOnly && selfBinderUser.isInternalUser
    }

    private fun buildBinderLink(token: String): String {
        return String.format(
            "https://%s/applink/binder?action=view&t=%s",
            UserSession.getInstance().getDomain(),
            token
        )
    }

    /**
     * Three paths: an existing workspace id succeeds at once; an existing share token is reused to
     * fetch the board URL; otherwise a token is created and ViewTokenCallback fetches the URL. The
     * fetched URL itself is discarded by ShareLinkCallback.
     */
    private fun ensureShareLink(isExternal: Boolean, callback: ResultCallback<Void?>) {
        if (!TextUtils.isEmpty(binder.getWorkspaceId())) {
            callback.onSuccess(null)
            return
        }
        val shareLinkCallback: ResultCallback<String?> = ShareLinkCallback(callback)
        val viewTokenCallback: ResultCallback<ShareLink?> = ViewTokenCallback(callback, shareLinkCallback)

        val viewToken: ShareLink? = findEarliestViewToken()
        if (viewToken == null) {
            binderInteractor.createViewToken(true, isExternal, viewTokenCallback)
        } else {
            binderInteractor.fetchBoardUrl(buildBinderLink(viewToken.token), shareLinkCallback)
        }
    }

    /**
     * This is the same value as isGroupBinder, derived from the self user's isInternalUser.
     */
    private val isCurrentUserAdmin: Boolean
        get() = isGroupBinder

    /**
     * Returns the share token with the lowest sequence. On ties, minByOrNull keeps the first one,
     * and with no share tokens it returns null.
     */
    private fun findEarliestViewToken(): ShareLink? {
        return binderInteractor!!.retrieveViewTokens()
            .filter { token: ShareLink -> token.isShareToken }
            .minByOrNull { it.sequence }
    }

    /**
     * Splits members into assigned and unassigned. Owner-type members go to unassigned unless the
     * board is a group call. Other members count as assigned when their user id is in userIds, and
     * members from a team are skipped. Not-joined entries are split by teamId.
     */
    private fun refreshMembers() {
        val binderMembers =
            binderInteractor.loadMembers()

        val notJoinedMembers = mutableListOf<BoardCollaborator>()
        // Whatever MembersCallback has added to notJoinedMembers by the time the code below reads
        // it is what gets split.
        binderInteractor.subscribeTeams(MembersCallback(notJoinedMembers))
        members.clear()
        members.addAll(binderMembers)
        allUsers.clear()
        allUsers.addAll(binderMembers)
        allUsers.addAll(notJoinedMembers)

        val availableMembers = filterVisibleUsers()


        val assigned = mutableListOf<BoardCollaborator>()
        val unassigned = mutableListOf<BoardCollaborator>()
        // A member present in both binderMembers and availableMembers is counted twice.
        for (member in (binderMembers + availableMembers)) {
            if (member.isOwnerUserType) {
                if (!BinderUtil.isGroupCall(binder)) {
                    unassigned.add(member)
                }
                continue
            }
            if (userIds.contains(member.userId) && !member.isFromTeam) {
                assigned.add(member)
            } else if (!member.isFromTeam) {
                unassigned.add(member)
            }
        }
        for (member in notJoinedMembers) {
            if (teamIds.contains(member.teamId)) {
                assigned.add(member)
            } else {
                unassigned.add(member)
            }
        }
        // The counts are taken from the unsorted lists. The same status is posted whether or not
        // the presence query succeeds.
        val status = WorkflowRules(assigned.sortMembers(), assigned.size, unassigned.sortMembers(), unassigned.size)
        presenceManager.refreshPresence(binderMembers, object : ResultCallback<Void?>{
            override fun onSuccess(response: Void?) {
                Log.d(TAG, "query presence status successfully.")
                presenceStatus.setValue(status)
            }

            override fun onError2(errorCode: Int, errorMsg: String?) {
                Log.d(TAG, "query presence status failed, code={}, msg={}", errorCode, errorMsg)
                presenceStatus.setValue(
                    status
                )
            }

        })
    }

    /**
     * Starts from binder.deletedUsers. Channel rooms also add guest deletedMembers that are not
     * already present. The result is then filtered by board kind, and read-only users always pass.
     */
    private fun filterVisibleUsers(): MutableList<BoardCollaborator> {
        val users: MutableList<BoardCollaborator> = ArrayList<BoardCollaborator>(binder.deletedUsers)

        if (BinderUtil.isChannelRoom(binder)) {
            // add guests to visible list
            for (user in binder.deletedMembers) {
                if (user.isGuestUser && !users.contains(user)) {
                    users.add(user)
                }
            }
        }

        return if (binder.isRelation) {
            users.filter { user: BoardCollaborator -> user.isReadOnly || user.isGuestUser }
                .toMutableList()
        } else if (binder.isConversation) {
            // In a conversation, the only non-read-only user kept is the peer contact that
            // BinderUtil finds.
            users.filter { user: BoardCollaborator ->
                user.isReadOnly || user == BinderUtil.findPeerContact(
                    binder
                )
            }.toMutableList()
        } else if (binder.isInbox) {
            users.filter { user: BoardCollaborator -> user.isReadOnly || (isCurrentUserAdmin && user.isGuestUser) }
                .toMutableList()
        } else if (binder.isTypeOneHundred) {
            users.filter { user: BoardCollaborator -> user.isReadOnly || userIds.contains(user.userId) }
                .toMutableList()
        } else {
            users.filter { user: BoardCollaborator -> user.isReadOnly }.toMutableList()
        }
    }

    /**
     * The id sets and role map must be rebuilt before refreshMembers, which reads userIds and
     * teamIds.
     */
    private fun reloadAll() {
        userIds.clear()
        teamIds.clear()
        val assignees = workflow?.assignees
        assignees?.forEach {
            if (it.isOwner) {
                teamIds.add(it.teamId)
            } else {
                userIds.add(it.userId)
            }
        }
        userRoles.clear()
        userRoles.putAll(BinderActionUtil.buildActionMap(binder))
        refreshMembers()
        updateUnassignedRoles()
    }

    private fun updateLinkStatus() {
        val viewToken = findEarliestViewToken()
        linkActive.setValue(if (viewToken != null && viewToken.isMemberOnly) 100 else 0)
    }

    /**
     * With no workflow, unassignedRoles keeps its previous value. Otherwise each field usage count
     * becomes an UnassignedRole, sorted by label.
     */
    private fun updateUnassignedRoles() {

        workflow?.let {
            val roles = WorkflowUtil.countFieldUsages(it).entries.map {
                UnassignedRole(it.key, it.value)
            }.sortedWith(UnassignedRoleComparator())
            Log.d(TAG, "updateUnassignedRoles, $roles")
            unassignedRoles.setValue(roles)
        }
    }

    /**
     * Drops the fetched URL and reports only success or the error.
     */
    private class ShareLinkCallback(private val callback: ResultCallback<Void?>) :
        ResultCallback<String?> {
        override fun onSuccess(result: String?) {
            callback.onSuccess(null)
        }

        override fun onError2(errorCode: Int, errorMsg: String?) {
            callback.onError2(errorCode, errorMsg)
        }
    }

    /**
     * A null token is reported as a 404 error. Otherwise the board URL is fetched for the new
     * token.
     */
    private inner class ViewTokenCallback(
        private val callback: ResultCallback<Void?>,
        private val shareLinkCallback: ResultCallback<String?>
    ) : ResultCallback<ShareLink?> {
        override fun onSuccess(result: ShareLink?) {
            if (result == null) {
                callback.onError2(HttpURLConnection.HTTP_NOT_FOUND, "empty view token created")
                return
            }
            binderInteractor!!.fetchBoardUrl(
                buildBinderLink(result.token),
                shareLinkCallback
            )
        }

        override fun onError2(errorCode: Int, errorMsg: String?) {
            callback.onError2(errorCode, errorMsg)
        }
    }

    /**
     * Each assigned role maps to the returned user id. The role assignment is sent without a
     * callback, so its outcome never changes inviteStatus.
     */
    private inner class InviteMemberCallback(
        private val assignedRoles: List<WorkflowRole>,
        private val isFromInvite: Boolean
    ) : ResultCallback<String> {
        override fun onSuccess(userId: String) {
            if (!assignedRoles.isEmpty()) {
                val roleAssignments = assignedRoles.associate { it.roleName to userId }
                roleInteractor.assignRoles(roleAssignments)
            }
            inviteStatus.setValue(200)
            inviteStatus.setValue(0)
        }

        override fun onError2(errorCode: Int, errorMsg: String?) {
            // This code posts 311 when the invite came from the invite flow and 310 otherwise. Any
            // other code posts 300, and every error ends at 0.
            if (errorCode == 2407241) {
                if (isFromInvite) {
                    inviteStatus.setValue(311)
                } else {
                    inviteStatus.setValue(310)
                }
            } else {
                inviteStatus.setValue(300)
            }
            inviteStatus.setValue(0)
        }
    }

    /**
     * Appends the results to the shared list. An error leaves the list unchanged.
     */
    private class MembersCallback(private val members: MutableList<BoardCollaborator>) :
        ResultCallback<List<BoardCollaborator>> {
        override fun onSuccess(result: List<BoardCollaborator>) {
            members.addAll(result)
        }

        override fun onError2(errorCode: Int, errorMsg: String?) {
        }
    }

    /**
     * Compares role labels lowercased with Locale.ROOT, so case does not affect the order.
     * Example: approver sorts before Reviewer.
     */
    private class UnassignedRoleComparator<T> : Comparator<T> {
        override fun compare(o1: T, o2: T): Int {
            val role1 = o1 as UnassignedRole
            val label1 = role1.role.roleLabel.lowercase(Locale.ROOT)
            val role2 = o2 as UnassignedRole
            val label2 = role2.role.roleLabel.lowercase(Locale.ROOT)
            return compareValues(label1, label2)
        }
    }
}
