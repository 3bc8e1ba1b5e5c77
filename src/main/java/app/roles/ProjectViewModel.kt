/*
 * Keeps the project a screen has open and connects it to a chat controller and a chat presenter.
 * openPrimaryProject is the entry point: it posts REQUESTING, lets reInit replace the board,
 * controller and presenter, then posts COMPLETED, or FAILED with code 404 when given null. reInit
 * reuses a controller cached in ValueCache under the board id when one exists. Most other methods
 * forward to the controller or presenter through safe calls, so they do nothing until a project
 * has been opened. onCleared releases the presenter and drops the cached search controller entry.
 */
package app.roles

import android.util.Log
import androidx.fragment.app.Fragment
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import app.binder.presenter.BinderFragment
import app.binder.share.sortMembers
import app.binder2.MepCoreManager
import app.chat3.ChatController
import app.chat3.ChatImpl
import app.controller.ChatHelper
import app.conversation.ChatPresenter
import app.conversation.ChatView
import app.core.ValueCache
import resource.Resource
import app.interactor.MyProfileInteractorImpl
import app.media2.BinderActionUtil
import app.media2.BinderUtil
import app.model2.Board
import app.model2.BoardCollaborator
import app.model2.UserBinder
import app.model2.WorkflowRole
import app.res.MEPClient
import com.belrazo.mepsdk.timeline.UserBinderManager

/**
 * ProjectViewModel holds the current project together with its chat controller and presenter.
 */
class ProjectViewModel : ViewModel() {
    /**
     * Emits the outcome of each openPrimaryProject call: REQUESTING first, then COMPLETED with the
     * project or FAILED.
     */
    val projectResult = MutableLiveData<Resource<UserBinder>>()
    /**
     * Set by reInit; true when the newly opened project's board id differs from the previous
     * one's.
     */
    var isProjectChanged = false
        private set
    var project: UserBinder? = null
        private set
    var board: Board? = null
        private set


    /**
     * Starts at -1; it is only stored here and never read inside this class.
     */
    var tabIndex = -1

    private val featureEnabled = BinderActionUtil.isFeatureEnabled()
    private var presenter: ChatPresenter? = null
    private var chatController: ChatController? = null

    private fun createClients() {
        val helper = ChatHelper()
        helper.setShowFeed(true)
        helper.setShowMembers(true)
        // The `!!` throws if the chat status LiveData has no value yet.
        helper.setOnline(MEPClient.getChatStatusLiveData().value!!)
        helper.setShowSearch(false)
        // Does nothing without a controller; reInit always assigns one before calling this.
        chatController?.let {
            val binder = project
            // A local project asks for quick links with an empty id, and no project passes null.
            val projectId = if (binder?.isLocal == true) "" else binder?.boardId
            it.setMemberList(MEPClient.getQuickLinks(projectId))
            it.chatHelper = helper
        }
    }

    private fun clearChatModel() {
        Log.d("ProjectViewModel", "clearChatModel: ")
        // Reads the board id of the still-current project, so this must run before reInit replaces
        // project.
        ValueCache.getInstance().remove(project?.boardId, "ChatSearchController")
        presenter?.detachView()
        presenter?.cleanup()
    }

    /**
     * reInit for each new project
     */
    private fun reInit(newProject: UserBinder?) {
        // Compares board ids only. Reopening the same project, or null after null, keeps the
        // cached chat search state.
        isProjectChanged = project?.boardId != newProject?.boardId
        Log.d("ProjectViewModel", "reInit: isProjectChanged=$isProjectChanged")
        if (isProjectChanged) {
            clearChatModel()
        }
        project = newProject
        // A new Board is created even when newProject is null; its boardId is then never set.
        board = Board()



        newProject?.let {
            board!!.boardId = it.boardId
            // Reuses the controller cached under this board id, otherwise builds a new one around
            // a ChatImpl for the project.
            chatController = ValueCache.getInstance()[it.boardId, "ChatController"] as? ChatController
            if (chatController == null) {
                chatController = ChatController(ChatImpl(it))
            }
            createClients()
            // A changed project already had its old presenter released by clearChatModel; this
            // releases it when the same board is reopened, so each path releases it once.
            if (!isProjectChanged) {
                presenter?.detachView()
                presenter?.cleanup()
            }
            presenter = ChatPresenter()
            presenter?.initialize(it)
        }
    }

    fun replaceChatFragment(newInstance: Fragment) {
        Log.d("ProjectViewModel", "replaceChatFragment: ")
        chatController?.replaceChatFragment(newInstance)
    }

    fun openFeed(mFeedId: String) {
        chatController?.scrollToFeed(mFeedId)
    }

    /**
     * start audio or video call
     */
    fun startAudioCall(video: Boolean) {
        Log.d("ProjectViewModel", "startAudioCall: video=$video")
        presenter?.startAudioCall(video)
    }

    /**
     * switch to target tab
     */
    fun switchTab(toTabId: Int) {
        Log.d("ProjectViewModel", "switchTab: toTabId=$toTabId")
        chatController?.switchTab(toTabId)
    }

    /**
     * update SR binder status
     */
    fun updateSRBinderStatus() {
        Log.d("ProjectViewModel", "updateSRBinderStatus: ")
        presenter?.updateAcdRequest(project)
    }

