/*
 * Hosts the sign-in, sign-up, invitation and verification-code pages as fragments swapped in one
 * container, and opens them from the extras that the static intent builders write. Each builder
 * stores a "page" key and its arguments. handleIntent, run from onCreate and onNewIntent, reads
 * them and picks a page: for login by multi-org mode, domain, SSO type and sign-in options, and
 * for signup by whether a group member is given. Most show methods replace the container and push
 * a back stack entry named after the fragment tag, which lets navigateToFragment pop back to a
 * page by tag. Back presses go first to the fragment, then to its recorded previous page tag, then
 * to default handling.
 */
package com.belrazo.mepwl.onboarding;

import app.page.BaseActivity;
import app.page.PageFragment;
import app.res.R;

import launch.HandlerState;
import launch.IntentChecker;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Window;

import androidx.activity.OnBackPressedCallback;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.callback.ValueCallback;
import app.binder2.MepCoreManager;
import app.config.BooleanResourceCache;
import app.interactor.AppContext;
import app.livechat.MEPClientDelegate;
import app.res.MEPClient;
import app.model2.GroupMember;
import app.model2.OrgConfig;
import app.model2.OrgInfo;
import app.model2.SsoOption;
import portal.data.PortalAccount;
import app.media2.PreferenceStore;
import com.belrazo.binder.ui.common.Navigator;
import sso.SsoTypes;

import com.belrazo.binder.ui.util.DialogUtils;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.mepwl.invitation.InvitationFragment;
import com.belrazo.mepwl.login.AccountLoginFragment;
import com.belrazo.mepwl.login.GlobalLoginFragment;
import com.belrazo.mepwl.login.LoginData;
import com.belrazo.mepwl.login.LoginNavigator;
import com.belrazo.mepwl.login.LoginView;
import com.belrazo.mepwl.login.PortalListFragment;
import com.belrazo.mepwl.login.PortalUrlFragment;
import com.belrazo.mepwl.login.SSOWebActivity;
import com.belrazo.mepwl.login.SamlSsoLoginFragment;
import com.belrazo.mepwl.login.SingleOrgLoginFragment;
import com.belrazo.mepwl.onboarding.invitation.UnlockingFragment;
import com.belrazo.mepwl.twofa.VerifyVerificationCodeFragment;
import com.belrazo.util.Log;

import pending.AccountHelper;
import pending.PendingTask;

import signup.ConfirmSignupFragment;
import signup.ExistingUserSignupFragment;
import signup.InvalidUserSignupFragment;
import signup.NewUserSignupFragment;
import signup.PendingUserSignupFragment;
import signup.PendingUserSignupPromptFragment;
import signup.SignupData;
import signup.VerifySignupCodeFragment;

import java.util.ArrayList;
import java.util.List;

/** Login,signup */
public class OnBoardingActivity extends BaseActivity implements LoginNavigator {

    /**
     * Sets the status bar icon style each time the back stack changes, reading the current value
     * first so it is written only when it must flip. An unlocking page with a custom background
     * and white theme gets light icons (light status bar off). In dark mode a light status bar is
     * turned off. Otherwise it is turned on. It is registered in onCreate and removed in
     * onDestroy.
     */
    private final FragmentManager.OnBackStackChangedListener backStackChangedListener =
            new FragmentManager.OnBackStackChangedListener() {
                @Override
                public void onBackStackChanged() {
                    Fragment fragment =
                            getSupportFragmentManager().findFragmentById(R.id.login_container);
                    final Window window = getWindow();
                    final WindowInsetsControllerCompat insetsController =
                            WindowCompat.getInsetsController(window, window.getDecorView());
                    // Read before any change, so the dark-mode and light-mode branches can skip
                    // calls that would not change anything.
                    final boolean isAppearanceLightStatusBars = insetsController.isAppearanceLightStatusBars();
                    Log.d("OnBoardingActivity", "current isAppearanceLightStatusBars={}, fragment={}", isAppearanceLightStatusBars, fragment);
                    if (fragment instanceof UnlockingFragment) {
                        final UnlockingFragment unlockingFragment = (UnlockingFragment) fragment;
                        if (unlockingFragment.hasCustomBackground() && unlockingFragment.isWhiteTheme()) {
                            insetsController.setAppearanceLightStatusBars(false);
                        }
                    } else if (DialogUtils.isDarkMode(OnBoardingActivity.this)) {
                        if (isAppearanceLightStatusBars) {
                            insetsController.setAppearanceLightStatusBars(false);
                        }
                    } else if (!isAppearanceLightStatusBars) {
                        insetsController.setAppearanceLightStatusBars(true);
                    }
                }
            };

