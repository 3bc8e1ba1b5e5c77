/*
 * Callback contract reporting lists of FileItem values that were added, removed or changed.
 */
package com.belrazo.binder.ui.common

import app.model2.FileItem

interface FileSelectionListener {

    fun onFilesAdded(files:List<FileItem>)

    fun onFilesRemoved(files:List<FileItem>)

    fun onFilesChanged(files:List<FileItem>)
}
