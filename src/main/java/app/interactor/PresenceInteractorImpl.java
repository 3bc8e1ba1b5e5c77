/*
 * Handles user presence over an SdkClient: each request gets a fresh UUID request id and the
 * client's session id, and replies are turned into PresenceData lists by parseContacts before
 * reaching a ResultCallback. A user query that fails remotely falls back to a second, synchronous
 * query restricted to local data. Listeners live in a set; the first one added registers a single
 * client listener under subscribeId whose pushed updates fan out to every listener. Removing the
 * last listener, or calling release, unregisters it and clears subscribeId.
 */
package app.interactor;

import android.text.TextUtils;

import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import app.model2.User;
import app.network.SdkClient;
import androidx.collection.ArraySet;
import protocol.ApiResponse;
import protocol.Request;
import protocol.ResponseData;

public class PresenceInteractorImpl implements PresenceInteractor {
    private static final String TAG = "PresenceInteractorImpl";

    private final SdkClient client;
    /**
     * Id of the registered client listener; it is set on the first subscribe and reset to null
     * once the listener set becomes empty or release runs.
     */
    private String subscribeId = null;
    /**
     * A set, so duplicates are ignored, which lets subscribe detect a repeated add and skip
     * registering again.
     */
    private final Set<PresenceListener> listeners = new ArraySet<>();

    public PresenceInteractorImpl(SdkClient client) {
        this.client = client;
    }

    /**
     * Converts the "contacts" array of a reply into PresenceData, one entry per element in the
     * same order; a null reply yields an empty list rather than null.
     */
    private List<PresenceData> parseContacts(ResponseData responseData) {
        List<PresenceData> contacts = new ArrayList<>();
        if (responseData == null) {
            return contacts;
        }
        List<ResponseData> contactsData = responseData.getList("contacts");
        for (ResponseData contactData: contactsData) {
            int status = contactData.getInt("presence_status");
            // status 400 carries its text in "ooo_message"
            String statusMessage = contactData.getString(
                    status == 400 ? "ooo_message" : "presence_message");
            String backupUserId = contactData.getString("ooo_backup_user");
            User backupUser = null;
            // A backup user is attached only when an id is present and the built User is not
            // disabled; otherwise the entry carries null.
            if (!TextUtils.isEmpty(backupUserId)) {
                backupUser = new User(client.getSessionId(), backupUserId);
                if (backupUser.isDisabled()) {
                    backupUser = null;
                }
            }
            contacts.add(new PresenceData(
                    contactData.getString("user_id"), status,
                    contactData.getLong("ooo_start_time"),
                    contactData.getLong("ooo_end_time"),
                    statusMessage,
                    contactData.getBoolean("is_customized"),
                    contactData.getLong("accessed_time"),
                    contactData.getBoolean("has_push_notification"),
                    contactData.getLong("updated_time"),
                    backupUser
            ));
        }
        return contacts;
    }

    @Override
    public void queryContacts(ResultCallback<List<PresenceData>> callback) {
        // Asks for every contact's presence with the online and client filters on; the reply goes
        // to onQueryContactsResult, which keeps only status-100 entries.
        Request request = new Request("QUERY_ALL_CONTACTS_PRESENCE");
        request.setRequestId(UUID.randomUUID().toString());
        request.setSessionId(client.getSessionId());
        request.put("filter_online", Boolean.TRUE);
        request.put("filter_client", Boolean.TRUE);
        Log.d(TAG, "queryContacts(), req={}", request);

        client.sendRequest(request, (resp, err) -> onQueryContactsResult(callback, resp, err));
    }

    @Override
    public void query(Collection<String> userIds, ResultCallback<List<PresenceData>> callback) {
        // An empty id collection returns at once without ever invoking the callback, so a caller
        // waiting on it gets no reply.
        if (userIds.isEmpty()) {
            return;
        }
        Request request = new Request("QUERY_USER_PRESENCE");
        request.setRequestId(UUID.randomUUID().toString());
        request.setSessionId(client.getSessionId());
        request.put("user_ids", userIds);
        Log.d(TAG, "query(), req={}", request);

        // userIds is captured here so that a failed reply can retry the same ids against local
        // data.
        client.sendRequest(request, (resp, err) ->
                onQueryResponse(callback, userIds, resp, err));
    }

