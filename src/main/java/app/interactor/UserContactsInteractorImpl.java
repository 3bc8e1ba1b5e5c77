/*
 * Implements PresenceService by answering user lookups from the signed-in profile first and then
 * from contactCache, and by sending ADD_CONTACT through an SdkClient. sendRequest only stores the
 * SdkClient and the service callback. It must run before fetchPresence or getPresence, because
 * both dereference that client. Lookups by phone, user id or email each return the first match,
 * and every scan of contactCache holds the map's own lock.
 */
package app.interactor;

import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import com.belrazo.util.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import app.model2.BasicResource;
import app.model2.User;
import protocol.ApiResponse;
import protocol.Request;
import app.network.SdkClient;

public class UserContactsInteractorImpl implements PresenceService {
    private static final String TAG = "UserContactsInteractorImpl";

    // Cache for contacts
    private final Map<String, BasicResource> contactCache;
    private PresenceService.ServiceCallback listener;
    private SdkClient sdk;
    private String subscribeId;

    public UserContactsInteractorImpl() {
        this.contactCache = new HashMap<>();
    }

    /**
     * Matches phoneNumber against the phone, work phone and mobile numbers using
     * PhoneNumberUtils.compare, which tolerates formatting differences. The signed-in user wins
     * over any contact. Among contacts the first hit in HashMap iteration order is returned, so
     * with duplicates which contact is returned is not defined. Empty input returns null.
     */
    @Override
    public synchronized User getCachedPresence(String phoneNumber) {
        if (TextUtils.isEmpty(phoneNumber)) {
            return null;
        }

        // Firstly, check the current user.
        final User currentUser = MyProfileInteractorImpl.getInstance().getCurrentUser();
        if (currentUser != null && (PhoneNumberUtils.compare(phoneNumber, currentUser.getPhoneNumber())
                || PhoneNumberUtils.compare(phoneNumber, currentUser.getWorkPhoneNumber())
                || PhoneNumberUtils.compare(phoneNumber, currentUser.getMobilePhoneNumber())
        )) {
            return currentUser;
        }

        // Second, check user from cache.
        synchronized (this.contactCache) {
            if (this.contactCache != null) {
                // A contact is skipped only when none of its three numbers match; any single match
                // returns it.
                for (BasicResource c : this.contactCache.values()) {
                    if (!PhoneNumberUtils.compare(phoneNumber, c.getPhoneNumber())
                            && !PhoneNumberUtils.compare(phoneNumber, c.getWorkPhoneNumber())
                            && !PhoneNumberUtils.compare(phoneNumber, c.getMobilePhoneNumber())) {
                        continue;
                    }

                    return c;
                }
            }
        }
        return null;
    }

    /**
     * Sends ADD_CONTACT for the given user id. An empty id is logged and dropped without calling
     * the callback. The answer reaches the callback: success carries no contact (null).
     */
    @Override
    public void fetchPresence(String info, ResultCallback<BasicResource> callback) {
        if (TextUtils.isEmpty(info)) {
            Log.w(TAG, "addContactWithUserId(), <userId> cannot be empty!");
            return;
        }

        Request request = new Request("ADD_CONTACT");
        request.setRequestId(UUID.randomUUID().toString());
        // The contact is added to the current session, whose id comes from the stored SdkClient.
        request.setObjectId(this.sdk.getSessionId());
        request.put("contact_user_id", info);

        Log.d(TAG, "addContactWithUserId(), request={}", request);
        this.sdk.sendRequest(request, new SdkClient.ErrorCallback() {
            @Override
            public void onError(ApiResponse response, String errorMessage) {
                // callback must be non-null, since both branches call it directly.
                if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
                    callback.onSuccess(null);
                } else {
                    callback.onError2(response.getErrorCode(), response.getErrorMessage());
                }
            }
        });
    }

    @Override
    public void clear() {
        unsubscribeContacts();
    }

    /**
     * Sends nothing: it only stores the client and callback used by later calls, replacing any
     * earlier pair.
     */
    @Override
    public void sendRequest(SdkClient sdk, ServiceCallback callback) {
        this.sdk = sdk;
        this.listener = callback;
    }

    /**
     * Nulls subscribeId after unregistering, so repeated clear calls do nothing.
     */
    private void unsubscribeContacts() {
        if (!TextUtils.isEmpty(subscribeId)) {
            this.sdk.unregisterListener(subscribeId);
            subscribeId = null;
        }
    }

    /**
     * Matches userId first against the session id, returning the profile's current user, then
     * against each cached contact's user id. The first match wins, otherwise it returns null.
     * Unlike getCachedPresence, the method itself is not synchronized; only the cache scan holds
     * the map lock.
     */
    @Override
    public User getPresence(String userId) {
        if (TextUtils.isEmpty(userId)) {
            return null;
        }

        // Firstly, check the current user.
        if (Objects.equals(sdk.getSessionId(), userId)) {
            return MyProfileInteractorImpl.getInstance().getCurrentUser();
        }

        // Second, check user from cache.
        synchronized (this.contactCache) {
            for (BasicResource c : this.contactCache.values()) {
                if (!Objects.equals(c.getUserId(), userId)) {
                    continue;
                }

                return c;
            }
        }
        return null;
    }

    /**
     * Returns the current user when the email matches, else the first cached contact with that
     * email, else null.
     */
    public User getContactByEmail(String email) {
        if (TextUtils.isEmpty(email)) {
            return null;
        }
        final User currentUser = MyProfileInteractorImpl.getInstance().getCurrentUser();
        // Emails compare ignoring case, both here and in the cache scan below.
        if (currentUser != null && email.equalsIgnoreCase(currentUser.getEmail())) {
            return currentUser;
        }
        synchronized (this.contactCache) {
            for (BasicResource c : this.contactCache.values()) {
                if (email.equalsIgnoreCase(c.getEmail())) {
                    return c;
                }
            }
        }
        return null;
    }
}
