/*
 * Drives one workflow through the server client: it builds requests that add, delete and reorder
 * steps, manage milestones, change the workflow status and edit role variables, and reports each
 * result through a callback. Steps, milestones and role variables are each followed through a
 * subscription keyed by a random request id. Each id is stored so the matching unsubscribe call
 * can unregister it. Pushed step and milestone changes are applied to the `steps` and `milestones`
 * maps and passed on as added, updated and removed batches to the listeners given to `init`. The
 * roles subscription starts with the first `OnCompleteListener` and ends when the last one is
 * removed. `init` must run first, because every request reads its object and item ids from the
 * stored workflow.
 */
package app.interactor

import android.text.TextUtils
import app.model2.BoardCollaborator
import app.model2.SignDocument
import app.model2.Todo
import app.model2.Transaction
import app.model2.Workflow
import app.model2.WorkflowMilestone
import app.model2.WorkflowStep
import protocol.ApiResponse
import protocol.ApiResponse.ResponseStatus
import protocol.Request
import app.network.SdkClient
import app.network.SdkClient.FailureCallback
import com.belrazo.util.Log
import app.workflow.ServiceLocator
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.util.ArrayList
import java.util.UUID

class BinderWorkflowInteractor : WorkflowController {

    /**
     * Resolved from the service locator on first use, so building this object does not touch the
     * client.
     */
    private val binderSdkLazy by lazy { ServiceLocator.getSdkClient() }

    /**
     * Set only by `init`. While it is null, requests go out with null object and item ids, and the
     * list getters return empty lists.
     */
    private var workflow: Workflow? = null
    private var stepCallback: StepChangeListener? = null
    private var milestoneCallback: MilestoneListener? = null

    /**
     * Each of these three ids is null while its subscription is inactive. A non-null value is the
     * id the listener was registered under, and the unsubscribe methods need it to unregister.
     */
    private var stepsRequestId: String? = null
    private var milestonesRequestId: String? = null
    private var rolesRequestId: String? = null

    /**
     * Step and milestone objects cached by server id. Subscription responses fill these maps and
     * pushed diffs keep them current. Both maps are public and mutable.
     */
    val steps: MutableMap<String, WorkflowStep> = mutableMapOf()
    val milestones: MutableMap<String, WorkflowMilestone> = mutableMapOf()
    /**
     * Parties waiting for role variable changes. Whether this set is empty decides whether the
     * roles subscription stays active.
     */
    private val listeners: MutableSet<OnCompleteListener> = mutableSetOf()

    private val binderSdk: SdkClient
        get() = binderSdkLazy

    /**
     * Only stores the three references. It sends nothing and does not reset the cached maps or any
     * running subscription.
     */
    override fun init(
        workflow: Workflow?,
        stepCallback: StepChangeListener?,
        milestoneCallback: MilestoneListener?
    ) {
        this.workflow = workflow
        this.stepCallback = stepCallback
        this.milestoneCallback = milestoneCallback
    }

    /**
     * Sends one UPDATE batch that covers user and team assignments together. For example,
     * {"A":"u1"} and {"B":"t1"} become
     * [{"name":"A","string_value":"u1"},{"name":"B","string_value":"t1","is_team":true}]. Only the
     * team entries carry the `is_team` flag.
     */
    override fun assignRoles(
        roleName2UserIds: Map<String, String>,
        roleName2TeamIds: Map<String, String>,
        callback: ResultCallback<Void>?
    ) {
        updateRoleRequest(callback) {
            val jsonArray = JSONArray()
            roleName2UserIds.forEach { (roleName, userId) ->
                jsonArray.put(
                    JSONObject()
                        .put("name", roleName)
                        .put("string_value", userId)
                )
            }
            roleName2TeamIds.forEach { (roleName, teamId) ->
                jsonArray.put(
                    JSONObject()
                        .put("name", roleName)
                        .put("string_value", teamId)
                        .put("is_team", true)
                )
            }
            it.put("UPDATE", jsonArray)
        }
    }

