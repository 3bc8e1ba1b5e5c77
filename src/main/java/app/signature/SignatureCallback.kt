/*
 * Ends the signature flow: both paths hide the progress indicator, then success opens the saved
 * file and failure reports a network error.
 */
package app.signature

import app.interactor.ResultCallback
import app.model2.SignDocument

class SignatureCallback(private val presenter: SelectSignersPresenter, private val file: SignDocument) :
    ResultCallback<Void> {
    override fun onSuccess(response: Void?) {
        presenter.view?.hideProgress()
        presenter.view?.showFile(file)
    }

    override fun onError2(errorCode: Int, message: String?) {
        presenter.view?.hideProgress()
        presenter.view?.onNetworkError(errorCode == 3000)
    }
}
