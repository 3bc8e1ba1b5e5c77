/*
 * Stand-in for the sign-in service of the calendar accounts (Google, Outlook): a signed-in
 * account as the service's result names it (provider, tokens, expiry, user name, email).
 */
package com.talmelor.central.auth;

public class AuthInfo {
    private final String provider;
    private final String accessToken;
    private final String refreshToken;
    private final String expiresIn;
    private final String userName;
    private final String email;

    public AuthInfo(String provider, String accessToken, String refreshToken, String expiresIn,
                    String userName, String email) {
        this.provider = provider;
        this.accessToken = accessToken;
        this.refreshToken = refreshToken;
        this.expiresIn = expiresIn;
        this.userName = userName;
        this.email = email;
    }
}
