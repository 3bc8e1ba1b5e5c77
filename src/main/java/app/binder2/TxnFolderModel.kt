/*
 * Shows the files of a TxnFolder. loadFiles remembers the folder, has the base model load its
 * support folder with no callback, and reports the folder's own files. shouldAccept then admits
 * only FileItems equal to one in that folder.
 */
package app.binder2

import app.interactor.BoardInteractor
import app.interactor.ResultCallback
import app.model2.Board
import app.model2.BinderPage
import app.model2.Entity
import app.model2.FileItem
import app.model2.FolderItem
import app.model2.TxnFolder
import com.belrazo.util.Log

class TxnFolderModel(binder: Board, listener: BoardInteractor.BoardListener?) : FolderModel(binder,listener) {

    /**
     * Set only by loadFiles with a TxnFolder. Until then, shouldAccept throws
     * UninitializedPropertyAccessException on a FileItem.
     */
    private lateinit var currentFolder: TxnFolder
    override fun shouldAccept(entity: Entity): Boolean {
        if (entity is FileItem) {
           return  (currentFolder.files.find { it == entity } != null)
        }
        return false
    }

    override fun loadFiles(parent: FolderItem?, callback: ResultCallback<List<Entity>>?) {
        Log.d("TxnFolderModel", "subscribePages: ")
        if (parent is TxnFolder) {
            currentFolder = parent
            super.loadFiles(parent.getSupportFolder(),null)
        }
        if (parent != null) {
            // The files come straight from parent, whether or not the base load has finished.
            callback?.onSuccess(parent.files.toList())
        } else {
            callback?.onSuccess(emptyList())
        }

    }

    override fun loadSubfolders(parent: FolderItem?, callback: ResultCallback<List<BinderPage>>?) {
            TODO("Not supported")
    }

}