    /**
     * Builds the intent for the login page that handleIntent decodes. Empty strings and null
     * objects are left out rather than stored, so handleIntent sees them as missing.
     */
    public static Intent createLoginIntent(
            Context context,
            String domain,
            OrgInfo orgConfig,
            String email,
            String countryPhone,
            boolean clearBackStack,
            boolean backToLastActivity,
            SsoOption ssoOption,
            boolean isInputPortalUrl) {
        Intent intent = new Intent(context, OnBoardingActivity.class);
        // An Application context has no task to start an activity in, so a new task is requested
        // for it.
        if (context instanceof Application) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        intent.putExtra("page", "login");
        if (!TextUtils.isEmpty(domain)) {
            intent.putExtra("domain", domain);
        }
        if (orgConfig != null) {
            intent.putExtra("org", orgConfig);
        }
        if (!TextUtils.isEmpty(email)) {
            intent.putExtra("email", email);
        }
        if (!TextUtils.isEmpty(countryPhone)) {
            intent.putExtra("phone", countryPhone);
        }
        if (ssoOption != null) {
            intent.putExtra("sso_option", ssoOption);
        }
        // The org id is stored as its own extra as well as inside the parcelled org.
        if (orgConfig != null) {
            intent.putExtra("org_id", orgConfig.getOrgId());
        }
        // The extra holds the inverse of clearBackStack. handleIntent pops the whole back stack
        // only when this extra is true. For example clearBackStack false stores true, and every
        // earlier page is popped before the login page is shown.
        intent.putExtra("pop_back_stack", !clearBackStack);
        intent.putExtra("back_to_last_activity", backToLastActivity);
        // When true and the org has a domain, handleIntent shows the portal URL page before any
        // SSO or password check.
        intent.putExtra("show_input_domain_page", isInputPortalUrl);
        return intent;
    }

    /**
     * Targets whatever activity class Navigator maps to 1001, not this activity. CLEAR_TOP
     * together with CLEAR_TASK removes the activities already in the task.
     */
    public static Intent createLogoutIntent(final Context context, boolean isFromLogout) {
        Class<?> launchClip = Navigator.getActivityClass(1001);
        final Intent intent = new Intent(context, launchClip);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // addUnlockingFragment reads the same key and, when it is true, gives the unlocking page
        // no fingerprint arguments.
        intent.putExtra("arg_from_logout", isFromLogout);
        if (context instanceof Application) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }

    /**
     * The signup page is chosen later by whether a group member is present: none leads to the
     * new-user page, one leads to the pending-user page.
     */
    public static Intent createSignupIntent(
            Context context,
            OrgInfo orgConfig,
            SignupData signupData,
            GroupMember groupMember,
            PendingTask pendingTask) {
        Intent intent = new Intent(context, OnBoardingActivity.class);
        if (context instanceof Application) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        if (orgConfig != null) {
            intent.putExtra("org", orgConfig);
        }
        if (signupData != null) {
            intent.putExtra("signup_data", signupData);
        }
        if (groupMember != null) {
            intent.putExtra("group_member", groupMember);
        }
        if (pendingTask != null) {
            intent.putExtra("pending_task", pendingTask);
        }
        intent.putExtra("page", "signup");
        return intent;
    }

    /**
     * handleIntent shows the verification-code page with request code 200 and this login data. The
     * back stack is not popped.
     */
    public static Intent createVerificationCodeIntent(final Context context, LoginData loginData) {
        Intent intent = new Intent(context, OnBoardingActivity.class);
        if (context instanceof Application) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        // The login data goes in a Bundle so handleIntent can read it back with
        // getExtras().getParcelable.
        Bundle bundle = new Bundle();
        bundle.putParcelable("login_data", loginData);
        intent.putExtras(bundle);
        intent.putExtra("page", "arg_page_verification_code");
        intent.putExtra("back_to_last_activity", false);
        intent.putExtra("pop_back_stack", false);
        return intent;
    }

    /**
     * The same as a URI intent with no from tag.
     */
    public static Intent createDeepLinkIntent(Context context, Uri data) {
        return createUriIntent(context, data, null);
    }

    /**
     * No "page" extra is written, so handleIntent skips every page branch and only passes a login
     * or register action in the URI to the current page. from_tag reaches the unlocking page only
     * when the intent carries no data.
     */
    public static Intent createUriIntent(Context context, Uri data, String fromTag) {
        Intent intent = new Intent(context, OnBoardingActivity.class);
        intent.setData(data);
        if (fromTag != null) {
            intent.putExtra("from_tag", fromTag);
        }
        return intent;
    }

    /**
     * Sets neither page nor data, so handleIntent shows no page for it. The pending_task extra is
     * not read in this class.
     */
    public static Intent createPendingTaskIntent(Context context, PendingTask pendingTask) {
        Intent intent = new Intent();
        intent.setClass(context, OnBoardingActivity.class);
        if (pendingTask != null) {
            intent.putExtra("pending_task", pendingTask);
        }
        return intent;
    }

