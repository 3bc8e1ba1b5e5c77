/*
 * Works out, for each user or group identifier, which kinds of open work a board's actions give
 * that participant. It also starts the screen for a chosen workflow step type, names and picks
 * icons for step and transaction types, checks permissions and shows the alert dialogs used by
 * action screens. buildActionMap takes either a workflow-based or a list-based walk over the
 * board. Both walks feed every item through the add* helpers, which share one insertion-ordered
 * map and merge flags into a single ActionEntry per identifier. handleNextClick fills a Bundle
 * from the step and then starts one of several screens depending on the selected type. The
 * check*Status methods read an ActionViewModel through ActionStateChecker, show at most one
 * blocking alert and return true only when they showed one.
 */
package app.media2

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import androidx.activity.result.ActivityResult
import androidx.appcompat.app.AlertDialog
import androidx.browser.customtabs.CustomTabsClient
import androidx.browser.customtabs.CustomTabsIntent
import app.action2.ActionStateChecker
import app.binder2.MepCoreManager
import app.interactor.AppContext
import app.contact.ContactInfo
import app.contentlibrary.ContentLibraryListFragment
import app.feed.action.FeedType
import app.feed.action.HandlerProvider
import http.ApiService
import app.interactor.BoardCreator as BinderInteractor2
import app.interactor.BizGroupInteractorImpl
import app.interactor.MyProfileInteractorImpl
import app.interactor.ResultCallback
import jumio.JumioService
import app.milestone.WorkflowStepEditFragment
import org.parceler.Parcels
import app.res.MEPClient
import app.res.R
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.talmelor.service.docusign.DSActivity
import app.model2.Todo as BinderTodo
import app.model2.Transaction as BinderTransaction
import app.model2.Board
import app.model2.BoardCollaborator
import app.model2.Entity
import app.model2.GroupMember
import app.model2.SignDocument as SignatureFile
import app.model2.User
import app.model2.WorkflowRole
import app.model2.WorkflowStep
import com.belrazo.binder.ui.action.ActionViewModel
import com.belrazo.binder.ui.action.NewActionActivity
import com.belrazo.binder.ui.common.MXStackActivity
import com.belrazo.binder.ui.util.UiUtils
import com.belrazo.binder.ui.vo.BinderObjectVO
import com.belrazo.binder.ui.vo.WorkflowStepVO
import com.belrazo.mepsdk.chooser.selectmembers.ReassignMemberActivity
import com.belrazo.util.Log
import org.json.JSONArray
import org.json.JSONObject
import steps.ui.TransactionStepViews

object BinderActionUtil {

    /**
     * Log tag for most messages here; handleNextClick and jumpToContentLibrary log under
     * "WorkflowFragment" instead.
     */
    private val TAG = "BinderActionUtil"

    /**
     * Build action map from workflow steps for workflow binders,
     * else from todo/signature/transaction lists.
     */
    @JvmStatic
    fun buildActionMap(binderObject: Board): Map<String, ActionEntry> {
        if (binderObject.isTypeOneHundred || binderObject.isTypeTwoHundred) {
            return buildActionMapFromWorkflow(binderObject)
        }
        return buildActionMapFromLists(binderObject)
    }

    /**
     * Build action map from workflow steps:
     * for template workflows, include all steps;
     * otherwise include steps with status below 10, and the pending actors of the
     * base objects of steps with status 10
     */
    private fun buildActionMapFromWorkflow(binderObject: Board): Map<String, ActionEntry> {
        // LinkedHashMap keeps the order in which identifiers first appear. Putting an existing key
        // back after changing its flags does not move it, so callers see actors in the order the
        // steps were walked.
        val actionMap = LinkedHashMap<String, ActionEntry>()
        // A board with no workflow yields an empty map, not null.
        val workflow = binderObject.lastWorkflow ?: return actionMap
        // For a template, every step adds its assignees, invitees and meeting actors whatever its
        // status.
        if (workflow.isTemplate) {
            workflow.steps.forEach { addStepActors(actionMap, it) }
        } else {
            // For a live workflow, steps below status 10 add their assignees, steps at exactly 10
            // add only the pending actors of their base object, and steps above 10 add nothing.
            // For example, statuses [5, 10, 20] give step one via addStepActors, step two via its
            // base object, and skip step three.
            workflow.steps.forEach { step ->
                if (step.status < 10) {
                    addStepActors(actionMap, step)
                } else if (step.status == 10) {
                    when (step.baseObject) {
                        is BinderTodo -> addTodoActor(actionMap, step.baseObject as BinderTodo)
                        is SignatureFile -> addSignatureSignees(actionMap, step.baseObject as SignatureFile)
                        is BinderTransaction -> addTransactionSteps(actionMap, step.baseObject as BinderTransaction)
                    }
                }
            }
        }
        return actionMap
    }

    /**
     * Build action map from todo/approval/transaction lists
     */
    private fun buildActionMapFromLists(binderObject: Board): Map<String, ActionEntry> {
        val actionMap = LinkedHashMap<String, ActionEntry>()
        val interactor = BinderInteractor2(binderObject)
        val todos = interactor.retrieveTodos()
        todos.forEach { todo -> addTodoActor(actionMap, todo) }
        val signatureFiles = interactor.retrieveSignatureFiles()
        signatureFiles.forEach { signatureFile -> addSignatureSignees(actionMap, signatureFile) }
        val transactions = interactor.retrieveTransactions()
        transactions.forEach { transaction -> addTransactionSteps(actionMap, transaction) }
        return actionMap
    }

    /**
     * Add assignee for Todo
     */
    private fun addTodoActor(actionMap: MutableMap<String, ActionEntry>, todo: BinderTodo) {
        if (todo.isCompleted) return
        todo.assignee?.let { actor ->
            val identifier = actor.identifier
            if (identifier != null) {
                val actionEntry = actionMap[identifier]
                actionMap[identifier] = actionEntry ?: ActionEntry(identifier)
            }
        }
    }

    /**
     * Add signees for Signature File
     */
    private fun addSignatureSignees(actionMap: MutableMap<String, ActionEntry>, signature: SignatureFile) {
        // Only a signature file whose signStatus is exactly 20 contributes; any other status
        // returns with the map unchanged.
        if (signature.signStatus != 20) return
        signature.signees.mapNotNull { signee ->
            if (!signee.isSubmitted) {
                val actor = signee.actor
                if (actor.groupId.isNullOrEmpty()) actor.userId else actor.groupId
            } else null
        }.forEach {
            var actionEntry = actionMap[it]
            if (actionEntry == null) {
                actionEntry = ActionEntry(it)
            }
            actionMap[it] = actionEntry
        }
    }

