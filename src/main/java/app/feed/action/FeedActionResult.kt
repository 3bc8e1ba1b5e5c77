package app.feed.action

/**
 * Shared return type of every FeedHandler build method.
 */
interface FeedActionResult {
    val label: String
}
