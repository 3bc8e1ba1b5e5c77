/*
 * Keeps a cache of the files and folders under one open folder of a board and turns the board's
 * events into listener calls. The constructor subscribes member, sign-document and transaction
 * listeners, and openFolder sets currentFolder, empties both caches and starts the loads for that
 * folder. Each event handler checks the incoming items against currentFolder and the two flags,
 * updates the caches and then reports to fileListener or folderListener. With enableLegacyFolders
 * on, sign documents appear as one aggregate folder keyed "sign_folder"; with it off, each sign
 * document and each qualifying transaction gets its own folder. cleanup clears both interactors'
 * caches.
 */
package com.belrazo.binder.ui.common

import android.text.TextUtils
import com.belrazo.util.Log
import app.interactor.BinderFileFolderInteractorImpl
import app.interactor.BoardCreator
import app.interactor.BoardFlowApi
import app.interactor.BoardInteractor
import app.interactor.ResultCallback
import app.model2.BinderPage
import app.model2.Board
import app.model2.FileItem
import app.model2.FolderItem
import app.model2.SignDocument
import app.model2.SignFolder
import app.model2.Transaction
import app.model2.TxnFolder

/**
 * The binder is used only to build boardCreator and to subscribe events in init. Both listeners
 * are optional, and every notification is skipped when the matching listener is null.
 */
