/*
 * Stand-in for the external video service's client tokens: the token that its sign-in hands
 * back and that the meet screens get under "client_token": its value, which the stand-in sign-in
 * (zoom.ZoomAuthHelper) makes up, as the service's requests would carry it.
 */
package tokens;

import android.os.Parcel;
import android.os.Parcelable;

public class ClientTokens {

    public static class Token implements Parcelable {
        private final String value;

        public Token(String value) {
            this.value = value;
        }

        protected Token(Parcel in) {
            value = in.readString();
        }

        public String getValue() {
            return value;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(value);
        }

        public static final Creator<Token> CREATOR = new Creator<Token>() {
            @Override
            public Token createFromParcel(Parcel in) {
                return new Token(in);
            }

            @Override
            public Token[] newArray(int size) {
                return new Token[size];
            }
        };
    }
}
