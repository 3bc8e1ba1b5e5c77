/*
 * Carries the session code and the optional display name, email and binder id used to join a
 * meeting, and lets them cross Android component boundaries in a Parcel. Equality and hashing rest
 * on the session code alone.
 */
package meeting.join

import android.os.Parcel
import android.os.Parcelable

class JoinMeetingData(val sessionCode: String) : Parcelable {
    var displayName: String? = null
    var email: String? = null
    var binderId: String? = null

    /**
     * Reads fields in the exact order writeToParcel writes them; the !! throws if the first string
     * read is null.
     */
    constructor(parcel: Parcel) : this(parcel.readString()!!) {
        displayName = parcel.readString()
        email = parcel.readString()
        binderId = parcel.readString()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(sessionCode)
        parcel.writeString(displayName)
        parcel.writeString(email)
        parcel.writeString(binderId)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Two instances with the same session code are equal even when name, email or binder id
     * differ.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (other !is JoinMeetingData) {
            return false
        }
        if (sessionCode != other.sessionCode) {
            return false
        }
        return true
    }

    override fun hashCode(): Int {
        return sessionCode.hashCode()
    }

    override fun toString(): String {
        return "JoinMeetingData(sessionCode=$sessionCode)"
    }

    companion object CREATOR : Parcelable.Creator<JoinMeetingData> {
        override fun createFromParcel(parcel: Parcel): JoinMeetingData {
            return JoinMeetingData(parcel)
        }

        override fun newArray(size: Int): Array<JoinMeetingData?> {
            return arrayOfNulls(size)
        }
    }

}
