package app.session;

/**
 * The session's server domain: the one the app starts with, replaced when the user switches to an
 * account on another domain (DomainConfig.setupDomain).
 */
public final class UserSession {
    private static final UserSession INSTANCE = new UserSession();

    private volatile String domain;
    private volatile app.workflow.Callback<events.SdkTransactionEvent> transactionCallback;

    private UserSession() {
    }

    public static UserSession getInstance() {
        return INSTANCE;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    /** The domain's bare host, without the scheme that the domain may be given with. */
    public String getHost() {
        String domain = this.domain;
        return domain != null && domain.contains("://") ? android.net.Uri.parse(domain).getHost() : domain;
    }

    /** The host app's handler of flow step actions that have no callback URL; null when none is set. */
    public app.workflow.Callback<events.SdkTransactionEvent> getTransactionCallback() {
        return transactionCallback;
    }

    public void setTransactionCallback(app.workflow.Callback<events.SdkTransactionEvent> callback) {
        this.transactionCallback = callback;
    }
}
