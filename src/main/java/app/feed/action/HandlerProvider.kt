/*
 * Maps a transaction type to the FeedHandler that renders it, taking the type as a number, a
 * type-name string, a FeedType or a HandlerKind, and falls back to NoOpHandler for anything
 * unmatched. Each concrete handler is created lazily on first lookup and reused afterwards, so all
 * four lookups return the same instances.
 */
package app.feed.action

object HandlerProvider {

    private val fileHandler by lazy {
        FileRequestFactory()
    }

    private val integrationHandler by lazy {
        EntityIcons()
    }

    private val meetHandler by lazy {
        MeetRequestHandler()
    }

    private val todoHandler by lazy {
        TodoHandler()
    }

    // Numeric transaction type codes
    fun forType(
        type: Int,
    ): FeedHandler = when (type) {
        30 -> fileHandler
        79 -> todoHandler

        78 -> integrationHandler

        40 -> meetHandler

        else -> NoOpHandler
    }

    fun forTypeName(
        type: String,
    ): FeedHandler = when (type) {
        "TRANSACTION_TYPE_FILE_REQUEST" -> fileHandler
        "TRANSACTION_TYPE_TODO" -> todoHandler
        "TRANSACTION_TYPE_INTEGRATION" -> integrationHandler
        "TRANSACTION_TYPE_MEET_REQUEST" -> meetHandler

        else -> NoOpHandler
    }

    fun forFlowType(
        type: FeedType,
    ): FeedHandler = when (type) {
        FeedType.INTEGRATION -> integrationHandler

        else -> NoOpHandler
    }

    fun forKind(
        type: HandlerKind,
    ): FeedHandler = when (type) {
        HandlerKind.INTEGRATION -> integrationHandler
        else -> NoOpHandler
    }
}