    /**
     * Only the member's two ids are stored, not the member. handleIntent rebuilds a GroupMember
     * only when both ids are non-empty.
     */
    public static Intent createBusinessCardIntent(
            Context context,
            String domain,
            String cardId,
            GroupMember member,
            boolean qrCode) {
        Intent intent = new Intent(context, OnBoardingActivity.class);
        if (context instanceof Application) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        intent.putExtra("page", "business_card");
        intent.putExtra("domain", domain);
        intent.putExtra("qr_token", cardId);
        if (member != null) {
            intent.putExtra("object_id", member.getObjectId());
            intent.putExtra("item_id", member.getId());
        }
        intent.putExtra("is_qr_code", qrCode);
        // Always true, so any pages already stacked are popped before the invitation page is
        // pushed.
        intent.putExtra("pop_back_stack", true);
        return intent;
    }

    /** The login page for an org given by its config (domain and id). */
    public static Intent createIntent(Context context, String domain, OrgConfig orgConfig, String email,
            String countryPhone, boolean clearBackStack, boolean backToLastActivity, SsoOption ssoOption,
            boolean isInputPortalUrl) {
        // Only domain and org id carry over into the OrgInfo. A null config stays null, so no org
        // extra is written.
        OrgInfo orgInfo = orgConfig == null ? null : new OrgInfo(orgConfig.getDomain(), orgConfig.getOrgId());
        return createLoginIntent(context, domain, orgInfo, email, countryPhone, clearBackStack, backToLastActivity,
                ssoOption, isInputPortalUrl);
    }

    /**
     * A plain login page: it does not finish back to the last activity, has no SSO option and
     * skips the portal URL page.
     */
    public static Intent createDefaultLoginIntent(
            Context context,
            String domain,
            OrgInfo orgConfig,
            String email,
            String countryPhone,
            boolean clearBackStack) {
        return createLoginIntent(context, domain, orgConfig, email, countryPhone, clearBackStack, false, null, false);
    }

