package com.belrazo.isdk;

/**
 * The configuration SdkClient.initialize starts the Binder SDK with: the server domain the app
 * talks to.
 */
public class BinderSdkConfig {
    private final String domain;

    public BinderSdkConfig(String domain) {
        this.domain = domain;
    }

    public String getDomain() {
        return domain;
    }
}
