/*
 * Presents one transaction as a folder item with no parent, taking its name, sequence, creation
 * time and files from the wrapped transaction. Files come from the references the transaction
 * returns for a type filter, each reduced to its file entries. The update time and the support
 * folder also come from those references. Parceling writes only the wrapped transaction, and the
 * parcel constructor reads it back, so both sides must stay in step.
 */
package app.model2

import android.os.Parcel
import android.os.Parcelable

data class TxnFolder(
    private val txn: Transaction
) : FolderItem(), Parcelable {

    init {
        // The inherited binder and apiClient are taken from the transaction, so this item uses the
        // same ones rather than its own.
        binder = txn.binder
        apiClient = txn.apiClient
    }

    override fun getName(): String = txn.title

    override fun getParent(): FolderItem? = null

    override fun getSequence(): Long = txn.sequence

    override fun getFiles(): List<FileItem> = txn.getReferences(SupportRefFilter).flatMap { ref ->
            ref.referenceFiles.filterIsInstance<FileItem>()
        }

    override fun getCreatedTime(): Long = txn.createdTime

    override fun getFolderType(): Int = 20

    override fun describeContents(): Int {
        return 0
    }

    // Latest update among the matching references, or the transaction's own when there are none.
    override fun getUpdatedTime(): Long {
            val list = txn.getReferences(LastRefFilter)
            if (list.isEmpty()) {
                return txn.updatedTime
            }
            // The empty check above is required because maxOf throws NoSuchElementException on an
            // empty list.
            return list.maxOf { it.updatedTime }
        }

    /**
     * Parent folder of the first file among the matching references, or null when no reference
     * yields a file.
     */
    fun getSupportFolder(): FolderItem? {
        return txn
            .getReferences(PrimaryRefFilter)
            .flatMap { it.referenceFiles.filterIsInstance<FileItem>() }
            .firstOrNull()?.getParentFolder()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeParcelable(txn, flags)
    }

    // Each filter keeps references of type 0 or 5.
    private object LastRefFilter : Function1<Folder, Boolean> {
        override fun invoke(p1: Folder): Boolean {
            return p1.type == 0 || p1.type == 5
        }
    }

     private object PrimaryRefFilter : Function1<Folder, Boolean> {
        override fun invoke(p1: Folder): Boolean {
            return p1.type == 0 || p1.type == 5
        }
    }

    private object SupportRefFilter : Function1<Folder, Boolean> {
        override fun invoke(p1: Folder): Boolean {
            return p1.type == 0 || p1.type == 5
        }
    }

    constructor(parcel: Parcel) : this(
        txn = parcel.readParcelable(Transaction::class.java.classLoader)!!
    )

    companion object CREATOR : Parcelable.Creator<TxnFolder> {
        override fun createFromParcel(parcel: Parcel): TxnFolder {
            return TxnFolder(parcel)
        }

        override fun newArray(size: Int): Array<TxnFolder?> {
            return arrayOfNulls(size)
        }
    }
}
