package client;

import app.livechat.MEPClientDelegate;
import app.network.SdkClient;

/**
 * Holds the client that the host app's callbacks go through (the MEPClientDelegate), created at
 * start and listening to the SdkClient's sync state.
 */
public final class ClientContext {

    private static MEPClientListener instance;

    private ClientContext() {
    }

    /**
     * Creates the client and lets it follow the sync state of the given SdkClient; run once at
     * start, after the SdkClient is set.
     */
    public static synchronized void init(SdkClient sdkClient) {
        if (instance == null) {
            MEPClientDelegate delegate = new MEPClientDelegate();
            sdkClient.addStateListener(delegate);
            instance = delegate;
        }
    }

    public static synchronized MEPClientListener getInstance() {
        return instance;
    }
}
