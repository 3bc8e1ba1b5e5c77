package app.feed.action

/**
 * Shared return type of every FeedHandler build method.
 */
interface FeedActionResult {
    val label: String

    /** The label, read as the text of a title line. */
    fun getText(): String = label
}