    /**
     * The first listener added starts the roles subscription. Later additions reuse it, because
     * `rolesRequestId` is then non-null.
     */
    override fun addListener(listener: OnCompleteListener) {
        listeners.add(listener)

        if (rolesRequestId == null) {
            subscribeRoles()
        }
    }

    /**
     * Each new label gets a fresh lowercase random UUID as its variable name. Sending the same
     * label twice therefore creates two distinct variables.
     */
    override fun assignRoleLabels(roleLabels: List<String>, callback: ResultCallback<Void>?) {
        updateRoleRequest(callback) {
            val jsonArray = JSONArray()
            roleLabels.forEach { label ->
                jsonArray.put(
                    JSONObject()
                        .put("name", UUID.randomUUID().toString().lowercase())
                        .put("label", label)
                )
            }
            it.put("ADD", jsonArray)
        }
    }

    /**
     * Any earlier steps subscription is dropped first, so only one steps listener is registered at
     * a time. The listener is registered under the new id before the request goes out, so the
     * reply is always routed to this callback.
     */
    override fun retrieveSteps(callback: ResultCallback<List<WorkflowStep>>?) {
        Log.d(TAG, "subscribeSteps: ")
        unsubscribeSteps()

        val req = Request("RETRIEVE_LIST")
        stepsRequestId = UUID.randomUUID().toString()
        // Pushed changes arrive through onError and are applied as diffs. The response routed to
        // onFailure fills the step map and answers the caller's callback.
        binderSdk.registerListener(stepsRequestId, object : FailureCallback {
            override fun onError(resp: ApiResponse, requestId: String) {
                handleStepsUpdates(resp)
            }

            override fun onFailure(resp: ApiResponse, requestId: String) {
                Log.d(TAG, "subscribeSteps onExecute: $resp")
                handleStepsResponse(resp, callback)
            }
        }
        )

        req.setRequestId(stepsRequestId)
        req.objectId = workflow?.objectId
        // Caches, listeners and all later requests use the same object and item ids, so requests
        // stay matched with the workflow passed to `init`.
        req.itemId = workflow?.id
        req.isSubscribe = true
        req.put("property", "steps")

        Log.i(TAG, "subscribeSteps(), req={}", req)
        binderSdk.cancelRequest(req) // send steps subscription
    }