    /**
     * Add assignee for Transaction
     */
    private fun addTransactionSteps(actionMap: MutableMap<String, ActionEntry>, transaction: BinderTransaction) {
        // Deleted transactions and deleted steps inside a live transaction are both skipped.
        if (transaction.isDeleted) return
        transaction.steps.forEach { step ->
            if (!step.isDeleted) {
                val userId = step.assignee.identifier
                var actionEntry = actionMap[userId]
                if (actionEntry == null) {
                    actionEntry = ActionEntry(userId)
                }
                // Transaction type 75 marks the assignee as signing and 78 marks identity; other
                // types only add the key. Flags are only ever set to true, so an identifier that
                // signs in one transaction and verifies identity in another ends with both flags.
                if (transaction.type == 75) {
                    actionEntry.isSigning = true
                } else if (transaction.type == 78) {
                    actionEntry.isIdentity = true
                }
                actionMap[userId] = actionEntry
            }
        }
    }

    /**
     * Add assignees for workflow step
     */
    private fun addStepActors(actionMap: MutableMap<String, ActionEntry>, step: WorkflowStep) {
        // Each assignee is keyed by its identifier. Step types use their own codes here: 70 sets
        // isSigning and 73 sets isIdentity, unlike 75 and 78 in addTransactionSteps.
        step.assignees.forEach { actor ->
            val userId = actor.identifier
            var actionEntry = actionMap[userId]
            if (actionEntry == null) {
                actionEntry = ActionEntry(userId)
            }
            if (step.type == 70) {
                actionEntry.isSigning = true
            } else if (step.type == 73) {
                actionEntry.isIdentity = true
            }
            actionMap[userId] = actionEntry
        }

        // Any JSON failure here ends parsing of all remaining outgoings. An integration without
        // "actions" or data without "invitees" is skipped. Invitee entries added before
        // the failure stay in the map.
        try {
            val outgoings = step.outgoings
            outgoings.forEach { outgoing ->
                if (outgoing.integrations.isNotEmpty()) {
                    val integrations = outgoing.integrations
                    // Each outgoing's integrations string is parsed as a JSON array of integration
                    // objects, each of which may hold an "actions" array.
                    val integrationJsonList = JSONArray(integrations)
                    val count = integrationJsonList.length()
                    for (i in 0 until count) {
                        val integrationJson = integrationJsonList.getJSONObject(i)
                        val actionsJson = integrationJson.optJSONArray("actions") ?: continue
                        for (j in 0 until actionsJson.length()) {
                            val action2 = actionsJson.getJSONObject(j)
                            // An action whose "data" is present but is not an object gives null
                            // here, so the continue skips to the next action.
                            if (action2.has("data")) {
                                val data2 = action2.optJSONObject("data")
                                val invitees = data2?.optJSONArray("invitees") ?: continue
                                val count2 = invitees.length()
                                for (i2 in 0 until count2) {
                                    val invitee = invitees.getJSONObject(i2)
                                    // Every invitee id gets isInvitee. The key is added if the
                                    // assignee loop above did not already create it, so one
                                    // identifier can be both an assignee and an invitee.
                                    val inviteeUserId = invitee.getString("id")
                                    var actionEntry = actionMap[inviteeUserId]
                                    if (actionEntry == null) {
                                        actionEntry = ActionEntry(inviteeUserId)
                                    }
                                    actionEntry.isInvitee = true
                                    actionMap[inviteeUserId] = actionEntry
                                }
                            }
                        }
                    }
                }
            }
        } catch (ignore: Exception) {
        }

        // Only meeting steps (type 31) read a host and participants, taken from the base
        // transaction's dataJson.
        if (step.type == 31) {
            val baseObject: BinderTransaction = step.baseObject as BinderTransaction
            val dataJson = baseObject.dataJson
            try {
                // A null dataJson is parsed as an empty object. A missing "meetRequest" then
                // returns from addStepActors; this is its last block, so the return only skips the
                // host and participants.
                val meetRequest = JSONObject(dataJson ?: "{}").optJSONObject("meetRequest") ?: return
                meetRequest.optJSONObject("host")?.let { host ->
                    val userId = host.optString("id")
                    // optString gives "" for a missing id, so a host without an id adds nothing.
                    if (!userId.isNullOrEmpty()) {
                        var actionEntry = actionMap[userId]
                        if (actionEntry == null) {
                            actionEntry = ActionEntry(userId)
                        }
                        // A host is flagged isHost; the same identifier can also carry assignee or
                        // invitee flags from earlier in this method.
                        actionEntry.isHost = true
                        actionMap[userId] = actionEntry
                    }
                }

                // With no "participants" array, only the host (if any) has been added.
                val participants = meetRequest.optJSONArray("participants") ?: return
                val count = participants.length()
                for (i in 0 until count) {
                    // Entries in "participants" that are not JSON objects are skipped; each object
                    // entry flags its "id" as isParticipant.
                    participants.optJSONObject(i)?.let { participant ->
                        val userId = participant.optString("id")
                        if (userId != null) {
                            var actionEntry = actionMap[userId]
                            if (actionEntry == null) {
                                actionEntry = ActionEntry(userId)
                            }
                            actionEntry.isParticipant = true
                            actionMap[userId] = actionEntry
                        }
                    }
                }
            } catch (ignore: Exception) {
            }
        }
    }

