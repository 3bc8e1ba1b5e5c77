package com.belrazo.mepwl.bizportal.setup;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * What the portal setup screens are started with (the "login_data" extra of CreatePortalActivity):
 * the user's name, which the details page prefills, and the code of the way the user signed in
 * (LoginData's login types; 400, a verification code, leaves the user without a password, so the
 * details page asks for one).
 */
public class PortalSetupState implements Parcelable {

    private final String name;
    private final int code;

    public PortalSetupState(String name, int code) {
        this.name = name;
        this.code = code;
    }

    protected PortalSetupState(Parcel in) {
        name = in.readString();
        code = in.readInt();
    }

    public String getName() {
        return name;
    }

    public int getCode() {
        return code;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeInt(code);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<PortalSetupState> CREATOR = new Creator<PortalSetupState>() {
        @Override
        public PortalSetupState createFromParcel(Parcel in) {
            return new PortalSetupState(in);
        }

        @Override
        public PortalSetupState[] newArray(int size) {
            return new PortalSetupState[size];
        }
    };
}