    /***
     * check if there are special member
     *
     * return true if any member has requesting status 10
     */
    fun hasSpecialMember(): Boolean {
        // Non-internal users and unavailable chats short-circuit to false before members are
        // inspected.
        val isInternalUser = MyProfileInteractorImpl.getInstance().currentUser.isInternalUser
        if (!isInternalUser)
            return false

        if (BinderUtil.isUnavailableChat(board))
            return false

        // Yields false when no presenter exists yet.
        return presenter?.members?.any { user -> user.requestingUserStatus == 10 } ?: false
    }

    fun chooseProject() {
        Log.d("ProjectViewModel", "chooseProject: ")
        val chatWrappers = UserBinderManager.getChatWrappers()
        // Prefers the first binder of board type 100, else the last wrapper; with no wrappers
        // nothing opens and projectResult stays unchanged.
        val boardWrapper = chatWrappers.firstOrNull { it.binder.isBoardType100 } ?: chatWrappers.lastOrNull()
        boardWrapper?.let {
            openPrimaryProject(it.binder)
        }
    }


    fun createChatFragment(): BinderFragment? {
        Log.d("ProjectViewModel", "createChatFragment: ")
        // Returns null when there is no controller or the created fragment is not a
        // BinderFragment.
        return chatController?.createChatFragment2() as? BinderFragment
    }


    /** True once the user's binders have been loaded, so that hasProjects can be trusted. */
    fun isReady(): Boolean = MepCoreManager.getInstance().messageManager.isLoaded

    fun hasProjects(): Boolean {
        return UserBinderManager.getChatWrappers().isNotEmpty()
    }


    class NameComparator : Comparator<WorkflowRole> {
        override fun compare(o1: WorkflowRole, o2: WorkflowRole): Int {
            // compareValues sorts a null display name before any non-null one.
            return compareValues(o1.displayName, o2.displayName)
        }

    }

    /**
     * build workflow member summary which contains:
     * the workflow roles with an empty role string value, sorted by name;
     * the workflow assignees that are owners or not from a team;
     * the other board teams and users;
     * and the user ids of each team.
     */
    fun buildMemberSummary(): MemberSummary {
        val team_user = mutableMapOf<String, MutableList<String>>()
        // A missing board or workflow produces empty lists here and below.
        val roles = board?.lastWorkflow?.roles?.filter { role -> role.isRoleStringValueEmpty } ?: listOf()
        val board_user = board?.lastWorkflow?.assignees?.filter { it.isOwner || !it.isFromTeam } ?: listOf()
        val other_board_user = mutableListOf<BoardCollaborator>()
        board?.teams?.forEach {
            // Teams already listed among the workflow assignees are left out, so nobody appears in
            // both lists.
            if (!board_user.contains(it)) {
                other_board_user.add(it)
            }
        }

        // Team members are kept out of the other-users list but still indexed by team: a user u1
        // in teams t1 and t2 gives {t1: [u1], t2: [u1]}.
        board?.getUsers(true)?.forEach {
            if (!it.isFromTeam && !board_user.contains(it)) {
                other_board_user.add(it)
            }
            it.teams?.forEach { team_id ->
                val users = team_user[team_id] ?: mutableListOf()
                users.add(it.userId)
                team_user[team_id] = users
            }
        }


        return MemberSummary(roles.sortedWith(NameComparator()), board_user.sortMembers(), other_board_user.sortMembers(), team_user)
    }


    fun countSpecialMembers(): Int {
        // Uses the same status-10 test as hasSpecialMember but skips its internal-user and
        // availability checks; returns 0 without a presenter.
        return presenter?.members?.count { user -> user.requestingUserStatus == 10 } ?: 0

    }


    /**
     * open main project
     */
    fun openPrimaryProject(project: UserBinder?) {
        Log.d("ProjectViewModel", "openPrimaryProject: ")
        // REQUESTING is posted even when project is null, just before FAILED.
        projectResult.value = Resource(Resource.ResourceStatus.REQUESTING)
        project?.also {
            reInit(it)
            projectResult.value = Resource(it, Resource.ResourceStatus.COMPLETED)
        }

        // Runs only for a null project.
        project ?: let {
            projectResult.value = Resource(Resource.ResourceStatus.FAILED, 404, "project not found")
        }
    }

    fun getBoardDescription(): String {
        return board?.description ?: ""
    }

    fun getDisplayTitle(): String {
        // Empty whenever isProjectActive is true, which includes having no project open.
        return if (isProjectActive()) "" else BinderUtil.getDisplayTitle(board)
    }

    override fun onCleared() {
        clearChatModel()
        super.onCleared()
    }

    /**
     * Returns the project's feedUnreadCount, or 0 when no project is open.
     */
    fun getProjectId(): Int = project?.feedUnreadCount ?: 0

    fun isProjectActive(): Boolean {
        project?.also {
            // True for deleted projects or those not of board type 100; the fallback below also
            // makes it true with no project.
            return it.isDeleted || !it.isBoardType100
        }
        return true
    }

    fun navigateToCallNow() {
        Log.d("ProjectViewModel", "navigateToCallNow: ")
        presenter?.startNavigateToCall()
    }

    fun attachView(view: ChatView) {

        // Has no effect before a project is opened, since reInit creates the presenter.
        presenter?.attachView(view)
    }

    /**
     * refresh the filtered members before scheduling a meet
     */
    fun preScheduleMeet() {
        Log.d("ProjectViewModel", "preScheduleMeet: ")
        presenter?.filterMembersRefresh()
    }


}
