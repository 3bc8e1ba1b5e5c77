/*
 * Presenter contract for a portal account screen: its group, readiness and linking checks, and a
 * proceed action.
 */
package portal.presenter

import app.model2.Group2
import app.page.Presenter

interface AccountPresenter : Presenter<AccountView, Void> {
    val groupObject: Group2

    fun isPortalReady(): Boolean
    fun proceed()
    fun isAccountLinked(): Boolean
}