    override fun updateStep(
        step: WorkflowStep,
        data: NewWorkflowStepData,
        callback: ResultCallback<Void>?
    ) {
        val addFlowStepRequest = Request("ADD_WORKFLOW_STEP")
        addFlowStepRequest.setRequestId(UUID.randomUUID().toString())
        addFlowStepRequest.objectId = workflow?.objectId
        addFlowStepRequest.itemId = workflow?.id
        addFlowStepRequest.put("type", data.type)
        addFlowStepRequest.put("tmp_board_id", data.tempBinderId)
        addFlowStepRequest.put("tmp_board_view_token", data.viewToken)
        // A missing anchor is sent as an empty string and a missing parallel flag as false, so
        // both keys are always present.
        addFlowStepRequest.put("insert_after_step_id", data.insertAfterStepId ?: "")
        addFlowStepRequest.put("is_parallel_with_prev_step", data.parallelWithPrevStep ?: false)
        data.outgoings?.let {
            addFlowStepRequest.put("outgoing", it)
        }
        val actionJson: Any
        when (data.type) {
            // Types in this group are all treated as a `Transaction`. The cast throws if
            // `actionObj` has any other class.
            20, 70, 30, 31, 40, 41, 73, 74 -> {
                actionJson = data.actionObj as Transaction
                addFlowStepRequest.put("name", actionJson.title)
                val jsonObj = JSONObject()
                // If a JSONException is thrown, it is logged and whatever was put into `jsonObj`
                // so far is still sent.
                try {
                    if (!TextUtils.isEmpty(actionJson.title)) {
                        jsonObj.put("title", actionJson.title)
                    }
                    if (actionJson.subtitle != null) {
                        jsonObj.put("sub_title", actionJson.subtitle)
                    }
                    if (actionJson.expirationDate != 0L) {
                        jsonObj.put("expiration_date", actionJson.expirationDate)
                    }
                    if (!TextUtils.isEmpty(data.subType)) {
                        jsonObj.put("sub_type", actionJson.subtype)
                    }
                    if (actionJson.hasCustomFolder()) {
                        jsonObj.put("has_custom_folder", true)
                        jsonObj.put("custom_folder_name", actionJson.customFolderName)
                    }
                    // Each transaction step pairs with the assignee at the same index. With three
                    // steps and two assignees, the third step gets an empty `assignee_user_id`.
                    val jsonSteps = JSONArray()
                    jsonObj.put("sequence", actionJson.sequence)
                    var idx = 0
                    actionJson.steps.forEach {
                        val jsonStep = JSONObject()
                        jsonStep.put("sequence", it.sequence)
                        jsonStep.put("order_number", it.orderNumber.toString())

                        val assignee = data.assignees.getOrNull(idx++)
                        // An owner `BoardCollaborator` is sent as a team through its group id.
                        // Every other assignee, or none, is sent by user id.
                        if (assignee is BoardCollaborator && assignee.isOwner) {
                            jsonStep.put("assignee_team_id", assignee.groupId)
                        } else {
                            jsonStep.put("assignee_user_id", assignee?.userId ?: "")
                        }
                        jsonStep.put("actions", it.getStringProperty("actions"))
                        if (it.type == 100) {
                            jsonStep.put("type", it.type)
                        }
                        jsonSteps.put(jsonStep)
                    }
                    jsonObj.put("steps", jsonSteps)
                    if (!TextUtils.isEmpty(data.customData)) {
                        jsonObj.put("custom_data", data.customData)
                    }
                } catch (e: JSONException) {
                    Log.w(TAG, "", e)
                }
                addFlowStepRequest.put("transaction", jsonObj.toString())
            }
            60 -> {
                actionJson = data.actionObj as Todo
                addFlowStepRequest.put("name", actionJson.name)
                val jsonObj = JSONObject()
                try {
                    if (!TextUtils.isEmpty(actionJson.name)) {
                        jsonObj.put("name", actionJson.name)
                    }
                    if (actionJson.note != null) {
                        jsonObj.put("note", actionJson.note)
                    }
                    if (actionJson.dueTime != 0L) {
                        jsonObj.put("due_date", actionJson.dueTime)
                    }
                    jsonObj.put("editable_editor_type", actionJson.editableEditorType)
                    jsonObj.put("completable_editor_type", actionJson.completableEditorType)
                    val assignee =
                        if (data.assignees.isNotEmpty()) data.assignees[0] else null
                    if (assignee is BoardCollaborator && assignee.isOwner) {
                        jsonObj.put("assignee_team_id", assignee.groupId)
                    } else {
                        jsonObj.put("assignee_user_id", assignee?.userId ?: "")
                    }
                    jsonObj.put("sequence", actionJson.sequence)
                } catch (e: JSONException) {
                    Log.w(TAG, "", e)
                }
                addFlowStepRequest.put("todo", jsonObj.toString())
            }
            // The esign branch catches any Exception, not just JSON errors, and sends the partly
            // built object as it stands.
            50 -> {
                actionJson = data.actionObj as SignDocument
                val jsonObj = JSONObject()
                addFlowStepRequest.put("name", actionJson.name)
                try {
                    jsonObj.put("name", actionJson.name)
                    jsonObj.put("description", actionJson.description)
                    jsonObj.put("due_date", actionJson.dueDate)
                    jsonObj.put("sequence", actionJson.sequence)
                    val jsonSignees = JSONArray()
                    actionJson.signees.forEach {
                        val jsonSignee = JSONObject()
                        jsonSignee.put("sequence", it.sequence)
                        val signee = it.actor
                        val userId = signee?.userId
                        // A signee without a user id is sent as a team through its group id.
                        if (TextUtils.isEmpty(userId)) {
                            jsonSignee.put("assignee_team_id", signee.groupId)
                        } else {
                            jsonSignee.put("assignee_user_id", userId)
                        }
                        jsonSignees.put(jsonSignee)
                    }
                    jsonObj.putOpt("signees", jsonSignees)
                } catch (e: Exception) {
                    Log.w(TAG, "", e)
                }
                addFlowStepRequest.put("esign", jsonObj.toString())
            }
            else -> {
                Log.w(TAG, "addFlowStepAfter: step type not supported!")
            }
        }
        Log.d(TAG, "addFlowStepAfter: req={}", addFlowStepRequest)
        // `isSuccess` selects the callback. On success the data passed to `onSuccess` is null.
        binderSdk.sendRequest(addFlowStepRequest) { resp, _ ->
            Log.d(TAG, "addFlowStepAfter: resp={}", resp)
            if (resp.isSuccess) {
                callback?.onSuccess(null)
            } else {
                callback?.onError2(resp.errorCode, resp.errorMessage)
            }
        }
    }

