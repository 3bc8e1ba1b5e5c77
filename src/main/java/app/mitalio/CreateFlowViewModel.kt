package app.mitalio

import android.text.TextUtils
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import binder.UserBinderUtils
import com.belrazo.util.Log
import app.contact.ContactInfo
import app.interactor.BizGroupInteractorImpl
import app.interactor.CreateFlowData
import app.interactor.ResultCallback
import app.interactor.MyProfileInteractorImpl as SessionManager
import app.interactor.UserBindersInteractorImpl
import app.interactor.Variables
import app.interactor.WorkflowLibraryInteractorImpl
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import app.model2.Board
import com.belrazo.binder.ui.action.ActionStatus
import app.model2.Entity
import app.model2.GroupMember
import app.model2.Team
import app.model2.User
import app.model2.UserBinder
import app.model2.Workflow
import app.util.ParticipantFilters
import app.roles.MemberSummary
import share.toMemberList
import util.FeatureUtils
import util.Permission
import app.media2.WorkflowRules

/**
 * ViewModel to store the data of creating flow conversation
 */
open class CreateFlowViewModel : ViewModel() {

    companion object {

        private const val TAG = "CreateFlowViewModel"
    }

    // the workflow binder to referer
    @get:JvmName("getWorkflowBoardValue") @set:JvmName("setWorkflowBoardValue")
    var workflowBoard: UserBinder? = null

    // the binder id of blank conversation to proceed switch to template
    @get:JvmName("getBinderIdValue") @set:JvmName("setBinderIdValue")
    var binderId: String? = null

    /**
     * The roles defined in the workflow
     */
    val workflowRoles: Map<String, String> by lazy { workflowBoard?.workflow?.roleLabels?.mapValues { it.value ?: "" } ?: emptyMap() }

    /**
     * This holds the workflow's welcome message, not its name, and is empty when there is none.
     */
    val workflowName by lazy { workflowBoard?.workflow?.welcomeMessage ?: "" }

    /**
     * The lazy values read workflowBoard or binderId on first access and never refresh.
     * setWorkflowBoard and setBinderId must be called before anything reads them. The topic falls
     * back from the board name to the workflow name, then to empty.
     */
    val initTopic by lazy {
        val topic = Board(getBoardId()).name

        if (TextUtils.isEmpty(topic)) {
            workflowBoard?.workflow?.name ?: ""
        } else {
            topic
        }
    }

    private val description by lazy {
        Board(getBoardId()).description ?: ""
    }

    /**
     * For binder retention flag
     */
    private val hasRetention by lazy {
        Board(getBoardId()).archiveAfter > 0
    }

    /**
     * For binder retention period
     */
    val retentionPeriod by lazy {
        if (FeatureUtils.isRetentionEnabled()) {

            val archivePeriod = Board(getBoardId()).archiveAfter
            // archiveAfter is in milliseconds. Integer division drops partial days, so
            // 7,776,000,000 gives 90 and 1.5 days gives 1.
            if (archivePeriod > 0L) {
                // convert the unit from milliseconds to days
                archivePeriod / (1000 * 3600 * 24)
                // Use 90 days as default retention days if the archive period is not set
            } else 90L
        } else 0L
    }

    val hasBinder by lazy { !binderId.isNullOrEmpty() }

    /**
     * [Board] object of blank conversation
     */
    val binderObject by lazy { if (binderId.isNullOrEmpty()) null else Board(binderId) }
    private val binderName: String by lazy { if (binderId.isNullOrEmpty()) "" else Board(binderId).name }
    private val binderDescription: String by lazy { if (binderId.isNullOrEmpty()) "" else Board(binderId).description }

    private var topic: String = ""

    @get:JvmName("getRoleListValue") @set:JvmName("setRoleListValue")
    var roleList: List<ContactInfo<*>>? = null
    /**
     * A linked map keeps the order in which roles were assigned, and rolesMap is built in that
     * order.
     */
    @get:JvmName("getAssignedRolesValue")
    val assignedRoles: MutableMap<String, ContactInfo<*>> = linkedMapOf()

    // all selected teams and members of the team
    private val teamUsersMap: MutableMap<Team, List<GroupMember>> = mutableMapOf()

    private var creatorId: String = ""

    // store the team members data
    private val headerMembersData = MutableLiveData<MemberSummary>()