    /**
     * The extras are filled before the branch, so the content library and DSActivity paths, which
     * copy extras, see the step value object, binder id, position and selected type. The startNew*
     * paths build their own intents and do not read extras.
     */
    @JvmStatic
    fun handleNextClick(
        context: Context,
        extras: Bundle,
        step: WorkflowStep,
        selectedType: Int,
        newPosition: Int
    ) {
        val wfStep = WorkflowStepVO().also { wfStepVO -> wfStepVO.copyFrom(step) }
        extras.putParcelable("WorkflowStepVO", Parcels.wrap(wfStep))
        extras.putString("binder_id", step.objectId)
        extras.putInt("step_position", newPosition)
        extras.putInt("arg_action_type", selectedType)
        when (selectedType) {
            20, 50, 60, 30, 31, 40, 41, 73, 74 -> {
                if (MepCoreManager.getInstance().notificationManager.canRequest()
                    && MyProfileInteractorImpl.getInstance().currentUser.isInternalUser
                ) {
                    jumpToContentLibrary(context, extras)
                } else when (selectedType) {
                    60 -> startNewTodo(context, step, newPosition)
                    40 -> startNewTransaction(context, step, 10, newPosition)
                    74 -> startNewTransaction(context, step, 79, newPosition)
                    41 -> startNewTransaction(context, step, 20, newPosition)
                    30 -> startNewTransaction(context, step, 30, newPosition)
                    31 -> startNewTransaction(context, step, 40, newPosition)
                    73 -> startNewTransaction(
                        context,
                        step,
                        78,
                        newPosition,
                        JumioService::class.java
                    )
                    else -> Log.w("WorkflowFragment", "onNextClick: the selected type is not recognized!")
                }
            }
            // Type 70 opens DSActivity with a copy of the extras; any type not listed in this when
            // does nothing and logs nothing.
            70 -> {
                openDocuSign(context, extras)
            }
            // Type 1000 ignores the extras filled above and builds its own bundle in
            // startNewMilestone.
            1000 -> {
                startNewMilestone(context, step, newPosition)
            }
        }
    }

    @JvmStatic
    fun startNewMilestone(context: Context, step: WorkflowStep, newPosition: Int) {
        Log.d(TAG, "newMilestone: ")
        // This bundle uses different keys from handleNextClick ("dest_binder_id", "current_step",
        // "new_step_position") and a fixed action_type of 220. It is handed to
        // WorkflowStepEditFragment inside MXStackActivity.
        val bundle = Bundle().apply {
            putString("dest_binder_id", step.objectId)
            putInt("action_type", 220)
            putParcelable(
                "current_step",
                Parcels.wrap(WorkflowStepVO().also { wfStepVO ->
                    wfStepVO.copyFrom(step)
                })
            )
            putInt("new_step_position", newPosition)
        }
        UiUtils.startStackWithFragmentClass(
            context, MXStackActivity::class.java, WorkflowStepEditFragment::class.java, bundle
        )
    }

    @JvmStatic
    fun startNewTodo(context: Context, step: WorkflowStep, newPosition: Int) {
        Log.d(TAG, "newTodo: ")
        val intent = NewActionActivity.createIntent(
            context,
            step.objectId,
            200,
            step,
            newPosition
        )
        context.startActivity(intent)
    }

    /**
     * When callers omit newPosition it defaults to 100, and a null serviceType is passed through
     * to NewActionActivity.createIntent unchanged.
     */
    @JvmStatic
    fun startNewTransaction(
        context: Context,
        step: WorkflowStep,
        transactionType: Int,
        newPosition: Int = 100,
        serviceType: Class<out ApiService>? = null
    ) {
        Log.d(TAG, "newTransaction: transactionType=$transactionType")
        val intent = NewActionActivity.createIntent(
            context, step.objectId, transactionType, step, newPosition, serviceType
        )
        context.startActivity(intent)
    }

    private fun jumpToContentLibrary(ctx: Context, bundle: Bundle) {
        Log.d("WorkflowFragment", "jumpToContentLibrary: ")
        // The caller's bundle is copied, so the stacked screen receives its own Bundle. The
        // fragment's class name is passed both as the fragment to show and as the last argument.
        val args = Bundle().apply { putAll(bundle) }
        UiUtils.startStackActivity(
            ctx,
            MXStackActivity::class.java,
            ContentLibraryListFragment::class.java.name,
            args,
            ContentLibraryListFragment::class.java.name
        )
    }

    private fun openDocuSign(ctx: Context, bundle: Bundle) {
        val args = Bundle().apply { putAll(bundle) }
        // The binder id comes from the "binder_id" key that handleNextClick stores.
        ctx.startActivity(
            DSActivity.createIntent(ctx, args, bundle.getString("binder_id"))
        )
    }

    @JvmStatic
    fun getStepName(workflowStep: WorkflowStep): String {
        val name =
            if (isSupportedStep(workflowStep)) {
                val baseObject = workflowStep.baseObject as BinderTransaction?
                baseObject?.title ?: ""
            } else if (workflowStep.type == 60) {
                val approval = workflowStep.baseObject as BinderTodo?
                approval!!.name
            } else if (workflowStep.type == 50) {
                val signFile = workflowStep.baseObject as SignatureFile?
                signFile!!.name
            } else {
                ""
            }
        return name
    }

    @JvmStatic
    fun getStepTypeName(workflowStep: WorkflowStep, useAppName: Boolean = true): String {
        // Ten fixed step types map straight to string resources, and both 60 and 74 give To_Do_.
        // Any other type is looked up through FeedType.findByCode and the step's
        // transactionSubType, with the base object attached only when it is a transaction.
        val res = when (workflowStep.type) {
            20 -> AppContext.getResourceString(R.string.Form)
            50 -> AppContext.getResourceString(R.string.E_Sign)
            60 -> AppContext.getResourceString(R.string.To_Do_)
            70 -> AppContext.getResourceString(R.string.DocuSign)
            72 -> AppContext.getResourceString(R.string.Launch_Web_App)
            74 -> AppContext.getResourceString(R.string.To_Do_)
            30 -> AppContext.getResourceString(R.string.File_Request)
            31 -> AppContext.getResourceString(R.string.Meeting_Request)
            40 -> AppContext.getResourceString(R.string.Approval)
            41 -> AppContext.getResourceString(R.string.Acknowledgement)
            else -> {
                val feedHandler = HandlerProvider.forFlowType(FeedType.findByCode(workflowStep.type))
                val feedView = feedHandler.createForSubtype(
                    MEPClient.getApplication(),
                    workflowStep.transactionSubType
                )
                // useAppName chooses the feed view's typeName; false chooses its displayType.
                if (useAppName) feedView.withTransaction(workflowStep.baseObject as? BinderTransaction).typeName
                else feedView.withTransaction(workflowStep.baseObject as? BinderTransaction).displayType
            }
        }
        return res
    }

    @JvmStatic
    fun isSupportedStep(workflowStep: WorkflowStep): Boolean {
        // Thin wrapper that passes the step's type to isSupportedStepType.
        return isSupportedStepType(workflowStep.type)
    }

