package com.belrazo.binder.ui.action

/**
 * Enum class representing the various types of alerts or errors that can occur when dealing with
 * actions or files.
 */
enum class ActionAlertType {
    /**
     * Represents an alert indicating that a selected file is too large.
     */
    LARGE_FILE_ALERT,

    DISMISS_LARGE_FILE_ALERT,

    /**
     * Represents an alert indicating that the content length of the selected file is not allowed.
     */
    CONTENT_LENGTH_NOT_ALLOWED,

    /**
     * Represents an alert indicating that the content type/file extension of the selected file is
     * not allowed.
     */
    CONTENT_TYPE_NOT_ALLOWED
}