    // get binder id of conversation created
    private val binderIdLiveData = MutableLiveData<String>()

    // show error of conversation changes
    private val errorLiveData = MutableLiveData<ErrorInfo>()

    // use template status of conversation
    private val statusLiveData = MutableLiveData<ActionStatus>()

    // check the action is allowed or not
    private val permissionCache = mutableMapOf<String, Permission>()

    private var retentionDays: Long = 0

    // the title of conversation
    private var title: String = ""

    /**
     * the coroutine scope of UI job
     */
    private val job = SupervisorJob()
    /**
     * The scope uses the main dispatcher, and the SupervisorJob keeps one failed launch from
     * cancelling the others.
     */
    private val scope = CoroutineScope(Dispatchers.Main + job)

    /**
     * @return [String] the description of conversation
     */
    fun getDescription2(): String = description


    /**
     * Returns the workflow of the workflow binder
     *
     * @return [Workflow] the workflow of the workflow binder
     */
    open fun getWorkflow(): Workflow? = workflowBoard?.workflow

    /**
     * Check to see if the current user has any of the workflow roles
     *
     * @return [Boolean] true if the current user has any of the workflow roles; otherwise, false
     */
    fun hasOwnerRole(): Boolean {
        val me = SessionManager.getInstance().currentUser.userId
        // Only roles assigned to a User count. Roles assigned to a team never match the current
        // user.
        return assignedRoles.filter {
            val item = it.value.getItem()
            item is User && TextUtils.equals(me, item.userId)
        }.isNotEmpty()
    }

    /**
     * Check to see if the number of assigned roles differs from the roles of the workflow
     *
     * @return [Boolean] true if the counts differ; otherwise, false
     */
    fun isRoleCountChanged() = workflowRoles.size != assignedRoles.size

    /**
     * Check to see if the role is assigned to any workflow step of type 70
     */
    fun isRoleUsedByStep(roleName: String): Boolean {
        val steps = workflowBoard?.workflow?.steps
        if (steps != null) {
            for (step in steps) {
                // A role counts as used when its name appears among the assignee ids of a step of
                // this type.
                if (step.type == 70) {
                    if (step.assignees.map { it.id }.contains(roleName)) {
                        return true
                    }
                }
            }
        }
        return false
    }

    fun isRoleFixed(roleName: String): Boolean {
        return false
    }

    open fun isNewFlow(): Boolean {
        return false
    }
    /**
     * Check to see if the conversation template is locked
     *
     * @return [Boolean] true if current conversation template is locked; otherwise, false
     */
    fun isBoardLocked() = workflowBoard?.isDeleted ?: false


    /**
     * Check to see if the action is enabled
     *
     * @return [Boolean] true if the action is enabled; otherwise, false
     */
    fun isRoleEnabled(roleName: String): Boolean {
        // The cache is filled only once, from the first board seen. If buildActionMap returns an
        // empty map, the cache is rebuilt on every call.
        if (permissionCache.isEmpty()) {

            val binder = Board(getBoardId())

            permissionCache.putAll(WorkflowRules.buildActionMap(binder))
        }

        // Keys in the action map are role placeholders, so role "Client" is looked up as
        // "${Client}". The backslash only escapes the dollar sign for Kotlin.
        val actor = String.format("\${%s}", roleName)

        return permissionCache[actor]?.isEnabled == true
    }

    /**
     * Returns the flags of the role; the bits 0xc are cleared if the role is not enabled
     */
    fun getRoleFlags(roleName: String): Int {
        val flags = if (isRoleFixed(roleName)) 5 else 15
        // Clearing 0xc removes bits 2 and 3, so 15 becomes 3 and 5 becomes 1. Since isRoleFixed
        // returns false here, the starting value is 15.
        return if (!isRoleEnabled(roleName)) flags and 0xc.inv() else flags
    }

