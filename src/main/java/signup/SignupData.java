package signup;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * What the signup pages collect for one signup, handed from page to page in a Bundle. type is
 * "email" or "sms", the channel the verification code goes to.
 */
public class SignupData implements Parcelable {

    private String id;
    private String domain;
    private String email;
    private String phoneNumber;
    private String type;

    public SignupData() {
    }

    protected SignupData(Parcel in) {
        id = in.readString();
        domain = in.readString();
        email = in.readString();
        phoneNumber = in.readString();
        type = in.readString();
    }

    /** Takes every value of the other signup. */
    public void copyFrom(SignupData other) {
        id = other.id;
        domain = other.domain;
        email = other.email;
        phoneNumber = other.phoneNumber;
        type = other.type;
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

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(domain);
        dest.writeString(email);
        dest.writeString(phoneNumber);
        dest.writeString(type);
    }

    public static final Creator<SignupData> CREATOR = new Creator<SignupData>() {
        @Override
        public SignupData createFromParcel(Parcel in) {
            return new SignupData(in);
        }

        @Override
        public SignupData[] newArray(int size) {
            return new SignupData[size];
        }
    };
}