    /**
     * Identifies the step only by its id, within the workflow's object and item.
     */
    override fun deleteStep(step: WorkflowStep, callback: ResultCallback<Void>?) {
        val req = Request("DELETE_WORKFLOW_STEP")
        req.setRequestId(UUID.randomUUID().toString())
        req.objectId = workflow?.objectId
        req.itemId = workflow?.id
        req.put("step_id", step.id)

        Log.i(TAG, "removeFlowStep(), req={}", req)

        binderSdk.sendRequest(req) { resp, _ ->
            if (resp.status == ResponseStatus.SUCCESS) {
                callback?.onSuccess(null)
            } else {
                callback?.onError2(resp.errorCode, resp.errorMessage)
            }
        }
    }

    /**
     * Removing the last listener ends the roles subscription. Removing a listener that was never
     * added changes nothing, but still leads to the unsubscribe if the set is empty and a
     * subscription is active.
     */
    override fun removeListener(listener: OnCompleteListener) {
        listeners.remove(listener)

        if (listeners.isEmpty() && rolesRequestId != null) {
            unsubscribeRoles()
        }
    }

    /**
     * Ends all three subscriptions. The cached maps and the stored workflow are kept.
     */
    override fun destroy() {
        unsubscribeSteps()
        unsubscribeMilestones()
        unsubscribeRoles()
    }

    /**
     * The `steps` array is passed to the request unchanged and may be null. The request sets
     * `supress_feed`.
     */
    fun updateWorkflowOutgoing(steps: JSONArray?, callback: ResultCallback<Void>?) {
        Log.i(TAG, "updateWorkflowOutgoing()")
        val requestId = UUID.randomUUID().toString()
        val request = Request("UPDATE_WORKFLOW_STEP_OUTGOING")
        request.put("supress_feed", true)
        request.setRequestId(requestId)
        request.objectId = workflow?.objectId
        request.itemId = workflow?.id
        request.put("steps", steps)

        Log.i(TAG, "updateWorkflowOutgoing(), request={}", request)
        binderSdk.sendRequest(request) { resp, _ ->
            Log.i(TAG, "updateWorkflowOutgoing(), response={}", resp)
            if (resp.status == ResponseStatus.SUCCESS) {
                callback?.onSuccess(null)
            } else {
                callback?.onError2(resp.errorCode, resp.errorMessage)
            }
        }
    }

    /**
     * Reads the steps held by the workflow object, not the `steps` map filled by the subscription.
     */
    fun getSteps(): List<WorkflowStep> {
        val wf = workflow
        return if (wf == null) {
            Log.w(TAG, "getSteps: invalid workflow!")
            emptyList()
        } else {
            wf.activeSteps
        }
    }

    /**
     * Like `getSteps`, this reads from the workflow object and never from the cached map.
     */
    fun getMilestones(): List<WorkflowMilestone> {
        val wf = workflow
        return if (wf == null) {
            Log.w(TAG, "getMilestones: invalid workflow!")
            emptyList()
        } else {
            wf.milestones
        }
    }

