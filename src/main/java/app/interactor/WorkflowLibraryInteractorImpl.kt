/*
 * Fetches workflow templates from the server and starts flows from them. Each listing wraps the
 * callback-style sendRequest in suspendCancellableCoroutine as a suspend function.
 * retrieveTemplates and retrieveFolderTemplates run those on MainScope and report to a
 * ResultCallback, with TemplatesException failures routed through the onError handler. Each
 * successful listing replaces the contents of its cache map, and the getters return those same
 * maps without copying. useTemplate builds a USE_WORKFLOW_TEMPLATE request from CreateFlowData and
 * hands the reply to handleUseTemplateResult.
 */
package app.interactor

import android.text.TextUtils
import app.model2.Board
import app.model2.BoardCollaborator
import app.model2.Team
import app.model2.User
import app.model2.UserBinder
import app.network.SdkClient
import app.workflow.ServiceLocator
import com.belrazo.util.Log
import java.util.UUID
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import org.json.JSONArray
import org.json.JSONObject
import protocol.ApiResponse
import protocol.Request

class WorkflowLibraryInteractorImpl {
    /**
     * Keyed by each template's id in the order of the latest successful RETRIEVE_LIST reply; it is
     * cleared and refilled on every such reply.
     */
    private val userTemplates = linkedMapOf<String, UserBinder>() // <BoardId, UserBinder>
    /**
     * Filled from LIST_WORKFLOW_TEMPLATES replies, including folder listings, so after
     * retrieveFolderTemplates it holds only that folder's templates.
     */
    private val orgTemplates = linkedMapOf<String, UserBinder>() // <BoardId, UserBinder>

    /**
     * Resolved from ServiceLocator on first use rather than when the interactor is built.
     */
    private val binderSdk by lazy {
        ServiceLocator.getSdkClient()
    }

    fun getUserTemplates(): Map<String, UserBinder> = userTemplates
    fun getOrgTemplates(): Map<String, UserBinder> = orgTemplates

    /**
     * On SUCCESS it passes the new board_id to onSuccess, and on ERROR it passes the code and
     * message to onError2. For any other status it calls neither, and message is not read.
     */
    private fun handleUseTemplateResult(callback: ResultCallback<String>?, response: ApiResponse, message: String?) {
        when (response.status) {
            ApiResponse.ResponseStatus.SUCCESS -> {
                Log.d(TAG, "useTemplate: success")
                // An empty board_id in a successful reply is turned into error 404, so callers
                // never get an empty id through onSuccess.
                val Id = response.data.getString("board_id")
                if (!TextUtils.isEmpty(Id)) {
                    callback?.onSuccess(Id)
                } else {
                    callback?.onError2(404, "empty board id")
                }
            }
            ApiResponse.ResponseStatus.ERROR -> {
                Log.e(TAG, "useTemplate: errorCode=${response.errorCode}, message=${response.errorMessage}")
                callback?.onError2(response.errorCode, response.errorMessage)

                // For 413 the callback has already heard the error; a board_id still present in
                // the data is then deleted, and that outcome only reaches the log through
                // DeleteBinderCallback.
                if (response.errorCode == 413) {
                    response.data?.let {
                        val boardId = it.getString("board_id")
                        Log.d(TAG, "useTemplate: boardId=$boardId")
                        if (!TextUtils.isEmpty(boardId)) {
                            UserBindersInteractorImpl().deleteBinderById(boardId, DeleteBinderCallback())
                        }
                    }
                }
            }
            else -> {}
        }
    }

    fun retrieveFolderTemplates(folder: UserBinder?, callback: ResultCallback<List<UserBinder>>?) {
        Log.d(TAG, "retrieveTemplates: ")

        // Failures from the listing reach the callback through the onError handler, so onSuccess
        // runs only after the listing has resumed with a list.
        MainScope().launch(onError(callback)) {
            val orgTemplates = retrieveOrgTemplates(folder)
            callback?.onSuccess(orgTemplates)
        }
    }

