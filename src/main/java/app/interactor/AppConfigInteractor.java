/*
 * Contract for the web app id and its app configuration, returned whole or as a boolean flag.
 */
package app.interactor;

import app.model2.AppConfig;

public interface AppConfigInteractor {

    String getWebAppId();

    void isM0App2(String webAppId, final ResultCallback<Boolean> callback);

    void fetchAppConfig(String webAppId, final ResultCallback<AppConfig> callback);
}