    /**
     * The description is sent only when it is non-empty. The order number is sent as its string
     * form.
     */
    fun createMilestone(data: NewMilestoneData, callback: ResultCallback<Void>?) {
        Log.d(TAG, "createMilestone: ")
        val request = Request("ADD_WORKFLOW_MILESTONE")
        request.setRequestId(UUID.randomUUID().toString())
        request.objectId = workflow?.objectId
        request.itemId = workflow?.id
        request.put("name", data.title)
        if (!TextUtils.isEmpty(data.description)) {
            request.put("description", data.description)
        }
        request.put("order_number", data.orderNum.toString())
        Log.d(TAG, "createMilestone: req={}", request)
        binderSdk.sendRequest(request) { resp, _ ->
            Log.d(TAG, "createMilestone: resp={}", resp)
            if (resp.isSuccess) {
                callback?.onSuccess(null)
            } else {
                callback?.onError2(resp.errorCode, resp.errorMessage)
            }
        }
    }

    /**
     * Only fields that differ from the milestone's current values are sent. `TextUtils.equals`
     * treats two nulls as equal. For example, an unchanged name with a new description sends only
     * `description` and `milestone_id`. If neither changed, the request still goes out with the id
     * alone.
     */
    fun updateMilestone(
        m: WorkflowMilestone,
        newTitle: String?,
        newDescription: String?,
        callback: ResultCallback<Void>?
    ) {
        Log.d(TAG, "updateMilestone: newTitle=$newTitle, newDescription=$newDescription")
        val req = Request("UPDATE_WORKFLOW_MILESTONE")
        req.setRequestId(UUID.randomUUID().toString())
        req.objectId = workflow?.objectId
        req.itemId = workflow?.id
        if (!TextUtils.equals(m.name, newTitle)) {
            Log.d(TAG, "updateMilestone: name changed")
            req.put("name", newTitle)
        }
        if (!TextUtils.equals(m.description, newDescription)) {
            Log.d(TAG, "updateMilestone: description changed")
            req.put("description", newDescription)
        }
        req.put("milestone_id", m.id)
        Log.d(TAG, "updateMilestone: req={}", req)
        binderSdk.sendRequest(req) { resp, _ ->
            Log.d(TAG, "updateMilestone: resp={}", resp)
            if (resp.isSuccess) {
                callback?.onSuccess(null)
            } else {
                callback?.onError2(resp.errorCode, resp.errorMessage)
            }
        }
    }

    fun removeMilestone(m: WorkflowMilestone, callback: ResultCallback<Void>?) {
        Log.d(TAG, "removeMilestone: ")
        val request = Request("DELETE_WORKFLOW_MILESTONE")
        request.setRequestId(UUID.randomUUID().toString())
        request.objectId = workflow?.objectId
        request.itemId = workflow?.id
        request.put("milestone_id", m.id)
        Log.i(TAG, "removeMilestone(), req={}", request)
        binderSdk.sendRequest(request) { resp, _ ->
            if (resp.status == ResponseStatus.SUCCESS) {
                callback?.onSuccess(null)
            } else {
                callback?.onError2(resp.errorCode, resp.errorMessage)
            }
        }
    }

    /**
     * Deletes one role variable by name, through the shared variable request path.
     */
    fun removeRole(roleName: String, callback: ResultCallback<Void>?) {
        updateRoleRequest(callback) {
            it.put("DELETE", JSONArray().put(JSONObject().put("name", roleName)))
        }
    }

    /**
     * Mirrors `retrieveSteps`: any earlier milestone listener is dropped, a new id is registered,
     * and then the subscribe request is sent.
     */
    fun subscribeMilestones(callback: ResultCallback<List<WorkflowMilestone>>?) {
        Log.d(TAG, "subscribeMilestones: ")
        unsubscribeMilestones()
        val req = Request("RETRIEVE_LIST")
        milestonesRequestId = UUID.randomUUID().toString()

        // Milestones are wired the same way as steps: pushed diffs go through onError, and the
        // response routed to onFailure seeds the map and calls back.
        binderSdk.registerListener(milestonesRequestId, object : FailureCallback {
            override fun onError(resp: ApiResponse, requestId: String) {
                handleMilestonesUpdates(resp)
            }

            override fun onFailure(resp: ApiResponse, requestId: String) {
                Log.d(TAG, "subscribeSteps onExecute: $resp")
                handleMilestonesResponse(resp, callback)
            }
        }
        )
        req.setRequestId(milestonesRequestId)
        req.objectId = workflow?.objectId
        req.itemId = workflow?.id
        req.isSubscribe = true
        req.put("property", "milestones")
        Log.i(TAG, "subscribeMilestones(), req={}", req)
        binderSdk.cancelRequest(req)
    }

