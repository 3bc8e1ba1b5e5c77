/*
 * Holds one sign-in attempt's inputs as plain fields with getters and setters, and flattens them
 * into a Parcel so a page can pass them on in its arguments Bundle. The Parcel constructor reads
 * the values back in the same order writeToParcel writes them. update copies another instance's
 * fields into this one, so a page can take over an attempt while keeping its own object. The
 * waiting-room listener moves only through update and its setter, never through a Parcel, so an
 * instance rebuilt from a Bundle has it null.
 */
package com.belrazo.mepwl.login;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * What the login pages collect for one sign-in attempt, handed from page to page in a Bundle.
 * loginType: 100 password, 300 access token, 400 verification code, 500 Google, 600 Apple.
 */
public class LoginData implements Parcelable {

    /**
     * Stays 0 after the no-arg constructor until a setter, update or a Parcel sets it, and 0 is
     * none of the kinds listed above.
     */
    private int loginType;
    private String domain;
    private String email;
    private String phoneNumber;
    private String password;
    private String verificationType;
    private String verificationCode;
    private String accessToken;
    private String googleJwt;
    private String googleEmail;
    private String appleJwt;
    private String appleEmail;
    /** Set by a host that holds a meeting's waiting room; not parcelled. */
    private android.content.DialogInterface.OnClickListener waitingRoomCallback;

    public LoginData() {
    }

    public LoginData(int loginType) {
        this.loginType = loginType;
    }

    /**
     * Reads the int first, then the eleven strings, in exactly the order writeToParcel writes
     * them; reordering or adding a field on one side only shifts every later value into the wrong
     * field. waitingRoomCallback is not read, so it stays null here.
     */
    protected LoginData(Parcel in) {
        loginType = in.readInt();
        domain = in.readString();
        email = in.readString();
        phoneNumber = in.readString();
        password = in.readString();
        verificationType = in.readString();
        verificationCode = in.readString();
        accessToken = in.readString();
        googleJwt = in.readString();
        googleEmail = in.readString();
        appleJwt = in.readString();
        appleEmail = in.readString();
    }

    /** Takes every value of the other attempt. */
    public void update(LoginData other) {
        // Every field is copied, nulls included, so a value this instance held that the other
        // lacks is cleared rather than kept.
        loginType = other.loginType;
        domain = other.domain;
        email = other.email;
        phoneNumber = other.phoneNumber;
        password = other.password;
        verificationType = other.verificationType;
        verificationCode = other.verificationCode;
        accessToken = other.accessToken;
        googleJwt = other.googleJwt;
        googleEmail = other.googleEmail;
        appleJwt = other.appleJwt;
        appleEmail = other.appleEmail;
        // Only the listener reference is copied, so both instances then call the same listener
        // object.
        waitingRoomCallback = other.waitingRoomCallback;
    }

    /** 200 for an account signed in by phone number, 0 otherwise. */
    public int getAccountType() {
        // Any non-empty phone number gives 200; a null or "" phone number gives 0 even when an
        // email is set.
        return TextUtils.isEmpty(phoneNumber) ? 0 : 200;
    }

    public int getLoginType() {
        return loginType;
    }

    public void setLoginType(int loginType) {
        this.loginType = loginType;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getVerificationType() {
        return verificationType;
    }

    public void setVerificationType(String verificationType) {
        this.verificationType = verificationType;
    }

    public String getVerificationCode() {
        return verificationCode;
    }

    public void setVerificationCode(String verificationCode) {
        this.verificationCode = verificationCode;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getGoogleJwt() {
        return googleJwt;
    }

    public void setGoogleJwt(String googleJwt) {
        this.googleJwt = googleJwt;
    }

    public String getGoogleEmail() {
        return googleEmail;
    }

    public void setGoogleEmail(String googleEmail) {
        this.googleEmail = googleEmail;
    }

    public String getAppleJwt() {
        return appleJwt;
    }

    public void setAppleJwt(String appleJwt) {
        this.appleJwt = appleJwt;
    }

    public String getAppleEmail() {
        return appleEmail;
    }

    public void setAppleEmail(String appleEmail) {
        this.appleEmail = appleEmail;
    }

    public android.content.DialogInterface.OnClickListener getWaitingRoomCallback() {
        return waitingRoomCallback;
    }

    public void setWaitingRoomCallback(android.content.DialogInterface.OnClickListener waitingRoomCallback) {
        this.waitingRoomCallback = waitingRoomCallback;
    }

    @Override
    public int describeContents() {
        // 0 because nothing written to the Parcel is a file descriptor.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(loginType);
        // writeString takes null and readString returns it, so unset fields come back as null
        // after a round trip.
        dest.writeString(domain);
        dest.writeString(email);
        dest.writeString(phoneNumber);
        dest.writeString(password);
        dest.writeString(verificationType);
        dest.writeString(verificationCode);
        dest.writeString(accessToken);
        dest.writeString(googleJwt);
        dest.writeString(googleEmail);
        dest.writeString(appleJwt);
        dest.writeString(appleEmail);
    }

    /**
     * Android finds this public static field by the name CREATOR when Bundle.getParcelable or
     * getParcelableArrayList rebuilds an instance.
     */
    public static final Creator<LoginData> CREATOR = new Creator<LoginData>() {
        @Override
        public LoginData createFromParcel(Parcel in) {
            return new LoginData(in);
        }

        @Override
        public LoginData[] newArray(int size) {
            // The array's slots start null; the Parcel code fills them when it reads a typed
            // array.
            return new LoginData[size];
        }
    };
}
