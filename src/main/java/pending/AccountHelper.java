package pending;

import android.content.Context;

import app.interactor.AppContext;
import app.res.R;

/**
 * Domain settings of the app's accounts, read from the app's resources.
 */
public final class AccountHelper {

    private AccountHelper() {
    }

    /**
     * The host suffix of this deployment, for example ".example.com".
     */
    public static String getDefaultDomain(Context context) {
        return context.getString(R.string.default_domain_name);
    }

    /**
     * The alias suffix of the default domain; empty when none is configured.
     */
    public static String getDomainAlias(Context context) {
        return context.getString(R.string.domain_alias_name);
    }

    /** Whether the app runs in multi-account mode, from the build's multi_account_enabled flag. */
    public static boolean isMultiAccount() {
        return AppContext.getAppContext().getResources().getBoolean(R.bool.multi_account_enabled);
    }

    /** Whether the sign-up pages show the new look (logo beside the title), from the build's new_ui_enabled flag. */
    public static boolean isNewUiEnabled() {
        return AppContext.getAppContext().getResources().getBoolean(R.bool.new_ui_enabled);
    }

    /** Whether this build talks to the production servers, from the build's is_production flag. */
    public static boolean isProduction() {
        return AppContext.getAppContext().getResources().getBoolean(R.bool.is_production);
    }

    /** Whether users pick their org (portal) at login, from the build's multi_org_mode flag. */
    public static boolean isMultiOrgMode() {
        return AppContext.getAppContext().getResources().getBoolean(R.bool.multi_org_mode);
    }
}
