package sso;

import android.text.TextUtils;

import app.model2.SsoOption;

/**
 * How an org's SSO options send a login: 0 no identity provider (account login), 1 the client
 * identity provider only, 3 the internal one only, 4 both. Types 1, 2 and 4 go through the SAML
 * login page, 3 straight to the internal provider.
 */
public final class SsoTypes {

    private SsoTypes() {
    }

    public static int getSamlSsoType(SsoOption option) {
        boolean client = option != null && !TextUtils.isEmpty(option.clientIdpId);
        boolean internal = option != null && !TextUtils.isEmpty(option.internalIdpId);
        if (client && internal) {
            return 4;
        }
        if (client) {
            return 1;
        }
        return internal ? 3 : 0;
    }
}
