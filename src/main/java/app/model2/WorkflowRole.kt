/*
 * Presents a workflow role as a User and carries it across Android Parcels. The user id wraps the
 * role name, the display name is the label, and first and last names are cut from the label.
 * Parcel fields are written and read in the order name, label, string value, and the creator
 * requires the first two to be non-null.
 */
package app.model2

import android.os.Parcel
import android.os.Parcelable

class WorkflowRole(
    val roleName: String,
    val roleLabel: String,
    val roleStringValue: String? = null
) : User(), Parcelable {

    override fun getDisplayName(): String {
        return roleLabel
    }

    override fun getUserId(): String {
        // The escaped dollar yields a literal "${", so roleName "reviewer" gives "${reviewer}",
        // the form WorkflowStep.assignees treats as a role.
        return "\${$roleName}"
    }

    /**
     * Commas become spaces before splitting, so label "Doe, Jane" gives first name "Jane" and last
     * name "Doe"; a label with no space gives an empty last name.
     */
    override fun getFirstName(): String {
        return displayName.replace(',', ' ').substringAfterLast(' ')
    }

    override fun getLastName(): String {
        return displayName.replace(',', ' ').substringBefore(' ', "").trim()
    }

    val isRoleStringValueEmpty: Boolean
        get() = roleStringValue.isNullOrEmpty()

    override fun describeContents(): Int {
        return 0
    }

    override fun toString(): String {
        return "WorkflowRole(roleName='$roleName', roleLabel='$roleLabel', roleStringValue=$roleStringValue)"
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(roleName)
        out.writeString(roleLabel)
        out.writeString(roleStringValue)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<WorkflowRole> = WorkflowRoleCreator()
    }

    class WorkflowRoleCreator : Parcelable.Creator<WorkflowRole> {
        override fun createFromParcel(source: Parcel?): WorkflowRole {
            return WorkflowRole(
                source!!.readString()!!,
                source.readString()!!,
                source.readString()
            )
        }

        override fun newArray(size: Int) = arrayOfNulls<WorkflowRole>(size)
    }
}