    /** Whether the step is a transaction step: the supported step types are the transaction types. */
    @JvmStatic
    fun isTransactionStep(workflowStep: WorkflowStep): Boolean = isSupportedStep(workflowStep)

    @JvmStatic
    fun isSupportedStepType(baseObjectType: Int): Boolean {
        return when (baseObjectType) {
            // The nine supported types exclude 50 and 60. That is why getStepName's later branches
            // can handle those two on their own. Example: 60 gives false, 72 gives true.
            20, 70, 30, 31, 40, 41, 72, 73, 74 -> true
            else -> false
        }
    }

    @JvmStatic
    fun canReassignAction(
        owner: BoardCollaborator, //action owner
        creator: BoardCollaborator?, //action creator
        assignee: User?, //action assignee
        checkForInternal: Boolean
    ): Boolean {
        // Because && binds tighter than ||, the last two lines form a single alternative: an
        // active owner role together with a guest current user. The method returns true when any
        // of these holds: an internal owner who is myself, a creator or assignee who is myself, an
        // assignee collaborator matched by isAssigneeMe, checkForInternal with the feature
        // enabled, or that role-and-guest pair.
        Log.d(TAG, "canReassignAction: checkForInternal=$checkForInternal")
        return (owner.isMyself2 && owner.isInternalUser)
                || creator?.isMyself2 == true || assignee?.isMyself2 == true
                || (assignee is BoardCollaborator && TransactionStepViews.isAssigneeMe(assignee))
                || (checkForInternal && isFeatureEnabled())
                || owner.getRoleInfo().isRoleActive
                && MyProfileInteractorImpl.getInstance().currentUser.isGuestUser
    }

    @JvmStatic
    fun isFeatureEnabled(): Boolean {
        // Both conditions are needed: the notification manager's isEnabled and an internal current
        // user. canManageEntity and canReassignAction both depend on this.
        return MepCoreManager.getInstance().notificationManager.isEnabled
                && MyProfileInteractorImpl.getInstance().currentUser.isInternalUser
    }

    @JvmStatic
    fun showErrorDialog(context: Context, onDismiss: (() -> Unit)?) {
        // The dialog cannot be cancelled, so the only way out is OK, which runs onDismiss if it is
        // given. With a null onDismiss, the button just closes the dialog.
        val builder = MaterialAlertDialogBuilder(context)
        builder.setTitle(R.string.error)
            .setMessage(R.string.msg_something_wrong_try_again)
            .setCancelable(false)
            .setPositiveButton(R.string.okay) { _, _ -> onDismiss?.invoke() }
        builder.show()
    }

    /**
     * Check deleting status for current action
     * @return true if handled
     */
    fun checkDeletingStatus(context: Context, viewModel: ActionViewModel<*>, onDismiss: () -> Unit): Boolean {
        // Acts only when a temp binder exists and the action type is not hidden, and
        // tempBaseObject must then be non-null. With a cached step, only isStepDone raises the
        // alert and passes hasCachedStep() as stepSkipped. Without one, only isLocked raises it,
        // with stepSkipped false. It returns true exactly when an alert was shown, and the
        // caller's onDismiss runs after OK.
        if (viewModel.hasTempBinder() && !viewModel.actionType.isHidden) {
            val userObject = viewModel.tempBaseObject
            val workflowStep = viewModel.cachedWorkflowStep
            val checker = ActionStateChecker(userObject!!, workflowStep)
            if (viewModel.cachedWorkflowStep != null) {
                if (checker.isStepDone) {
                    showActionCompletedOrDeletedAlert(
                        context,
                        viewModel.actionType.code,
                        viewModel.tempViewTokenValue,
                        viewModel.tempBinderIdValue,
                        viewModel.hasCachedStep(),
                        viewModel.tempBaseObject as? BinderTransaction
                    ) {
                        onDismiss()
                    }
                    return true
                } else {
                    Log.d(TAG, "checkDeletingStatus: ignore!")
                }
            } else {
                if (checker.isLocked) {
                    showActionCompletedOrDeletedAlert(
                        context,
                        viewModel.actionType.code,
                        viewModel.tempViewTokenValue,
                        viewModel.tempBinderIdValue,
                        false,
                        viewModel.tempBaseObject as? BinderTransaction
                    ) {
                        onDismiss()
                    }
                    return true
                } else {
                    Log.d(TAG, "checkDeletingStatus: ignore!")
                }
            }
        }
        return false
    }

    /**
     * Check editing status for current action
     * @return true if handled
     */
    fun checkEditingStatus(context: Context, viewModel: ActionViewModel<*>, onDismiss: () -> Unit): Boolean {
        // The order of checks decides the message. With a cached step, an active workflow shows
        // the flow-finished alert even if the step is also done. Next, done or locked shows the
        // completed or skipped text, and then an active step shows the completed text. Without a
        // step, isCompleted is checked before isLocked and passes a null integration name, so
        // getTypeName2 falls back to the feed handler name for unlisted types.
        if (viewModel.hasTempBinder() && !viewModel.actionType.isHidden) {
            val userObject = viewModel.tempBaseObject
            val workflowStep = viewModel.cachedWorkflowStep
            val checker = ActionStateChecker(userObject!!, workflowStep)
            if (viewModel.cachedWorkflowStep != null) {
                if (checker.isWorkflowActive()) {
                    showFlowFinishedAlert(context) {
                        onDismiss()
                    }
                    return true
                } else if (checker.isStepDone || checker.isStepLocked) {
                    showActionCompletedOrDeletedAlert(
                        context,
                        viewModel.actionType.code,
                        viewModel.tempViewTokenValue,
                        viewModel.tempBinderIdValue,
                        viewModel.hasCachedStep(),
                        viewModel.tempBaseObject as? BinderTransaction
                    ) {
                        onDismiss()
                    }
                    return true
                } else if (checker.isStepActive()) {
                    showActionCompletedOrDeletedAlert(
                        context,
                        viewModel.actionType.code,
                        viewModel.tempViewTokenValue,
                        viewModel.tempBinderIdValue,
                        false,
                        viewModel.tempBaseObject as? BinderTransaction
                    ) {
                        onDismiss()
                    }
                    return true
                } else {
                    Log.d(TAG, "checkEditingStatus: ignore!")
                }
            } else {
                if (checker.isCompleted) {
                    showActionCompletedOrDeletedAlert(
                        context,
                        viewModel.actionType.code,
                        viewModel.tempViewTokenValue,
                        null,
                        false,
                        viewModel.tempBaseObject as? BinderTransaction
                    ) {
                        onDismiss()
                    }
                    return true
                } else if (checker.isLocked) {
                    showActionCompletedOrDeletedAlert(
                        context,
                        viewModel.actionType.code,
                        viewModel.tempViewTokenValue,
                        viewModel.tempBinderIdValue,
                        false,
                        viewModel.tempBaseObject as? BinderTransaction
                    ) {
                        onDismiss()
                    }
                    return true
                } else {
                    Log.d(TAG, "checkEditingStatus: ignore!")
                }
            }
        }
        return false
    }