    @Override
    public void subscribe(PresenceListener listener) {
        if (listener == null) {
            return;
        }
        // add returns false for a listener already present, so subscribing the same listener twice
        // changes nothing.
        if (!listeners.add(listener)) {
            return;
        }

        // Only the first listener triggers registration; later ones just join the set and receive
        // updates through the existing client listener.
        if (listeners.size() == 1) {
            subscribeId = UUID.randomUUID().toString();
            // register a listener for the subscribing request
            client.registerListener(subscribeId, new SdkClient.FailureCallback() {
                @Override
                public void onError(ApiResponse resp, String error) {
                    // Pushed updates arrive here; a non-success reply is only logged, while a
                    // success is parsed once and then handed to each listener.
                    if (!resp.isSuccess()) {
                        Log.d(TAG, "subscribe response " + resp.getErrorMessage());
                        return;
                    }
                    Log.d(TAG, "subscribe updated: " + resp.getErrorMessage());
                    List<PresenceData> contacts = parseContacts(resp.getData());
                    for (PresenceListener listener: listeners) {
                        // Each listener gets its own copy of the parsed list, so one listener
                        // changing its list does not affect the others.
                        listener.onPresenceUpdated(new ArrayList<>(contacts));
                    }
                }

                @Override
                public void onFailure(ApiResponse resp, String err) {
                    Log.d(TAG, "onExecute={}", resp);
                }
            });

            Request request = new Request("SUBSCRIBE_USER_PRESENCE");
            request.setRequestId(subscribeId);
            request.setSessionId(client.getSessionId());
            request.setSubscribe(true);
            Log.d(TAG, "subscribe(), request={}", request);

            client.cancelRequest(request);
        }
    }

    @Override
    public void unsubscribe(PresenceListener listener) {
        // Removing a listener that is not in the set changes nothing; the client listener stays
        // registered while any listener remains.
        listeners.remove(listener);
        if (!listeners.isEmpty()) {
            return;
        }

        // Guards against unregistering when no registration exists, for example when unsubscribe
        // runs again after the set is already empty.
        if (TextUtils.isEmpty(subscribeId)) {
            return;
        }
        client.unregisterListener(subscribeId);
        subscribeId = null;
    }

    @Override
    public void updateStatus(int status, String displayMessage,
                             String statusMessageId, String localizedStatusMessage,
                             ResultCallback<Void> callback) {
        // Display text, status message id and localized text travel as one JSON string in
        // "presence_message"; -1 fills the second slot, where updateOoo passes its status.
        MessageData data = new MessageData(displayMessage, -1,
                statusMessageId, localizedStatusMessage);

        String requestId = UUID.randomUUID().toString();
        Request request = new Request("UPDATE_USER_PRESENCE");
        request.setRequestId(requestId);
        request.setSessionId(client.getSessionId());
        request.put("presence_status", status);
        request.put("presence_message", data.toJson());
        Log.d(TAG, "update status: req={}", request);

        client.sendRequest(request, (resp, err) -> onUpdateStatusResult(callback, resp, err));
    }

    @Override
    public void updateOoo(long start, long end, int status, String statusMessage,
                          String backupUserId, ResultCallback<Void> callback) {
        // Here the status fills the second MessageData slot and the message the third, and the
        // JSON goes out as "ooo_message", the field name parseContacts reads when a contact's
        // status is 400.
        MessageData data = new MessageData(null, status,
                statusMessage, null);

        String requestId = UUID.randomUUID().toString();
        Request request = new Request("UPDATE_USER_PRESENCE");
        request.setRequestId(requestId);
        request.setSessionId(client.getSessionId());
        request.put("ooo_start_time", start);
        request.put("ooo_end_time", end);
        request.put("ooo_message", data.toJson());
        request.put("ooo_backup_user_id", backupUserId);
        Log.d(TAG, "update OOO: req={}", request);

        client.sendRequest(request, (resp, err) -> onUpdateOooResult(callback, resp, err));
    }

