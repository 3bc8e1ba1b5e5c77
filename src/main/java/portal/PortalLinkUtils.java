package portal;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import app.res.R;

import app.config.BooleanResourceCache;
import app.interactor.AppContext;
import app.media2.ActivityStack;
import app.media2.PreferenceStore;
import app.model2.OrgConfig;
import app.model2.SsoOption;
import app.res.MEPClient;
import app.util.LoginIntents;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.mepwl.login.SSOWebActivity;
import com.belrazo.mepwl.onboarding.OnBoardingActivity;
import com.belrazo.util.Log;

import pending.AccountHelper;
import pending.PendingTask;

/**
 * The SSO sign-in steps of the pages that join a meeting from a link: the portal's SSO address,
 * opening it, and the sign-in page for the other SSO outcomes.
 */
public class PortalLinkUtils {

    public static Uri buildPortalUri(String domain, String orgId, String idpId, Uri meetingLink) {
        Log.d("PortalLinkUtils", "buildSSOLoginUri() meetingLink={}", meetingLink);
        if (TextUtils.isEmpty(domain)) {
            return null;
        }
        String baseUrl = domain.startsWith("http://") || domain.startsWith("https://") ? domain : "https://" + domain;
        // the page the SSO flow returns to once login is done
        StringBuilder target = new StringBuilder(MEPClient.getAppScheme());
        target.append(domain);
        target.append("?action=login");
        if (meetingLink != null) {
            target.append("&url=");
            // The link is encoded here and the whole target is encoded again by
            // appendQueryParameter. After the target is decoded once, the link's own "?" and "&"
            // therefore stay inside the url value.
            target.append(Uri.encode(meetingLink.toString()));
        }
        Uri.Builder builder = Uri.parse(baseUrl).buildUpon();
        builder.appendPath("sp").appendPath("startSSO").appendQueryParameter("type", "android")
                .appendQueryParameter("target", target.toString()).appendQueryParameter("idpid", idpId)
                .appendQueryParameter("orgid", orgId);
        return builder.build();
    }

    /**
     * LoginIntents is used only when onboarding is enabled and a user is logged in. Every other
     * case goes through onboarding; backToLastActivity goes with its intent.
     */
    public static void handleSsoResult(Context context, String domain, OrgConfig config, PendingTask task, SsoOption option, boolean backToLastActivity) {
        if (AccountHelper.isOnboardingEnabled() && AppContext.isLoggedIn()) {
            LoginIntents.openSsoLogin(context, domain, config, task, option);
        } else {
            startOnBoarding(context, domain, config, task, option, backToLastActivity);
        }
    }

    private static void startOnBoarding(Context context, String domain, OrgConfig config, PendingTask task, SsoOption option, boolean backToLastActivity) {
        // An existing onboarding activity is closed first, so only the new one stays in the stack.
        ActivityStack.getInstance().finishActivitiesOf(OnBoardingActivity.class);
        Intent intent = OnBoardingActivity.createIntent(context, domain, config, null, null, false, backToLastActivity, option, false);
        if (task != null) {
            intent.putExtra("pending_task", task);
        }
        context.startActivity(intent);
    }

    public static void openPortal(Context context, Uri uri) {
        if (uri == null) {
            return;
        }
        // The URL is stored before leaving this screen for the browser or web view.
        PreferenceStore.put(context, "key_sso_login_url", uri.toString());
        if (BooleanResourceCache.getInstance().isEnabled(R.bool.sso_login_in_app)) {
            SSOWebActivity.start(context, uri);
        } else {
            UiUtils.openUri(context, uri);
        }
    }
}
