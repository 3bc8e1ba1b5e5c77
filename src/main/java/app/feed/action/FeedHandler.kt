package app.feed.action

import android.content.Context
import app.model2.Feed
import app.model2.Transaction
import app.model2.UserNotification

/**
 * One implementation per transaction kind; HandlerProvider chooses which, so callers never
 * construct handlers themselves.
 */
interface FeedHandler {

    /**
     * Callers that omit module get 0.
     */
    fun createForSubtype(
        context: Context,
        subtype: String,
        module: Int = 0,
    ): SubtypeView

    fun getSubtypeInfo(
        subtype: String,
    ): ActorInfo

    fun buildFeedCard(
        context: Context,
        feed: Feed,
    ): FeedActionResult

    fun buildFeedHeader(
        context: Context,
        feed: Feed,
    ): FeedActionResult

    fun buildFeedFooter(
        context: Context,
        feed: Feed,
    ): FeedActionResult

    /**
     * Same module argument as buildFeedItem; the action comes from the transaction behind this
     * feed.
     */
    fun buildActionView(
        context: Context,
        feed: Feed,
        action: Transaction.Action,
        module: Int,
    ): FeedActionResult

    fun buildFeedItem(
        context: Context,
        feed: Feed,
        module: Int,
    ): FeedActionResult

    fun buildTransactionView(
        context: Context,
        txn: Transaction,
    ): FeedActionResult

    fun buildNotification(
        context: Context,
        userNotification: UserNotification,
    ): FeedActionResult
}
