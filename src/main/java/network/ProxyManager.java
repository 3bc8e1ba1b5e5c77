package network;

/**
 * The HTTP proxy the app's web views authenticate against: its host and the user name and
 * password to answer its challenge with. No proxy is configured until one is set, so
 * getProxyInfo() answers null and challenges go unanswered.
 */
public final class ProxyManager {

    private static final ProxyManager INSTANCE = new ProxyManager();

    private ProxyInfo proxyInfo;

    private ProxyManager() {
    }

    public static ProxyManager getInstance() {
        return INSTANCE;
    }

    public ProxyInfo getProxyInfo() {
        return proxyInfo;
    }

    /** A proxy host and the credentials for it. */
    public static final class ProxyInfo {
        public String proxy;
        public int port;
        public String name;
        public String pass;
    }
}