    /**
     * Create flow conversation
     */
    fun createFlowConversation() {
        scope.launch {

            Log.d(TAG, "createFlowConversation: ")
            statusLiveData.postValue(ActionStatus.COMMITTING)

            val workflowInteractor = WorkflowLibraryInteractorImpl()

            val boardId = getBoardId()

            val creatorId = getCreatorId()

            val topic = getTopic()

            val rolesMap = mutableMapOf<String, Entity>()

            // Every assigned item must be an Entity, or this cast throws and the launch fails
            // before any status after COMMITTING is posted.
            assignedRoles.forEach { (name: String, role: ContactInfo<*>) ->

                rolesMap[name] = role.getItem() as Entity

            }

            val emailRoleMap = emptyMap<String, String>()


            val filter = ParticipantFilters.buildFilter(roleList)


            // This local shadows the roleList field, so the filter above uses the lobby selection
            // while the roles passed below come from the workflow.
            val roleList = buildRoleList(getWorkflow(), getCreatorId())



            val binderTitle = getTitle()

            val blankBinderId = getBinderId()

            // Both flags are true when there is no blank binder.
            val optionEnabled = binderObject?.isOptionDisabled != true

            val settingEnabled = binderObject?.isSettingDisabled != true

            val newFlow = isNewFlow()

            val variables = getVariablesForAutomationRoleEmail(getWorkflow(), assignedRoles)

            // Days are turned into milliseconds as a Long, because retentionDays is a Long. For
            // example, 90 days gives 7,776,000,000 ms, which would overflow an Int. If
            // setRetentionDays was never called, this sends 0.
            val data = CreateFlowData(boardId, creatorId, topic, rolesMap, emailRoleMap, filter, roles = roleList, title = binderTitle, blankWorkspaceId = blankBinderId, optionEnabled = optionEnabled, settingEnabled = settingEnabled, isNewFlow = newFlow, variables = variables, archivePeriod = getRetentionDays() * 24 * 60 * 60 * 1000)

            if (!TextUtils.isEmpty(data.blankWorkspaceId)) {

                val workflowBinder = Board(data.blankWorkspaceId)

                workflowBinder.workflow?.let { workflow: Workflow ->

                    if (workflow.steps.isEmpty() && workflow.milestones.isEmpty()) {

                        // A blank workspace whose workflow has no steps or milestones is reused by
                        // passing its sequence. Otherwise SWITCHING_TEMPLATE is posted and
                        // creation still goes ahead without the sequence.
                        data.existingFlowSequence = workflow.sequence

                    } else {

                        Log.w(TAG, "useTemplate: workflow is not empty!")
                        statusLiveData.postValue(ActionStatus.SWITCHING_TEMPLATE)
                    }
                }
            }

            // Go ahead to create the flow
            workflowInteractor.useTemplate(data, object : ResultCallback<String> {

                override fun onSuccess(response: String?) {

                    if (TextUtils.isEmpty(response)) {

                        notifyFailure(404, "failed to create flow conversation")

                    } else if (!getBinderId().isNullOrEmpty()) {

                        // When a blank binder was given, success is reported as
                        // SWITCHING_TEMPLATE, and no binder id is posted.
                        Log.d(TAG, "createFlowConversation: switch to template")
                        statusLiveData.postValue(ActionStatus.SWITCHING_TEMPLATE)

                    } else {

                        // The isEmpty check above already excluded null and "".
                        val binderId = response!!

                        // Temporary flows are reported at once, without joining the binder.
                        if (data.isTemp) {

                            notifySuccess(binderId)

                        } else {

                            val interactor = UserBindersInteractorImpl()

                            // The binder is joined, and its notification setting applied when
                            // needed, before success is posted.
                            interactor.joinBinder(binderId, object : ResultCallback<UserBinder> {

                                override fun onSuccess(binder: UserBinder?) {

                                    binder?.let { userBinder ->

                                        // check if the default notification setting needs to be applied
                                        if (UserBinderUtils.isNotificationRequired(userBinder)) {

                                            Log.d(TAG, "createFlowConversation: apply default notifications setting")

                                            interactor.setNotificationSetting(userBinder, object : ResultCallback<Void> {

                                                override fun onSuccess(response: Void?) {
                                                    notifySuccess(binderId)
                                                }

                                                override fun onError2(code: Int, message: String?) {

                                                    // Eat the error!
                                                    notifySuccess(binderId)
                                                }
                                            })

                                        } else {

                                            notifySuccess(binderId)
                                        }
                                    }

                                    // A null binder skips the let block above, so it would
                                    // otherwise post nothing.
                                    if (binder == null) {

                                        notifyFailure(404, "failed to create flow conversation")
                                    }
                                }

                                override fun onError2(code: Int, message: String?) {

                                    notifyFailure(code, message)
                                }
                            })
                        }
                    }
                }

                override fun onError2(code: Int, message: String?) {

                    notifyFailure(code, message)
                }
            })
        }
    }