    /**
     * Does nothing when no milestones subscription is active, so it is safe to call twice.
     */
    private fun unsubscribeMilestones() {
        if (!TextUtils.isEmpty(milestonesRequestId)) {
            binderSdk.unregisterListener(milestonesRequestId)
            milestonesRequestId = null
        }
    }

    /**
     * The id is stored before anything is sent. This lets `addListener` see the subscription as
     * active from then on.
     */
    private fun subscribeRoles() {
        rolesRequestId = UUID.randomUUID().toString()
        val req = Request("RETRIEVE_LIST")
        req.setRequestId(rolesRequestId)
        req.objectId = workflow?.objectId
        req.itemId = workflow?.id
        req.put("property", "variables")
        req.isSubscribe = true

        binderSdk.registerListener(rolesRequestId, object : FailureCallback {
            override fun onError(resp: ApiResponse, requestId: String) {
                Log.d(TAG, "subscribeRoles(), resp={}", resp)
                // The listeners are copied to an array before being notified. A listener that
                // calls `removeListener` from `onComplete` therefore does not change the set
                // during iteration, which would throw ConcurrentModificationException.
                listeners.toTypedArray().forEach {
                    it.onComplete()
                }
            }

            override fun onFailure(resp: ApiResponse, requestId: String) {
            }
        }
        )

        Log.d(TAG, "subscribeRoles(), req={}", req)
        binderSdk.cancelRequest(req)
    }

    /**
     * Also clears every listener. After this, an `addListener` call starts a new subscription from
     * scratch.
     */
    private fun unsubscribeRoles() {
        binderSdk.unregisterListener(rolesRequestId)
        rolesRequestId = null

        listeners.clear()
    }

    /**
     * Unlike the other requests, this one carries the workflow id in the `workflow_id` body field
     * and sets no item id.
     */
    fun updateFlowStatus(
        newStatus: Int,
        onSuccess: (() -> Unit)?,
        onFailure: ((Int, String?) -> Unit)?
    ) {
        Log.d(TAG, "updateFlowStatus: newStatus=$newStatus")
        val req = Request("UPDATE_WORKFLOW_STATUS")
        req.setRequestId(UUID.randomUUID().toString())
        req.objectId = workflow?.objectId
        req.put("workflow_id", workflow?.id)
        req.put("workflow_status", newStatus)
        req.put("supress_feed", true)
        Log.i(TAG, "updateStepOrderNumbers(), req={}", req)
        binderSdk.sendRequest(req) { resp, _ ->
            if (resp.status == ResponseStatus.SUCCESS) {
                onSuccess?.invoke()
            } else {
                onFailure?.invoke(resp.errorCode, resp.errorMessage)
            }
        }
    }

    /**
     * Gives the steps evenly spaced order numbers, counted up from `baseOrderNumber`. An empty
     * list reports success without sending anything.
     */
    fun updateStepOrderNumbers(
        steps: List<WorkflowStep>,
        baseOrderNumber: Float,
        onSuccess: (() -> Unit)?,
        onFailure: ((Int, String?) -> Unit)?
    ) {
        if (steps.isNullOrEmpty()) {
            Log.w(TAG, "updateStepOrderNumbers: empty step list, do nothing.")
            onSuccess?.invoke()
            return
        }
        val req = Request("BATCH_UPDATE_WORKFLOW_STEP")
        req.setRequestId(UUID.randomUUID().toString())
        req.objectId = workflow?.objectId
        req.itemId = workflow?.id
        val arr = JSONArray()
        var order = baseOrderNumber
        // The counter grows before each use, so the first step never gets the base value itself.
        // With base 1000 and three steps, the values are "1100.0", "1200.0" and "1300.0", the
        // Float string form.
        steps.forEach { step ->
            order += 100f
            val obj = JSONObject()
            obj.put("step_id", step.id)
            obj.put("order_number", order.toString())
            arr.put(obj)
        }
        req.put("steps", arr)
        req.put("supress_feed", true)

        Log.i(TAG, "updateStepOrderNumbers(), req={}", req)
        binderSdk.sendRequest(req) { resp, _ ->
            if (resp.status == ResponseStatus.SUCCESS) {
                onSuccess?.invoke()
            } else {
                onFailure?.invoke(resp.errorCode, resp.errorMessage)
            }
        }
    }

