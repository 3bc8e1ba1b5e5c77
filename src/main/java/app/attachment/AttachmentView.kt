package app.attachment

import app.page.BaseView
import app.interactor.BaseInteractor

interface AttachmentView: BaseView {
    fun showData(data: BaseInteractor)

    fun showNetworkError(isNetWorkError: Boolean)

    /**
     * errorMsg is non-null, so callers must always supply some text.
     */
    fun showError(errorCode: Int,errorMsg: String)

    override fun showProgress()

    override fun hideProgress()

    fun showContent()

    fun finishView()

}
