/*
 * A no-argument callback that hands its stored flag to the view model's finishUpdate when it is
 * invoked.
 */
package com.belrazo.binder.ui.action

internal class ApplyFlagAction(
    private val enabled: Boolean,
    private val viewModel: TransactionViewModel
) : () -> Unit {
    override fun invoke() = runApplyFlag()

    fun runApplyFlag() {
        viewModel.finishUpdate(enabled)
    }
}
