package app.signature

import app.core.InteractorFactory
import app.interactor.ResultCallback
import app.model2.Submission

/**
 * Turns a resolved binder id into a user binder query, then re-enters the presenter with that id
 * as the destination.
 */
class BinderIdCallback(
    private val dstBinderId: String,
    private val presenter: SelectSignersPresenter,
    private val originalBinderId: String,
    private val signatureFileId: String,
    private val signers: List<Submission>,
    private val title: String,
    private val createBinder: Boolean
) : ResultCallback<String> {
    override fun onSuccess(response: String?) {
        val interactor = InteractorFactory.instance().createBinderInteractor()
        // A null resolved id throws here.
        interactor.queryBinder(response!!, UserBinderCallback(dstBinderId, presenter, originalBinderId, response, signatureFileId, signers, title, createBinder))
    }

    override fun onError(errorCode: Int, message: String?) {
        presenter.view?.hideLoadingView()
        presenter.view?.checkNetworkError(errorCode == 3000)
    }
}
