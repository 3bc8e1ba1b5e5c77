package res;

import com.belrazo.isdk.BinderSdkProxyConfig;

import app.network.SdkClient;
import app.session.UserSession;
import app.workflow.ServiceLocator;

/**
 * Points the session and the SdkClient at a server domain, through a proxy when one is given.
 */
public final class DomainConfig {

    private DomainConfig() {
    }

    public static void setupDomain(String domain, BinderSdkProxyConfig proxyConfig) {
        UserSession.getInstance().setDomain(domain);
        SdkClient client = ServiceLocator.getSdkClient();
        client.setServerUrl(domain);
        if (proxyConfig != null) {
            client.setProxyConfig(proxyConfig);
        }
    }
}
