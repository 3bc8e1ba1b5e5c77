package app.feed.action

import android.content.Context
import app.model2.Transaction
import app.res.R

/**
 * The handler for to-do flows (type 79): it names the flow kind; its feed texts are empty, so the
 * callers keep their own wording.
 */
class TodoHandler : FeedHandler by NoOpHandler {
    override fun createForSubtype(context: Context, subtype: String?, module: Int): SubtypeView =
        TodoTypeInfo(context)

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
