package app.workflow;

import app.network.SdkClient;

/**
 * Hands out the one SdkClient of the app. The Application sets it at start, before the core
 * (MepCoreManager) is created.
 */
public final class ServiceLocator {
    private static volatile SdkClient sdkClient;

    private ServiceLocator() {
    }

    public static void setSdkClient(SdkClient client) {
        sdkClient = client;
    }

    public static SdkClient getSdkClient() {
        SdkClient client = sdkClient;
        if (client == null) {
            throw new IllegalStateException("No SdkClient: the Application sets it at start");
        }
        return client;
    }

    private static final ServiceLocator INSTANCE = new ServiceLocator();

    public static ServiceLocator getInstance() {
        return INSTANCE;
    }

    /** The id of the binder whose screen is started (AppContext's binder), or "" when none is. */
    public String getBinderId() {
        app.model2.UserBinder binder = app.interactor.AppContext.getInstance().getUserBinder();
        return binder != null && binder.getBoardId() != null ? binder.getBoardId() : "";
    }
}
