package app.util;

import android.os.Handler;
import android.os.Looper;

import com.belrazo.util.Log;

import app.binder2.MepCoreManager;

/**
 * A delegator to send request immediately, or when the network gets connected before a timeout.
 */
public abstract class EarlyRequestSender {
    /**
     * Five seconds, in milliseconds.
     */
    private static final int DEFAULT_TIMEOUT = 5 * 1000;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final MepCoreManager networkMonitor = MepCoreManager.getInstance();

    /**
     * On the first connect, the timeout is cancelled and the listener removed before sending, so
     * send runs once and onTimeout is not called for that attempt.
     */
    private final MepCoreManager.ConnectedListener networkListener = new MepCoreManager.ConnectedListener() {
        @Override
        public void onConnectedChanged(boolean connected) {
            Log.d("EarlyRequestSender", "onNetworkStateChanged, connected={}", connected);
            if (connected) {
                // Connected, remove timeout
                handler.removeCallbacks(timeoutTask);
                // unregister listener
                networkMonitor.removeConnectedListener(networkListener);
                send();
            }
        }
    };

    /**
     * Runs on the main looper. It removes the listener so a later connect does not send after the
     * timeout has fired.
     */
    private final Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            Log.i("EarlyRequestSender", "onTimeout()");
            networkMonitor.removeConnectedListener(networkListener);
            onTimeout();
        }
    };

    private final int timeoutMillis;

    /**
     * Default constructor
     */
    public EarlyRequestSender() {
        this(DEFAULT_TIMEOUT);
    }

    private EarlyRequestSender(int timeout) {
        this.timeoutMillis = timeout;
    }

    //=========================== INTERFACE =======================
    protected abstract void send();

    /**
     * Send now when the network is connected,
     * Otherwise set a timeout task and send request when the network is connected.
     */
    public void sendWhenConnected() {
        // When already connected, send runs at once and no timeout is posted.
        if (networkMonitor.isConnected()) {
            send();
        } else {
            networkMonitor.addConnectedListener(networkListener);
            handler.postDelayed(timeoutTask, timeoutMillis);
        }
    }

    /**
     * Hook for subclasses. It is called on the main thread when no connection arrives within the
     * timeout.
     */
    public void onTimeout() {

    }
}
