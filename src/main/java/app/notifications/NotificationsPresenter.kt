package app.notifications

import app.page.Presenter
import app.model2.Entity
import app.model2.Team
import app.model2.UserNotification
import app.model2.UserRelation
import kotlinx.coroutines.CoroutineScope

/**
 * Fragments call attach with their lifecycleScope before attachView. findTeam returns null when no
 * Team is found, and the caller then shows the unavailable dialog instead of a profile.
 */
interface NotificationsPresenter : Presenter<NotificationsView,Void> {

    /** 通知 list 画面を表示中にする。    */
    fun attach(vm: CoroutineScope)

    /** 通知 list 画面を非表示中にする。    */
    fun onViewStopped()

    /** 指定された通知オブジェクトを既読にする。    */
    fun markRead(userNotification: UserNotification)
    /** 指定された通知を dismiss する。    */
    fun dismissNotification(userNotification: UserNotification)
    /** 通知を全て消去。  */
    fun clearAll()

    /** 指定された通知に関連するオブジェクトを開く。    */
    fun openObject(baseObject: Entity?, userNotification: UserNotification)
    /** 指定された通知に関連する Team を探す。    */
    suspend fun findTeam(userNotification: UserNotification): Team?
    /** 指定されたユーザーの Relation を探す。    */
    fun getRelation(userId: String): UserRelation?
}
