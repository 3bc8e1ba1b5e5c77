/*
 * Holds a domain and orgId plus mutable enabled, locked and token state, and carries all five
 * through an Android Parcel. The Parcel constructor must read in the order writeToParcel writes:
 * domain, orgId, two flag bytes, then the token.
 */
package app.model2

import android.os.Parcel
import android.os.Parcelable

data class OrgConfig (val domain: String, val orgId: String): Parcelable {
    /**
     * Body properties are outside the data-class equals, hashCode and copy, so configs differing
     * only in flags or token compare equal.
     */
    var isEnabled: Boolean = false
    var  isLocked: Boolean = false
    var accessToken:String? = null

    /**
     * Both strings are asserted non-null, so a parcel lacking them throws NullPointerException.
     */
    constructor(parcel: Parcel) : this(parcel.readString()!!, parcel.readString()!!) {
        isEnabled = parcel.readByte() != 0.toByte()
        isLocked = parcel.readByte() != 0.toByte()
        accessToken = parcel.readString()
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(domain)
        parcel.writeString(orgId)
        parcel.writeByte(if (isEnabled) 1 else 0)
        parcel.writeByte(if (isLocked) 1 else 0)
        parcel.writeString(accessToken)
    }

    companion object CREATOR : Parcelable.Creator<OrgConfig> {
        override fun createFromParcel(parcel: Parcel): OrgConfig {
            return OrgConfig(parcel)
        }

        override fun newArray(size: Int): Array<OrgConfig?> {
            return arrayOfNulls(size)
        }
    }

}
