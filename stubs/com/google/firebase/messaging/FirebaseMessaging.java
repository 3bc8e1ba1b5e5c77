/*
 * Stand-in for the push provider's client library, which no registry here serves. No push
 * provider is reached from this machine, so there is no token to fetch: asking for one fails (the
 * app then registers none); deleting one has nothing to do.
 */
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class FirebaseMessaging {

    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    private boolean autoInitEnabled;

    private FirebaseMessaging() {
    }

    /** The instance. */
    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    /** Turns the automatic token set-up on or off. */
    public void setAutoInitEnabled(boolean enabled) {
        autoInitEnabled = enabled;
    }

    /** The push token: fails, as no push provider is reached. */
    public Task<String> getToken() {
        return Tasks.forException(new IllegalStateException("No push provider"));
    }

    /** Deletes the push token. */
    public Task<Void> deleteToken() {
        return Tasks.forResult(null);
    }
}
