/*
 * Continues a signature request once a local board has synced: the synced id is used to query the
 * user's binders, and the resulting UserBinderCallback re-enters the presenter with that id as the
 * destination.
 */
package app.signature

import app.core.InteractorFactory
import app.interactor.ResultCallback
import app.model2.Submission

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
        val interactor = InteractorFactory.getInstance().createBinderInteractor()
        // response must be non-null here, or the !! throws; the same value is passed as the new
        // destination binder id.
        interactor.queryUserBinders(response!!, UserBinderCallback(dstBinderId, presenter, originalBinderId, response, signatureFileId, signers, title, createBinder))
    }

    override fun onError2(errorCode: Int, message: String?) {
        presenter.view?.hideProgress()
        presenter.view?.onNetworkError(errorCode == 3000)
    }
}
