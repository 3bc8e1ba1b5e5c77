package com.belrazo.binder.ui.action

import app.file.FileInfo

/**
 * ActionAdapter passes implementations on to each FileInfoViewHolder.
 */
interface ActionFileListener {
    /**
     * This method is called when the user tap the remove button
     *
     * @param fileInfo The [FileInfo] item to be removed
     */
    fun onFileRemove(fileInfo: FileInfo)
}
