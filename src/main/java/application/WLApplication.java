package application;

import android.app.Application;

import com.belrazo.isdk.BinderSdkConfig;
import com.belrazo.isdk.network.NetworkMonitor;

import app.binder2.MepCoreManager;
import app.config.BooleanResourceCache;
import app.interactor.MyProfileInteractorImpl;
import app.livechat.MEPClientDelegate;
import app.network.SdkClient;
import app.res.R;
import app.workflow.ServiceLocator;
import meet.session.MeetManager;
import client.ClientContext;
import res.DomainConfig;

/**
 * The app's Application: at start it sets up the SdkClient through ServiceLocator, points it at
 * the server domain and creates the core (MepCoreManager and the managers it builds).
 */
public class WLApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        app.interactor.AppContext.init(this);
        MyProfileInteractorImpl.initialize(this);
        NetworkMonitor.getInstance().initialize(this);
        BooleanResourceCache.getInstance().setContext(this);

        SdkClient client = createSdkClient();
        client.initialize(this, new BinderSdkConfig());
        ServiceLocator.setSdkClient(client);
        String domain = getString(R.string.app_domain);
        DomainConfig.setupDomain(domain, null);

        MEPClientDelegate delegate = new MEPClientDelegate();
        ClientContext.setInstance(delegate);
        client.addStateListener(delegate);
        client.connect();

        MepCoreManager.getInstance().init(this, domain);
        new MeetManager(client);
    }

    /**
     * The one place where the SdkClient implementation is plugged in.
     */
    protected SdkClient createSdkClient() {
        return new binderstub.StubSdkClient();
    }
}
