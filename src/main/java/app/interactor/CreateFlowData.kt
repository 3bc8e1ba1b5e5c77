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
) {

    /**
     * The form that the create-flow screens build: the template, its creator, the flow's name, the
     * assigned roles and their emails, the viewers, the template's role names, the title, the blank
     * workspace to fill, its option and setting flags, whether the flow is new, the automation
     * role email variables and the time to archive after completion.
     */
    @Suppress("UNUSED_PARAMETER")
    constructor(
        templateId: String, creatorId: String, topic: String, assignedRoles: Map<String, Entity>,
        emailRoles: Map<String, String>, filter: ChatSearchRequest?, roles: List<String>, title: String,
        blankWorkspaceId: String?, optionEnabled: Boolean, settingEnabled: Boolean, isNewFlow: Boolean,
        variables: List<Variables>, archivePeriod: Long
    ) : this(
        templateId, topic, assignedRoles = assignedRoles, variables = emailRoles, addedViewers = filter,
        blankWorkspaceId = blankWorkspaceId, automationRoleEmailVariables = variables.toMutableList(),
        timeForArchiveAfterCompleted = archivePeriod
    )
}
