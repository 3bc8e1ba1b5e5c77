package com.belrazo.isdk;

/**
 * The proxy settings of the Binder SDK (SdkClient.setProxyConfig). Nothing in the app sets a
 * proxy yet, so it carries no values.
 */
public class BinderSdkProxyConfig {
}
