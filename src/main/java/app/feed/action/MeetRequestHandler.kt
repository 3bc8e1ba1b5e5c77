package app.feed.action

import android.content.Context
import app.model2.Feed
import app.model2.Transaction
import app.model2.UserNotification
import app.res.R

/**
 * The handler for meeting-request flows (type 40): it names the flow kind; its feed texts are
 * empty, so the callers keep their own wording.
 */
class MeetRequestHandler : FeedHandler {

    private val empty = object : FeedActionResult {
        override val label: String get() = ""
    }

    override fun createForSubtype(context: Context, subtype: String?, module: Int): SubtypeView =
        MeetRequestTypeInfo(context)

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

    class MeetRequestTypeInfo(private val ctx: Context) : SubtypeView {
        private var txn: Transaction? = null
        override fun getTypeName(): String = ctx.getString(R.string.meeting_request)
        override fun getEditLabel(): String = ctx.getString(R.string.meet_request_edit)
        override fun getDetailsLabel(): String = ctx.getString(R.string.meet_request_detail)
        override fun getDisplayType(): String = getTypeName()
        override fun getHintText(): String = ""
        override fun getNewLabel(): String = ""
        override fun setTxn(txn: Transaction?) {
            this.txn = txn
        }
        override fun getIconRes(): Int = 0
    }
}
