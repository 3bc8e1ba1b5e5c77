/*
 * Entry screen for shared content and incoming links; it handles its intent after onCreate and
 * again for each new intent. A share (send or send-multiple) that carries stream URIs first asks
 * for storage permission through StoragePermissionCallback. handleSendAction then opens the share
 * picker when a user is logged in, or else a login page that carries the share. Links using the
 * app-name scheme go to handleMoxoScheme, which dispatches on the decoded action query parameter.
 * Allowed https links are queued for ActionSummaryFragment; the static navigate helpers open
 * screens from the activity on top of ActivityStack and do nothing when there is none.
 */
package com.belrazo.mepwl.integration;

import app.account.SupportFragment;
import app.media2.ActionQueue;
import app.media2.PendingAction;
import app.media2.ActivityStack;
import app.model2.AccountEntity;
import app.model2.GroupMember;
import app.model2.OrgConfig;
import app.model2.OrgInfo;
import app.interactor.AppContext;
import app.res.MEPClient;
import app.util.AppLifecycle;
import app.util.LoginIntents;
import pending.AccountHelper;
import pending.PendingTask;
import signup.SignupData;
import signup.InvalidUserSignupFragment;
import app.res.R;

import runtime.BinderSource;
import permissions.PermissionUtils;
import parcel.ParcelUtils;
import app.session.UserSession;
import protocol.ApiResponse;
import protocol.ResponseData;
import share.ShareLauncher;
import org.greenrobot.eventbus.EventBus;
import app.callback.BooleanCallback;

import com.talmelor.central.auth.AuthEvent;
import com.talmelor.central.auth.AuthInfo;
import com.talmelor.central.auth.AuthKeys;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.appcompat.app.AppCompatActivity;

import com.belrazo.binder.ui.common.ActionMenuButton;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.flow.transaction.detail.TransactionDetailActivity;
import com.belrazo.binder.ui.util.DialogUtils;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.mepsdk.account.AccountManager;
import com.belrazo.mepsdk.domain.OpenChat;
import com.belrazo.mepsdk.profile.password.SetNewPasswordActivity;
import com.belrazo.mepwl.login.AddAccountActivity;
import com.belrazo.mepwl.onboarding.OnBoardingActivity;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;
import app.binder2.MepCoreManager;
import app.interactor.ResultCallback;
import app.model2.Group2;
import pending.UriHandler;
import com.belrazo.mepwl.login.AutomaticLoginFragment;
import com.belrazo.mepwl.login.LoginData;

public class MoxoSchemeActivity extends AppCompatActivity {
    private static final String TAG = "MoxoSchemeActivity";
    /**
     * Makes the storage permission request in handleIntent; onRequestPermissionsResult forwards
     * results to it so that StoragePermissionCallback is called.
     */
    private BinderSource<AppCompatActivity> permissionHelper = BinderSource.create(this, true);

    /**
     * The same listener serves both buttons, so it must tell log-out from not-now by the button
     * argument. With several accounts the message is the plural resource for a count of 1, with
     * the account name filled in; otherwise the single-account text is used.
     */
    public static void showDialog(String account, DialogInterface.OnClickListener listener) {
        Activity activity = ActivityStack.getInstance().getTopActivity();
        if (activity == null) {
            return;
        }
        String org = AccountHelper.isMultiAccount() ? AppContext.getAppContext().getResources().getQuantityString(R.plurals.switch_account_message, 1, account) : AppContext.getResourceString(R.string.switch_account_message_single);
        DialogUtils.showConfirmDialog(activity,
                AppContext.getResourceString(R.string.switch_account_title), org,
                R.string.switch_account_log_out, listener,
                R.string.dialog_not_now, listener);
    }

    static void startPrimaryActivity() {
        Activity activity = ActivityStack.getInstance().getTopActivity();
        if (activity == null) {
            return;
        }
        Navigator.navigateToFragmentFullscreen(activity, SupportFragment.class, null);
    }

