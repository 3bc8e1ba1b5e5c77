package app.interactor

/**
 * The board and to-do sequence of a service request that was just created, as AttachmentView
 * shows them.
 */
data class BaseInteractor(
    val boardId: String,
    val todoSequence: String
)
