/*
 * Holds what sign-in needs of an org (domain, id, display name and two third-party sign-in flags)
 * and carries it across Android Parcels. Domain and org id are fixed at construction, while the
 * name and flags are filled in later through setters. writeToParcel and CREATOR must keep one
 * field order.
 */
package app.model2;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * What the sign-in screens need to know of an org: its domain and id, its name, and which
 * third-party sign-ins it allows.
 */
public class OrgInfo implements Parcelable {
    private final String domain;
    private final String orgId;
    private String displayName;
    private boolean googleSignInEnabled;
    private boolean appleSignInEnabled;

    /**
     * Until set, the display name is null and both sign-in flags are false.
     */
    public OrgInfo(String domain, String orgId) {
        this.domain = domain;
        this.orgId = orgId;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public void setGoogleSignInEnabled(boolean googleSignInEnabled) {
        this.googleSignInEnabled = googleSignInEnabled;
    }

    public void setAppleSignInEnabled(boolean appleSignInEnabled) {
        this.appleSignInEnabled = appleSignInEnabled;
    }
    public String getDomain() {
        return domain;
    }

    public String getOrgId() {
        return orgId;
    }

    public String getDisplayName() {
        return displayName;
    }

    public boolean isGoogleSignInEnabled() {
        return googleSignInEnabled;
    }

    public boolean isAppleSignInEnabled() {
        return appleSignInEnabled;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Written as domain, org id, name, then the Google and Apple flags; createFromParcel reads
        // in exactly this order, so reordering either side swaps values.
        dest.writeString(domain);
        dest.writeString(orgId);
        dest.writeString(displayName);
        // Booleans travel as ints: 1 for true, 0 for false.
        dest.writeInt(googleSignInEnabled ? 1 : 0);
        dest.writeInt(appleSignInEnabled ? 1 : 0);
    }

    public static final Creator<OrgInfo> CREATOR = new Creator<OrgInfo>() {
        @Override
        public OrgInfo createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the first string read is the domain and
            // the second the org id, matching the write order.
            OrgInfo info = new OrgInfo(in.readString(), in.readString());
            info.displayName = in.readString();
            info.googleSignInEnabled = in.readInt() != 0;
            info.appleSignInEnabled = in.readInt() != 0;
            return info;
        }

        @Override
        public OrgInfo[] newArray(int size) {
            return new OrgInfo[size];
        }
    };
}