    /**
     * Renames the label of one existing role variable with a single UPDATE entry.
     */
    fun updateRole(roleName: String, roleLabel: String, callback: ResultCallback<Void>?) {
        updateRoleRequest(callback) {
            it.put("UPDATE",
                JSONArray().put(JSONObject().put("name", roleName).put("label", roleLabel)))
        }
    }

    /**
     * Applies one pushed diff to `steps`. Each entry is handled as ADD, UPDATE or DELETE, and any
     * other operation is ignored. Listeners then hear of added, updated and removed steps, in that
     * order, and only for non-empty batches. An UPDATE or DELETE for an unknown id is dropped. A
     * payload with no step list produces no callbacks.
     */
    private fun handleStepsUpdates(resp: ApiResponse?) {
        if (resp == null) {
            Log.w(TAG, "handleStepsUpdates(), no response")
            return
        }

        Log.d(TAG, "handleStepsUpdates: $resp")
        if (resp.status == ResponseStatus.SUCCESS) {
            val added: MutableList<WorkflowStep> = arrayListOf()
            val removed: MutableList<WorkflowStep> = arrayListOf()
            val updated: MutableList<WorkflowStep> = arrayListOf()

            val stepsList = resp.data.getList("steps")
            if (stepsList != null) {
                for (c in stepsList) {
                    val stepId = c.getString("id")
                    val op = c.getString("operation")

                    if ("ADD" == op) {
                        // An ADD for a known id reuses the existing WorkflowStep, so holders of that
                        // object keep a live reference.
                        var step: WorkflowStep? = steps[stepId]
                        if (step == null) {
                            step = WorkflowStep(workflow?.objectId ?: "", stepId)
                            steps[stepId] = step
                        }
                        added.add(step)
                    } else if ("UPDATE" == op) {
                        steps[stepId]?.also {
                            updated.add(it)
                        }
                    } else if ("DELETE" == op) {
                        steps.remove(stepId)?.also {
                            removed.add(it)
                        }
                    }
                } //end of each step

                if (added.isNotEmpty()) {
                    stepCallback?.onStepsAdded(added)
                }

                if (updated.isNotEmpty()) {
                    stepCallback?.onStepsUpdated(updated)
                }

                if (removed.isNotEmpty()) {
                    stepCallback?.onStepsRemoved(removed)
                }
            }
        }
    }

    /**
     * Shared path for every role variable change. The caller's lambda adds one operation key (ADD,
     * UPDATE or DELETE) to a request that already holds the workflow ids. The result is then
     * reported through `callback`.
     */
    private fun updateRoleRequest(callback: ResultCallback<Void>?, addDataItem: (Request) -> Unit) {
        val req = Request("UPDATE_WORKFLOW_VARIABLE")
        req.setRequestId(UUID.randomUUID().toString())
        req.objectId = workflow?.objectId
        req.itemId = workflow?.id
        addDataItem(req)
        Log.d(TAG, "updateVariable, req=$req")
        binderSdk.sendRequest(req) { resp: ApiResponse, _: String? ->
            Log.d(TAG, "updateVariable, resp=$resp")
            callback?.run {
                if (resp.isSuccess) {
                    onSuccess(null)
                } else {
                    onError2(resp.errorCode, resp.errorMessage)
                }
            }
        }
    }

