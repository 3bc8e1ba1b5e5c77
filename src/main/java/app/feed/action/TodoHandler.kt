package app.feed.action

import android.content.Context
import app.model2.Feed
import app.model2.Transaction
import app.model2.UserNotification
import app.res.R

/**
 * The handler for to-do flows (type 79): it names the flow kind; its feed texts are empty, so the
 * callers keep their own wording.
 */
class TodoHandler : FeedHandler {

    private val empty = object : FeedActionResult {
        override val label: String get() = ""
    }

    override fun createForSubtype(context: Context, subtype: String?, module: Int): SubtypeView =
        TodoTypeInfo(context)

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

    class TodoTypeInfo(private val ctx: Context) : SubtypeView {
        private var txn: Transaction? = null
        override fun getTypeName(): String = ctx.getString(R.string.todo)
        override fun getEditLabel(): String = ""
        override fun getDetailsLabel(): String = ""
        override fun getDisplayType(): String = getTypeName()
        override fun getHintText(): String = ""
        override fun getNewLabel(): String = ctx.getString(R.string.new_todo)
        override fun setTxn(txn: Transaction?) {
            this.txn = txn
        }
        override fun getIconRes(): Int = 0
    }
}
