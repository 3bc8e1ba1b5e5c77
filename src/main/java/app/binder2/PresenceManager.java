/*
 * Keeps the session user's presence and a shared list of presence templates in step with the SDK,
 * and passes changes on to three sets of registered listeners. Pushed presence updates arrive
 * through presenceCallback. When the session's own id appears, it sets the current user's order,
 * then notifies self and general listeners. Template changes arrive through templateCallback
 * whenever the flow keyed MXPRESENCE_TEMPLATES is added, changed or removed. While the online flag
 * is false, queries for the session user answer with a fixed offline PresenceData instead of the
 * server value. Query and update methods forward to the PresenceInteractor, and release undoes the
 * constructor's subscriptions and drops all listeners.
 */
package app.binder2;

import androidx.collection.ArraySet;
import android.text.TextUtils;

import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import app.model2.User;

import app.interactor.BoardFlowService;
import app.interactor.BoardFlowService.FlowListener;
import app.interactor.MxTag;
import app.interactor.PresenceInteractor;
import app.interactor.PresenceInteractor.PresenceData;
import app.interactor.PresenceInteractorImpl;
import app.interactor.ResultCallback;

import app.network.SdkClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PresenceManager {

    private static final String TAG = "PresenceManager";
    /**
     * Session id read from the SdkClient at construction; it is compared against user ids to pick
     * out the session's own presence.
     */
    private final String selfId;

    /**
     * ArraySet ignores a second add of an equal listener, so each registered listener is notified
     * once per update.
     */
    private final Set<SelfPresenceListener> selfListeners = new ArraySet<>();
    private final Set<PresenceListener> presenceListeners = new ArraySet<>();
    private final Set<TemplateListener>    templateListeners    = new ArraySet<>();
    private final PresenceInteractor     presenceClient;
    /**
     * Written by onNetworkStateChanged; while false, queries for the session user are answered
     * from offlineStatus.
     */
    private       boolean                online;
    /**
     * Fixed presence for the session user, built once with status 300 and empty or zero fields.
     * Self listeners receive it on going offline, and queries for selfId return it while offline.
     */
    private final PresenceData           offlineStatus;
    private final BoardFlowService       sessionManager;

    PresenceManager(SdkClient client, BoardFlowService sessionManager) {
        selfId = client.getSessionId();
        // Starts as online only if the client reports CONNECTED at this moment; later changes come
        // through onNetworkStateChanged.
        online = client.getConnectionState() == SdkClient.ConnectionState.CONNECTED;
        offlineStatus = new PresenceData(selfId, 300, 0L, 0L, "",
                                         false, 0L, false, 0L, null);
        presenceClient = new PresenceInteractorImpl(client);
        // presenceCallback and templateCallback are field initializers, which run before this
        // constructor body, so both are already set when they are registered here.
        presenceClient.subscribe(presenceCallback);
        // flow listener
        this.sessionManager = sessionManager;
        // Paired with removeFlowListener in release; until release runs, this manager stays
        // registered with the flow service.
        sessionManager.addFlowListener(templateCallback);
    }

    public interface PresenceListener {
        void onPresenceUpdated(Collection<PresenceData> users);
    }

    public interface SelfPresenceListener {
        void onSelfPresenceUpdated(PresenceData status);
    }

    public interface TemplateListener {
        void onTemplatesUpdated(List<PresenceTemplate> templates);
    }

    private final PresenceInteractor.PresenceListener presenceCallback = new PresenceInteractor.PresenceListener() {
        @Override
        public void onPresenceUpdated(List<PresenceData> users) {
            // Because of the break, only the first entry matching selfId updates the current user
            // and self listeners. The full list, self entry included, still goes to every presence
            // listener afterwards.
            for (PresenceData user : users) {
                if (user.userId.equals(selfId)) {
                    Log.d(TAG, "Self presence status updated: " + user);
                    sessionManager.getCurrentUser().setOrder(user.status);
                    for (final SelfPresenceListener listener : selfListeners) {
                        listener.onSelfPresenceUpdated(user);
                    }
                    break;
                }
            }
            for (final PresenceListener listener : presenceListeners) {
                listener.onPresenceUpdated(users);
            }
        }
    };
    private final FlowListener templateCallback  = new FlowListener() {
        @Override
        public void onFlowRemoved(MxTag flow) {
            // Flows with any other key are ignored, so only the templates flow drives template
            // listeners.
            if (!"MXPRESENCE_TEMPLATES".equals(flow.getKey())) {
                return;
            }
            // Removing the flow is reported to listeners as an empty list, not as null.
            dispatchTemplates(Collections.emptyList());
        }

        @Override
        public void onFlowAdded(MxTag flow) {
            if (!"MXPRESENCE_TEMPLATES".equals(flow.getKey())) {
                return;
            }
            // A value that fails to parse yields an empty or partial list, because fromJson logs
            // the JSONException and returns whatever it has collected.
            dispatchTemplates(PresenceTemplate.fromJson(flow.getValue()));
        }

        @Override
        public void onFlowChanged(MxTag flow) {
            if (!"MXPRESENCE_TEMPLATES".equals(flow.getKey())) {
                return;
            }
            dispatchTemplates(PresenceTemplate.fromJson(flow.getValue()));
        }

        private void dispatchTemplates(List<PresenceTemplate> templates) {
            for (final TemplateListener listener : templateListeners) {
                listener.onTemplatesUpdated(templates);
            }
        }
    };

    void onNetworkStateChanged(boolean online) {
        Log.d(TAG, "onNetworkStateUpdated: " + online);
        this.online = online;

        // With no self listeners there is nobody to notify, so the flag is updated but no query is
        // sent.
        if (selfListeners.isEmpty()) {
            return;
        }

        if (online) {
            // online is already true at this point, so queryPresence asks the server for the
            // session user instead of returning offlineStatus.
            queryPresence(new User(selfId, null), new ResultCallback<PresenceData>() {
                @Override
                public void onSuccess(PresenceData result) {
                    sessionManager.getCurrentUser().setOrder(result.status);
                    for (final SelfPresenceListener listener : selfListeners) {
                        listener.onSelfPresenceUpdated(result);
                    }
                }

                @Override
                public void onError2(int errorCode, String errorMessage) {
                }
            });
        } else {
            // Going offline notifies self listeners synchronously with the fixed offline status;
            // the current user's order is left unchanged.
            for (final SelfPresenceListener listener : selfListeners) {
                listener.onSelfPresenceUpdated(offlineStatus);
            }
        }
    }

    /**
     * Undoes the constructor's subscription and flow listener, then empties all three listener
     * sets, so no listener registered so far hears further updates.
     */
    void release() {
        presenceClient.unsubscribe(presenceCallback);
        presenceClient.release();
        sessionManager.removeFlowListener(templateCallback);
        selfListeners.clear();
        presenceListeners.clear();
        templateListeners.clear();
    }

    /**
     * Reads templates synchronously from the current flow list, and returns a new empty list when
     * no templates flow exists.
     */
    public List<PresenceTemplate> getTemplates() {
        final MxTag flow = findTemplateSession();
        if (flow != null) {
            return PresenceTemplate.fromJson(flow.getValue());
        }
        return new ArrayList<>();
    }

    /**
     * Linear scan that returns the first flow keyed MXPRESENCE_TEMPLATES, or null; getTemplates
     * and updateTemplates both use it.
     */
    private MxTag findTemplateSession() {
        for (MxTag flow : sessionManager.getFlows()) {
            if ("MXPRESENCE_TEMPLATES".equals(flow.getKey())) {
                return flow;
            }
        }
        return null;
    }

    /**
     * Get binder presence status according to user ids
     */
    public <T extends User> void refreshPresence(final List<T> allUsers, final ResultCallback<Void> callback) {
        Log.d(TAG, "query, users size = {}", allUsers.size());
        // convert from input users to ids map
        final Map<String, T> allUserIds = new HashMap<>();
        // Null users and users with empty ids are skipped. When two users share an id, the later
        // one replaces the earlier, so only it is updated. Example: A(id x), B(id x) and C(id "")
        // query only x and update B.
        for (T user : allUsers) {
            if (user != null && !TextUtils.isEmpty(user.getUserId())) {
                allUserIds.put(user.getUserId(), user);
            }
        }

        presenceClient.query(allUserIds.keySet(), new ResultCallback<List<PresenceData>>() {
            @Override
            public void onSuccess(List<PresenceData> result) {
                // got user presence status
                for (PresenceData presence : result) {
                    // Presence entries whose id is not in the map are ignored.
                    T user = allUserIds.get(presence.userId);
                    // find matched user
                    if (user != null) {
                        // While offline, the session user receives offlineStatus instead of the
                        // server value, the same substitution queryPresence makes.
                        if (!online && TextUtils.equals(selfId, user.getUserId())) {
                            user.setOrder(offlineStatus.status);
                            user.setChangeListener(offlineStatus);
                        } else {
                            user.setOrder(presence.status);
                            user.setChangeListener(presence);
                        }
                    }
                }
                // The map is emptied once matching is done; the callback then gets null as its
                // Void result.
                allUserIds.clear();
                if (callback != null) {
                    callback.onSuccess(null);
                }
            }

            @Override
            public void onError2(int errorCode, String errorMessage) {
                if (callback != null) {
                    callback.onError2(errorCode, errorMessage);
                }
            }
        });
    }

    public void queryPresence(final User user, final ResultCallback<PresenceData> callback) {
        // Adapts the list result to a single PresenceData. When callback is null, no adapter is
        // built and temp stays null.
        final ResultCallback<List<PresenceData>> temp = callback != null ? new ResultCallback<List<PresenceData>>() {
            @Override
            public void onSuccess(List<PresenceData> result) {
                // An empty result becomes error 404 with message "no presence". Otherwise only the
                // first entry is delivered, so a two-entry result passes on only result[0].
                if (result.isEmpty()) {
                    Log.w(TAG, "User({}) presence status query result empty!", user.getUserId());
                    callback.onError2(404, "no presence");
                } else {
                    final PresenceData status = result.get(0);
                    Log.d(TAG, "User({}) presence status query result: {}", user.getUserId(), status);
                    callback.onSuccess(result.get(0));
                }
            }

            @Override
            public void onError2(int errorCode, String errorMessage) {
                callback.onError2(errorCode, errorMessage);
            }
        } : null;

        // An offline self-query answers synchronously with offlineStatus and sends nothing. With a
        // null callback, the query always goes to the server.
        if (callback != null && !online && TextUtils.equals(selfId, user.getUserId())) {
            callback.onSuccess(offlineStatus);
            return;
        }

        presenceClient.query(Collections.singletonList(user.getUserId()), temp);

    }

    /**
     * Deduplicates ids by the same rules as refreshPresence but leaves the users unchanged; the
     * raw result list reaches the callback even when empty, which is only logged.
     */
    public <T extends User> void queryPresenceList(final List<T> users, final ResultCallback<List<PresenceData>> callback) {
        Log.d(TAG, "query, users size = {}", users.size());
        final Map<String, T> usersById = new HashMap<>();
        for (T user : users) {
            if (user != null && !TextUtils.isEmpty(user.getUserId())) {
                usersById.put(user.getUserId(), user);
            }
        }

        presenceClient.query(usersById.keySet(), new ResultCallback<List<PresenceData>>() {
            @Override
            public void onSuccess(List<PresenceData> result) {
                usersById.clear();
                if (result.isEmpty()) {
                    Log.w(TAG, "Users({}) presence status query result empty!", users);
                }
                if (callback != null) {
                    callback.onSuccess(result);
                }
            }

            @Override
            public void onError2(int errorCode, String errorMessage) {
                if (callback != null) {
                    callback.onError2(errorCode, errorMessage);
                }
            }
        });

    }

    /**
     * Forwards straight to queryContacts, without the offline substitution for the session user
     * that the other queries apply.
     */
    public void fetchAllPresence(final ResultCallback<List<PresenceData>> callback) {
        presenceClient.queryContacts(callback);
    }

    public void addTemplateListener(TemplateListener listener) {
        templateListeners.add(listener);
    }

    public void addPresenceListener(PresenceListener listener) {
        presenceListeners.add(listener);
    }

    public void addSelfListener(SelfPresenceListener listener) {
        selfListeners.add(listener);
    }

    /**
     * Same call as updatePresence, with zero timeout and until time, status -1, and empty title
     * and description.
     */
    public void clearPresence(ResultCallback<Void> callback) {
        presenceClient.updateOoo(0L, 0L, -1, "", "", callback);
    }

    public void updatePresence(final long timeout, final long untilTime, final int status,
                               final String title, final String description, final ResultCallback<Void> callback) {
        presenceClient.updateOoo(timeout, untilTime, status, title, description, callback);
    }

    public void removeTemplateListener(TemplateListener listener) {
        templateListeners.remove(listener);
    }

    public void removePresenceListener(PresenceListener listener) {
        presenceListeners.remove(listener);
    }

    public void removeSelfListener(SelfPresenceListener listener) {
        selfListeners.remove(listener);
    }

    /**
     * Serializes the templates and writes them with moveFlowTo onto the existing flow, or with
     * moveFlow under MXPRESENCE_TEMPLATES when none exists. If the flow service then reports the
     * add or change, templateCallback passes the parsed list to template listeners.
     */
    public void updateTemplates(List<PresenceTemplate> templates, ResultCallback<Void> callback) {
        final MxTag session = findTemplateSession();
        final String json    = PresenceTemplate.toJson(templates);
        if (session != null) {
            sessionManager.moveFlowTo(session, json, callback);
        } else {
            sessionManager.moveFlow("MXPRESENCE_TEMPLATES", json, callback);
        }
    }

    public void setPresenceStatus(int order, String status, String description, String expire, ResultCallback<Void> callback) {
        presenceClient.updateStatus(order, status, description, expire, callback);
    }

    /**
     * Immutable status, title and description triple, stored as JSON in the templates flow; equals
     * and hashCode cover all three fields.
     */
    public static final class PresenceTemplate {
        public final int    status;
        public final String title;
        public final String description;

        public PresenceTemplate(int status, String title, String description) {
            this.status = status;
            this.title = title;
            this.description = description;
        }

        /**
         * Each template becomes an object with status and title, and description is written only
         * when non-empty, so fromJson reads it back as an empty string. A JSONException ends the
         * loop, and the objects added so far are still returned.
         */
        private static String toJson(List<PresenceTemplate> templates) {
            final JSONArray array = new JSONArray();
            try {
                for (PresenceTemplate template : templates) {
                    final JSONObject object = new JSONObject();
                    object.put("status", template.status);
                    object.put("title", template.title);
                    if (!TextUtils.isEmpty(template.description)) {
                        object.put("description", template.description);
                    }
                    array.put(object);
                }
            } catch (JSONException e) {
                Log.w(TAG, "", e);
            }
            return array.toString();
        }

        /**
         * Entries missing status or title are skipped, and optString gives "" for a missing
         * description. Malformed JSON or a non-object entry stops parsing, and the entries read
         * before it are returned; for example, [{"status":1,"title":"a"},{"title":"b"}] yields one
         * template.
         */
        private static List<PresenceTemplate> fromJson(String json) {
            final List<PresenceTemplate> result = new ArrayList<>();
            try {
                final JSONArray array = new JSONArray(json);
                for (int i = 0; i < array.length(); ++i) {
                    final JSONObject object = array.getJSONObject(i);
                    if (object.has("status") && object.has("title")) {
                        result.add(new PresenceTemplate(object.getInt("status"),
                                                        object.getString("title"),
                                                        object.optString("description")));
                    }
                }
            } catch (JSONException e) {
                Log.w(TAG, "", e);
            }
            return result;
        }

        public boolean isInactive() {
            // True only for status 400.
            return status == 400;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || PresenceTemplate.class != o.getClass()) return false;
            PresenceTemplate that = (PresenceTemplate) o;
            return status == that.status &&
                    Objects.equals(title, that.title) &&
                    Objects.equals(description, that.description);
        }

        @Override
        public int hashCode() {
            return Objects.hash(status, title, description);
        }
    }

    /** The same as refreshPresence. */
    public <T extends User> void queryPresences(final List<T> users, final ResultCallback<Void> callback) {
        refreshPresence(users, callback);
    }

    // The names that the dashboard calls.

    public void addListener(PresenceListener listener) {
        addPresenceListener(listener);
    }

    public void removeListener(PresenceListener listener) {
        // Removes from the set directly, with the same effect as removePresenceListener.
        presenceListeners.remove(listener);
    }

    /** Asks for the presence of the users; the listeners hear it (refreshPresence). */
    public <T extends User> void queryPresence(List<T> users, ResultCallback<Void> callback) {
        // Overloads the single-user queryPresence by argument type: a List selects this method and
        // a User selects the other.
        refreshPresence(users, callback);
    }
}
