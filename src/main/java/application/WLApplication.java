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
        delegate.setMeetLinkDetectedListener(new app.meeting.MeetingLinkHandler());
        // once the user is signed out the launcher shows (createLogoutIntent starts the screen of code 1001)
        com.belrazo.binder.ui.common.Navigator.registerActivity(1001, com.belrazo.mepwl.onboarding.OnBoardingActivity.class);
        delegate.setOnUserLoggedOutListener(() -> startActivity(
                com.belrazo.mepwl.onboarding.OnBoardingActivity.createLogoutIntent(this, true)));
        client.connect();

        MepCoreManager.getInstance().init(this, domain);
        new MeetManager(client);
        // this host offers live sessions (direct and group chats with meets): the dashboard's team section, the timeline's direct and group filters
        app.res.MEPClient.setLiveSessionEnabled(true);
        // the login screen that LoginIntents opens (code 23): one more account's sign-in
        com.belrazo.binder.ui.common.Navigator.registerActivity(23, com.belrazo.mepwl.login.AddAccountActivity.class);
        // links the client hands on open as links from outside do, through the app's scheme screen
        app.res.MEPClient.setUrlHandler((activity, uri) -> activity.startActivity(
                com.belrazo.mepwl.integration.MoxoSchemeActivity.createSchemeIntent(activity, uri, false)
                        .setAction(android.content.Intent.ACTION_VIEW)));
        broadcast.BroadcastSender.getInstance(this).registerReceiver(new app.invite2.InviteReceiver(),
                new android.content.IntentFilter(app.core.BroadcastActions.ACTION_INVITE));
    }

    /**
     * Installs a feature module on demand: the callback hears at once when the module is there,
     * else the install is requested (requestModuleInstall).
     */
    public void installModule(String moduleName, modules.ModuleManager.InstallCallback callback) {
        if (isModuleInstalled(moduleName)) {
            if (callback != null) {
                callback.onStateChanged(modules.ModuleManager.ModuleState.INSTALLED);
            }
        } else {
            requestModuleInstall(moduleName);
        }
    }

    /** Whether the module is in the app: here every module is built in. */
    protected boolean isModuleInstalled(String moduleName) {
        return true;
    }

    /** Asks for the module's install; an app with built-in modules has nothing to fetch. */
    protected void requestModuleInstall(String moduleName) {
    }

    /** Makes installed modules' code loadable for the context; built-in modules need nothing. */
    public void installSplitCompat(android.content.Context base) {
    }

    /** Whether this runs in a process other than the app's main one. */
    protected boolean isSecondaryProcess() {
        String process = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P ? Application.getProcessName() : getPackageName();
        return process != null && !process.equals(getPackageName());
    }

    /**
     * The one place where the SdkClient implementation is plugged in.
     */
    protected SdkClient createSdkClient() {
        return new binderstub.StubSdkClient();
    }
}
