package app.user;

import android.os.Parcelable;

import app.callback.BooleanCallback;

/**
 * A contact that can take part in a chat or a call.
 */
public interface ChatFileContract extends Parcelable {

    boolean isMyself();

    String getOrgId();

    String getEmail();

    String getUniqueId();

    void fetchAvatar(BooleanCallback<String> callback);

    /** Whether the contact can be reached now. */
    boolean isAvailable();
}
