package client;

import android.content.Context;

import app.res.R;

/**
 * The build's client settings: the contact-us value ("true" for the in-app form, else an address
 * opened in the browser, empty for none).
 */
public final class ClientInfo {

    private ClientInfo() {
    }

    public static String getContactUsValue(Context context) {
        return context == null ? null : context.getString(R.string.contact_us_value);
    }

    /** The build's app id: the app's domain, which the core manager is started with too. */
    public static String getAppId() {
        return app.interactor.AppContext.getAppContext().getString(R.string.app_domain);
    }
}