    @JvmStatic
    fun showConfirmDialog(ctx: Context, isFlowStep: Boolean, type: String, listener: DialogInterface.OnClickListener) {
        // The type string is formatted into the invite_type title, and isFlowStep picks which
        // message is shown. The dialog cannot be cancelled and has only OK, so the listener runs
        // whenever the dialog is left.
        MaterialAlertDialogBuilder(ctx)
            .setTitle(ctx.getString(R.string.invite_type, type))
            .setMessage(if (isFlowStep) R.string.continue_action_share_invitation_with_selected_members else R.string.msg_content_notification_confirm_action)
            .setCancelable(false)
            .setPositiveButton(R.string.okay, listener)
            .show()
    }

    /**
     * Shows the alert that asks user to confirm the removal
     *
     * @param ctx
     * @param title Name shown in the message
     * @param listener
     */
    @JvmStatic
    fun showConfirmRemoval(ctx: Context, title: String, listener: DialogInterface.OnClickListener) {
        // Cancel has a null listener and only closes the dialog; the listener runs only on Remove.
        MaterialAlertDialogBuilder(ctx).setTitle(R.string.confirm)
            .setMessage(ctx.getString(R.string.msg_remove_workflow_action_from_flow, title))
            .setNegativeButton(R.string.cancel, null)
            .setPositiveButton(R.string.remove, listener)
            .show()
    }

    /**
     * Shows the alert that asks user to confirm the deletion
     *
     * @param ctx
     * @param title Name shown in the message
     * @param listener
     */
    /** The to-do page's name for showConfirmRemoveDialog. */
    @JvmStatic
    fun showDeleteConfirmDialog(ctx: Context, title: String, listener: DialogInterface.OnClickListener) =
        showConfirmRemoveDialog(ctx, title, listener)

    @JvmStatic
    fun showConfirmRemoveDialog(ctx: Context, title: String, listener: DialogInterface.OnClickListener) {
        // Same shape as showConfirmRemoval, but with the delete message and a Delete button.
        MaterialAlertDialogBuilder(ctx)
            .setTitle(R.string.confirm)
            .setMessage(ctx.getString(R.string.msg_delete_workflow_action_alert, title))
            .setNegativeButton(R.string.cancel, null)
            .setPositiveButton(R.string.delete, listener)
            .show()
    }

    /**
     * Shows the alert that the operation is not allowed
     *
     * @param ctx
     * @param type Type name shown in the message
     */
    @JvmStatic
    fun showNotAllowedAlert(ctx: Context, type: String) {
        // Informational only: the OK button has no listener and the dialog can be cancelled.
        MaterialAlertDialogBuilder(ctx).setTitle(R.string.operation_not_allowed)
            .setMessage(ctx.getString(R.string.msg_delete_not_allow_alert, type))
            .setPositiveButton(R.string.okay, null)
            .show()
    }

    @JvmStatic
    fun showAlert(ctx: Context) {
        // Fixed title and message with no callback.
        MaterialAlertDialogBuilder(ctx).setTitle(R.string.add)
            .setMessage(R.string.msg_add_workflow_action_to_flow_alert)
            .setPositiveButton(R.string.okay, null)
            .show()
    }

    private fun showNoAccessAlert(context: Context) {
        // Shown by checkUserAccess when access is refused. Its only button is a negative button
        // labelled OK, and the caller's callback is not invoked.
        MaterialAlertDialogBuilder(context)
            .setTitle(R.string.request_access)
            .setMessage(R.string.msg_request_permission_from_manager)
            .setNegativeButton(R.string.okay, null)
            .show()
    }

    @JvmStatic
    fun showUpgradeAlert(ctx: Context) {
        // Fixed upgrade message; nothing runs when it is closed.
        MaterialAlertDialogBuilder(ctx).setTitle(R.string.upgrade_action)
            .setMessage(R.string.msg_upgrade_action_msg)
            .setPositiveButton(R.string.okay, null)
            .show()
    }

    /**
     * Shows the setup requirement alert
     *
     * @param context The context to show the alert
     * @param onDismiss Callback when dialog dismissed.
     */
    @JvmStatic
    fun showSetupAlert(context: Context, onDismiss: (() -> Unit)?) {
        // Works like showErrorDialog but with the setup message; it cannot be cancelled, so
        // onDismiss runs only from OK.
        val builder = MaterialAlertDialogBuilder(context)
        builder.setTitle(context.getString(R.string.unable_to_process))
            .setMessage(R.string.msg_cannot_perform_action_without_setup)
            .setCancelable(false)
            .setPositiveButton(R.string.okay) { _, _ ->
                onDismiss?.invoke()
            }
        builder.show()
    }

    /**
     * Shows the action completed or deleted alert
     * @param onDismiss Callback when dialog dismissed.
     */
    private fun showActionCompletedOrDeletedAlert(
        context: Context,
        actionType: Int,
        actionSubtype: String?,
        actionIntegrationName: String? = null,
        stepSkipped: Boolean = false,
        transaction: BinderTransaction? = null,
        onDismiss: (() -> Unit)?
    ): AlertDialog {
        Log.d(TAG, "showActionCompletedOrDeletedAlert: actionType=$actionType")
        // Codes 200 and 210 get fixed labels. Otherwise getTypeName2 is used when there is no
        // transaction or the transaction has a custom name, and getTransactionTypeName is used in
        // all other cases. Example: code 10, no transaction and integration name "X" give
        // "Approval", because getTypeName2 matches 10 before it looks at the integration name.
        val actionName = when (actionType) {
            200 -> context.getString(R.string.To_Do_)
            210 -> context.getString(R.string.E_Sign)
            else ->
                if (transaction == null || transaction.hasCustomName()) getTypeName2(
                    actionType, actionSubtype, true, actionIntegrationName
                )
                else getTransactionTypeName(transaction)
        }
        // stepSkipped chooses between the skipped and completed messages, with actionName as the
        // argument. The dialog that was shown is returned to the caller.
        val builder = MaterialAlertDialogBuilder(context)
            .setTitle(context.getString(R.string.flow))
            .setCancelable(false)
            .setMessage(
                context.getString(
                    if (stepSkipped) R.string.flow_step_skipped_with_arg else R.string.flow_step_completed_with_arg, actionName
                )
            )
            .setPositiveButton(context.getString(R.string.okay)) { _, _ ->
                onDismiss?.invoke()
            }
        return builder.show()
    }

