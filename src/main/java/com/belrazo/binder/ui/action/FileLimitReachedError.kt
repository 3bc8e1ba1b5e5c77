package com.belrazo.binder.ui.action

/**
 * Error for reaching the file limit.
 */
data class FileLimitReachedError(val unattachedFilesCount: Int)