    /**
     * Suspends until the reply arrives, then resumes with the cached templates as a list or throws
     * TemplatesException on ERROR.
     */
    suspend fun retrieveOrgTemplates(folder: UserBinder? = null): List<UserBinder> {
        return suspendCancellableCoroutine { continuation ->
            val userId = MyProfileInteractorImpl.getInstance().currentUser.userId
            val req = Request("LIST_WORKFLOW_TEMPLATES").apply {
                requestId = UUID.randomUUID().toString()

                this.objectId = userId

                // With no folder, no parent_folder_board_id is sent.
                folder?.let {
                    put("parent_folder_board_id", it.boardId)
                }
            }

            Log.d(TAG, "retrieveOrgTemplates, req={}", req)
            binderSdk.sendRequest(req, object : SdkClient.ErrorCallback {
                override fun onError(response: ApiResponse, s: String?) {
                    if (response.status == ApiResponse.ResponseStatus.SUCCESS) {

                        // The cache is cleared before refilling, so templates missing from this
                        // reply drop out of orgTemplates.
                        orgTemplates.clear()
                        // If the reply has no data, the cache stays empty and the caller gets an
                        // empty list.
                        response.data?.let {
                            it.getList("workflow_templates").forEach { item ->
                                val Id = item.getString("id")
                                // A repeated id keeps its first entry, so ids a, b, a yield two
                                // templates, a then b.
                                if (orgTemplates[Id] == null) {
                                    orgTemplates[Id] = UserBinder(userId, Id)
                                }
                            }
                            // The caller gets a copy of the values, so later refreshes of the map
                            // don't change the list it holds.
                            continuation.resume(orgTemplates.values.toList(), null)
                        } ?: continuation.resume(emptyList(), null)
                    } else if (response.status == ApiResponse.ResponseStatus.ERROR) {
                        // The exception ends the coroutine and is caught by the onError handler of
                        // the launching scope.
                        continuation.resumeWithException(TemplatesException(response.errorCode, response.errorMessage))
                    }
                }
            })
        }
    }

    fun retrieveTemplates(callback: ResultCallback<List<UserBinder>>?) {
        Log.d(TAG, "retrieveTemplates: ")

        // The two listings run one after the other, and if the user listing throws, the org
        // listing is never sent.
        MainScope().launch(onError(callback)) {
            val userTemplates = retrieveUserTemplates()
            val orgTemplates = retrieveOrgTemplates()

            // User templates come first, then org templates, and an id found in both appears
            // twice.
            callback?.onSuccess(userTemplates + orgTemplates)
        }
    }

    suspend fun retrieveUserTemplates(): List<UserBinder> {
        return suspendCancellableCoroutine { continuation ->
            val userId = MyProfileInteractorImpl.getInstance().currentUser.userId
            val req = Request("RETRIEVE_LIST").apply {
                requestId = UUID.randomUUID().toString()

                this.objectId = userId
                put("property", "workflow_templates")
            }

            Log.d(TAG, "retrieveUserTemplates, req={}", req)
            binderSdk.sendRequest(req, object : SdkClient.ErrorCallback {
                override fun onError(response: ApiResponse, s: String?) {
                    if (response.status == ApiResponse.ResponseStatus.SUCCESS) {

                        // The steps match retrieveOrgTemplates: clear, keep the first of each
                        // repeated id, and reply with a copy or an empty list.
                        userTemplates.clear()
                        response.data?.let {
                            it.getList("workflow_templates").forEach { item ->
                                val Id = item.getString("id")
                                if (userTemplates[Id] == null) {
                                    userTemplates[Id] = UserBinder(userId, Id)
                                }
                            }
                            continuation.resume(userTemplates.values.toList(), null)
                        } ?: continuation.resume(emptyList(), null)
                    } else if (response.status == ApiResponse.ResponseStatus.ERROR) {
                        continuation.resumeWithException(TemplatesException(response.errorCode, response.errorMessage))
                    }
                }
            })
        }
    }

