package com.belrazo.binder.ui.action

/**
 * Error information
 */
class ActionError : ErrorInfo {
    /**
     * Constructor
     * @param errorCode the error code
     * @param message the error message
     */
    constructor(errorCode: Int, message: String) : super(errorCode, message) {}
}
