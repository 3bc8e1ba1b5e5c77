/*
 * Handles loading the temp board for a template. On success it forwards the board to the
 * package-level findTransactionObject along with the token interactor, transaction and view model.
 * On error it posts FAILURE on globalEvents.
 */
package com.belrazo.binder.ui.action

import app.interactor.ResultCallback
import app.interactor.ViewTokenInteractor
import app.model2.Board
import app.model2.Transaction

class TemplateLoadCallback(
    private val viewTokenInteractor: ViewTokenInteractor,
    private val transaction: Transaction,
    private val viewModel: TransactionViewModel
) : ResultCallback<Board> {
    override fun onSuccess(binder: Board) {
        findTransactionObject(binder)
    }

    override fun onError2(errCode: Int, errMsg: String) {
        viewModel.globalEvents.value = ActionLoadState.FAILURE
    }

    /**
     * Fully qualified so that it calls the package-level function of the same name rather than
     * recursing into this member.
     */
    fun findTransactionObject(tempBinder: Board) =
        com.belrazo.binder.ui.action.findTransactionObject(viewTokenInteractor, transaction, viewModel, tempBinder)
}
