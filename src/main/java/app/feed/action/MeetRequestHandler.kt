package app.feed.action

import android.content.Context
import app.model2.Transaction
import app.res.R

/**
 * The handler for meeting-request flows (type 40): it names the flow kind and gives its icon, the
 * meet step's; its feed texts are empty, so the callers keep their own wording.
 */
class MeetRequestHandler : FeedHandler by NoOpHandler {
    override fun createForSubtype(context: Context, subtype: String?, module: Int): SubtypeView =
        MeetRequestTypeInfo(context)

    override fun getSubtypeInfo(subtype: String?): ActorInfo = object : ActorInfo {
        override fun getIconRes(): Int = R.drawable.meet_action_view
        override fun getLabelRes(): Int = R.string.meeting_request
    }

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