    /**
     * Shows the flow finished alert
     * @param onDismiss Callback when dialog dismissed.
     */
    private fun showFlowFinishedAlert(context: Context, onDismiss: (() -> Unit)?): AlertDialog {
        Log.d(TAG, "showFlowFinishedAlert: ")
        // Cannot be cancelled; the returned dialog lets a caller close it itself, while onDismiss
        // runs only from OK.
        val builder = MaterialAlertDialogBuilder(context)
            .setTitle(R.string.flow)
            .setCancelable(false)
            .setMessage(context.getString(R.string.msg_flow_finished_alert))
            .setPositiveButton(context.getString(R.string.okay)) { _, _ ->
                onDismiss?.invoke()
            }
        return builder.show()
    }

    /**
     * Shows the alert that a step cannot be added
     * @param onDismiss Callback when dialog dismissed.
     */
    fun showUnableToAddStepAlert(context: Context, onDismiss: (() -> Unit)?) {
        Log.d(TAG, "showUnableToAddStepAlert: ")
        // Reuses the flow-finished message under an "unable to add step" title.
        MaterialAlertDialogBuilder(context)
            .setTitle(R.string.unable_to_add_step)
            .setCancelable(false)
            .setMessage(R.string.msg_flow_finished_alert)
            .setPositiveButton(context.getString(R.string.okay)) { _, _ ->
                onDismiss?.invoke()
            }
            .show()
    }

    /**
     * Shows the action deleted alert
     * @param typeResId String resource of the action type name for rendering the alert title
     * @param onDismiss Callback when dialog dismissed.
     */
    @JvmStatic
    fun showActionDeletedAlert(context: Context, typeResId: Int, onDismiss: (() -> Unit)?) {
        val builder = MaterialAlertDialogBuilder(context)
        // The title is built by formatting the resolved typeResId string into
        // action_action_deleted, so typeResId must be a string resource.
        builder.setTitle(context.getString(R.string.action_action_deleted, context.getString(typeResId)))
            .setMessage(R.string.msg_action_deleted_alert)
            .setCancelable(false)
            .setPositiveButton(R.string.okay) { _, _ ->
                onDismiss?.invoke()
            }
        builder.show()
    }

    @JvmStatic
    fun showStepLimitReachedAlert(context: Context, actualStepsCount: Int, maxStepsCount: Int, onDismiss: (() -> Unit)?) {
        Log.d(TAG, "showStepLimitReachedAlert: ")
        // Both counts are formatted into the message in the order actual, max.
        val builder = MaterialAlertDialogBuilder(context)
            .setTitle(R.string.limit_reached)
            .setCancelable(false)
            .setMessage(context.getString(R.string.limit_of_steps_reached, actualStepsCount, maxStepsCount))
            .setPositiveButton(context.getString(R.string.okay)) { _, _ ->
                onDismiss?.invoke()
            }
        builder.show()
    }

    @JvmStatic
    fun getTypeIconRes(type: Int, subType: String? = ""): Int {
        // These are transaction-type codes, which differ from the step codes in getStepIconRes.
        // For example, 20 is the acknowledgement icon here but the form icon there. Codes that are
        // not listed come from the handler's subtype info, with subType defaulting to "".
        return when (type) {
            10 -> R.drawable.ic_approval_add_shadow
            20 -> R.drawable.ic_acknowledgement_add_shadow
            30 -> R.drawable.ic_content_request_add_shadow
            50 -> R.drawable.ic_form_add_shadow
            75 -> R.drawable.ic_docusign_add_shadow
            77 -> R.drawable.ic_web_app_add_shadow
            else -> HandlerProvider.forType(type).getSubtypeInfo(subType).iconRes
        }
    }

    /** The icon of the transaction's type (getTypeIconRes). */
    @JvmStatic
    fun getActionIconRes(transaction: app.model2.Transaction): Int {
        // Same lookup as getTransactionIconRes, using the transaction's type and subtype.
        return getTypeIconRes(transaction.type, transaction.subtype)
    }

    @JvmStatic
    fun getTransactionIconRes(transaction: BinderTransaction): Int {
        // Icon from the transaction's own type and subtype through getTypeIconRes.
        return getTypeIconRes(transaction.type, transaction.subtype)
    }

    @JvmStatic
    fun getStepIconRes(type: Int, baseObject: Entity?): Int {
        // baseObject is read only for type 73, which needs a transaction whose subtype equals the
        // fixed string exactly, case included; otherwise 73 gets the error icon. Any type that is
        // not listed also gets the error icon.
        return when (type) {
            20 -> R.drawable.ic_form_add_shadow
            50 -> R.drawable.ic_signature_add_shadow
            60 -> R.drawable.ic_task_add_shadow
            70 -> R.drawable.ic_docusign_add_shadow
            30 -> R.drawable.ic_content_request_add_shadow
            31 -> R.drawable.meet_action_view
            40 -> R.drawable.ic_approval_add_shadow
            41 -> R.drawable.ic_acknowledgement_add_shadow
            72 -> R.drawable.ic_web_app_add_shadow
            73 -> if (baseObject is BinderTransaction && baseObject.subtype == "Jumio"
            ) R.drawable.ic_jumio_no_frame else R.drawable.ic_error_add
            74 -> R.drawable.ic_task_add_shadow
            else -> R.drawable.ic_error_add
        }
    }

