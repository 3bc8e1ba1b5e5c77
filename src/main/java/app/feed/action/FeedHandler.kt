/*
 * Defines how one transaction kind turns feeds, transactions, notifications and subtypes into text
 * results and icon or label resources, and gives a fallback that renders nothing. Each builder
 * takes an Android Context and returns a FeedActionResult, whose text is its label unless
 * overridden. Several default methods only forward to an abstract builder, so an implementation
 * needs to supply just the abstract members and the other names follow. NoOpHandler answers every
 * call with empty text and zero resource ids and never reads its arguments.
 */
package app.feed.action

import android.content.Context
import app.model2.Feed
import app.model2.Transaction
import app.model2.UserNotification

interface FeedHandler {

    /** Entry points that take the handler as their first argument. */
    object Defaults {
        /** The handler's view of the given subtype. */
        fun createForSubtype(handler: FeedHandler, context: Context, subtype: String?): SubtypeView =
            handler.createForSubtype(context, subtype)
    }

    /**
     * Callers that omit module, such as Defaults.createForSubtype, get 0. An override cannot
     * change this, because Kotlin forbids default values on overriding parameters and applies the
     * interface's default.
     */
    fun createForSubtype(
        context: Context,
        subtype: String?,
        module: Int = 0,
    ): SubtypeView

    fun getSubtypeInfo(
        subtype: String?,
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

    /** The feed's title line, which is its header. */
    fun buildTitle(
        context: Context,
        feed: Feed,
    ): FeedActionResult = buildFeedHeader(context, feed)

    fun buildActionView(
        context: Context,
        feed: Feed,
        action: Transaction.Action?,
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

    /** The feed's summary, as its card shows it. */
    fun create(context: Context, feed: Feed): FeedActionResult = buildFeedCard(context, feed)

    /** The transaction's summary. */
    fun forItem(context: Context, txn: Transaction): FeedActionResult = buildTransactionView(context, txn)

    fun buildNotification(
        context: Context,
        userNotification: UserNotification,
    ): FeedActionResult

    /** The subtype's icon and label. */
    fun forKind(subtype: String?): ActorInfo = getSubtypeInfo(subtype)

    /** The notification's action line. */
    fun buildActionLabel(context: Context, userNotification: UserNotification): FeedActionResult =
        buildNotification(context, userNotification)
}

/**
 * The handler for transaction kinds that have none of their own: every text is empty and every
 * resource is 0.
 */
object NoOpHandler : FeedHandler {

    /**
     * One instance is shared by every builder below, so all empty results are the same object, and
     * its label getter yields an empty string on each read.
     */
    private val empty = object : FeedActionResult {
        override val label: String get() = ""
    }

    /**
     * Builds a new view object on each call, and setTxn discards the transaction, so the view's
     * strings stay empty whatever is set.
     */
    override fun createForSubtype(context: Context, subtype: String?, module: Int): SubtypeView =
        object : SubtypeView {
            override fun getTypeName(): String = ""
            override fun getEditLabel(): String = ""
            override fun getDetailsLabel(): String = ""
            override fun getDisplayType(): String = ""
            override fun getHintText(): String = ""
            override fun getNewLabel(): String = ""
            override fun setTxn(txn: Transaction?) {}
            override fun getIconRes(): Int = 0
        }

    /**
     * Also returns a new object per call, and both ids are 0, which Android never assigns to a
     * real resource.
     */
    override fun getSubtypeInfo(subtype: String?): ActorInfo = object : ActorInfo {
        override fun getIconRes(): Int = 0
        override fun getLabelRes(): Int = 0
    }

    override fun buildFeedCard(context: Context, feed: Feed): FeedActionResult = empty

    override fun buildFeedHeader(context: Context, feed: Feed): FeedActionResult = empty

    override fun buildFeedFooter(context: Context, feed: Feed): FeedActionResult = empty

    override fun buildActionView(context: Context, feed: Feed, action: Transaction.Action?, module: Int): FeedActionResult = empty

    override fun buildFeedItem(context: Context, feed: Feed, module: Int): FeedActionResult = empty

    override fun buildTransactionView(context: Context, txn: Transaction): FeedActionResult = empty

    override fun buildNotification(context: Context, userNotification: UserNotification): FeedActionResult = empty
}
