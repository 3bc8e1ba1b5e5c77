/*
 * Presents one SignDocument, or just an id and signed timestamp, as a folder item. Name, times and
 * sequence come from the document when it is present, otherwise they fall back to lastSignedDate,
 * zero or an empty string. Only the document goes into a parcel, so a restored instance takes its
 * id from that document, and its lastSignedDate is zero.
 */
package app.model2

import android.os.Parcel
import android.os.Parcelable

class SignFolder : FolderItem, Parcelable {
    private val file: SignDocument?
    private val currentStep: WorkflowStep? by lazy {
        file?.workflowStep
    }
    var lastSignedDate: Long = 0

    constructor(file: SignDocument?) : super() {
        this.file = file
        // Both ids are null when no document is given; the second constructor then sets id itself.
        this.id = file?.id
        this.objectId = file?.objectId
    }

    constructor(id: String, lastSignedDate: Long) : this(null as SignDocument?) {
        this.id = id
        this.lastSignedDate = lastSignedDate
    }

    override fun getFolderType(): Int {
        // folder type code of sign folders
        return 30
    }

    override fun getName(): String {
        return file?.name ?: ""
    }

    override fun getUpdatedTime(): Long {
        // Example: an id-only folder built with lastSignedDate 1700 reports 1700 here.
        return file?.updatedTime ?: lastSignedDate
    }

    override fun getCreatedTime(): Long {
        return file?.createdTime ?: 0
    }

    override fun getSequence(): Long {
        return file?.sequence ?: 0
    }

    override fun getParent(): FolderItem? {
        return null
    }

    /**
     * Builds a new list on each call, holding the document alone or nothing.
     */
    override fun getFiles(): MutableList<FileItem?> {
        val files: MutableList<FileItem?> = ArrayList<FileItem?>()
        file?.let {
            files.add(it)
        }
        return files
    }

    constructor(parcel: Parcel) : this(parcel.readParcelable<SignDocument>(SignDocument::class.java.classLoader))

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeParcelable(file, flags)
    }

    /**
     * Equality and hash use only the document; id and lastSignedDate play no part.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is SignFolder) return false

        if (file != other.file) return false

        return true
    }

    override fun hashCode(): Int {
        return file?.hashCode() ?: 0
    }

    override fun toString(): String {
        return "SignFolder(file=$file)"
    }


    companion object CREATOR : Parcelable.Creator<SignFolder> {
        override fun createFromParcel(parcel: Parcel): SignFolder {
            return SignFolder(parcel)
        }

        override fun newArray(size: Int): Array<SignFolder?> {
            return arrayOfNulls(size)
        }
    }

}
