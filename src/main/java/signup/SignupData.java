/*
 * Carries the signup fields from page to page as a Parcelable. writeToParcel writes the ten fields
 * in a fixed order, and the Parcel constructor reads them back in that same order. Adding a field
 * therefore means changing both of them, and copyFrom too. The boolean travels as an int: 1 for
 * true, 0 for false.
 */
package signup;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * What the signup pages collect for one signup, handed from page to page in a Bundle. type is
 * "email" or "sms", the channel the verification code goes to; code is the verification code
 * entered for it.
 */
public class SignupData implements Parcelable {

    private String id;
    private String domain;
    private String email;
    private String phoneNumber;
    private String type;
    private String code;
    private String firstName;
    private String lastName;
    private boolean emailVerified;
    private int signupType;

    public SignupData() {
    }

    /**
     * Each read must line up with writeToParcel. Reading one field out of turn shifts every later
     * value; for example, the email would land in domain.
     */
    protected SignupData(Parcel in) {
        id = in.readString();
        domain = in.readString();
        email = in.readString();
        phoneNumber = in.readString();
        type = in.readString();
        code = in.readString();
        firstName = in.readString();
        lastName = in.readString();
        // Any non-zero int reads as true, matching the 1 that writeToParcel writes.
        emailVerified = in.readInt() != 0;
        signupType = in.readInt();
    }

    /** Takes every value of the other signup. */
    public void copyFrom(SignupData other) {
        // Every field is overwritten, nulls included, so nothing of this object's earlier values
        // survives. A null other throws NullPointerException.
        id = other.id;
        domain = other.domain;
        email = other.email;
        phoneNumber = other.phoneNumber;
        type = other.type;
        code = other.code;
        firstName = other.firstName;
        lastName = other.lastName;
        emailVerified = other.emailVerified;
        signupType = other.signupType;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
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

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    /** Whether the email is already verified. */
    public void setEmailVerified(boolean emailVerified) {
        this.emailVerified = emailVerified;
    }

    /** How the signup was started (the caller's code). */
    public void setSignupType(int signupType) {
        this.signupType = signupType;
    }

    @Override
    public int describeContents() {
        // 0 means the parcelled contents hold no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(domain);
        dest.writeString(email);
        dest.writeString(phoneNumber);
        dest.writeString(type);
        dest.writeString(code);
        dest.writeString(firstName);
        dest.writeString(lastName);
        dest.writeInt(emailVerified ? 1 : 0);
        dest.writeInt(signupType);
    }

    /**
     * Android looks up the static CREATOR field to rebuild instances, for example when a Bundle's
     * getParcelable reads one back.
     */
    public static final Creator<SignupData> CREATOR = new Creator<SignupData>() {
        @Override
        public SignupData createFromParcel(Parcel in) {
            return new SignupData(in);
        }

        @Override
        public SignupData[] newArray(int size) {
            // Returns an array of the given size whose slots are all null.
            return new SignupData[size];
        }
    };
}