    /**
     * get action type name by action type
     */
    @JvmStatic
    fun getTypeName2(type: Int, subType: String?, useAppName: Boolean = true, integrationName: String? = null): String {
        // Fixed codes always win. integrationName is used only for unlisted types, and only when
        // it is non-empty. Example: type 78 with integrationName "" makes TextUtils.isEmpty true,
        // so the name comes from the feed handler's typeName or displayType.
        return when (type) {
            10 -> AppContext.getResourceString(R.string.Approval)
            20 -> AppContext.getResourceString(R.string.Acknowledgement)
            30 -> AppContext.getResourceString(R.string.File_Request)
            50 -> AppContext.getResourceString(R.string.Form)
            75 -> AppContext.getResourceString(R.string.DocuSign)
            77 -> AppContext.getResourceString(R.string.Launch_Web_App)
            else -> {
                if (!TextUtils.isEmpty(integrationName)) integrationName!!
                else if (useAppName) {
                    val feedHandler = HandlerProvider.forType(type)
                    val feedView = feedHandler.createForSubtype(MEPClient.getApplication(), subType)
                    feedView.typeName
                } else {
                    val feedHandler = HandlerProvider.forType(type)
                    val feedView = feedHandler.createForSubtype(MEPClient.getApplication(), subType)
                    feedView.displayType
                }
            }
        }
    }

    /**
     * get action type name by transaction
     */
    @JvmStatic
    fun getTransactionTypeName(transaction: BinderTransaction, useAppName: Boolean = true): String {
        // Type 78 with a subtype that is not equal to the fixed string (ignoring case) is named by
        // a feed view bound to the transaction, and always uses typeName whatever useAppName is.
        // All other cases go through getTypeName2 with no integration name.
        if (transaction.type == 78 && !"Jumio".equals(
                transaction.subtype,
                true
            )
        ) {
            val feedHandler = HandlerProvider.forType(transaction.type)
            val feedView = feedHandler.createForSubtype(MEPClient.getApplication(), transaction.subtype)
            return feedView.withTransaction(transaction).typeName
        } else {
            return getTypeName2(transaction.type, transaction.subtype, useAppName, null)
        }
    }

    @JvmStatic
    fun inviteUser(binderObject: Board, inviteUserId: String) {
        // The same false value is passed for two of the inviteMembers flags, and isGuest is also
        // false.
        val order = false
        val user = binderObject.findBoardUser(inviteUserId)
        // An invite is sent only when the user is not found on the board or comes from a team. The
        // call returns without waiting, and the caller is never told the outcome.
        if (user == null || user.isFromTeam()) {
            // Invite user to the binder
            val interactor: BinderInteractor2 = BinderInteractor2(binderObject)
            val userIds = listOf(inviteUserId)
            val isGuest = false
            interactor.inviteMembers(userIds, isGuest, order, order, object : ResultCallback<Void?> {
                override fun onSuccess(result: Void?) {
                }

                // Invite failures are only logged, and success does nothing.
                override fun onError2(errorCode: Int, errorMsg: String?) {
                    Log.d(
                        BinderActionUtil.TAG,
                        "onError: ignore invite failure, message={}",
                        errorMsg
                    )
                }
            })
        }
    }

    /** The signer picker's name for checkUserAccess. */
    @JvmStatic
    fun verifyUser(context: Context, user: User, callback: ResultCallback<Boolean>) = checkUserAccess(context, user, callback)

    @JvmStatic
    fun checkUserAccess(context: Context, userObject: User, callback: ResultCallback<Boolean>) {
        val currentUser = MyProfileInteractorImpl.getInstance().currentUser
        // A guest checking themself needs canArchive; otherwise the no-access alert is shown and
        // the callback is never called. A guest checking anyone else succeeds at once. Non-guests
        // go through the asynchronous group-member lookup below.
        if (currentUser.isGuestUser) {
            if (userObject.isMyself2) {
                if (MepCoreManager.getInstance().notificationManager.canArchive()) {
                    callback.onSuccess(true)
                } else {
                    showNoAccessAlert(context)
                }
            } else {
                callback.onSuccess(true)
            }
        } else {
            val identifiers: MutableList<String> = ArrayList()
            val userId = userObject.userId
            identifiers.add(userId)
            val interactor = BizGroupInteractorImpl()

            // The lookup runs for this one userId, and only a member whose userId matches is used.
            interactor.searchGroupMembersByUserIds(identifiers, object : ResultCallback<List<GroupMember>?> {
                override fun onSuccess(result: List<GroupMember>?) {
                    if (result != null) {
                        for (member in result) {
                            if (userObject.userId == member.userId) {
                                // The member's role is copied onto userObject before the check. A
                                // non-guest caller is allowed only when that role can sign files.
                                // If the result is null or no member matches, neither the callback
                                // nor an alert fires.
                                userObject.setRole(member.role)
                                // check access is allowed
                                val role = userObject.getRole()
                                var allowed = true
                                val canSignFiles = role != null && role.canSignFiles()
                                if (currentUser.isGuestUser && userObject.isMyself2) {
                                    // for guest user that is myself, check the notification permission
                                    allowed = MepCoreManager.getInstance().notificationManager.canArchive()
                                } else if (!currentUser.isGuestUser) {
                                    allowed = canSignFiles
                                }
                                if (allowed) {
                                    callback.onSuccess(allowed)
                                } else {
                                    showNoAccessAlert(context)
                                }
                            }
                        }
                    }
                }

                // Lookup errors are forwarded to the caller unchanged.
                override fun onError2(errorCode: Int, errorMsg: String?) {
                    callback.onError2(errorCode, errorMsg)
                }
            })
        }
    }

