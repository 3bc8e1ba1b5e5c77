package client;

/**
 * Holds the client the app registers at start, through which the static listener getters reach
 * the host's callbacks.
 */
public final class ClientContext {
    private static volatile MEPClientListener instance;

    private ClientContext() {
    }

    public static void setInstance(MEPClientListener client) {
        instance = client;
    }

    public static MEPClientListener getInstance() {
        return instance;
    }
}