    /**
     * Turns an intent into a page. It first pops the back stack if asked, then runs exactly one
     * branch per "page" value. The URI action check runs for intents that returned from no branch.
     */
    private void handleIntent(Intent intent) {
        if (intent.getBooleanExtra("pop_back_stack", false)) {
            final FragmentManager fm = getSupportFragmentManager();
            // POP_BACK_STACK_INCLUSIVE with a null name pops every entry. The unlocking page has
            // no entry, so it stays in the container.
            fm.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
        final String page = intent.getStringExtra("page");
        if ("login".equals(page)) {
            final String domain = intent.getStringExtra("domain");
            final OrgInfo orgConfig = intent.getParcelableExtra("org");
            // The SSO option may be absent. The resulting number decides below whether a SAML
            // page, no page, or a password login page is shown.
            int samlSsoType =
                    SsoTypes.getSamlSsoType(
                            (SsoOption) intent.getParcelableExtra("sso_option"));
            final boolean isPasswordFree = DialogUtils.isPasswordFreeEnabled();
            boolean isGoogleSignInEnabled;
            boolean isAppleSignInEnabled;

            // The marker tag makes the back press handler finish the activity instead of returning
            // to an earlier fragment.
            boolean backToLastActivity = intent.getBooleanExtra("back_to_last_activity", false);
            final String previousPageTag =
                    backToLastActivity ? "previous_page_tag_activity" : null;
            final boolean showInputPortalUrlPage = intent.getBooleanExtra("show_input_domain_page", false);
            // In multi-org mode the Google and Apple flags come from the org in the intent, and a
            // missing org turns both off. In single-org mode they come from the current group of
            // the session.
            if (AccountHelper.isMultiOrgMode()) {
                isGoogleSignInEnabled =
                        orgConfig != null && orgConfig.isGoogleSignInEnabled();
                isAppleSignInEnabled =
                        orgConfig != null && orgConfig.isAppleSignInEnabled();
            } else {
                isGoogleSignInEnabled =
                        MepCoreManager.getInstance()
                                .getSessionManager()
                                .getCurrentGroup()
                                .isGoogleSignInEnabled();
                isAppleSignInEnabled =
                        MepCoreManager.getInstance()
                                .getSessionManager()
                                .getCurrentGroup()
                                .isAppleSignInEnabled();
            }

            Log.d(
                    "OnBoardingActivity",
                    "show login page, domain={}, isPasswordFreeEnabled={}, isGoogleSignInEnabled={}, isAppleSignInEnabled={}, "
                            + "backToLastActivity ={}, previousPageTag={}, showInputPortalUrlPage={}, samlSSOType={}",
                    domain,
                    isPasswordFree,
                    isGoogleSignInEnabled,
                    isAppleSignInEnabled,
                    backToLastActivity,
                    previousPageTag,
                    showInputPortalUrlPage,
                    samlSsoType);
            // Single-org mode ignores domain and the portal URL flag. SSO types 1 through 4 show
            // no page here. Any other type shows the single-org page when password-free sign-in
            // and Google or Apple are on, or else the account page with no previous tag.
            if (!AccountHelper.isMultiOrgMode()) {
                if (samlSsoType != 1
                        && samlSsoType != 2
                        && samlSsoType != 3
                        && samlSsoType != 4) {
                    if (isPasswordFree
                            && (isGoogleSignInEnabled || isAppleSignInEnabled)) {
                        showSingleOrgLoginFragment2(intent.getExtras(), previousPageTag);
                    } else {
                        showAccountLoginFragment2(intent.getExtras(), null);
                    }
                }
                return;
            }

            // A multi-org login with no domain has no org to sign into yet. Password-free mode
            // shows the global login page and the rest ask for the portal URL.
            if (TextUtils.isEmpty(domain)) {
                if (isPasswordFree) {
                    showGlobalLoginFragment2(intent.getExtras(), false);
                } else {
                    showInputPortalUrlFragment2(intent.getExtras(), previousPageTag);
                }
                return;
            }

            // Order matters: the portal URL flag wins over SSO. Example: domain set, flag false,
            // SSO type 2 shows the SAML page. Type 5 with password-free mode and Google on shows
            // the single-org page.
            if (showInputPortalUrlPage) {
                showInputPortalUrlFragment2(intent.getExtras(), previousPageTag);
            } else if (samlSsoType == 1
                    || samlSsoType == 2
                    || samlSsoType == 4) {
                showSamlSsoLoginFragment(intent.getExtras(), previousPageTag);
            } else if (samlSsoType != 3) {
                // SAML SSO type 3 shows no page here
                if (isPasswordFree
                        && (isGoogleSignInEnabled || isAppleSignInEnabled)) {
                    showSingleOrgLoginFragment2(intent.getExtras(), previousPageTag);
                } else {
                    showAccountLoginFragment2(intent.getExtras(), previousPageTag);
                }
            }
            return;
        }
        if ("signup".equals(page)) {
            Log.d("OnBoardingActivity", "show signup page");
            final SignupData signupData =
                    intent.getParcelableExtra("signup_data");
            final GroupMember groupMember = intent.getParcelableExtra("group_member");
            // In standalone mode the marker tag makes back finish the activity from the signup
            // page.
            final String tag = AppContext.isStandaloneMode()
                    ? "previous_page_tag_activity"
                    : null;
            if (groupMember == null) {
                showNewUserSignupFragment(intent.getExtras(), signupData, tag);
            } else {
                showPendingUserSignupFragment(intent.getExtras(), signupData, groupMember, tag);
            }
            return;
        }
        if ("business_card".equals(page)) {
            final String domainBusinessCard = intent.getStringExtra("domain");
            final String qrToken = intent.getStringExtra("qr_token");
            final String contactId = intent.getStringExtra("object_id");
            final String contactRowId = intent.getStringExtra("item_id");
            final boolean isQrCode = intent.getBooleanExtra("is_qr_code", false);

            // Both ids are needed to rebuild the member. If either is empty, the invitation page
            // gets null.
            final GroupMember member = TextUtils.isEmpty(contactId)
                            || TextUtils.isEmpty(contactRowId)
                    ? null
                    : new GroupMember(contactId, contactRowId);
            showInvitationFragment(domainBusinessCard, qrToken, member, isQrCode);
            return;
        }
        if ("arg_page_verification_code".equals(page)) {
            final Bundle args = intent.getExtras();
            final LoginData loginData = args.getParcelable("login_data");
            showVerifyVerificationCodeFragment2(null, 200, loginData, null);
        }

        Uri data = intent.getData();
        Log.d("OnBoardingActivity", "handleIntent(), data={}", data);
        if (data == null) {
            return;
        }

        String action = data.getQueryParameter("action");
        // The action is compared without case. Only a current page that implements LoginView
        // receives the new URI. Any other page gets a warning log and the URI is dropped.
        if ("login".equalsIgnoreCase(action) || "register".equalsIgnoreCase(action)) {
            Fragment f = getSupportFragmentManager().findFragmentById(R.id.login_container);
            if (f instanceof LoginView) {
                ((LoginView) f).onUriChanged(data);
            } else {
                Log.w("OnBoardingActivity", "unable to continue login flow, can not find fragment");
            }
        }
    }

    /**
     * Static, so it is shared by every instance of this activity in the process. It becomes true
     * once onCreate finishes and false only when an instance is destroyed while finishing, so a
     * recreated instance leaves it true.
     */
    private static boolean stayOnLoginPage = false;

    public static boolean isStayOnLoginPage() {
        Log.i("OnBoardingActivity", "isStayOnLoginPage: isStayOnLoginPage={}", stayOnLoginPage);
        return stayOnLoginPage;
    }

    /**
     * The tag lookup keeps a recreated activity, whose fragments the manager restores, from adding
     * a second unlocking page. The replace is not put on the back stack, so popping later pages
     * returns to it.
     */
    private void addUnlockingFragment() {
        FragmentManager fm = getSupportFragmentManager();
        Fragment fragment = fm.findFragmentByTag("UnlockingFragment");
        if (fragment == null) {
            fragment = new UnlockingFragment();
            // Fingerprint arguments are set only for a launch with no URI data that is not from
            // logout. Otherwise the page is created with no arguments.
            if (getIntent() != null && getIntent().getData() == null && !getIntent().getBooleanExtra("arg_from_logout", false)) {
                Bundle args = new Bundle();
                args.putBoolean("key_handle_fingerprint", true);
                if (getIntent().getStringExtra("from_tag") != null) {
                    args.putString("from_tag", getIntent().getStringExtra("from_tag"));
                }
                fragment.setArguments(args);
            }
            final FragmentTransaction ft = fm.beginTransaction();
            ft.replace(R.id.login_container, fragment, "UnlockingFragment");
            ft.commit();
        }
    }

    /**
     * Passes this activity to the delegate's meet-link listener, but only when IntentChecker
     * accepts the current intent and HandlerState is not yet marked handled. A missing listener is
     * skipped.
     */
    private void dispatchPendingActivity(Context context) {
        if (IntentChecker.shouldHandle(getIntent()) && !HandlerState.getInstance().isHandled()) {
            ValueCallback<Activity> callback = ((MEPClientDelegate) AppContext.getMepClientDelegate()).getMeetLinkDetectedListener();
            if (callback != null) {
                callback.onValue(this);
            }
        }
    }

    /**
     * A new invitation page is always pushed, even if one exists. Its back stack entry has no
     * name, so navigateToFragment cannot target it.
     */
    private void showInvitationFragment(String domain, String qrToken, GroupMember member, boolean isQrCode) {
        FragmentManager fm = getSupportFragmentManager();
        InvitationFragment fragment = InvitationFragment.newInstance(domain, qrToken, member, isQrCode);
        fm.beginTransaction()
                .setCustomAnimations(R.anim.onboarding_page_enter, R.anim.onboarding_page_exit, R.anim.onboarding_page_enter, R.anim.onboarding_page_exit)
                .replace(R.id.login_container, fragment, InvitationFragment.TAG)
                .addToBackStack(null)
                .commit();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(newBase);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout draws under the system bars, and the transparent status bar on API 21 and up
        // lets the page background show behind it. The back stack listener picks the icon colors.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }
        super.setContentView(R.layout.activity_onboarding);

        if (DialogUtils.isPortraitOnly(this)) {
            super.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // Registered before handleIntent commits any page, so the first page change already
        // updates the status bar.
        getSupportFragmentManager().addOnBackStackChangedListener(backStackChangedListener);

        final Intent intent = getIntent();

        // The session is reset before any page is shown.
        MEPClient.resetSession();

        // The unlocking page is committed before handleIntent, so login or signup pages replace it
        // and sit above it on the back stack.
        if (!AppContext.isStandaloneMode()) {
            addUnlockingFragment();
        }

        if (intent != null) {
            handleIntent(intent);
        }

        stayOnLoginPage = true;

        // Bound to this activity's lifecycle, so the dispatcher drops the callback when the
        // activity is destroyed.
        getOnBackPressedDispatcher().addCallback(this, backPressedCallback);
    }

    @Override
    protected void onDestroy() {
        // A configuration change destroys without finishing, so the flag stays true for the
        // instance that replaces this one.
        if (isFinishing()) {
            stayOnLoginPage = false;
        }

        getSupportFragmentManager().removeOnBackStackChangedListener(backStackChangedListener);
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.d("OnBoardingActivity", "onNewIntent");
        // Replacing the stored intent lets onResume and dispatchPendingActivity check the new
        // intent rather than the first one.
        setIntent(intent);
        handleIntent(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cleared on pause and set again on resume, so the shared current activity is only this
        // one while it is in the foreground.
        AppContext.setCurrentActivity(null);
    }

    @Override
    protected void onResume() {
        // Set before the pending dispatch so the listener it calls can find this activity as
        // current.
        AppContext.setCurrentActivity(this);
        dispatchPendingActivity(this);
        super.onResume();
        // what was queued for the screen after the last sign-out, such as its message
        app.media2.ActionQueue.getInstance().runOn(this);
    }

    /**
     * The callback is enabled from the start. The current page may consume the press. After that,
     * the previous page tag decides between finishing, popping back to a named page, or default
     * back handling.
     */
    private final OnBackPressedCallback backPressedCallback =
            new OnBackPressedCallback(true) {
                @Override
                public void handleOnBackPressed() {
                    Fragment fragment =
                            getSupportFragmentManager().findFragmentById(R.id.login_container);
                    Log.v("OnBoardingActivity", "handleOnBackPressed(), current fragment={}", fragment);
                    boolean consumed = false;
                    // A page that handles back itself, for example to close an inner step, stops
                    // every later step.
                    if (fragment instanceof BaseActivity.ActionListener) {
                        consumed = ((BaseActivity.ActionListener) fragment).handleBackPressed();
                    }

                    if (consumed) {
                        return;
                    }

                    String previousPageTag = null;
                    if (fragment instanceof PageFragment) {
                        previousPageTag = ((PageFragment) fragment).getPreviousPageTag();
                        Log.v("OnBoardingActivity", "handleOnBackPressed(), previousPageTag={}", previousPageTag);

                        // The marker set by handleIntent for back-to-last-activity and standalone
                        // signup finishes the whole activity rather than showing an earlier page.
                        if ("previous_page_tag_activity".equals(previousPageTag)) {
                            finish();
                            return;
                        }
                    }

                    if (previousPageTag != null) {
                        navigateToFragment(previousPageTag);
                    } else {
                        // go back to fragment behind current one

                        backPressedCallback.setEnabled(false);
                        getOnBackPressedDispatcher().onBackPressed();
                        backPressedCallback.setEnabled(true);
                    }
                }
            };

    /**
     * Results go only to the current page, and only when it is a PageFragment. Any other page
     * drops them.
     */
    @Override
    public void dispatchActivityResult(int requestCode, int resultCode, Bundle data) {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.login_container);
        if (fragment instanceof PageFragment) {
            ((PageFragment) fragment).handleResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void showGlobalLoginFragment2(Bundle args, boolean clearInput) {
        Log.d("OnBoardingActivity", "showGlobalLoginFragment()");
        FragmentManager fm = getSupportFragmentManager();
        PageFragment fragment;
        Fragment instance;

        final FragmentTransaction ft = fm.beginTransaction();
        instance = fm.findFragmentByTag("GlobalLoginFragment");
        if (instance == null) {
            fragment = GlobalLoginFragment.newInstance(args);
            fragment.setPreviousPageTag(getCurrentPageTag());
            ft.replace(R.id.login_container, fragment, "GlobalLoginFragment")
                    .addToBackStack("GlobalLoginFragment");
            ft.commit();
        } else {
            navigateToFragment("GlobalLoginFragment");
            if (clearInput) {
                ((GlobalLoginFragment) instance).clearEmail();
            }
        }
    }

    /**
     * commitAllowingStateLoss does not throw if the state is already saved, but the change can be
     * lost if the activity is restored. The previous tag is the one the caller passes, not the
     * current page.
     */
    @Override
    public void showAccountLoginFragment2(Bundle args, String backToPreviousPage) {
        Log.d("OnBoardingActivity", "showAccountLoginFragment()");
        FragmentManager fm = getSupportFragmentManager();

        Fragment instance;

        final FragmentTransaction ft = fm.beginTransaction();
        instance = fm.findFragmentByTag("AccountLoginFragment");
        if (instance == null) {
            PageFragment fragment = AccountLoginFragment.newInstance(args);
            fragment.setPreviousPageTag(backToPreviousPage);
            ft.replace(R.id.login_container, fragment, "AccountLoginFragment")
                    .addToBackStack("AccountLoginFragment");
            ft.commitAllowingStateLoss();
        } else {
            navigateToFragment("AccountLoginFragment");
        }
    }

    /**
     * The account list is copied into a new ArrayList for the page, so a null list throws. If the
     * page already exists nothing happens, not even navigation.
     */
    @Override
    public void showPortalListFragment(
            final Bundle args, final LoginData loginData, final List<PortalAccount> accounts) {
        final FragmentManager fm = getSupportFragmentManager();

        final Fragment instance = fm.findFragmentByTag("PortalListFragment");
        if (instance == null) {
            PageFragment fragment =
                    PortalListFragment.newInstance(
                            loginData, new ArrayList<>(accounts), args);
            fragment.setPreviousPageTag(getCurrentPageTag());
            final FragmentTransaction ft = fm.beginTransaction();
            ft.replace(R.id.login_container, fragment, "PortalListFragment")
                    .addToBackStack("PortalListFragment");
            ft.commit();
        }
    }

    @Override
    public void showSingleOrgLoginFragment2(Bundle args, String backToPreviousPage) {
        Log.d("OnBoardingActivity", "showSingleOrgLoginFragment()");
        FragmentManager fm = getSupportFragmentManager();

        Fragment instance;

        final FragmentTransaction ft = fm.beginTransaction();
        instance = fm.findFragmentByTag("SingleOrgLoginFragment");
        if (instance == null) {
            PageFragment fragment = SingleOrgLoginFragment.create(args);
            fragment.setPreviousPageTag(backToPreviousPage);
            ft.replace(R.id.login_container, fragment, "SingleOrgLoginFragment")
                    .addToBackStack("SingleOrgLoginFragment");
            ft.commitAllowingStateLoss();
        } else {
            navigateToFragment("SingleOrgLoginFragment");
        }
    }

    /**
     * Unlike the other show methods, this one always builds a new page. Any old one is removed in
     * the same transaction, so new login or signup data replaces the old. The previous tag is read
     * before the replace, so it names the page being left.
     */
    @Override
    public void showVerifyVerificationCodeFragment2(
            Bundle args, int requestCode, LoginData loginData, SignupData signupData) {
        Log.d("OnBoardingActivity", "showVerifyVerificationCodeFragment()");
        FragmentManager fm = getSupportFragmentManager();

        Fragment instance;
        final FragmentTransaction ft = fm.beginTransaction();
        instance = fm.findFragmentByTag("VerifyVerificationCodeFragment");
        if (instance != null) {
            ft.remove(instance);
        }
        PageFragment fragment =
                VerifyVerificationCodeFragment.createInstance(requestCode, loginData, signupData, args);
        fragment.setPreviousPageTag(getCurrentPageTag());
        fragment.setSkipOnPop(true);
        ft.replace(R.id.login_container, fragment, "VerifyVerificationCodeFragment")
                .addToBackStack("VerifyVerificationCodeFragment");
        ft.commit();
    }

    /**
     * Works like the login verification page under its own tag, so a signup code page and a login
     * code page can both be on the back stack.
     */
    @Override
    public void showVerifySignupVerificationCodeFragment2(
            Bundle args, int requestCode, LoginData loginData, SignupData signupData) {
        Log.d("OnBoardingActivity", "showVerifySignupVerificationCodeFragment()");
        FragmentManager fm = getSupportFragmentManager();

        Fragment instance;
        final FragmentTransaction ft = fm.beginTransaction();
        instance = fm.findFragmentByTag("VerifySignupVerificationCodeFragment");
        if (instance != null) {
            ft.remove(instance);
        }
        PageFragment fragment =
                VerifySignupCodeFragment.newInstance(requestCode, loginData, signupData, args);
        fragment.setPreviousPageTag(getCurrentPageTag());
        fragment.setSkipOnPop(true);
        ft.replace(R.id.login_container, fragment, "VerifySignupVerificationCodeFragment")
                .addToBackStack("VerifySignupVerificationCodeFragment");
        ft.commit();
    }

    /**
     * The prompt is pushed only if none exists. A second call leaves the current page unchanged.
     */
    @Override
    public void showPendingUserSignupPrompt(SignupData signupData, GroupMember member) {
        FragmentManager fm = getSupportFragmentManager();
        Fragment instance = fm.findFragmentByTag("PendingUserSignupPromptFragment");
        if (instance == null) {
            PageFragment fragment =
                    PendingUserSignupPromptFragment.newInstance(signupData, member);
            fragment.setPreviousPageTag(getCurrentPageTag());
            final FragmentTransaction ft = fm.beginTransaction();
            ft.replace(R.id.login_container, fragment, "PendingUserSignupPromptFragment")
                    .addToBackStack("PendingUserSignupPromptFragment");
            ft.commit();
        }
    }

    @Override
    public void showExistingUserSignupPrompt(SignupData signupData) {
        FragmentManager fm = getSupportFragmentManager();
        Fragment instance = fm.findFragmentByTag("ExistingUserSignupFragment");
        if (instance == null) {
            PageFragment fragment = ExistingUserSignupFragment.newInstance(signupData);
            fragment.setPreviousPageTag(getCurrentPageTag());
            final FragmentTransaction ft = fm.beginTransaction();
            ft.replace(R.id.login_container, fragment, "ExistingUserSignupFragment")
                    .addToBackStack("ExistingUserSignupFragment");
            ft.commit();
        }
    }

    @Override
    public void showInvalidUserSignupPrompt(SignupData signupData) {
        final FragmentManager fm = getSupportFragmentManager();
        Fragment instance = fm.findFragmentByTag("InvalidUserSignupFragment");
        if (instance == null) {
            PageFragment fragment = InvalidUserSignupFragment.newInstance(signupData);
            fragment.setPreviousPageTag(getCurrentPageTag());
            final FragmentTransaction ft = fm.beginTransaction();
            ft.replace(R.id.login_container, fragment, "InvalidUserSignupFragment")
                    .addToBackStack("InvalidUserSignupFragment");
            ft.commit();
        }
    }

    /**
     * If the portal URL page is already present this does nothing, so a repeat call from
     * handleIntent does not add a second entry.
     */
    @Override
    public void showInputPortalUrlFragment2(Bundle args, String backToPreviousPage) {
        Log.d("OnBoardingActivity", "showInputPortalUrlFragment(), previousPageTag={}", backToPreviousPage);
        FragmentManager fm = getSupportFragmentManager();

        Fragment instance;

        final FragmentTransaction ft = fm.beginTransaction();
        instance = fm.findFragmentByTag("InputPortalUrlFragment");
        if (instance == null) {
            PageFragment fragment = PortalUrlFragment.newInstance(args);
            fragment.setPreviousPageTag(backToPreviousPage);
            ft.replace(R.id.login_container, fragment, "InputPortalUrlFragment")
                    .addToBackStack("InputPortalUrlFragment");
            ft.commit();
        }
    }

    /**
     * The previous tag is the caller's, so the caller decides where back leads from the confirm
     * page.
     */
    @Override
    public void showConfirmSignupFragment(
            Bundle args,
            SignupData signupData,
            GroupMember groupMember,
            String previousPageTag) {
        FragmentManager fm = getSupportFragmentManager();
        if (fm.findFragmentByTag("ConfirmSignupFragment") == null) {
            PageFragment fragment =
                    ConfirmSignupFragment.newInstance(signupData, groupMember, args);
            fragment.setPreviousPageTag(previousPageTag);
            final FragmentTransaction ft = fm.beginTransaction();
            ft.replace(R.id.login_container, fragment, "ConfirmSignupFragment")
                    .addToBackStack("ConfirmSignupFragment");
            ft.commit();
        }
    }

    /**
     * The tag and back stack name are the same string, so navigateToFragment can return to the
     * SAML page. commitAllowingStateLoss lets handleIntent run from onNewIntent after the state is
     * saved.
     */
    @Override
    public void showSamlSsoLoginFragment(Bundle args, String backToPreviousPage) {
        FragmentManager fm = getSupportFragmentManager();
        if (fm.findFragmentByTag("M0SAMLSSOLoginFragment") == null) {
            Fragment fragment = SamlSsoLoginFragment.newInstance(args);
            ((SamlSsoLoginFragment) fragment).setPreviousPageTag(backToPreviousPage);
            fm.beginTransaction()
                    .replace(R.id.login_container, fragment, "M0SAMLSSOLoginFragment")
                    .addToBackStack("M0SAMLSSOLoginFragment")
                    .commitAllowingStateLoss();
        }
    }

    /**
     * Null when the container is empty or holds a fragment that is not a PageFragment, such as an
     * unlocking page, so pages opened from there record no previous page.
     */
    private String getCurrentPageTag() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.login_container);
        return fragment instanceof PageFragment ? ((PageFragment) fragment).getResolvedPageTag() : null;
    }

    /**
     * Called only from handleIntent's signup branch. The tag check stops a repeated signup intent
     * from stacking a second copy.
     */
    public void showNewUserSignupFragment(Bundle args, SignupData signupData, String backToPreviousPage) {
        FragmentManager fm = getSupportFragmentManager();
        if (fm.findFragmentByTag("NewUserSignupFragment") == null) {
            PageFragment fragment =
                    NewUserSignupFragment.newInstance(signupData, args);
            fragment.setPreviousPageTag(backToPreviousPage);
            fm.beginTransaction().replace(R.id.login_container, fragment, "NewUserSignupFragment")
                    .addToBackStack("NewUserSignupFragment").commit();
        }
    }

    public void showPendingUserSignupFragment(Bundle args, SignupData signupData, GroupMember invitee, String backToPreviousPage) {
        FragmentManager fm = getSupportFragmentManager();
        if (fm.findFragmentByTag("PendingUserSignupFragment") == null) {
            PageFragment fragment =
                    PendingUserSignupFragment.newInstance(signupData, invitee, args);
            fragment.setPreviousPageTag(backToPreviousPage);
            fm.beginTransaction().replace(R.id.login_container, fragment, "PendingUserSignupFragment")
                    .addToBackStack("PendingUserSignupFragment").commit();
        }
    }

    @Override
    public void openSsoLoginUrl(Uri uri) {
        Log.d("OnBoardingActivity", "open sso login url: " + uri);
        PreferenceStore.put(this, "key_sso_login_url", uri.toString());

        if (BooleanResourceCache.getInstance().isEnabled(R.bool.sso_login_in_app)) {
            SSOWebActivity.start(this, uri);
        } else {
            UiUtils.openUri(this, uri);
        }
    }

    /**
     * popBackStack with flag 0 pops every entry above the most recent one with this name and keeps
     * that one, so the named page is shown again. It runs after the current message loop pass, and
     * if no entry has the name nothing is popped.
     */
    private void navigateToFragment(String tag) {
        Log.d("OnBoardingActivity", "navigateToFragment(), tag={}", tag);
        FragmentManager fm = getSupportFragmentManager();
        fm.popBackStack(tag, 0);
    }
}
