/*
 * Parcelable holder for a portal group, its optional member and SSO option, and a mutable login
 * state. The parcel constructor reads fields in the same order writeToParcel writes them. equals,
 * hashCode and toString use only the three constructor values and leave loginState out.
 */
package portal.data

import android.os.Parcel
import android.os.Parcelable
import app.model2.AccountEntity
import app.model2.Group2
import app.model2.GroupMember
import app.model2.SsoOption

class PortalAccount : Parcelable {
    val groupObject: Group2
    val groupMember: GroupMember?
    val ssoOption: SsoOption?
    var loginState: AccountEntity.Status? = null

    /**
     * loginState starts null here and is set later by callers.
     */
    constructor(groupObject: Group2, groupMember: GroupMember?, ssoOption: SsoOption?) {
        this.groupObject = groupObject
        this.groupMember = groupMember
        this.ssoOption = ssoOption
    }

    constructor(parcel: Parcel) {
        // The group must be present in the parcel; a null read throws here.
        groupObject = parcel.readParcelable(Group2::class.java.classLoader)!!
        groupMember = parcel.readParcelable(GroupMember::class.java.classLoader)
        ssoOption = parcel.readParcelable(SsoOption::class.java.classLoader)
        // The state travels as its enum name; a null string leaves loginState null, and an unknown
        // name makes valueOf throw.
        val loginState = parcel.readString()
        if (loginState != null)
            this.loginState = AccountEntity.Status.valueOf(loginState)
    }

    /**
     * False when there is no member.
     */
    val isMemberEnabled: Boolean
        get() = groupMember?.isEnabled() ?: false

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Two accounts that differ only in loginState are equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is PortalAccount) return false
        if (groupObject != other.groupObject) return false
        if (groupMember != other.groupMember) return false
        if (ssoOption != other.ssoOption) return false
        return true
    }

    override fun hashCode(): Int {
        var result = groupObject.hashCode()
        // Uses the usual 31 multiplier with 0 for null parts, matching the fields compared in
        // equals.
        result = 31 * result + (groupMember?.hashCode() ?: 0)
        result = 31 * result + (ssoOption?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "PortalAccount(groupObject=$groupObject, groupMember=$groupMember, ssoOption=$ssoOption)"
    }

    /**
     * The write order must stay in step with the parcel constructor, or fields will be read into
     * the wrong slots.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeParcelable(groupObject, flags)
        parcel.writeParcelable(groupMember, flags)
        parcel.writeParcelable(ssoOption, flags)
        parcel.writeString(loginState?.name)
    }

    /**
     * Android looks up the creator under the name CREATOR to rebuild instances.
     */
    companion object CREATOR : Parcelable.Creator<PortalAccount> {
        override fun createFromParcel(parcel: Parcel): PortalAccount {
            return PortalAccount(parcel)
        }

        override fun newArray(size: Int): Array<PortalAccount?> {
            return arrayOfNulls(size)
        }
    }
}
