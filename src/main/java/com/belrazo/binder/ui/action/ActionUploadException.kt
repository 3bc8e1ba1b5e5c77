/*
 * Upload error holding a code and message; the MX and resource upload callbacks create it.
 */
package com.belrazo.binder.ui.action

class ActionUploadException(errorCode: Int, message: String) : ErrorInfo(errorCode, message)