    static void startSecondaryActivity() {
        Activity activity = ActivityStack.getInstance().getTopActivity();
        if (activity == null) {
            return;
        }
        Navigator.navigateToFragmentFullscreen(activity, InvalidUserSignupFragment.class, null);
    }

    /**
     * Opens the default login for the link's host as domain, with no name or email. Org info is
     * added only when orgConfig is given, and a PendingTask(100) holding the link goes under the
     * pending_task extra.
     */
    static void navigateToOnBoarding(Uri schemeUri, OrgConfig orgConfig) {
        Activity activity = ActivityStack.getInstance().getTopActivity();
        if (activity == null) {
            return;
        }
        boolean loginAndLink = false;
        Intent newIntent = OnBoardingActivity.createDefaultLoginIntent(activity, schemeUri.getHost(), orgConfig == null ? null : new OrgInfo(orgConfig.getDomain(), orgConfig.getOrgId()), null, null, loginAndLink);
        PendingTask task1 = new PendingTask(100);
        task1.setUri(schemeUri);
        newIntent.putExtra("pending_task", task1);
        activity.startActivity(newIntent);
    }

    /**
     * clearTask adds CLEAR_TOP and CLEAR_TASK. NEW_TASK is added for an Application context,
     * because Android requires it when an activity is started from outside an activity. The link
     * is set as the intent's data.
     */
    public static Intent createSchemeIntent(Context context, Uri schemeUri, boolean clearTask) {
        Intent schemeIntent;
        schemeIntent = new Intent(context, MoxoSchemeActivity.class);
        if (clearTask) {
            schemeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            schemeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        }
        if (context instanceof Application) {
            schemeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        schemeIntent.setData(schemeUri);
        return schemeIntent;
    }

    private void openUriInApp(Uri uri) {
        LoginIntents.openLoginUri(this, uri);
    }

    /**
     * Like navigateToOnBoarding, but with an explicit domain, first name and email. The
     * pending_task extra is attached only when uri is not null.
     */
    public static void navigateToLogin(String domain, OrgConfig orgConfig, Uri uri, String firstName, String email) {
        Activity activity = ActivityStack.getInstance().getTopActivity();
        if (activity == null) {
            return;
        }
        Log.i(TAG, "navigateToLogin: uri={}", uri);
        boolean loginAndLink = false;
        Intent newIntent = OnBoardingActivity.createDefaultLoginIntent(activity, domain, orgConfig == null ? null : new OrgInfo(orgConfig.getDomain(), orgConfig.getOrgId()), firstName, email, loginAndLink);
        if (uri != null) {
            PendingTask task1 = new PendingTask(100);
            task1.setUri(uri);
            newIntent.putExtra("pending_task", task1);
        }
        activity.startActivity(newIntent);
    }

    private void startOnBoarding(Uri uri) {
        // the link an identity provider returns with its token goes to the login page on screen; any
        // other login link opens the login page of its org (its host), as navigateToOnBoarding does
        Intent intent = TextUtils.isEmpty(uri.getQueryParameter("access_token"))
                ? OnBoardingActivity.createDefaultLoginIntent(this, uri.getHost(), null, null, null, false)
                : OnBoardingActivity.createDeepLinkIntent(this, uri);
        startActivity(intent);
    }

    /**
     * Here the PendingTask carries the action string as its title, not a link. It is left out when
     * the action is null or empty.
     */
    public static void navigateToOnBoardingWithTask(String domain, OrgConfig orgConfig, String firstName, String email, String action) {
        Activity activity = ActivityStack.getInstance().getTopActivity();
        if (activity == null) {
            return;
        }
        boolean loginAndLink = false;
        Intent newIntent = OnBoardingActivity.createDefaultLoginIntent(activity, domain, orgConfig == null ? null : new OrgInfo(orgConfig.getDomain(), orgConfig.getOrgId()), firstName, email, loginAndLink);
        if (!TextUtils.isEmpty(action)) {
            PendingTask task1 = new PendingTask(100);
            task1.setTitle(action);
            newIntent.putExtra("pending_task", task1);
        }
        activity.startActivity(newIntent);
    }

    static void navigateToSetPassword(String domain, String code) {
        Activity activity = ActivityStack.getInstance().getTopActivity();
        if (activity == null) {
            return;
        }
        SetNewPasswordActivity.start(activity, domain, code);
    }

    /**
     * Every path either hands the work on or marks the activity to finish. The share path leaves
     * finish false because the activity finishes later, through handleSendAction, the permission
     * callbacks or the share result in onActivityResult. A view intent without data, any other
     * action and a null intent all finish at once.
     */
    private void handleIntent() {
        boolean finish = false;
        Intent intent = getIntent();
        if (intent != null) {
            String action = intent.getAction();
            if (Intent.ACTION_SEND.equals(action) || Intent.ACTION_SEND_MULTIPLE.equals(action)) {
                List<Uri> uris = new ArrayList<>();
                if (Intent.ACTION_SEND.equals(action)) {
                    Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
                    if (uri != null) {
                        uris.add(uri);
                    }
                } else {
                    ArrayList<Uri> intentUris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
                    if (intentUris != null && !intentUris.isEmpty()) {
                        uris.addAll(intentUris);
                    }
                }
                // Permission is asked only when at least one stream URI was found; a share without
                // streams goes straight to handleSendAction. The same list and intent reach
                // StreamCopyTask through the callback.
                boolean needRequestStoragePerm = !uris.isEmpty();
                Log.i(TAG, "handleIntent: needRequestStoragePerm={}", needRequestStoragePerm);
                if (needRequestStoragePerm && permissionHelper != null) {
                    permissionHelper.requestPermissions(this, 20220, new StoragePermissionCallback(this, uris, intent));
                } else {
                    handleSendAction(intent);
                }
            } else if (Intent.ACTION_VIEW.equals(action)) {
                Uri uri = intent.getData();
                if (uri != null) {
                    String scheme = uri.getScheme();
                    if (MEPClient.getAppName().equalsIgnoreCase(scheme)) {
                        finish = handleMoxoScheme(uri);
                    } else {
                        // An https link is acted on only when isSchemeAllowed passes: it is queued
                        // as a PendingAction, which receives whichever activity is on top when it
                        // runs, and permissions are checked now. Whether the link is allowed or
                        // not, and for any other scheme, this activity finishes.
                        if ("https".equalsIgnoreCase(scheme) && isSchemeAllowed(uri)) {
                            ActionQueue.getInstance().add(new PendingAction() {
                                @Override
                                public void run(Activity topActivity) {
                                    ActionSummaryFragment.handleUri(topActivity, uri);
                                }
                            });
                            checkAndRequestPermissions();
                        }
                        finish = true;
                    }
                } else {
                    finish = true;
                }
            } else {
                finish = true;
            }
        } else {
            finish = true;
        }
        if (finish) {
            finish();
        }
    }

    private boolean handleMoxoScheme(Uri uri) {
        boolean finish = true;
        Log.d(TAG, "handleMoxoScheme(), encodedUri={}", uri);
        String uriStr = uri.toString();
        String decode = Uri.decode(uriStr);
        Uri decodeUri = Uri.parse(decode);
        String action = decodeUri.getQueryParameter("action");
        if ("login".equalsIgnoreCase(action)) {
            // With several accounts and nobody logged in, the route depends on the screens.
            // AddAccountActivity on top opens the link there; OnBoardingActivity on top, or
            // anywhere in the stack, gets a new login screen; otherwise nothing starts, and false
            // keeps this activity open.
            if (AccountHelper.isMultiAccount()) {
                if (AppContext.isLoggedIn()) {
                    openUriInApp(decodeUri);
                } else {
                    Activity activity = ActivityStack.getInstance().getTopActivity();
                    if (activity instanceof AddAccountActivity) {
                        openUriInApp(decodeUri);
                    } else if (activity instanceof OnBoardingActivity) {
                        startOnBoarding(uri);
                    } else {
                        Activity onBoardingActivity = ActivityStack.getInstance().findActivity(OnBoardingActivity.class);
                        if (onBoardingActivity != null) {
                            startOnBoarding(uri);
                        } else {
                            finish = false;
                        }
                    }
                }
            } else {
                // When the single account is logged in, the account is refreshed first. Both
                // outcomes start onboarding and finish this activity from the callback; false
                // stops handleIntent from finishing before the callback runs.
                if (!AppContext.isLoggedIn()) {
                    startOnBoarding(uri);
                } else {
                    finish = false;
                    AppContext.refreshAccount(new BooleanCallback<Void>() {
                        @Override
                        public void onSuccess(Void aBoolean) {
                            startOnBoarding(uri);
                            finish();
                        }

                        @Override
                        public void onError(int code, String desc) {
                            startOnBoarding(uri);
                            finish();
                        }
                    });
                }
            }
        } else if ("register".equalsIgnoreCase(action)) {
            Intent intent = OnBoardingActivity.createDeepLinkIntent(this, decodeUri);
            startActivity(intent);
            finish = true;
        } else if ("google_calendar".equalsIgnoreCase(action)) {
            Log.d(TAG, "handleMoxoScheme: log in with google calendar");
            finish = false;
            String success = decodeUri.getQueryParameter("success");
            if ("true".equals(success)) {
                String data = decodeUri.getQueryParameter("result");
                Log.d(TAG, "handleMoxoScheme: result={}", data);

                if (!TextUtils.isEmpty(data)) {
                    ApiResponse response = new ApiResponse(data);
                    if (response.isSuccess() && response.getData() != null) {
                        ResponseData result = response.getData();

                        AuthInfo authInfo = new AuthInfo(AuthKeys.GOOGLE_PROVIDER,
                                result.getString(AuthKeys.ACCESS_TOKEN),
                                result.getString(AuthKeys.REFRESH_TOKEN),
                                result.getString(AuthKeys.EXPIRES_IN),
                                "",
                                result.getString(AuthKeys.EMAIL));
                        AuthEvent event = new AuthEvent(authInfo);
                        EventBus.getDefault().post(event);
                        finish = true;
                    }
                }
            }

        } else if ("outlook_calendar".equalsIgnoreCase(action)) {
            Log.d(TAG, "handleMoxoScheme: log in with outlook calendar");
            finish = false;
            String success = decodeUri.getQueryParameter("success");
            if ("true".equals(success)) {
                String data = decodeUri.getQueryParameter("result");
                Log.d(TAG, "handleMoxoScheme: result={}", data);

                if (!TextUtils.isEmpty(data)) {
                    ApiResponse response = new ApiResponse(data);
                    if (response.isSuccess() && response.getData() != null) {
                        ResponseData result = response.getData();

                        AuthInfo authInfo = new AuthInfo(AuthKeys.OUTLOOK_PROVIDER,
                                result.getString(AuthKeys.ACCESS_TOKEN),
                                result.getString(AuthKeys.REFRESH_TOKEN),
                                result.getString(AuthKeys.EXPIRES_IN),
                                "",
                                result.getString(AuthKeys.EMAIL));
                        AuthEvent event = new AuthEvent(authInfo);
                        EventBus.getDefault().post(event);
                        finish = true;
                    }
                }
            }
        }
        return finish;
    }

    /**
     * Signs up with the email marked unverified and no group member. The link becomes a
     * PendingTask only when it is not null, and org info is added only when orgConfig is not null.
     */
    static void navigateToOnBoardingWithBinder(String email, OrgConfig orgConfig, Uri uri) {
        Activity activity = ActivityStack.getInstance().getTopActivity();
        if (activity == null) {
            return;
        }
        SignupData request = new SignupData();
        request.setEmail(email);
        request.setEmailVerified(false);
        Intent loginIntent = OnBoardingActivity.createSignupIntent(activity, orgConfig == null ? null : new OrgInfo(orgConfig.getDomain(), orgConfig.getOrgId()), request, null, uri != null ? new PendingTask(100, uri) : null);
        activity.startActivity(loginIntent);
    }

    /**
     * When logged in, the share picker opens after a 100 ms post on the main looper, with request
     * code 9, whose result onActivityResult handles. Otherwise the share intent is wrapped in a
     * PendingTask(200), the login page shows it, and this activity finishes. With several
     * accounts, a timed-out session whose account has a user id instead restarts the app with the
     * current intent carrying user_id, and skips the login page.
     */
    final void handleSendAction(final Intent intent) {
        Log.d(TAG, "handleSendAction()");
        boolean showLogin = true;
        final PendingTask task = new PendingTask(200);
        task.setIntent(intent);
        if (AppContext.isLoggedIn()) {
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    ShareLauncher.launchShare(MoxoSchemeActivity.this, 9, intent);
                }
            }, 100);
        } else {
            if (AccountHelper.isMultiAccount()) {
                Log.d(TAG, "handleSendAction: not linked in M0 case");
                boolean isTimeoutAccount = AccountManager.isSessionTimedOut(UserSession.getInstance().getDomain());
                if (isTimeoutAccount) {
                    boolean success = true;
                    Intent currentIntent = getIntent();
                    if (currentIntent != null) {
                        AccountEntity acct = AccountManager.getInstance().findAccountByDomain(UserSession.getInstance().getDomain());
                        if (acct != null && !TextUtils.isEmpty(acct.getUserId())) {
                            Log.d(TAG, "handleSendAction: valid account");
                            currentIntent.putExtra("user_id", acct.getUserId());
                        } else {
                            success = false;
                        }
                    }
                    Log.d(TAG, "handleSendAction: success={}", success);
                    if (success) {
                        AppLifecycle.startWithIntent(currentIntent);
                        showLogin = false;
                    }
                }
                if (showLogin) {
                    showLoginPage(task);
                }
                finish();
            } else {
                showLoginPage(task);
                finish();
            }
        }
    }

    /**
     * Builds a sign-up of type 200 with the given names and passes the group member to the sign-up
     * screen. The link is carried as a PendingTask only when it is not null.
     */
    static void navigateToSignupWithGroup(String email, OrgConfig orgConfig, String firstName, GroupMember member, String lastName, Uri uri) {
        Activity activity = ActivityStack.getInstance().getTopActivity();
        if (activity == null) {
            return;
        }
        SignupData request = new SignupData();
        request.setEmail(email);
        request.setSignupType(200);
        request.setFirstName(firstName);
        request.setLastName(lastName);
        activity.startActivity(OnBoardingActivity.createSignupIntent(activity, orgConfig == null ? null : new OrgInfo(orgConfig.getDomain(), orgConfig.getOrgId()), request, member, uri != null ? new PendingTask(100, uri) : null));
    }

    static void navigateToTransaction(String binderId, String transactionId) {
        Activity activity = ActivityStack.getInstance().getTopActivity();
        if (activity == null) {
            return;
        }
        Log.i(TAG, "navigateToTransaction: transactionId={}", transactionId);
        activity.startActivity(TransactionDetailActivity.createIntent(activity, binderId, transactionId));
    }

    /**
     * The permission checked depends on login state: local when logged in, remote otherwise. A
     * request is made only when that permission is missing.
     */
    private void checkAndRequestPermissions() {
        if (AppContext.isLoggedIn()) {
            if (!PermissionUtils.hasLocalPermission(this)) {
                PermissionUtils.requestLocalPermission(this);
            }
        } else {
            if (!PermissionUtils.hasRemotePermission(this)) {
                PermissionUtils.requestRemotePermission(this);
            }
        }
    }

    /**
     * With several accounts the link is checked against the accounts through this context; with a
     * single account it is checked without one. Either check failing rejects the link.
     */
    private boolean isSchemeAllowed(Uri uri) {
        if (AccountHelper.isMultiAccount()) {
            if (!AccountHelper.isAllowedForAccount(this, uri)) {
                return false;
            }
        } else {
            if (!AccountHelper.isAllowedWithoutAccount(uri)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Starts login for the link's host as org, with no domain or phone, and carries the link as a
     * PendingTask(100).
     */
    static void navigateWithPendingTask(Uri uri, OrgConfig orgConfig, boolean loginAndLink) {
        Activity activity = ActivityStack.getInstance().getTopActivity();
        if (activity == null) {
            return;
        }
        PendingTask task = new PendingTask(100);
        task.setUri(uri);
        LoginIntents.startLoginWithContact(activity, uri.getHost(), orgConfig, null, null, task, loginAndLink);
    }

    private void showLoginPage(PendingTask task) {
        Log.d(TAG, "showLoginPage: ");
        Intent newIntent = OnBoardingActivity.createPendingTaskIntent(this, task);
        startActivity(newIntent);
    }

    public static void navigateWithPendingLink(String org, OrgConfig orgConfig, String domain, String phone, String action, boolean loginAndLink) {
        Activity activity = ActivityStack.getInstance().getTopActivity();
        if (activity == null) {
            return;
        }
        PendingTask task = new PendingTask(100);
        task.setTitle(action);
        LoginIntents.startLoginWithContact(activity, org, orgConfig, domain, phone, task, loginAndLink);
    }

    public static void navigateToAddAccount(String addAccount, OrgConfig orgConfig, String accountName, String phone, boolean loginAndLink, Uri uri) {
        Activity activity = ActivityStack.getInstance().getTopActivity();
        if (activity == null) {
            return;
        }
        Log.i(TAG, "navigateToAddAccount: uri={}", uri);
        PendingTask task = new PendingTask(100);
        task.setUri(uri);
        LoginIntents.startLoginWithContact(activity, addAccount, orgConfig, accountName, phone, task, loginAndLink);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 9:
                if (resultCode == Activity.RESULT_OK && data != null) {
                    String addNote = data.getStringExtra("extra_open_in_share_text");
                    UserBinderVO userBinderVO = ParcelUtils.unwrap(data.getParcelableExtra("extra_open_in_binder"));
                    if (userBinderVO != null) {
                        Intent intent = OpenChat.ChatActivity.startIntentForUserBinder(this, userBinderVO, addNote);
                        startActivity(intent);
                    }
                }
                finish();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scheme_link);
        MEPClient.resetSession();
        new Handler().post(this::handleIntent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ActionMenuButton.release(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handleIntent();
    }

    @Override
    protected void onPause() {
        super.onPause();
        overridePendingTransition(0, 0);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (permissionHelper != null) {
            permissionHelper.handlePermissionsResult(requestCode, permissions, grantResults);
        }
    }
}

/**
 * Hands an https app link to the first link handler that takes it (sign-up or connect, register or
 * login, password change, an invite link, then the account link, which takes any), once the link's org (its host)
 * has loaded; a handler that leaves the link passes it to the next one. It stays in this file while
 * the link handlers it creates are not yet part of the build.
 */
final class ActionSummaryFragment implements SignupConnectUriHandler.LinkCallback, SchemeHandler.Callback,
        app.util.GroupJoinLinkHandler.LinkView, app.util.GroupJoinLinkHandler.InviteCallback {
    private static final String TAG = "ActionSummaryFragment";

    private final Activity activity;
    private final Uri uri;
    /**
     * Handlers are tried in the order the constructor adds them. Each one is removed as it is
     * tried, so each handler gets at most one try per link, and a handler that declines later
     * passes the link on to the rest.
     */
    private final List<UriHandler> handlers = new ArrayList<>();
    /**
     * Set when the org loads, and passed to whichever handler takes the link.
     */
    private Group2 group;

    private ActionSummaryFragment(Activity activity, Uri uri) {
        this.activity = activity;
        this.uri = uri;
        handlers.add(new SignupConnectUriHandler(uri, this));
        handlers.add(new IntegrationLinkHandler(uri, this));
        handlers.add(new UserLinkHandler(uri, this));
        handlers.add(new app.util.GroupJoinLinkHandler(uri, this));
        handlers.add(new AccountUriHandler(uri, this));
    }

    static void handleUri(Activity activity, Uri uri) {
        Log.d(TAG, "handleUri(), uri={}", uri);
        if (activity == null || uri == null) {
            return;
        }
        new ActionSummaryFragment(activity, uri).loadGroup();
    }

    /**
     * Shows progress while the org named by the link's host loads. Success stores the org and
     * starts the chain; failure shows an error dialog, and no handler runs.
     */
    private void loadGroup() {
        showProgress();
        MepCoreManager.getInstance().getSessionManager().loadGroup(uri.getHost(), false, new ResultCallback<Group2>() {
            @Override
            public void onSuccess(Group2 response) {
                hideProgress();
                group = response;
                handleNext();
            }

            @Override
            public void onError2(int errorCode, String message) {
                Log.w(TAG, "loadGroup() onError, errorCode={}, message={}", errorCode, message);
                hideProgress();
                showError();
            }
        });
    }

    /**
     * Pops handlers from the front until one says it can handle the link, hands it the org and
     * returns. That handler may call onNotHandled later, which resumes here with the remaining
     * handlers. Example: if the first two decline canHandle and UserLinkHandler takes the link but
     * reports it not handled, the group-join handler is tried next. With no handlers left, the
     * link is reported invalid.
     */
    private void handleNext() {
        while (!handlers.isEmpty()) {
            UriHandler handler = handlers.remove(0);
            if (handler.canHandle()) {
                handler.handle(group);
                return;
            }
        }
        onInvalidLink();
    }

    @Override
    public void showProgress() {
        ActionMenuButton.showProgress(activity);
    }

    @Override
    public void hideProgress() {
        ActionMenuButton.hideProgress();
    }

    @Override
    public void showError() {
        DialogUtils.showErrorDialog(activity);
    }

    @Override
    public void onInvalidLink() {
        DialogUtils.showErrorDialog(activity);
    }

    @Override
    public void onHandled() {
        Log.d(TAG, "onHandled(), uri={}", uri);
    }

    @Override
    public void onNotHandled() {
        handleNext();
    }

    @Override
    public void onChatReady(String chatId) {
        MEPClient.openChat(chatId, 0L, null, null);
    }

    @Override
    public void onOpened() {
        Log.d(TAG, "onOpened(), uri={}", uri);
    }

    /**
     * The join the invite link offers, once confirmed: with its member's token, the token connects
     * the user with them; with the org's domain alone, the org's login page opens with the link.
     */
    @Override
    public void showJoinConfirm(String domain, String token, GroupMember member) {
        app.util.GroupJoinLinkHandler.showJoinDialog(activity, (dialog, which) -> {
            if (TextUtils.isEmpty(token)) {
                MoxoSchemeActivity.navigateToOnBoarding(uri, null);
            } else {
                app.util.GroupJoinLinkHandler.handleInviteToken(token, this);
            }
        });
        // onHandled is called right after the dialog is shown, before the user answers, and it
        // only logs.
        onHandled();
    }

    @Override
    public void showSignInRequired() {
        // Starts login for the link's host, carrying the link as a pending task.
        MoxoSchemeActivity.navigateWithPendingTask(uri, null, false);
        onHandled();
    }

    @Override
    public void onRemoveInvite(String domain, Group2 group, String token) {
        onInvalidLink();
    }

    @Override
    public void onSelf() {
        Log.d(TAG, "onSelf(), uri={}", uri);
    }

    @Override
    public void onFailed(int reason) {
        app.util.GroupJoinLinkHandler.showErrorDialog(activity, null);
    }

    @Override
    public void onLoginData(LoginData loginData) {
        AutomaticLoginFragment.Companion.show(activity, loginData, null);
    }
}
