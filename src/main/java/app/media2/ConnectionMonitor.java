package app.media2;

import app.interactor.ResultCallback;
import app.network.SdkClient;
import app.workflow.ServiceLocator;

/**
 * Tells its callback when the SdkClient connects (1) or disconnects (2), from startListening
 * until stopListening.
 */
public final class ConnectionMonitor {
    private volatile ResultCallback<Integer> callback;

    private final SdkClient.ConnectionErrorListener listener =
            (state, proxyError, errorType) -> {
                ResultCallback<Integer> cb = callback;
                if (cb == null) {
                    return;
                }
                if (state == SdkClient.ConnectionState.CONNECTED) {
                    cb.onSuccess(1);
                } else if (state == SdkClient.ConnectionState.DISCONNECTED) {
                    cb.onSuccess(2);
                }
            };

    public void startListening(ResultCallback<Integer> callback) {
        this.callback = callback;
        ServiceLocator.getSdkClient().addNetworkCallback(listener);
    }

    /** The SdkClient keeps the listener, which tells nothing more once this has run. */
    public void stopListening() {
        callback = null;
    }
}