class BinderDetail(
    binder: Board,
    private val fileListener: FileSelectionListener?,
    private val folderListener: FolderSelectionListener?,
    private val enableLegacyFolders: Boolean,
    private val showSignFolders: Boolean
) {

    /**
     * Used only when enableLegacyFolders is off: init registers flowDeleteListener on it, and
     * subscribeFolder subscribes transactions through it.
     */
    private val boardCreator = BoardCreator(binder)

    /** The lookup of the device's current place; the device's places service is not in this build. */
    val placeProvider: PlaceProvider? = null

    /** Finds the device's current place and hands it to the callback. */
    fun interface PlaceProvider {
        fun requestPlace(context: android.content.Context, callback: ResultCallback<place.model.Place>)
    }

    /**
     * Does most of the loading and event delivery. folderInteractor below is a second instance
     * that only gets member events and the type 20 system-folder fetch.
     */
    val interactor = BinderFileFolderInteractorImpl()

    // Cache created file and folder
    val files = linkedMapOf<String, FileItem>()
    /**
     * Keyed by id and kept in insertion order. Besides real sub folders it holds SignFolder and
     * TxnFolder entries, including the fixed "sign_folder" key in legacy mode, so an id can name a
     * document or transaction rather than a folder.
     */
    val folders = linkedMapOf<String, FolderItem>()

    /**
     * Null means the root. Every event handler branches on it, so openFolder assigns it before
     * loading anything.
     */
    private var currentFolder: FolderItem? = null

    /**
     * Read by loadFolderData to skip a repeated system-folder fetch; cleanup sets it back to
     * false.
     */
    private var transactionFileInitialized = false

    //
    // Folder Interactor
    //

    private val folderInteractor = BinderFileFolderInteractorImpl()
    /**
     * Declared before the init block so that it is already built when init passes it to
     * subscribeEvents. Property initializers run in declaration order.
     */
    private val memberEventListener = object : BoardInteractor.MemberEventListener {

        override fun onRefresh() {
        }

        // Files are removed from the cache before the emptiness check, so the check sees only the
        // files that remain. In legacy mode inside a type 20 folder, removing the last file
        // deselects the folder instead of reporting the removal. The removed ids are not filtered
        // by currentFolder.
        override fun onFilesRemoved(files: List<FileItem>) {
            Log.d("FolderManager", "onBinderFilesDeleted: ")
            if (files.isNotEmpty()) {
                files.forEach { this@BinderDetail.files.remove(it.id) }
                Log.d("FolderManager", "onBinderFilesDeleted: enableLegacyFolders=$enableLegacyFolders")
                // check attachments folder
                if (enableLegacyFolders && currentFolder != null && currentFolder!!.folderType == 20) {
                    Log.d("FolderManager", "onBinderFilesDeleted: deleting files from attachments folder...")
                    if (this@BinderDetail.files.isEmpty()) {
                        Log.d("FolderManager", "onBinderFilesDeleted: no attachment files, back to parent folder.")
                        // back to parent folder
                        folderListener?.onFolderDeselected(currentFolder!!)
                    } else {
                        fileListener?.onFilesRemoved(files)
                    }
                } else {
                    fileListener?.onFilesRemoved(files)
                }
            }
        }

        // Only files that belong to the open folder, as judged by isCurrentFile, are cached and
        // reported. An event that matches none of them does nothing.
        override fun onFilesAdded(files: List<FileItem>) {
            Log.d("FolderManager", "onBinderFilesCreated: ")
            // check if added file is under current folder
            val addedFiles = files.filter(this@BinderDetail::isCurrentFile)
            if (addedFiles.isNotEmpty()) {
                this@BinderDetail.files.putAll(addedFiles.associateBy { it.id })
                fileListener?.onFilesAdded(addedFiles)
            }
        }

        // Selecting the current folder again lets the listener redraw it when its member order
        // changes. A change to any other folder is ignored.
        override fun onMemberChanged(folder: FolderItem) {
            Log.d("FolderManager", "onBinderFileOrderUpdated: ")
            if (folder == currentFolder) {
                folderListener?.onFolderSelected(folder)
            }
        }

        override fun onPagesAdded(pages: List<BinderPage>) {}

        override fun onFilesUpdated(files: List<FileItem>) {
            Log.d("FolderManager", "onBinderFilesUpdated: ")
            val updatedFiles = files.filter(this@BinderDetail::isCurrentFile)
            if (updatedFiles.isNotEmpty()) {
                fileListener?.onFilesChanged(updatedFiles)
            }
        }

        // Unlike the file events, this is not filtered by currentFolder. It reports the file of
        // each page that has a fileResource.
        override fun onPagesUpdated(pages: List<BinderPage>) {
            Log.d("FolderManager", "onBinderPagesUpdated: ")
            val updatedFiles =
                pages.filter { it.fileResource != null }.map { it.fileResource }.toList()
            if (updatedFiles.isNotEmpty()) {
                fileListener?.onFilesChanged(updatedFiles)
            }
        }

        override fun onPagesRemoved(pages: List<BinderPage>) {}

        // If the open folder is among the removed ones, only the deselect is reported. The cache
        // is left alone and the other folders in the list are not reported. Otherwise every listed
        // folder is dropped from the cache and reported as removed.
        override fun onMembersRemoved(folders: List<FolderItem>) {
            Log.d("FolderManager", "onBinderFoldersDeleted: ")
            val deletedFolder = folders.firstOrNull { it == currentFolder }
            if (deletedFolder != null) {
                folderListener?.onFolderDeselected(deletedFolder)
            } else {
                folders.forEach { this@BinderDetail.folders.remove(it.id) }
                folderListener?.onFoldersRemoved(folders)
            }
        }

        // A null list is tolerated. Only direct children of the open folder are cached and
        // reported.
        override fun onMembersAdded(folders: List<FolderItem>?) {
            Log.d("FolderManager", "onBinderFoldersCreated: ")
            val addedFolders = folders?.filter(this@BinderDetail::isChildOfCurrentFolder)
            if (addedFolders != null && !addedFolders.isEmpty()) {
                this@BinderDetail.folders.putAll(addedFolders.associateBy { it.id })
                folderListener?.onFoldersAdded(addedFolders)
            }
        }

        // The child filter decides whether anything is reported, but the type 20 check then scans
        // the whole incoming list. Example: an update holds one child and one empty type 20
        // folder. The type 20 folder is uncached and reported as removed, and the method returns
        // without onFoldersChanged. A non-empty type 20 folder that is already cached adds to
        // neither list, so the code falls through to onFoldersChanged.
        override fun onMembersUpdated(folders: List<FolderItem>) {
            Log.d("FolderManager", "onBinderFoldersUpdated: ")
            // check if added folder is under current folder
            val updatedFolders =
                folders.filter(this@BinderDetail::isChildOfCurrentFolder)
            if (updatedFolders.isNotEmpty()) {
                // check attachments folder
                val attachmentFolders =
                    folders.filter { it.folderType == 20 }
                if (enableLegacyFolders && !attachmentFolders.isEmpty()) {
                    val addedAttachmentFolders = mutableListOf<FolderItem>()
                    val removedAttachmentFolders = mutableListOf<FolderItem>()
                    attachmentFolders.forEach {
                        if (it.isEmpty) {
                            Log.d("FolderManager", "onBinderFoldersUpdated: hiding attachments folder...")
                            this@BinderDetail.folders.remove(it.id) // Remove Attachments folder if there are no files in it.
                            removedAttachmentFolders.add(it)
                        } else if (this@BinderDetail.folders[it.id] == null) {
                            Log.d("FolderManager", "onBinderFoldersUpdated: showing attachments folder...")
                            this@BinderDetail.folders[it.id] = it
                            addedAttachmentFolders.add(it)
                        }
                    }
                    if (removedAttachmentFolders.isNotEmpty()) {
                        folderListener?.onFoldersRemoved(removedAttachmentFolders)
                    }
                    if (addedAttachmentFolders.isNotEmpty()) {
                        folderListener?.onFoldersAdded(addedAttachmentFolders)
                    }
                    if (removedAttachmentFolders.isNotEmpty() || addedAttachmentFolders.isNotEmpty()) {
                        return
                    }
                }
                folderListener?.onFoldersChanged(updatedFolders)
            }
        }
    }

    /**
     * Transactions become folders only when enableLegacyFolders is off. Each handler also returns
     * early in legacy mode, even though init registers this listener only in non-legacy mode.
     */
    private val flowDeleteListener = object : BoardFlowApi.FlowDeleteListener {
        override fun onTransactionsDeleted(transactions: List<Transaction>) {
            if (enableLegacyFolders) {
                Log.d(
                    "FolderManager",
                    "onBinderTransactionsDeleted: legacy folder is enabled, ignore it."
                )

                return
            }

            // At the root, every deleted transaction is wrapped and removed from the cache by id,
            // whether or not it was cached. Inside a folder, only a deletion of the open
            // transaction matters, and it deselects that folder.
            if (currentFolder == null) {
                Log.d("FolderManager", "onBinderTransactionsDeleted: under root folder")
                val deletedFolders = transactions.map { TxnFolder(it) }
                if (deletedFolders.isNotEmpty()) {
                    deletedFolders.forEach { this@BinderDetail.folders.remove(it.id) }
                    folderListener?.onFoldersRemoved(deletedFolders)
                }
            } else {
                // check to see if we need to deselect the current folder
                val deletedTxn = transactions.firstOrNull { isCurrentTransaction(it) }
                if (deletedTxn != null) {
                    folders.remove(deletedTxn.id)
                    folderListener?.onFolderDeselected(TxnFolder(deletedTxn))
                }
            }
        }

        // Only transactions with a reference of type 0 or 5 become folders. The `!!` holds because
        // toTxnFolder applies the same test. If no transaction in the event passes, the whole
        // event is read as a deletion. Example: one passing and one failing transaction gives one
        // updated folder, and the failing one is not removed.
        override fun onTransactionsUpdated(transactions: List<Transaction>) {
            if (enableLegacyFolders) {
                Log.d(
                    "FolderManager",
                    "onBinderTransactionsUpdated: legacy folder is enabled, ignore it."
                )
                return
            }
            Log.d("FolderManager", "onBinderTransactionsUpdated: ")
            val updatedFolders = transactions.filter { txn ->
                val references = txn.getReferences {
                    it.type == 0 || it.type == 5
                }
                references.isNotEmpty()
            }.map { toTxnFolder(it)!! }.toList()

            if (!updatedFolders.isEmpty()) {
                updatedFolders.forEach {
                    // A cached folder is reported as changed. An uncached one is added only at the
                    // root; inside another folder it is ignored.
                    val folder = this@BinderDetail.folders[it.id]
                    if (folder != null) {
                        Log.d("FolderManager", "onBinderTransactionsUpdated: transaction folder updated")
                        // update existing transactions folder
                        folderListener?.onFoldersChanged(listOf(it))
                    } else if (currentFolder == null) {
                        Log.d("FolderManager", "onBinderTransactionsUpdated: create transaction folder under root")
                        // create new transaction folder in root
                        this@BinderDetail.folders[it.id] = it
                        folderListener?.onFoldersAdded(listOf(it))
                    }
                }
            } else {
                // we reuse the event for both create and delete actions
                // if the transactions from parameter doesn't contain a share,
                // mean it had been deleted
                transactions.forEach {
                    // Each transaction is removed from the cache by id. The open one is
                    // deselected, and the rest are reported as removed, cached or not.
                    this@BinderDetail.folders.remove(it.id)
                    if (isCurrentTransaction(it)) {
                        // deselect folder
                        Log.d("FolderManager", "onBinderTransactionsUpdated: current transaction folder deleted")
                        folderListener?.onFolderDeselected(TxnFolder(it))
                    } else {
                        Log.d("FolderManager", "onBinderTransactionsUpdated: transaction folder deleted")
                        folderListener?.onFoldersRemoved(listOf(TxnFolder(it)))
                    }
                }
            }
        }

        override fun onTransactionsAdded(transactions: List<Transaction>) {
            // never mind
        }
    }

    /**
     * Logs both flags, builds the sign-document listener only when showSignFolders is on, and then
     * registers everything. Transaction and second member subscriptions are skipped in legacy
     * mode.
     */
    init {
        Log.d(
            "FolderManager", "constructor: " +
                    "enableLegacyFolders=$enableLegacyFolders, showSignFolders=$showSignFolders"
        )

        // When null, subscribeEvents gets no sign-document listener, so sign events are not
        // handled here.
        val eventListener: BoardInteractor.SignDocumentListener? = if (showSignFolders) object : BoardInteractor.SignDocumentListener {
            // In legacy mode at the root, the aggregate folder is recomputed. Inside a type 30
            // folder, the update either adds new documents or, if none qualify, treats every
            // incoming document as gone. Other folder types ignore the event.
            override fun onEventsUpdated(files: List<SignDocument>) {
                if (enableLegacyFolders) {
                    if (currentFolder == null) {
                        // just update sign folder status
                        reloadLegacySignatureFolder()
                    } else if (currentFolder!!.folderType == 30) {
                        // Keeps documents with signStatus != 10, not yet cached and not a signing
                        // document with a custom folder.
                        val changedFiles = files.filter { it.signStatus != 10 && this@BinderDetail.files[it.id] == null && !isSigningCustomFolder(it) }
                        // Example: an update with one cached document and one with signStatus 10
                        // gives no changed files. Both ids are then uncached, and the folder is
                        // deselected if the cache becomes empty.
                        if (changedFiles.isNotEmpty()) {
                            changedFiles.forEach { this@BinderDetail.files[it.id] = it }
                            fileListener?.onFilesAdded(changedFiles)
                        } else {
                            // reset files
                            files.forEach { this@BinderDetail.files.remove(it.id) }
                            if (this@BinderDetail.files.isEmpty()) {
                                folderListener?.onFolderDeselected(currentFolder!!)
                            } else {
                                fileListener?.onFilesRemoved(files)
                            }
                        }
                    }
                } else {
                    if (currentFolder == null) {
                        // just update sign folder status
                        Log.d("FolderManager", "onSignatureFilesUpdated: under root folder")
                        // A document is dropped only when it has signStatus 10 and is a signing
                        // document with a custom folder. A cached folder is reported using the
                        // cached instance, and an uncached one is cached and added.
                        val changedFolders = files
                            .filterNot { it.signStatus == 10 && isSigningCustomFolder(it) }
                            .map { SignFolder(it) }

                        changedFolders.forEach {
                            val folder = this@BinderDetail.folders[it.id]
                            if (folder != null) {
                                Log.d("FolderManager", "onSignatureFilesUpdated: sign folder updated")
                                folderListener?.onFoldersChanged(listOf(folder))
                            } else {
                                this@BinderDetail.folders[it.id] = it
                                Log.d("FolderManager", "onSignatureFilesUpdated: sign folder deleted")
                                folderListener?.onFoldersAdded(listOf(it))
                            }
                        }
                    } else if (currentFolder!!.folderType == 30) {
                        // Inside a non-legacy type 30 folder, only the document matching the open
                        // folder by id and objectId is reported, as a fresh SignFolder. Other
                        // folder types ignore the event.
                        val matchedFile = files.firstOrNull { isCurrentSignDocument(it) }

                        if (matchedFile != null) {
                            Log.d("FolderManager", "onSignatureFilesUpdated: sign folder updated")
                            folderListener?.onFoldersChanged(listOf(SignFolder(matchedFile)))
                        }
                    }
                }
            }

            // Uses the same drop rule as updates, status 10 together with a custom-folder signing
            // document. Inside a type 30 folder, new documents are cached and reported without
            // checking whether they were already cached.
            override fun onEventsAdded(files: List<SignDocument>) {
                if (enableLegacyFolders) {
                    if (currentFolder == null) {
                        // just update sign folder status
                        reloadLegacySignatureFolder()
                    } else if (currentFolder!!.folderType == 30) {
                        val addedFiles =
                            files.filterNot { it.signStatus == 10 && isSigningCustomFolder(it) }
                        if (addedFiles.isNotEmpty()) {
                            addedFiles.forEach { this@BinderDetail.files[it.id] = it }
                            fileListener?.onFilesAdded(addedFiles)
                        }
                    }
                } else {
                    if (currentFolder == null) {
                        // just update sign folder status
                        Log.d("FolderManager", "onSignatureFilesCreated: under root folder")
                        val addedFiles = files
                            .filterNot { it.signStatus == 10 && isSigningCustomFolder(it) }

                        // associateBy keeps the last document for a repeated id, so each id yields
                        // one folder.
                        val addedFolders = addedFiles.map { SignFolder(it) }.associateBy { it.id }
                        if (addedFolders.isNotEmpty()) {
                            folders.putAll(addedFolders)
                            Log.d("FolderManager", "onSignatureFilesCreated: sign folder created")
                            folderListener?.onFoldersAdded(addedFolders.values.toList())
                        }
                    }
                }
            }

            // In legacy mode inside a type 30 folder, the emptiness check runs even for an empty
            // event. If nothing is cached, the folder is deselected.
            override fun onEventsRemoved(files: List<SignDocument>) {
                if (enableLegacyFolders) {
                    if (currentFolder == null) {
                        // just update sign folder status
                        reloadLegacySignatureFolder()
                    } else if (currentFolder!!.folderType == 30) {
                        // reset files
                        if (files.isNotEmpty()) {
                            files.forEach { this@BinderDetail.files.remove(it.id) }
                        }

                        if (this@BinderDetail.files.isEmpty()) {
                            folderListener?.onFolderDeselected(currentFolder!!)
                        } else {
                            fileListener?.onFilesRemoved(files)
                        }
                    }
                } else {
                    if (currentFolder == null) {
                        // just update sign folder status
                        Log.d("FolderManager", "onSignatureFilesDeleted: under root folder")
                        // Only documents that already have a cached folder are reported, using
                        // their cached instances.
                        val deletedFiles = files
                            .filter { folders[it.id] != null }

                        val deletedFolders = deletedFiles.map { folders[it.id]!! }
                        if (deletedFolders.isNotEmpty()) {
                            Log.d("FolderManager", "onSignatureFilesDeleted: sign folder deleted")
                            deletedFolders.forEach { this@BinderDetail.folders.remove(it.id) }
                            folderListener?.onFoldersRemoved(deletedFolders)
                        }
                    } else {
                        // check to see if we need to deselect the current folder
                        val deletedFile = files.firstOrNull { isCurrentSignDocument(it) }

                        // The cache entry for the open document is removed before the folder is
                        // deselected.
                        if (deletedFile != null) {
                            Log.d("FolderManager", "onSignatureFilesDeleted: current sign folder deleted")
                            folders.remove(deletedFile.id)
                            folderListener?.onFolderDeselected(SignFolder(deletedFile))
                        }
                    }
                }
            }
        } else null

        // The member listener goes to interactor in every mode. The second subscription on
        // folderInteractor is added only in non-legacy mode, with no sign listener.
        interactor.subscribeEvents(binder, memberEventListener, eventListener)
        if (!enableLegacyFolders) {
            folderInteractor.subscribeEvents(binder, memberEventListener, null)
            // interactor to subscribe transactions
            boardCreator.setTransactionsCallback(flowDeleteListener)
        }
    }

    /**
     * True only for a document that is both signing and placed in a custom folder. Such documents
     * are left out of the sign folders by the filters that call this.
     */
    private fun isSigningCustomFolder(signatureFile: SignDocument): Boolean {
        return signatureFile.isSigning && signatureFile.hasCustomFolder()
    }

    /**
     * Returns null when the transaction has no reference of type 0 or 5. Callers that use `!!`
     * first apply the same filter.
     */
    private fun toTxnFolder(txn: Transaction): TxnFolder? {
        val references = txn.getReferences {
            it.type == 0 || it.type == 5
        }

        return if (references.size > 0) TxnFolder(txn) else null
    }

    /**
     * Runs synchronously and calls the callback exactly once. Documents in custom signing folders
     * are skipped. Example: A has updatedTime 100, signStatus 20 and the current user as next
     * pending signee; B has updatedTime 250 and signStatus 10. The result is true, true, 250. An
     * empty list gives false, false, 0.
     */
    private fun checkSignatureFolder(
        files: List<SignDocument>,
        callback: (hasSignFiles: Boolean, signRequired: Boolean, lastSignModifiedTime: Long) -> Unit
    ) {
        var hasSignFiles = false
        var signRequired = false
        var lastSignModifiedTime = 0L
        files.forEach {
            if (isSigningCustomFolder(it)) {
                return@forEach
            }
            // find the latest modified time of sign documents
            if (it.updatedTime > lastSignModifiedTime) {
                lastSignModifiedTime = it.updatedTime
            }
            if (it.signStatus != 10) {
                hasSignFiles = true
            }
            if (it.signStatus == 20 && it.nextPendingSignee?.actor?.isMyself2 == true) {
                signRequired = true
            }
        }
        Log.d("FolderManager", "checkSignatureFolder: hasSignFiles=$hasSignFiles, signRequired=$signRequired, lastSignModifiedTime=$lastSignModifiedTime")
        callback(hasSignFiles, signRequired, lastSignModifiedTime)
    }

    /**
     * Matches when both id and objectId are equal to those of the open folder. TextUtils.equals
     * treats two nulls as equal.
     */
    private fun isCurrentTransaction(txn: Transaction): Boolean {
        val current = currentFolder
        return TextUtils.equals(current?.id, txn.id) && TextUtils.equals(
            current?.objectId,
            txn.objectId
        )
    }

    private fun isCurrentSignDocument(doc: SignDocument): Boolean {
        val current = currentFolder
        return TextUtils.equals(current?.id, doc.id) && TextUtils.equals(
            current?.objectId,
            doc.objectId
        )
    }

    /**
     * For a transaction folder, membership is decided by its own file list. Otherwise the file's
     * parent must be the open folder, by identity or equality, so at the root a file with a null
     * parent matches.
     */
    private fun isCurrentFile(file: FileItem?): Boolean {
        if (file == null) return false

        val fileFolder = file.parentFolder
        return if (currentFolder is TxnFolder) {
            val txnFolder = currentFolder as TxnFolder
            txnFolder.files.any { it == file }
        } else {
            currentFolder === fileFolder || fileFolder != null && fileFolder == currentFolder
        }
    }

    /**
     * The same parent test as isCurrentFile: at the root, folders whose parent is null count as
     * children.
     */
    private fun isChildOfCurrentFolder(folder: FolderItem?): Boolean {
        if (folder == null) return false

        val parent = folder.parent
        return currentFolder === parent || parent != null && parent == currentFolder
    }

    /**
     * Fills the file cache from the folder's own file list. For type 20, members of the system
     * folder are also fetched on folderInteractor, but the response is not stored here. A null
     * system folder skips the fetch.
     */
    private fun loadFolderData(folder: FolderItem) {
        // load files under this folder
        files.putAll(folder.files.associateBy { it.id })

        if (folder.folderType == 20) {
            interactor.getSystemFolder()?.also { systemFolder ->
                // subscribe file model
                if (transactionFileInitialized) {
                    Log.w("FolderManager", "loadFolderData: transaction file model already initialized!")
                    return@also
                }

                folderInteractor.fetchMember(systemFolder, object : ResultCallback<List<FileItem>> {
                    override fun onSuccess(response: List<FileItem>) {
                        // the response is ignored
                    }

                    override fun onError2(errorCode: Int, message: String) {
                        Log.e("FolderManager", "subscribeSubFiles(), errorCode={}, message={}", errorCode, message)
                    }
                })
            }
        }
    }

    /**
     * Async. Only documents that are neither status 10 nor custom-folder signing documents are
     * cached, and no listener is told.
     */
    private fun subscribeSignatureFiles() {
        // load files under esign folder
        interactor.fetchBinders(object : ResultCallback<List<SignDocument>> {
            override fun onSuccess(response: List<SignDocument>?) {
                response?.let { files ->
                    this@BinderDetail.files.putAll(files.filterNot { it.signStatus == 10 || isSigningCustomFolder(it) }.associateBy { it.id })
                }
            }

            override fun onError2(errorCode: Int, message: String) {
                Log.e("FolderManager", "subscribeSignatureFiles errorCode={},message={}", errorCode, message)
            }
        })
    }

    /**
     * All loads here are async and only fill the caches. Nothing is reported to the listeners, so
     * the caller must read files and folders once the callbacks have run. A null folder means the
     * root.
     */
    private fun subscribeFolder(folder: FolderItem?) {
        // folders
        interactor.subscribeSubFolders(folder, object : ResultCallback<List<FolderItem>> {
            override fun onSuccess(response: List<FolderItem>) {
                folders.putAll(response.associateBy { it.id })
            }

            override fun onError2(errorCode: Int, message: String) {
                Log.e("FolderManager", "subscribeSubFolders(), errorCode={}, message={}", errorCode, message)
            }
        })
        // files
        interactor.fetchMember(folder, object : ResultCallback<List<FileItem>> {
            override fun onSuccess(response: List<FileItem>) {
                files.putAll(response.associateBy { it.id })
            }

            override fun onError2(errorCode: Int, message: String) {
                Log.e("FolderManager", "subscribeSubFiles(), errorCode={}, message={}", errorCode, message)
            }
        })

        // check if it's under root folder
        if (folder == null) {
            // show sign folders only when enable parameter
            if (showSignFolders) {
                // In legacy mode, sign documents become one "sign_folder" entry, made only when
                // checkSignatureFolder finds a document with signStatus other than 10. Otherwise
                // each document with signStatus other than 10 becomes its own folder.
                interactor.fetchBinders(object : ResultCallback<List<SignDocument>> {
                    override fun onSuccess(response: List<SignDocument>?) {
                        if (enableLegacyFolders) {
                            response?.let {
                                checkSignatureFolder(it) { hasSignFiles, _, lastSignModifiedTime ->
                                    if (hasSignFiles) {
                                        folders["sign_folder"] = SignFolder("sign_folder", lastSignModifiedTime)
                                    }
                                }
                            }
                        } else {
                            response?.let { files ->
                                files.filter { it.signStatus != 10 }.forEach { folders[it.id] = SignFolder(it) }
                            }
                        }

                    }

                    override fun onError2(errorCode: Int, message: String) {
                        Log.e("FolderManager", "subscribeSignatureFiles errorCode={},message={}", errorCode, message)
                    }
                })
            }

            // transactions
            if (!enableLegacyFolders) {
                // toMap with a destination writes the pairs straight into folders, so qualifying
                // transactions are cached as TxnFolders and the returned map is not needed.
                boardCreator.subscribeTransactions(object : ResultCallback<List<Transaction>> {
                    override fun onSuccess(response: List<Transaction>?) {
                        response?.filter { txn ->
                            val references = txn.getReferences {
                                it.type == 0 || it.type == 5
                            }
                            references.isNotEmpty()
                        }?.map { it.id to toTxnFolder(it)!! }?.toMap(folders)
                    }

                    override fun onError2(errorCode: Int, message: String) {
                        Log.e("FolderManager", "subscribeTransactions errorCode={},message={}", errorCode, message)
                    }
                })
            }
        }
    }

    /**
     * Recomputes the legacy aggregate folder. It is added when sign documents exist and none is
     * cached, updated with the new time when a SignFolder is cached, and removed when no sign
     * documents remain.
     */
    private fun reloadLegacySignatureFolder() {
        // just update sign folder status
        Log.d("FolderManager", "reloadLegacySignatureFolder: ")
        interactor.fetchFolders(object : ResultCallback<List<SignDocument>> {
            override fun onSuccess(response: List<SignDocument>?) {
                response?.also {
                    checkSignatureFolder(it) { hasSignFiles, signRequired, lastSignModifiedTime ->
                        val esignFolder = folders["sign_folder"]
                        if (hasSignFiles) {
                            if (esignFolder == null) {
                                val folder = SignFolder("sign_folder", lastSignModifiedTime)
                                folders["sign_folder"] = folder
                                folderListener?.onFoldersAdded(listOf(folder))
                            } else if (esignFolder is SignFolder) {
                                esignFolder.lastSignedDate = lastSignModifiedTime
                                folderListener?.onFoldersChanged(listOf(esignFolder))
                            }
                        } else if (esignFolder != null) {
                            folders.remove("sign_folder")
                            folderListener?.onFoldersRemoved(listOf(esignFolder))
                        }
                    }
                }
            }

            override fun onError2(errorCode: Int, message: String?) {
                Log.e("FolderManager", "retrieveSignatureFiles errorCode={},message={}", errorCode, message)
            }
        })
    }

    /**
     * Clears both interactors' caches and resets the system-fetch flag. The subscriptions and this
     * object's own file and folder caches are not touched.
     */
    fun cleanup() {
        Log.d("FolderManager", "cleanup: ")
        interactor.clearCache()
        folderInteractor.clearCache()
        transactionFileInitialized = false
    }

    /**
     * currentFolder is set and both caches are emptied before any load, so async results and later
     * events are filtered against the new folder. Example: a type 20 folder loads through
     * subscribeFolder in legacy mode and through loadFolderData otherwise. Types other than 20 and
     * 30 always go through subscribeFolder.
     */
    fun openFolder(parent: FolderItem?) {
        currentFolder = parent

        folders.clear()
        files.clear()

        if (parent != null) {
            when (parent.folderType) {
                30 -> {
                    Log.d("FolderManager", "openFolder: FOLDER_TYPE_ESIGN, enableLegacyFolders=$enableLegacyFolders")
                    if (enableLegacyFolders) {
                        subscribeSignatureFiles()
                    } else {
                        // load esign files
                        loadFolderData(parent)
                    }
                }
                20 -> {
                    if (enableLegacyFolders) {
                        subscribeFolder(parent)
                    } else {
                        loadFolderData(parent)
                    }
                }
                else -> {
                    subscribeFolder(parent)
                }
            }
        }

        // always subscribe members for root folder
        if (parent == null) {
            subscribeFolder(parent)
        }
    }

}