    private fun notifyFailure(code: Int, message: String?) {

        // FAILED is posted before the error details, for both interactor errors and empty results.
        statusLiveData.postValue(ActionStatus.FAILED)

        errorLiveData.postValue(ErrorInfo(code, message))
    }

    private fun notifySuccess(binderId: String) {

        // The binder id is posted before COMMITTED, so it is already queued when status observers
        // react.
        binderIdLiveData.postValue(binderId)

        statusLiveData.postValue(ActionStatus.COMMITTED)
    }

    /**
     * load team email list

     * @param team the team object
     */
    private suspend fun getTeamEmailList(team: Team): String? {

        return getTeamMembers(team)?.let { members: List<GroupMember> ->

            members.joinToString(",") { it.email ?: "" }

        }
    }

    /**
     * Load variables for automation role email

     * @param workflow the workflow
     * *
     * @param roles    Assigned all roles
     * *
     * @return the corresponding list of variables
     */
    private suspend fun getVariablesForAutomationRoleEmail(workflow: Workflow?, roles: Map<String, ContactInfo<*>>): List<Variables> {
        val list = ArrayList<Variables>()
        workflow ?: return list

        // Only AutomationRoleEmail variables are returned. They are the workflow's own objects, so
        // setting stringValue below changes the workflow's variables too.
        workflow.variables.forEach(action = { variable: Variables ->
            if (TextUtils.equals(variable.type, "AutomationRoleEmail")) {
                list.add(variable)
            }
        })

        list.forEach { variable: Variables ->

            val actors = roles.filter {
                // Map keys are unique, so at most one role matches the variable name. Variables
                // with no matching role keep their current stringValue.
                it.key == variable.name
            }

            val actor = actors.values.firstOrNull()?.getItem()

            if (actor != null) {

                val email = when (actor) {

                    is Team -> {

                        // A team yields its members' emails joined by commas. A failed member load
                        // gives "", and an unknown item type also gives "".
                        getTeamEmailList(actor)
                    }

                    is User -> {

                        actor.email
                    }

                    else -> {

                        ""
                    }
                }

                variable.stringValue = email ?: ""
            }
        }

        return list
    }

    /**
     * load team members
     *
     * @param userTeam the team of group
     */
    private suspend fun getTeamMembers(userTeam: Team): List<GroupMember>? {

        // Failures resume with null instead of throwing, so a team that cannot be loaded counts as
        // having no members. The interactor is released on both paths.
        return suspendCancellableCoroutine<List<GroupMember>?> { continuation ->

            val interactor = BizGroupInteractorImpl()

            interactor.searchGroupMembers(userTeam, object : ResultCallback<List<GroupMember>> {

                override fun onSuccess(response: List<GroupMember>) {

                    interactor.release()

                    continuation.resume(response, null)
                }

                override fun onError2(code: Int, message: String) {

                    interactor.release()

                    continuation.resume(null, null)
                }
            })
        }

    }

    /**
     * load all the assignable users of team members
     */
    fun loadHeaderMembersData(): Job {

        return scope.launch {

            val teamMember = mutableMapOf<Team, List<GroupMember>>()

            // Teams come from both the assigned roles and the lobby list. A team in both is
            // fetched twice but kept once in the map. Fetches run one after another.
            val teams = buildList<ContactInfo<*>> {
                addAll(assignedRoles.values)
                addAll(roleList ?: emptyList())
            }.mapNotNull { contact: ContactInfo<*> -> contact.getItem() as? Team }

            teams.forEach(action = { team: Team ->

                teamMember[team] = getTeamMembers(team) ?: listOf()
            })

            // teamUsersMap is replaced only after every fetch finishes, so it is never partly
            // filled.
            teamUsersMap.clear()
            teamUsersMap.putAll(teamMember)

            val teamMembers = teamMember.map { (team: Team, members: List<GroupMember>) ->

                team.teamId to members.map { member: GroupMember -> member.userId }

            }.toMap()

            val users = assignedRoles

                    .values
                    .mapNotNull { contact: ContactInfo<*> -> contact.getItem() as? Entity }

                    .distinct()
                    .toList()

            // Setting value directly is allowed because the scope runs on the main dispatcher.
            headerMembersData.value = MemberSummary(emptyList(), toMemberList(users), toMemberList(roleList?.mapNotNull { contact: ContactInfo<*> ->

                contact.getItem() as? Entity

            } ?: emptyList()), teamMembers)
        }
    }

