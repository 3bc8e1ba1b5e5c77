/*
 * Callbacks a presenter uses to drive an attachment screen: data, errors, progress and closing.
 * The default showEmpty only hides the progress indicator.
 */
package app.attachment

import app.page.BaseView
import app.interactor.BaseInteractor

interface AttachmentView: BaseView {
    fun showData(data: BaseInteractor)

    fun showNetworkError(isNetWorkError: Boolean)

    fun showError(errorCode: Int,errorMsg: String?)

    override fun showProgress()

    override fun hideProgress()

    fun showContent()

    fun finishView()

    /** The request ended with nothing to show. */
    fun showEmpty() {
        hideProgress()
    }

}