    @Override
    public void release() {
        // Drops all listeners at once, unlike unsubscribe, and then unregisters the client
        // listener if one exists.
        listeners.clear();
        if (TextUtils.isEmpty(subscribeId)) {
            return;
        }
        client.unregisterListener(subscribeId);
        subscribeId = null;
    }

    // query from local
    private void queryFromLocal(Collection<String> userIds,
                                 ResultCallback<List<PresenceData>> callback) {
        // Same request as query plus only_query_local; it is sent with a null callback and the
        // returned ApiResponse is read directly.
        if (userIds.isEmpty()) {
            return;
        }
        Request request = new Request("QUERY_USER_PRESENCE");
        request.setRequestId(UUID.randomUUID().toString());
        request.setSessionId(client.getSessionId());
        request.put("user_ids", userIds);
        request.put("only_query_local", Boolean.TRUE);
        Log.d(TAG, "queryFromLocal(), req={}", request);

        ApiResponse res = client.sendRequest(request, null);
        Log.d(TAG, "query return " + res);
        // A null response calls neither callback method; a success parses the data, and a failure
        // reports the reply's code and message.
        if (res != null && res.isSuccess()) {
            List<PresenceData> contacts = parseContacts(res.getData());
            if (callback != null) {
                callback.onSuccess(contacts);
            }
        } else if (callback != null && res != null) {
            callback.onError2(res.getErrorCode(), res.getErrorMessage());
        }
    }

    // callbacks after the requests are returned
    private void onQueryContactsResult(ResultCallback<List<PresenceData>> callback,
                                       ApiResponse resp, String err) {
        Log.d(TAG, "queryContacts return " + resp.getErrorMessage());
        // A failed reply passes its error to the callback, when there is one.
        if (!resp.isSuccess()) {
            if (callback != null) {
                callback.onError2(resp.getErrorCode(), resp.getErrorMessage());
            }
            return;
        }
        // This null-callback check comes after the error branch, so a success with no callback
        // skips parsing entirely.
        if (callback == null) {
            return;
        }

        List<PresenceData> contacts = parseContacts(resp.getData());
        // keep only contacts whose status is 100
        Iterator<PresenceData> iter = contacts.iterator();
        // Removing through the iterator avoids the ConcurrentModificationException that list
        // removal inside a for-each would raise; statuses 100, 200, 100 leave two entries.
        while (iter.hasNext()) {
            PresenceData contact = iter.next();
            if (contact.status != 100) {
                iter.remove();
            }
        }
        callback.onSuccess(contacts);
    }

    private void onQueryResponse(ResultCallback<List<PresenceData>> callback,
                                 Collection<String> userIds, ApiResponse resp, String err) {
        Log.v(TAG, "query return " + resp.toString());
        // On failure the remote error is not reported; queryFromLocal decides the outcome, and
        // only its result, if any, reaches the callback.
        if (resp.isSuccess()) {
            List<PresenceData> contacts = parseContacts(resp.getData());
            if (callback != null) {
                callback.onSuccess(contacts);
            }
        } else {
            queryFromLocal(userIds, callback);
        }
    }

    /**
     * Success gives onSuccess(null) and failure gives onError2 with the reply's code and message;
     * with a null callback the reply is only logged.
     */
    private static void onUpdateStatusResult(ResultCallback<Void> callback,
                                             ApiResponse resp, String error) {
        Log.d(TAG, "update status: " + resp.toString());
        if (callback != null) {
            if (resp.isSuccess()) {
                callback.onSuccess(null);
            } else {
                callback.onError2(resp.getErrorCode(), resp.getErrorMessage());
            }
        }
    }

    /**
     * Maps the reply exactly as onUpdateStatusResult does, differing only in the log text.
     */
    private static void onUpdateOooResult(ResultCallback<Void> callback,
                                          ApiResponse resp, String error) {
        Log.d(TAG, "update OOO " + resp.toString());
        if (callback != null) {
            if (resp.isSuccess()) {
                callback.onSuccess(null);
            } else {
                callback.onError2(resp.getErrorCode(), resp.getErrorMessage());
            }
        }
    }
}