    /**
     * Returns the assignable users and their roles
     *
     * @return the assignable users and their roles
     */
    fun getAssignedRoles(): MutableMap<String, ContactInfo<*>> = assignedRoles

    /**
     * Set the topic for the conversation template
     *
     * @param topic the topic of the conversation
     */
    fun setTopic(topic: String) {
        this.topic = topic
    }

    /**
     * Set the role list
     *
     * @param users the role list selected in the lobby
     */
    fun setRoleList(users: List<ContactInfo<*>>?) {
        this.roleList = users
    }

    /**
     * Returns the role list
     */
    fun getRoleList(): List<ContactInfo<*>>? = roleList

    /**
     * Set the binder id of blank conversation
     */
    fun setBinderId(binderId: String?) {
        this.binderId = binderId
    }

    /**
     * Returns the binder id of blank conversation
     *
     * @return [String] The binder id of blank conversation
     */
    fun getBinderId(): String? = binderId

    /**
     * @return [String] the topic of conversation managed with
     */
    fun getTopic(): String = topic


    /**
     * For binder creator
     *
     * @param creatorId The id of current user
     */
    fun setCreatorId(creatorId: String) {
        this.creatorId = creatorId
    }

    /**
     * Returns the id of current user
     *
     * @return [String] the id of current user
     */
    fun getCreatorId() = creatorId

    /**
     * @return [LiveData] show error notification when get exception from conversation creation
     */
    fun getErrorLiveData() = errorLiveData

    /**
     * Returns the binder id of conversation created
     *
     * @return [LiveData] create binder successfully with the binder id
     */
    fun getBinderIdLiveData() = binderIdLiveData

    /**
     * Returns the status of process changes
     *
     * @return [LiveData] the status of process changes
     */
    fun getStatusLiveData() = statusLiveData

    /**
     * set the workflow binder
     *
     * @param workflowBoard The workflow binder to be set
     */
    fun setWorkflowBoard(workflowBoard: UserBinder?) {
        this.workflowBoard = workflowBoard

    }

    /**
     * Returns the workflow binder
     *
     * @return [UserBinder] the workflow binder
     */
    fun getWorkflowBoard(): UserBinder? = workflowBoard

    /**
     * Returns the binder id
     *
     * @return [String] empty or the binder id of workflow
     */
    open fun getBoardId(): String {
        // Returns an empty string when no workflow board has been set.
        return workflowBoard?.boardId ?: ""
    }

    /**
     * @return [Boolean] check if binder retention flag is enabled
     */
    fun hasRetentionFlag(): Boolean = hasRetention

    /**
     * For binder retention period
     *
     * @param days the duration in days to be stored
     */
    fun setRetentionDays(days: Long) {
        retentionDays = days

    }

    /**
     * Returns the retention duration in days
     */
    fun getRetentionDays(): Long = retentionDays

    /**
     * @return [LiveData] team members assigned to roles
     */
    fun getHeaderMembersData(): MutableLiveData<MemberSummary> {
        return headerMembersData
    }

    fun setTitle(title: String) {
        this.title = title
    }

    fun getTitle(): String = title

    /**
     * Cancel the UI coroutine job
     */
    override fun onCleared() {
        super.onCleared()

        // Cancels coroutines launched in the scope, including the team loads in progress.
        job.cancel()
    }

    /** The roles defined in the workflow, under the name that the roles page reads. */
    val workflowVariables: Map<String, String>
        get() = workflowRoles

    /** Whether the role's user needs an email: an automation role email variable names it. */
    fun isEmailRequiredRole(roleName: String): Boolean =
        getWorkflow()?.variables?.any { TextUtils.equals(it.type, "AutomationRoleEmail") && it.name == roleName } == true

    /** The flags of the role, as the user picker takes them. */
    fun getRolePermissions(roleName: String): Int = getRoleFlags(roleName)

    fun hasBinder(): Boolean = hasBinder
}
