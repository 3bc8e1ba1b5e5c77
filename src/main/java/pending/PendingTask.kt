/*
 * Holds a task that is either a link task (a URI) or an intent task, together with its title,
 * token, account, domain and pinned and enabled flags, and carries it between components as a
 * Parcelable. The type-only constructor fixes the task type, and the URI and Intent constructors
 * delegate to it with 100 or 200. The Parcel constructor must read fields in exactly the order
 * writeToParcel writes them.
 */
package pending

import android.content.Intent
import android.net.Uri
import android.os.Parcel
import android.os.Parcelable
import app.model2.UserBinder

class PendingTask : Parcelable {
    private val taskType: Int
    private var linkType: Int
    private var uri: Uri? = null
    private var intent: Intent? = null
    private val linkTask: Boolean
    private val intentTask: Boolean
    private var title: String? = null
    private var token: String? = null
    var account: UserBinder? = null
    /** The domain of the org the task goes to, when the user has to sign in to it first. */
    var domain: String? = null
    var isPinned = false
    var isEnabled = true

    constructor(linkType: Int, uri: Uri?) : this(100) {
        this.linkType = linkType
        this.uri = uri
    }

    constructor(intent: Intent) : this(200) {
        this.intent = intent
    }

    /**
     * Type 100 sets linkTask and 200 sets intentTask; any other value leaves both false. linkType
     * starts at 100 whatever the type, so isIntentLink stays false until a link constructor or
     * parcel sets it.
     */
    constructor(type: Int) {
        linkType = 100
        linkTask = type == 100
        intentTask = type == 200
        taskType = type
    }

    /**
     * taskType is read first because it feeds the type-only constructor; the remaining reads
     * mirror writeToParcel field by field, so a new field must be added at the same position in
     * both.
     */
    constructor(parcel: Parcel) : this(parcel.readInt()) {
        linkType = parcel.readInt()
        uri = parcel.readParcelable(Uri::class.java.classLoader)
        title = parcel.readString()
        token = parcel.readString()
        account = parcel.readParcelable(UserBinder::class.java.classLoader)
        isPinned =
            parcel.readByte() != 0.toByte()
        isEnabled =
            parcel.readByte() != 0.toByte()
        intent = parcel.readParcelable(Intent::class.java.classLoader)
        domain = parcel.readString()
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Depends on linkType, not taskType: a task built with the URI constructor and linkType 200 is
     * a link task whose isIntentLink is true.
     */
    val isIntentLink: Boolean
        get() = linkType == 200

    fun setToken(token: String?) {
        this.token = token
    }

    fun setIntent(intent: Intent?) {
        this.intent = intent
    }

    fun setUri(uri: Uri?) {
        this.uri = uri
    }

    fun setTitle(title: String?) {
        this.title = title
    }

    fun getUri(): Uri? {
        return uri
    }

    fun getToken(): String? {
        return token
    }

    fun getIntent(): Intent? {
        return intent
    }

    fun getTitle(): String? {
        return title
    }

    fun isLinkTask(): Boolean {
        return linkTask
    }

    fun isIntentTask(): Boolean {
        return intentTask
    }

    override fun toString(): String {
        return "PendingTask(uri=" + uri + ")"
    }

    /**
     * Only taskType, uri and title count; token, account, intent, domain and the flags are
     * ignored. Two intent tasks with null uri and title are equal even if their intents differ.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is PendingTask) return false
        return taskType == other.taskType && uri == other.uri && title == other.title
    }

    /**
     * Uses the same three fields as equals. For example, taskType 200 with null uri and title
     * gives 31 * (31 * 200 + 0) + 0 = 192200.
     */
    override fun hashCode(): Int {
        return 31 * (31 * taskType + (uri?.hashCode() ?: 0)) + (title?.hashCode() ?: 0)
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(taskType)
        parcel.writeInt(linkType)
        parcel.writeParcelable(uri, flags)
        parcel.writeString(title)
        parcel.writeString(token)
        parcel.writeParcelable(account, flags)
        // Booleans are written as bytes 1 or 0, and the Parcel constructor reads any nonzero byte
        // as true.
        parcel.writeByte(if (isPinned) 1.toByte() else 0.toByte())
        parcel.writeByte(if (isEnabled) 1.toByte() else 0.toByte())
        parcel.writeParcelable(intent, flags)
        parcel.writeString(domain)
    }

    /**
     * Naming the companion CREATOR makes Kotlin expose it as the static CREATOR field that
     * Android's Parcelable lookup needs.
     */
    companion object CREATOR : Parcelable.Creator<PendingTask> {
        override fun createFromParcel(parcel: Parcel): PendingTask {
            return PendingTask(parcel)
        }

        override fun newArray(size: Int): Array<PendingTask?> {
            return arrayOfNulls(size)
        }
    }
}
