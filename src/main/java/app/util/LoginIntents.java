/*
 * Builds and starts intents for the login screen, whose activity class
 * Navigator.getActivityClass(23) resolves. Every method goes through buildLoginIntent. It adds
 * each optional extra only when it has a value and always writes the two boolean flags. The start
 * methods differ only in which arguments they pass and whether they add URI or SSO data.
 */
package app.util;

import pending.PendingTask;
import app.model2.OrgConfig;
import app.model2.SsoOption;

import com.belrazo.binder.ui.common.Navigator;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

/**
 * @brief Helper methods for login.
 */
public class LoginIntents {

    /**
     * Returns an intent without starting it. It carries no optional extras, and both flags are
     * false.
     */
    public static Intent createLoginIntent(Context context) {
        return buildLoginIntent(context, null, null, null, null, null, false, false);
    }

    public static Intent buildLoginIntent(
            Context context,
            String domain,
            OrgConfig orgConfig,
            String email,
            String phoneNumber,
            PendingTask pendingTask,
            boolean checkBiometricPrompt,
            boolean showInputDomainPage) {
        // The extra keys below form the contract with the login screen, so renaming one there or
        // here breaks that handoff.
        Intent intent = new Intent(context, Navigator.getActivityClass(23));
        if (!TextUtils.isEmpty(domain)) {
            intent.putExtra("domain", domain);
        }
        if (orgConfig != null) {
            intent.putExtra("org", orgConfig);
        }
        if (!TextUtils.isEmpty(email)) {
            intent.putExtra("email", email);
        }
        if (!TextUtils.isEmpty(phoneNumber)) {
            intent.putExtra("phone", phoneNumber);
        }
        if (pendingTask != null) {
            intent.putExtra("pending_task", pendingTask);
        }
        // These are written even when false, so the receiver always finds an explicit value.
        intent.putExtra("pop_up_biometric_prompt", checkBiometricPrompt);
        intent.putExtra("show_input_domain_page", showInputDomainPage);
        return intent;
    }

    /**
     * A null uri opens the plain login screen. Otherwise the uri becomes the intent's data for the
     * screen to read.
     */
    public static void openLoginUri(Context context, Uri uri) {
        Intent intent = buildLoginIntent(context, null, null, null, null, null, false, false);
        if (uri != null) {
            intent.setData(uri);
        }
        context.startActivity(intent);
    }

    public static void openSsoLogin(Context context, String orgId, OrgConfig orgConfig, PendingTask pendingTask, SsoOption ssoOption) {
        // The orgId goes into the domain slot, so it arrives under the "domain" extra.
        Intent intent = buildLoginIntent(context, orgId, orgConfig, null, null, pendingTask, false, false);
        if (ssoOption != null) {
            intent.putExtra("sso_option", ssoOption);
        }
        if (orgConfig != null) {
            // The org config's own id is also stored separately under "org_id".
            intent.putExtra("org_id", orgConfig.getOrgId());
        }
        context.startActivity(intent);
    }

    public static void startLogin(Context context, String domain, OrgConfig orgConfig, PendingTask pendingTask, boolean checkBiometricPrompt) {
        context.startActivity(buildLoginIntent(context, domain, orgConfig, null, null, pendingTask, checkBiometricPrompt, false));
    }

    public static void startLoginWithContact(Context context, String domain, OrgConfig orgConfig, String email, String phone, PendingTask pendingTask, boolean checkBiometricPrompt) {
        context.startActivity(buildLoginIntent(context, domain, orgConfig, email, phone, pendingTask, checkBiometricPrompt, false));
    }

    /**
     * The only start method that can turn on show_input_domain_page.
     */
    public static void startLoginFull(Context context, String domain, OrgConfig orgConfig, String email, String phone, PendingTask pendingTask, boolean checkBiometricPrompt, boolean showInputDomainPage) {
        context.startActivity(buildLoginIntent(context, domain, orgConfig, email, phone, pendingTask, checkBiometricPrompt, showInputDomainPage));
    }
}
