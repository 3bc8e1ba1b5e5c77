/*
 * Stand-in for the sign-in service of the calendar accounts (Google, Outlook): the keys under which
 * its sign-in result names the account's tokens, and the names of the two providers. The app reads
 * the result out of the link the service sends back; no sign-in is made here.
 */
package com.talmelor.central.auth;

public final class AuthKeys {
    public static final String GOOGLE_PROVIDER = "google";
    public static final String OUTLOOK_PROVIDER = "outlook";
    public static final String ACCESS_TOKEN = "access_token";
    public static final String REFRESH_TOKEN = "refresh_token";
    public static final String EXPIRES_IN = "expires_in";
    public static final String EMAIL = "email";

    private AuthKeys() {
    }
}
