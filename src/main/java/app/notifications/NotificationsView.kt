package app.notifications

import app.page.BaseView
import app.model2.Entity
import app.model2.FeedEntry
import app.model2.UserBinder
import app.model2.UserNotification

/**
 * [NotificationsView] 通知一覧表示MVP。
 */
interface NotificationsView : BaseView {
    /**
     * 通知リストを表示。
     *
     * [userNotifications] 通知リスト
     */
    fun setNotifications(userNotifications: List<UserNotification>, workspaces : List<UserBinder>)

    /**
     * 最新の通知リストを表示。
     *
     * [userNotifications] 最新の通知リスト
     */
    fun addNotifications(userNotifications: List<UserNotification>, workspaces: List<UserBinder>)

    /**
     * 通知の全消去。
     */
    fun clearNotifications(userNotifications: List<UserNotification>)

    /**
     * 通知の削除。
     */
    fun removeNotifications(userNotifications: List<UserNotification>)

    /**
     * 指定された通知に関連する Binder Flow を開く。    */
    fun openBinderFlow(binderFlow: FeedEntry?)
    /**
     * 指定された通知に関連する Meet を開く。    */
    fun openMeet(meet: UserBinder)

    /**
     * 指定されたオブジェクトを開くか確認するダイアログを表示。
     */
    fun confirmOpenObject(baseObject: Entity?, userNotification: UserNotification, isNetWorkError: Boolean)

    /**
     * 全ての通知を全消去するか確認するダイアログを表示。
     */
    fun showClearAllDialog(isNetWorkError: Boolean)

    /**
     * 指定された通知を Dismiss するか確認するダイアログを表示。
     */
    fun showDismissDialog(userNotification: UserNotification)

    /**
     *　通知を　Dismiss するか確認するダイアログを表示。
     */
    fun confirmDismiss(userNotification: UserNotification, isNetWorkError: Boolean)
}
