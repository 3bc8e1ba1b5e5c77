package app.feed.action

import android.content.Context
import android.widget.ImageView
import app.model2.Transaction

/**
 * Icons of actions whose look comes from their integration: a type-78 transaction other than
 * Jumio shows the icon of the handler bound to it.
 */
object EntityIcons {

    @JvmStatic
    fun hasCustomIcon(transaction: Transaction): Boolean =
        transaction.type == 78 && !"Jumio".equals(transaction.subtype, true)

    @JvmStatic
    fun hasIcon(transaction: Transaction): Boolean = hasCustomIcon(transaction)

    /** Shows the icon of the transaction's handler; a handler without an icon leaves the view as it is. */
    @JvmStatic
    fun loadIcon(context: Context, transaction: Transaction, view: ImageView, type: IconType) {
        val iconRes = HandlerProvider.forType(transaction.type)
            .createForSubtype(context, transaction.subtype)
            .withTransaction(transaction)
            .iconRes
        if (iconRes != 0) {
            view.setImageResource(iconRes)
        }
    }

    @JvmStatic
    fun setIcon(context: Context, transaction: Transaction, view: ImageView, type: IconType) =
        loadIcon(context, transaction, view, type)

    @JvmStatic
    fun setEntityIcon(context: Context, transaction: Transaction, view: ImageView, type: IconType) =
        loadIcon(context, transaction, view, type)
}
