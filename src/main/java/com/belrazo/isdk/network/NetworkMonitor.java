package com.belrazo.isdk.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import app.network.SdkClient;

/**
 * Tells the type of the device's active network. The Application initializes it with its context;
 * before that, and when no network is connected, the type is NONE.
 */
public final class NetworkMonitor {
    private static final NetworkMonitor INSTANCE = new NetworkMonitor();

    private volatile ConnectivityManager connectivity;

    private NetworkMonitor() {
    }

    public static NetworkMonitor getInstance() {
        return INSTANCE;
    }

    public void initialize(Context context) {
        connectivity = (ConnectivityManager) context.getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    public SdkClient.NetworkType getNetworkType() {
        ConnectivityManager manager = connectivity;
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        if (info == null || !info.isConnected()) {
            return SdkClient.NetworkType.NONE;
        }
        switch (info.getType()) {
            case ConnectivityManager.TYPE_WIFI:
                return SdkClient.NetworkType.WIFI;
            case ConnectivityManager.TYPE_MOBILE:
                return SdkClient.NetworkType.MOBILE;
            default:
                return SdkClient.NetworkType.WAN;
        }
    }
}