    @JvmStatic
    fun handleContactPickResult(
        result: ActivityResult,
        binderId: String,
        callback: ResultCallback<User>
    ) {
        // A result that is not OK, or has no data, returns without calling the callback.
        if (result.resultCode != Activity.RESULT_OK) {
            return
        }
        if (result.data == null) {
            return
        }
        val data = result.data
        // The "contact" extra is required, and its item is expected to be a User.
        val contactInfo: ContactInfo<*> = data!!.getParcelableExtra("contact")!!
        val user = contactInfo.item as User
        val isBoardMember: Boolean = data.getBooleanExtra("is_board_member", false)
        val isTeamBoardMember: Boolean = data.getBooleanExtra("is_team_board_member", false)
        // An invite is sent only when the user is not a WorkflowRole, is not an owner collaborator
        // on a board-member result, and either is not a board member or is a team board member.
        // Example: a board member who is not a team member gets no invite and succeeds at once; a
        // plain User who is not a member is invited with all three flags false.
        if ((if (isBoardMember && user is BoardCollaborator) !user.isOwner else true)
            && user !is WorkflowRole
            && (!isBoardMember || isTeamBoardMember)
        ) {
            val interactor: BinderInteractor2 = BinderInteractor2(Board(binderId))
            val userIds = listOf(user.userId)
            // isBoardMember is passed for all three inviteMembers flags.
            interactor.inviteMembers(userIds, isBoardMember, isBoardMember, isBoardMember, object : ResultCallback<Void?> {
                override fun onSuccess(result: Void?) {
                    callback.onSuccess(user)
                }

                override fun onError2(errorCode: Int, errorMsg: String?) {
                    // For team board members, an invite failure is still reported to the caller as
                    // success with the user.
                    if (isTeamBoardMember) {
                        // user is team board member, we just ignore invitation failure
                        Log.d(BinderActionUtil.TAG, "onError: ignore invite failure, user={}", user)
                        callback.onSuccess(user)
                    } else {
                        callback.onError2(errorCode, errorMsg)
                    }
                }
            })
        } else {
            // No invite needed
            callback.onSuccess(user)
        }
    }

    @JvmStatic
    fun createReassignIntent(
        activity: Context,
        binderId: String,
        currentAssignee: User?,
        isFromSignature: Boolean,
        isRoleSupport: Boolean,
        isRoleEnable: Boolean,
        isTeamSupport: Boolean,
        existUserIds: ArrayList<String>?
    ): Intent {
        // This Board is built from the id only so that a BinderObjectVO can be put into the
        // extras.
        val binderObj = Board(binderId)
        val intent = Intent(activity, ReassignMemberActivity::class.java)
        val args = Bundle()
        args.putInt("invite_type", 28)
        if (isFromSignature) {
            args.putBoolean("arg_is_from_signature", true)
        }

        if (currentAssignee != null) {
            // An owner collaborator is identified by groupId and every other assignee by userId,
            // matching how addSignatureSignees keys group actors.
            val userId: String? = if (currentAssignee is BoardCollaborator
                && currentAssignee.isOwner
            ) {
                currentAssignee.groupId
            } else {
                currentAssignee.userId
            }
            args.putString("current_assignee_user_id", userId)
        }
        args.putParcelable("BinderObjectVO", Parcels.wrap(BinderObjectVO.from(binderObj)))
        args.putBoolean("is_role_support", isRoleSupport)
        args.putBoolean("is_role_enable", isRoleEnable)
        args.putBoolean("is_team_support", isTeamSupport)
        // When existUserIds is null, the key is left out rather than stored as null.
        if (existUserIds != null) {
            args.putStringArrayList("arg_exist_user_ids", existUserIds)
        }
        intent.putExtras(args)
        return intent
    }

    @JvmStatic
    fun createReassignIntentForAssignee(
        activity: Context,
        binderId: String,
        currentAssignee: BoardCollaborator?,
        isRoleSupport: Boolean,
        isRoleEnable: Boolean,
        isTeamSupport: Boolean,
        existUserIds: ArrayList<String>? = null
    ): Intent {
        // Same as createReassignIntent with isFromSignature fixed to false.
        return createReassignIntent(
            activity,
            binderId,
            currentAssignee,
            false,
            isRoleSupport,
            isRoleEnable,
            isTeamSupport,
            existUserIds
        )
    }

    @JvmStatic
    private fun isSignatureEnabled(entity: Entity): Boolean {
        var isEnabled = false
        if (entity is BinderTransaction) {
            val boardUser: BoardCollaborator? = entity.getCreator()
            isEnabled = boardUser != null && boardUser.isMyself2
        } else if (entity is BinderTodo) {
            val boardUser: BoardCollaborator? = entity.getCreator()
            isEnabled = boardUser != null && boardUser.isMyself2
        } else if (entity is SignatureFile) {
            val boardUser: BoardCollaborator? = entity.getCreator()
            isEnabled = boardUser != null && boardUser.isMyself2
        }
        return isEnabled
    }

    /**
     * Check if current user has the permission to manage the entity
     */
    /** Whether the current user may recall the entity: recalling needs the right to manage it. */
    @JvmStatic
    fun canRecall(isBinderOwner: Boolean, entity: Entity): Boolean = canManageEntity(isBinderOwner, entity)

    @JvmStatic
    fun canManageEntity(isBinderOwner: Boolean, entity: Entity): Boolean {
        // True when any one of these holds: the creator check above, binder ownership, or
        // isFeatureEnabled.
        return (isSignatureEnabled(entity)
                || isBinderOwner
                || isFeatureEnabled())
    }

    /**
     * Opens the url in a Custom Tab, preferring a package that supports Custom Tabs
     */
    fun openUrlInBrowser(context: Context, url: String) {
        val uri: Uri = Uri.parse(url)

        val initialIntent = Intent("android.intent.action.VIEW", uri)

        // MATCH_ALL also returns activities that are not default handlers. API 33 and above must
        // use the ResolveInfoFlags overload; older versions take the int flag.
        val intentList: List<ResolveInfo> = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.packageManager.queryIntentActivities(
                initialIntent,
                PackageManager.ResolveInfoFlags.of(PackageManager.MATCH_ALL.toLong())
            )
        } else {
            context.packageManager.queryIntentActivities(
                initialIntent,
                PackageManager.MATCH_ALL
            )
        }
        val availablePackages: MutableList<String> = ArrayList(intentList.size)
        for (info in intentList) {
            availablePackages.add(info.activityInfo.packageName)
        }
        // CustomTabsClient.getPackageName picks a package from this list that supports Custom
        // Tabs, or returns null when none is found.
        val packageNameToUse: String? = CustomTabsClient.getPackageName(context, availablePackages)

        val customTabsIntent: CustomTabsIntent =
            CustomTabsIntent.Builder().setShareState(CustomTabsIntent.SHARE_STATE_OFF).build()
        // With a null package, the intent is left unpinned and launchUrl lets the system resolve
        // the VIEW intent. Sharing is turned off in both cases.
        if (packageNameToUse != null) {
            customTabsIntent.intent.setPackage(packageNameToUse)
        }
        customTabsIntent.launchUrl(context, uri)
    }
}
