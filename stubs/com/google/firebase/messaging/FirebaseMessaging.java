/*
 * Stand-in for the push provider's client library, which no registry here serves. No push
 * provider is reached from this machine, so there is no token to fetch: asking for one fails (the
 * app then registers none); deleting one has nothing to do.
 */
package com.google.firebase.messaging;

import I4.l_2;

public final class FirebaseMessaging {

    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    private boolean autoInitEnabled;

    private FirebaseMessaging() {
    }

    /** The instance. */
    public static FirebaseMessaging o() {
        return INSTANCE;
    }

    /** Turns the automatic token set-up on or off. */
    public void F(boolean enabled) {
        autoInitEnabled = enabled;
    }

    /** The push token: fails, as no push provider is reached. */
    public l_2<String> r() {
        return l_2.forException(new IllegalStateException("No push provider"));
    }

    /** Deletes the push token. */
    public l_2<Void> l() {
        return l_2.forResult(null);
    }
}
