/*
 * Contact value built from a User. Most fields are copied once in the constructor, so later
 * changes to the User show only through getUser and fetchAvatar. Equality and hash code depend
 * only on the wrapped User. The Parcel form carries just the User's id and object id, so a model
 * restored from a Parcel wraps a new User with only those two set, and its other copied fields
 * come from that bare User.
 */
package app.core;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.belrazo.util.Log;

import app.callback.BooleanCallback;

import app.user.ChatFileContract;

import app.model2.User;

/**
 * 联系人
 */
public class UserModel implements ChatFileContract {
    private static final String TAG = "h";
    private final String uniqueId;
    private final String orgId;
    private final String firstName;
    private final String lastName;
    private final String email;
    private final boolean isMyself;
    private final String title;
    private final boolean isOnline;
    private String avatarPath;
    private long updateTime;
    private final User user;

    /**
     * Reading user.getRevision first means a null User fails here, so equals, hashCode and the
     * Parcel methods can rely on user being non-null.
     */
    public UserModel(User user) {
        updateTime = user.getRevision();
        this.user = user;
        uniqueId = user.getUniqueId();
        orgId = user.getUserGroupId();
        firstName = user.getFirstName();
        lastName = user.getLastName();
        isMyself = user.isMyself2();
        email = user.getEmail();
        title = user.getTitle();
        isOnline = user.isBot();
    }

    public User getUser() {
        return user;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean isAvailable() {
        return isOnline;
    }

    @Override
    public boolean isMyself() {
        return isMyself;
    }

    /**
     * Reads the two strings in the same order writeToParcel writes them, id first and then object
     * id; changing the order on one side only would swap the two values.
     */
    public static final Parcelable.Creator<UserModel> CREATOR = new Parcelable.Creator<UserModel>() {
        @Override
        public UserModel createFromParcel(Parcel source) {
            String uniqueId = source.readString();
            String orgId = source.readString();
            User user = new User();
            user.setId(uniqueId);
            user.setObjectId(orgId);
            return new UserModel(user);
        }

        @Override
        public UserModel[] newArray(int size) {
            return new UserModel[size];
        }
    };

    /**
     * Two models are equal exactly when their wrapped Users are equal, regardless of the copied
     * name or email; hashCode uses the same User, so the two stay consistent.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        UserModel UserModel = (UserModel) o;

        if (!user.equals(UserModel.user)) return false;

        return true;
    }

    @Override
    public String getOrgId() {
        return orgId;
    }


    @Override
    public String getEmail() {
        return this.email;
    }

    @Override
    public int hashCode() {
        return user.hashCode();
    }

    @Override
    public String getUniqueId() {
        return uniqueId;
    }

    @Override
    public String toString() {
        return "User{" +
                "mUniqueID='" + uniqueId + '\'' +
                ", mOrgID='" + orgId + '\'' +
                ", mFirstName='" + firstName + '\'' +
                ", mLastName='" + lastName + '\'' +
                ", mEmail='" + email + '\'' +
                ", mTitle='" + title + '\'' +
                ", mLastName='" + lastName + '\'' +
                ", mIsOnline='" + isOnline + '\'' +
                ", isMyself='" + isMyself + '\'' +
                '}';
    }

    /**
     * avatarPath is overwritten with the User's current picture on every call, and a non-empty
     * path is returned at once. Otherwise AvatarFetcher gets the object id as org id and the id as
     * unique id. Its result goes only to the callback and is not kept in avatarPath, so the next
     * call asks the server again unless the User's picture has been set meanwhile.
     */
    @Override
    public void fetchAvatar(final BooleanCallback<String> callback) {
        avatarPath = user.getPicture();
        if (!TextUtils.isEmpty(avatarPath)) {
            Log.i(TAG, "fetchAvatar(), fetch avatar directly.");
            callback.onSuccess(avatarPath);
            return;
        }

        Log.i(TAG, "fetchAvatar(), fetch avatar from server.");
        final User tmpUser = user;
        AvatarFetcher.fetchAvatar(tmpUser.getObjectId(), tmpUser.getId(), callback);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(user.getId());
        dest.writeString(user.getObjectId());
    }
}
