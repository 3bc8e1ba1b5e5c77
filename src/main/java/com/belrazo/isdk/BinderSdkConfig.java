package com.belrazo.isdk;

/**
 * The configuration SdkClient.initialize starts the Binder SDK with. The server domain is set
 * apart (DomainConfig.setupDomain), so it carries no values.
 */
public class BinderSdkConfig {
}
