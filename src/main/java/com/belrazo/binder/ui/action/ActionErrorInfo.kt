/*
 * Action error carrying a code and message through the sealed ErrorInfo base.
 */
package com.belrazo.binder.ui.action

class ActionErrorInfo(errorCode: Int, message: String) : ErrorInfo(errorCode, message)
