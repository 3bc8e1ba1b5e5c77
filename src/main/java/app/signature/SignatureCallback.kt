package app.signature

import app.interactor.ResultCallback
import app.model2.SignDocument

/**
 * Final step of a request. Both outcomes hide the loading view.
 */
class SignatureCallback(private val presenter: SelectSignersPresenter, private val file: SignDocument) :
    ResultCallback<Void> {
    override fun onSuccess(response: Void?) {
        presenter.view?.hideLoadingView()
        presenter.view?.showFile(file)
    }

    override fun onError(errorCode: Int, message: String?) {
        presenter.view?.hideLoadingView()
        presenter.view?.checkNetworkError(errorCode == 3000)
    }
}
