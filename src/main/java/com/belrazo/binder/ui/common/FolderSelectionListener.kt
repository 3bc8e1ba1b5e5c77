/*
 * Callback contract for folders: batch add, remove and change notices as lists, plus single select
 * and deselect events.
 */
package com.belrazo.binder.ui.common

import app.model2.FolderItem

interface FolderSelectionListener {
    fun onFoldersAdded(folders:List<FolderItem>)
    fun onFoldersRemoved(folders:List<FolderItem>)
    fun onFoldersChanged(folders:List<FolderItem>)


    fun onFolderSelected(folder: FolderItem)
    fun onFolderDeselected(folder: FolderItem)
}
