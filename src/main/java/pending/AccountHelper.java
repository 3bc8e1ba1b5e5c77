package pending;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;

import androidx.appcompat.app.AlertDialog;

import app.media2.ActivityStack;
import app.model2.AccountEntity;
import com.belrazo.mepsdk.account.AccountManager;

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

    /** The action a meet link opens with: join. */
    public static String getDefaultMeetOption() {
        return "join";
    }

    /**
     * A meet link, https://DOMAIN/?action=OPTION&sessioncode=KEY, the form ClipboardUriHandler
     * reads back. A domain that carries its scheme keeps it.
     */
    public static String buildMeetUrl(String domain, String sessionKey, String option) {
        String base = domain == null ? "" : domain.trim();
        if (!base.startsWith("http://") && !base.startsWith("https://")) {
            base = "https://" + base;
        }
        while (base.endsWith("/")) {
            base = base.substring(0, base.length() - 1);
        }
        return android.net.Uri.parse(base + "/").buildUpon()
                .appendQueryParameter("action", option)
                .appendQueryParameter("sessioncode", sessionKey)
                .build().toString();
    }

    /**
     * The teleconference text of a meet: its join link on the current account's domain. The dial-in
     * part (number, dial-in page) is added by the caller's copy text when telephony is on.
     */
    public static String buildTeleConfText(String sessionKey, boolean pstnEnabled) {
        return buildMeetUrl(com.belrazo.mepsdk.account.AccountManager.getInstance().getCurrentAccount().getDomain(),
                sessionKey, getDefaultMeetOption());
    }

    /** Whether the app runs in multi-account mode, from the build's multi_account_enabled flag. */
    /** A user is signed in (AppContext.isLoggedIn). */
    public static boolean isLoggedIn() {
        return app.interactor.AppContext.isLoggedIn();
    }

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

    /**
     * The choices of the stored-account dialog: the positive one (switch to the account), the
     * neutral one (sign in to it again), done (cancelled), dismissed, or an error.
     */
    public abstract static class AccountDialogCallback {
        public void onPositive() {
        }

        public void onNeutral() {
        }

        public void onDone() {
        }

        public void onDismiss() {
        }

        public void onError(int errorCode, String errorMessage) {
        }
    }

    private static AccountDialogCallback dialogCallback;

    /** The callback of the stored-account dialog on screen; null drops it. */
    public static void setDialogCallback(AccountDialogCallback callback) {
        dialogCallback = callback;
    }

    /** Whether the host is the current account's domain. */
    public static boolean isCurrentHost(String host) {
        AccountEntity current = AccountManager.getInstance().getCurrentAccount();
        return current != null && !TextUtils.isEmpty(host) && host.equalsIgnoreCase(current.getDomain());
    }

    /**
     * Asks what to do with a link for another stored account: switch to it (positive), sign in to
     * it again (neutral) or cancel (done). The callback also hears the dismissal.
     */
    public static void showAccountSwitchDialog(Activity activity, AccountEntity account, AccountDialogCallback callback) {
        setDialogCallback(callback);
        new AlertDialog.Builder(activity)
                .setTitle(account.getGroupName())
                .setMessage(activity.getString(R.string.account_link_other_account, account.getGroupName()))
                .setPositiveButton(R.string.account_switch, (dialog, which) -> callback.onPositive())
                .setNeutralButton(R.string.account_sign_in_again, (dialog, which) -> callback.onNeutral())
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> callback.onDone())
                .setOnDismissListener(dialog -> {
                    if (dialogCallback != null) {
                        dialogCallback.onDismiss();
                    }
                })
                .show();
    }

    /** Confirms signing in to the account again; the listener hears the neutral (confirm) or negative button. */
    public static void showNeutralChoiceDialog(AccountEntity account, DialogInterface.OnClickListener listener) {
        Activity activity = ActivityStack.getInstance().getTopActivity();
        if (activity == null) {
            return;
        }
        new AlertDialog.Builder(activity)
                .setMessage(activity.getString(R.string.account_sign_in_again_confirm, account.getGroupName()))
                .setNeutralButton(R.string.account_sign_in_again, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .show();
    }

    /** Confirms switching to the account; the listener hears the positive (confirm) or negative button. */
    public static void showPositiveChoiceDialog(AccountEntity account, DialogInterface.OnClickListener listener) {
        Activity activity = ActivityStack.getInstance().getTopActivity();
        if (activity == null) {
            return;
        }
        new AlertDialog.Builder(activity)
                .setMessage(activity.getString(R.string.account_switch_confirm, account.getGroupName()))
                .setPositiveButton(R.string.account_switch, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .show();
    }

    /** Whether the current account is stored as logged out. */
    public static boolean isAccountLoggedOut(Activity activity) {
        AccountEntity current = AccountManager.getInstance().getCurrentAccount();
        return current != null && current.getStatus() == AccountEntity.Status.LOGGED_OUT;
    }

    /** Whether any stored account is logged out. */
    public static boolean hasLoggedOutAccount() {
        for (AccountEntity account : AccountManager.getInstance().getAccounts()) {
            if (account.getStatus() == AccountEntity.Status.LOGGED_OUT) {
                return true;
            }
        }
        return false;
    }

    /**
     * Whether the app runs as the embedded client (MEP mode: login opens its own login activity),
     * from the build's mep_mode flag.
     */
    public static boolean isMepMode() {
        return AppContext.getAppContext().getResources().getBoolean(R.bool.mep_mode);
    }

    private static String pendingAction;

    /** The step the app resumes after a sign-in started elsewhere ("signup"); null clears it. */
    public static void setPendingAction(String action) {
        pendingAction = action;
    }

    /**
     * Whether a web link opens in the app in multi-account mode: as without an account (a link of a
     * new org goes on to AccountUriHandler, which offers its sign-in), or its host is a stored
     * account's domain.
     */
    public static boolean isAllowedForAccount(Context context, android.net.Uri uri) {
        if (isAllowedWithoutAccount(uri)) {
            return true;
        }
        String host = uri.getHost();
        for (AccountEntity account : AccountManager.getInstance().getAccounts()) {
            if (!TextUtils.isEmpty(host) && host.equalsIgnoreCase(account.getDomain())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Whether a web link opens in the app without an account: its host is the app's own
     * (app_domain, whose links the app itself writes) or under the default domain or its alias.
     */
    public static boolean isAllowedWithoutAccount(android.net.Uri uri) {
        String host = uri.getHost();
        if (TextUtils.isEmpty(host)) {
            return false;
        }
        Context context = AppContext.getAppContext();
        String alias = getDomainAlias(context);
        return host.endsWith(getDefaultDomain(context)) || (!TextUtils.isEmpty(alias) && host.endsWith(alias))
                || host.equalsIgnoreCase(android.net.Uri.parse(context.getString(R.string.app_domain)).getHost());
    }

    /** The app's own sign-in pages (the onboarding) are used when it runs as the standalone app. */
    public static boolean isOnboardingEnabled() {
        return AppContext.isStandaloneMode();
    }
    /**
     * Runs a task queued for after the account dialog: a link task whose title is an invite (QR)
     * token joins through the token and opens the chat it leads to.
     */
    public static void handleTask(Activity activity, PendingTask task) {
        if (task == null || !task.isLinkTask() || TextUtils.isEmpty(task.getTitle())) {
            return;
        }
        app.util.GroupJoinLinkHandler.handleInviteToken(task.getTitle(), new app.util.GroupJoinLinkHandler.InviteCallback() {
            @Override
            public void onSelf() {
            }

            @Override
            public void onChatReady(String chatId) {
                app.res.MEPClient.openChat(chatId, 0, null, null);
            }

            @Override
            public void onFailed(int errorCode) {
                com.belrazo.util.Log.w("AccountHelper", "handleTask: join failed, errorCode={}", errorCode);
            }

            @Override
            public void showProgress() {
            }

            @Override
            public void hideProgress() {
            }
        });
    }
}