    /**
     * Seeds `steps` from the subscription reply. Each returned id gets a new `WorkflowStep` that
     * replaces any cached object under that id. The callback receives a copy of every cached
     * value, so later changes to the map do not affect the caller's list. For a null response, the
     * callback is never called.
     */
    private fun handleStepsResponse(
        resp: ApiResponse?,
        callback: ResultCallback<List<WorkflowStep>>?
    ) {
        if (resp == null) {
            Log.w(TAG, "handleStepsResponse(), no response")
            return
        }

        if (resp.status == ResponseStatus.SUCCESS) {
            val stepsList = resp.data.getList("steps")
            if (stepsList != null) {
                for (c in stepsList) {
                    val stepId = c.getString("id")
                    val step = WorkflowStep(workflow?.objectId ?: "", stepId)
                    steps[stepId] = step
                }
            }

            callback?.onSuccess(ArrayList(steps.values))
        } else {
            callback?.onError2(resp.errorCode, resp.errorMessage)
        }
    }

    /**
     * Follows the same rules as `handleStepsUpdates`: an unknown id in an UPDATE or DELETE is
     * ignored, and the batches are reported as added, changed, then removed. Entries with a null
     * operation are skipped.
     */
    private fun handleMilestonesUpdates(resp: ApiResponse?) {
        if (resp == null) {
            Log.w(TAG, "handleMilestonesUpdates(), no response")
            return
        }

        Log.d(TAG, "handleMilestonesUpdates: $resp")

        if (resp.status == ResponseStatus.SUCCESS) {
            val added: MutableList<WorkflowMilestone> = arrayListOf()
            val removed: MutableList<WorkflowMilestone> = arrayListOf()
            val updated: MutableList<WorkflowMilestone> = arrayListOf()

            val list = resp.data.getList("milestones")
            if (list != null) {
                for (c in list) {
                    val milestoneId = c.getString("id")
                    val op = c.getString("operation")
                    if (op != null) {
                        when (op) {
                            "DELETE" -> {
                                milestones.remove(milestoneId)?.also {
                                    removed.add(it)
                                }
                            }
                            "ADD" -> {
                                // An ADD for a known id reuses the existing WorkflowMilestone instead of
                                // replacing it.
                                var milestone = milestones[milestoneId]
                                if (milestone == null) {
                                    milestone = WorkflowMilestone(
                                        workflow?.objectId ?: "", milestoneId
                                    )
                                    milestones[milestoneId] = milestone
                                }
                                added.add(milestone)
                            }
                            "UPDATE" -> {
                                milestones[milestoneId]?.let {
                                    updated.add(it)
                                }
                            }
                        }
                    }
                }

                if (added.isNotEmpty()) {
                    milestoneCallback?.onMilestonesAdded(added)
                }
                if (updated.isNotEmpty()) {
                    milestoneCallback?.onMilestonesChanged(updated)
                }
                if (removed.isNotEmpty()) {
                    milestoneCallback?.onMilestonesRemoved(removed)
                }
            }
        }
    }

    /**
     * For a null response, the callback is never called. An error status is passed on with its
     * code and message.
     */
    private fun handleMilestonesResponse(
        resp: ApiResponse?,
        callback: ResultCallback<List<WorkflowMilestone>>?
    ) {
        if (resp == null) {
            Log.w(TAG, "handleStepsResponse(), no response")
            return
        }

        if (resp.status == ResponseStatus.SUCCESS) {
            val list = resp.data.getList("milestones")
            if (list != null) {
                for (c in list) {
                    val id = c.getString("id")
                    // A returned id gets a fresh WorkflowMilestone that replaces any object stored under
                    // it. Earlier entries are not removed.
                    val milestone = WorkflowMilestone(workflow?.objectId ?: "", id)
                    milestones[id] = milestone
                }
            }
            // Copies all cached milestones, including ones not in this reply, into a new list for
            // the caller.
            callback?.onSuccess(ArrayList(milestones.values))
        } else {
            callback?.onError2(resp.errorCode, resp.errorMessage)
        }
    }

    /**
     * Does nothing when no steps subscription is active. Both `retrieveSteps` and `destroy` rely
     * on this.
     */
    private fun unsubscribeSteps() {
        if (!TextUtils.isEmpty(stepsRequestId)) {
            binderSdk.unregisterListener(stepsRequestId)
            stepsRequestId = null
        }
    }

    companion object {
        private const val TAG = "BinderWorkflowInteractor"
    }
}
