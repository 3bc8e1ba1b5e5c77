package app.interactor

/**
 * The board and to-do sequence of a service request that was just created, as AttachmentView
 * shows them, and the outcome that the host's routing-status listener hears.
 */
data class BaseInteractor(
    val boardId: String,
    val todoSequence: String
) : api.LiveChatRequest()
