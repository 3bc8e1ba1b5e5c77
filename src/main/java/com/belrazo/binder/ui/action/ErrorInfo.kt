/*
 * Sealed base holding an error code and message; subclasses must share its package and module.
 */
package com.belrazo.binder.ui.action

sealed class ErrorInfo(val code: Int, val message: String)
