package app.model2;

/**
 * The configuration of a web app (READ_APP_CONFIG): its client id, id, name and whether it is
 * universal.
 */
public class AppConfig {
    private final String clientId;
    private final String webAppId;
    private final String webAppName;
    private final boolean universal;

    public AppConfig(String clientId, String webAppId, String webAppName, boolean universal) {
        this.clientId = clientId;
        this.webAppId = webAppId;
        this.webAppName = webAppName;
        this.universal = universal;
    }

    /** Whether the client runs inside a host app as its SDK, from the build's sdk_mode flag. */
    public static boolean isSdkMode() {
        return app.interactor.AppContext.getAppContext().getResources().getBoolean(app.res.R.bool.sdk_mode);
    }

    /** The universal web app is the M0 app. */
    public boolean isM0App() {
        return universal;
    }

    @Override
    public String toString() {
        return "AppConfig{clientId='" + clientId + "', webAppId='" + webAppId
                + "', webAppName='" + webAppName + "', universal=" + universal + "}";
    }
}