    /**
     * Only the callback hears the result, as the new board id or an error code.
     */
    fun useTemplate(data: CreateFlowData, callback: ResultCallback<String>?) {
        Log.d(TAG, "useTemplate: data=$data")
        val req = Request("USE_WORKFLOW_TEMPLATE").apply {
            requestId = UUID.randomUUID().toString()

            objectId = MyProfileInteractorImpl.getInstance().currentUser.userId

            // Empty optional strings are left out of the request rather than sent as blank values.
            if (!TextUtils.isEmpty(data.templateId)) {
                put("template_board_id", data.templateId)
            }

            if (!TextUtils.isEmpty(data.topic)) {
                put("name", data.topic)
            }

            if (!TextUtils.isEmpty(data.templateViewToken)) {
                put("viewtoken", data.templateViewToken)
            }

            if (!TextUtils.isEmpty(data.description)) {
                put("description", data.description)
            }

            put("save_as_temp_board", data.isTemp)

            // A negative value leaves archive_after out, while 0 is sent: -1 omits the key and 0
            // sends "archive_after": 0.
            if (data.timeForArchiveAfterCompleted >= 0)
                put("archive_after", data.timeForArchiveAfterCompleted)

            // targetBoard exists only when a blank workspace id is given, and only its users are
            // checked below.
            val targetBoard = if (!TextUtils.isEmpty(data.blankWorkspaceId)) {
                Board(data.blankWorkspaceId).apply {
                    put("target_board_id", data.blankWorkspaceId)
                }
            } else
                null

            // A sequence of 0 means no existing flow, so target_workflow_sequence is omitted.
            if (data.existingFlowSequence != 0L) {
                put("target_workflow_sequence", data.existingFlowSequence)
            }

            put("no_owner", data.noOwner)
            put("welcome_msg", data.welcomeMessage.trim())
            put("copy_board_thumbnail", data.copyBoardThumbnail)
            put("copy_board_banner", data.copyBoardBanner)
            val variables = JSONArray().apply {
                // When assignedRoles is non-empty, data.variables is ignored; variables2 and the
                // automation role email variables are appended in either case.
                if (data.assignedRoles.isNotEmpty()) {
                    val users: Iterable<BoardCollaborator>? = targetBoard?.users
                    data.assignedRoles.forEach {
                        put(JSONObject().apply {
                            put("variable_name", it.key)
                            val e = it.value
                            // A value that is neither User nor Team produces an entry with only
                            // variable_name.
                            when (e) {
                                is User -> {
                                    put("variable_value", e.userId)
                                    val collaborator = users?.find { u ->
                                        u.userId == e.userId
                                    }
                                    // This is true only when the user is already among
                                    // targetBoard's users; with no blank workspace, users is null
                                    // and it is false.
                                    put("no_auto_invite_role_user", collaborator != null)
                                }
                                is Team -> {
                                    put("variable_value", e.teamId)
                                    put("variable_is_team", true)
                                }
                            }
                        })
                    }
                } else if (data.variables.isNotEmpty()) {
                    data.variables.forEach {
                        put(JSONObject().apply {
                            put("variable_name", it.key)
                            put("variable_value", it.value)
                        })
                    }
                }

                data.variables2?.let {
                    if (it.isNotEmpty()) {
                        it.forEach {
                            put(JSONObject().apply {
                                put("variable_name", it.name)
                                put("variable_type", it.type)
                                put("variable_value", it.string_value)
                            })
                        }
                    }
                }

                data.automationRoleEmailVariables?.let {
                    if (it.isNotEmpty()) {
                        it.forEach {
                            put(JSONObject().apply {
                                put("variable_name", it.name)
                                put("variable_type", it.type)
                                put("variable_value", it.string_value)
                            })
                        }
                    }
                }
            }

            // variables is sent only when at least one entry was added.
            if (variables.length() > 0)
                put("variables", variables)

            // Viewer user ids and viewer team ids are each sent only when non-empty.
            data.addedViewers?.let {
                if (!it.userIds.isNullOrEmpty()) {
                    put("viewers", it.userIds)
                }

                if (!it.teamIds.isNullOrEmpty()) {
                    put("viewer_teams", it.teamIds)
                }
            }
        }

        Log.d(TAG, "useTemplate: req=$req")
        binderSdk.sendRequest(req) { response, message ->
            handleUseTemplateResult(callback, response, message)
        }
    }

    /** A failed listing, as its callback hears it. */
    private class TemplatesException(val code: Int, message: String?) : Exception(message)

    /** Tells the callback of a listing that failed (a TemplatesException). */
    private fun onError(callback: ResultCallback<List<UserBinder>>?) = CoroutineExceptionHandler { _, e ->
        if (e !is TemplatesException) throw e
        /**
         * Any exception other than TemplatesException is rethrown from the handler, so the
         * callback hears only listing failures, with the reply's errorCode and errorMessage.
         */
        callback?.onError2(e.code, e.message)
    }

    companion object {
        private const val TAG = "WorkflowLibraryInteractor"
    }
}
