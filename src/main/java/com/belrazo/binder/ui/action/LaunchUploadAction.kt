/*
 * Starts UploadResourcesCoroutine in the view model's viewModelScope. Because of this, invoke
 * returns at once and the upload is cancelled if that scope is cleared.
 */
package com.belrazo.binder.ui.action

import androidx.lifecycle.viewModelScope
import app.interactor.ItemFetcher
import app.model2.Transaction
import kotlinx.coroutines.launch

internal class LaunchUploadAction(
    private val viewModel: TransactionViewModel,
    private val itemFetcher: ItemFetcher,
    private val transaction: Transaction?
) : () -> Unit {
    override fun invoke() {
        runLaunchUpload()
    }

    fun runLaunchUpload() {
        // A coroutine is needed because UploadResourcesCoroutine.run is a suspend function.
        viewModel.viewModelScope.launch {
            UploadResourcesCoroutine(viewModel, itemFetcher, transaction).run()
        }
    }
}
