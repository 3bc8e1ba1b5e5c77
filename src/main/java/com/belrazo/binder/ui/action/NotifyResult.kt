/*
 * Holds a result for later delivery to an optional callback; invoking it with a null callback does
 * nothing.
 */
package com.belrazo.binder.ui.action

internal class NotifyResult(
    private val callback: ((Boolean) -> Unit)?,
    private val success: Boolean
) : () -> Unit {
    override fun invoke() = runNotifyResult()

    fun runNotifyResult() {
        callback?.invoke(success)
    }
}
