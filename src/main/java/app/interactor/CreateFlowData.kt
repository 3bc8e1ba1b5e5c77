package app.interactor

import app.model2.Entity
import app.request.ChatSearchRequest

/**
 * Inputs for creating a flow from a template. Only templateId and topic are required; every other
 * field defaults to empty, null, false or zero.
 */
data class CreateFlowData(
    val templateId: String,
    val topic: String,
    val welcomeMessage: String = "",
    val assignedRoles: Map<String, Entity> = emptyMap(),
    val variables: Map<String, String> = emptyMap(),
    val addedViewers: ChatSearchRequest? = null,
    val templateViewToken: String? = null,
    val noOwner: Boolean = false,
    val variables2: MutableList<Variables>? = null,
    val description: String? = null,
    val blankWorkspaceId: String? = null,
    var existingFlowSequence: Long = 0L,
    var copyBoardThumbnail: Boolean = true,
    var copyBoardBanner: Boolean = true,
    var isTemp: Boolean = false,
    val automationRoleEmailVariables: MutableList<Variables>? = null,
    var timeForArchiveAfterCompleted: Long = 0L
)
