package app.feed.action

import android.content.Context
import android.widget.ImageView
import app.model2.Transaction
import app.res.R

/** Which icon of a flow is wanted: the action icon shown in lists, rows and previews. */
enum class IconType {
    ACTION_ICON,
}

/**
 * The same icon kinds for the chat rows, whose adapter keeps an IconType of its own; each value is
 * the matching IconType.
 */
object IconStyle {
    @JvmField
    val ACTION_ICON: IconType = IconType.ACTION_ICON
}

/**
 * The handler for integration flows (type 78): it names the flow kind and gives its icon; its feed
 * texts are empty, so the callers keep their own wording. Its static helpers give the icon of an
 * integration flow as a drawable resource. "Jumio" identity flows keep their fixed icon; every
 * other integration has an icon of its own.
 */
class EntityIcons : FeedHandler by NoOpHandler {
    override fun createForSubtype(context: Context, subtype: String?, module: Int): SubtypeView =
        IntegrationTypeInfo(context, subtype)

    override fun getSubtypeInfo(subtype: String?): ActorInfo = object : ActorInfo {
        override fun getIconRes(): Int = iconRes(subtype, IconType.ACTION_ICON)
        override fun getLabelRes(): Int = R.string.integration
    }

    class IntegrationTypeInfo(private val ctx: Context, private val subtype: String?) : SubtypeView {
        private var txn: Transaction? = null
        override fun getTypeName(): String = ctx.getString(R.string.integration)
        override fun getEditLabel(): String = ""
        override fun getDetailsLabel(): String = ""
        override fun getDisplayType(): String = getTypeName()
        override fun getHintText(): String = ""
        override fun getNewLabel(): String = ""
        override fun setTxn(txn: Transaction?) {
            this.txn = txn
        }
        override fun getIconRes(): Int = 0
    }

    companion object {
        private const val TYPE_INTEGRATION = 78
        private const val SUBTYPE_JUMIO = "Jumio"

        private fun isJumio(subtype: String?): Boolean = SUBTYPE_JUMIO.equals(subtype, true)

        /** The drawable of an integration subtype. */
        private fun iconRes(subtype: String?, iconType: IconType): Int = when (iconType) {
            IconType.ACTION_ICON -> if (isJumio(subtype)) R.drawable.ic_jumio_no_frame else R.drawable.ic_integration_action
        }

        /** True for an integration flow other than "Jumio": it has an icon of its own. */
        @JvmStatic
        fun hasCustomIcon(txn: Transaction?): Boolean =
            txn != null && txn.type == TYPE_INTEGRATION && !isJumio(txn.subtype)

        @JvmStatic
        fun hasIcon(txn: Transaction?): Boolean = hasCustomIcon(txn)

        /** Shows the flow's icon of the given kind in view. */
        @JvmStatic
        fun loadIcon(context: Context, txn: Transaction, view: ImageView, iconType: IconType) {
            view.setImageResource(iconRes(txn.subtype, iconType))
        }

        @JvmStatic
        fun setIcon(context: Context, txn: Transaction, view: ImageView, iconType: IconType) =
            loadIcon(context, txn, view, iconType)

        @JvmStatic
        fun setEntityIcon(context: Context, txn: Transaction, view: ImageView, iconType: IconType) =
            loadIcon(context, txn, view, iconType)
    }
}
