package binder

import app.model2.UserBinder
import app.util.BinderUtils

/** Checks on a user's binder, under the names that the flow screens call. */
object UserBinderUtils {

    /** Whether the user's default notification settings are still to be applied to the binder. */
    @JvmStatic
    fun isNotificationRequired(binder: UserBinder): Boolean = BinderUtils.needsDefaultNotificationSettings(binder)
}
