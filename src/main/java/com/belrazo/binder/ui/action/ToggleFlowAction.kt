/*
 * Applies a flag with an extra step for one action type. When the action type is 40, the meet is
 * deleted first and ApplyFlagAction applies the flag in the delete callback; otherwise the flag is
 * applied at once.
 */
package com.belrazo.binder.ui.action

internal class ToggleFlowAction(
    private val viewModel: TransactionViewModel,
    private val enabled: Boolean
) : () -> Unit {
    override fun invoke() {
        runToggleFlow()
    }

    fun runToggleFlow() {
        if (viewModel.actionType.type == 40) {
            viewModel.deleteMeet(
                ApplyFlagAction(enabled, viewModel)
            )
        } else {
            viewModel.finishUpdate(enabled)
        }
    }
}
