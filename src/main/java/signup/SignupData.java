package signup;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * What a sign-up carries from screen to screen: the organisation's domain, the account's id, the
 * email or phone number it signs up with (type "email" or "phone"), and the verification code
 * entered for it.
 */
public class SignupData implements Parcelable {

    private String id;
    private String domain;
    private String email;
    private String phoneNumber;
    private String type;
    private String code;

    public SignupData() {
    }

    protected SignupData(Parcel in) {
        id = in.readString();
        domain = in.readString();
        email = in.readString();
        phoneNumber = in.readString();
        type = in.readString();
        code = in.readString();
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

    public String getId() {
        return id;
    }

    public String getDomain() {
        return domain;
    }

    public String getEmail() {
        return email;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public String getType() {
        return type;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    /** Takes every value of other in place of this one's. */
    public void copyFrom(SignupData other) {
        id = other.id;
        domain = other.domain;
        email = other.email;
        phoneNumber = other.phoneNumber;
        type = other.type;
        code = other.code;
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
        dest.writeString(code);
    }
}
