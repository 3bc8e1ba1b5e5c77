package com.belrazo.mepwl.bizportal.setup;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * What the portal setup screens are started with (the "login_data" extra of CreatePortalActivity):
 * the user's name, which the details page prefills, and the code of the way the user signed in
 * (LoginData's login types; 400, a verification code, leaves the user without a password, so the
 * details page asks for one), and the email with the code it was sent, which the portal is
 * registered with.
 */
public class PortalSetupState implements Parcelable {

    private final String name;
    private final int code;
    private final String email;
    private final String verificationCode;

    public PortalSetupState(String name, int code, String email, String verificationCode) {
        this.name = name;
        this.code = code;
        this.email = email;
        this.verificationCode = verificationCode;
    }

    protected PortalSetupState(Parcel in) {
        name = in.readString();
        code = in.readInt();
        email = in.readString();
        verificationCode = in.readString();
    }

    public String getName() {
        return name;
    }

    public int getCode() {
        return code;
    }

    public String getEmail() {
        return email;
    }

    public String getVerificationCode() {
        return verificationCode;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeInt(code);
        dest.writeString(email);
        dest.writeString(verificationCode);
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
