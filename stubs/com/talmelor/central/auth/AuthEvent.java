/*
 * Stand-in for the sign-in service of the calendar accounts (Google, Outlook): the event posted on
 * the app's event bus when a calendar account has signed in.
 */
package com.talmelor.central.auth;

public class AuthEvent {
    private final AuthInfo authInfo;

    public AuthEvent(AuthInfo authInfo) {
        this.authInfo = authInfo;
    }
}
