package com.belrazo.mepwl.login;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ViewModelProvider;

import com.belrazo.mepsdk.account.AccountEvent;
import app.model2.AccountEntity;
import app.model2.GroupMember;
import signup.SignupData;
import app.page.PageFragment;
import app.res.MEPClient;
import app.res.R;
import com.belrazo.binder.ui.util.UiUtils;
import resource.Resource;
import app.resource.VerificationCodeResource;
import biometric.BiometricHelper;
import com.belrazo.binder.ui.common.ActionMenuButton;
import com.belrazo.util.Log;

/**
 * Base of the login pages: the attempt's LoginData, the activity's LoginViewModel, and the
 * outcome of a sign-in or a code request handed to the page's hooks.
 */
public abstract class BaseLoginFragment extends PageFragment implements LoginView {

    protected final LoginData loginData = new LoginData();
    protected final SignupData signupData = new SignupData();
    /** Set by a page that signs in with the fingerprint. */
    protected boolean loginByBiometric;
    /** No biometric device here: see BiometricHelper. */
    protected final BiometricHelper biometricHelper = new BiometricHelper();
    private LoginViewModel loginViewModel;
    /** Set once this page starts a sign-in: the status is the activity's, and only its own attempt's outcome shows here. */
    private boolean loginStarted;
    /** The code request's state when this page started: an earlier page's, which this page doesn't act on. */
    private VerificationCodeResource<Void> earlierCodeState;

    public LoginData getLoginData() {
        return loginData;
    }

    /** The login domain the page was opened with, or null. */
    public String getDomain() {
        Bundle args = getArguments();
        return args != null ? args.getString("domain") : null;
    }

    public FragmentActivity getHostActivity() {
        return getActivity();
    }

    /** Shared by the pages of the activity; each shows only the outcome of its own attempt (loginStarted). */
    public LoginViewModel getLoginViewModel() {
        if (loginViewModel == null) {
            loginViewModel = new ViewModelProvider(requireActivity(), new LoginViewModelFactory())
                    .get(LoginViewModel.class);
        }
        return loginViewModel;
    }

    public String getLogTag() {
        return getClass().getSimpleName();
    }

    /** Signs in with the identifier and password of the login data. */
    public void startLogin(LoginData data) {
        Log.d(getLogTag(), "startLogin(), loginType={}, domain={}", data.getLoginType(), data.getDomain());
        loginStarted = true;
        getLoginViewModel().login(data);
    }

    /**
     * True when the sign-in may start. While a waiting room is held (leave set), asks first: leaving
     * calls leave, cancelling calls cancel, and false is returned.
     */
    protected boolean handleWaitingRoom(android.content.DialogInterface.OnClickListener leave,
            android.content.DialogInterface.OnClickListener cancel) {
        if (leave == null) {
            return true;
        }
        new com.google.android.material.dialog.MaterialAlertDialogBuilder(requireContext())
                .setMessage(R.string.leaveWaitingRoomMessage)
                .setPositiveButton(R.string.leave, leave)
                .setNegativeButton(R.string.cancel, cancel)
                .show();
        return false;
    }

    public void showProgress() {
        if (getContext() != null) {
            ActionMenuButton.showProgress(getContext());
        }
    }

    public void hideProgress() {
        ActionMenuButton.hideProgress();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        observeLoginData();
    }

    /** Subclasses that observe more call this first. */
    protected void observeLoginData() {
        getLoginViewModel().getLoginStatus().observe(getLifecycleOwner(), this::onLoginStatus);
        // only a code request made while this page is shown counts here, but the code page opened
        // for a sent code (code_sent) shows that its code was sent
        Bundle args = getArguments();
        boolean openedForSentCode = args != null && args.getBoolean("code_sent");
        if (openedForSentCode) {
            args.remove("code_sent");
        }
        earlierCodeState = openedForSentCode ? null : getLoginViewModel().getVerificationState().getValue();
        getLoginViewModel().getVerificationState().observe(getLifecycleOwner(), this::onVerificationState);
    }

    private void onLoginStatus(Resource<Void> resource) {
        if (resource == null || !loginStarted) {
            return;
        }
        switch (resource.getStatus()) {
            case REQUESTING:
                showProgress();
                break;
            case COMPLETED:
                hideProgress();
                launchMainScreen(loginData);
                break;
            case FAILED:
                hideProgress();
                onLoginError(loginData.getAccountType(), resource.getErrorCode());
                break;
            default:
                hideProgress();
        }
    }

    private void onVerificationState(VerificationCodeResource<Void> resource) {
        if (resource == null || resource == earlierCodeState) {
            return;
        }
        switch (resource.getStatus()) {
            case REQUESTING:
                showProgress();
                break;
            case COMPLETED:
                hideProgress();
                // the code page that this opens takes these arguments, and with them the code sent
                Bundle args = getArguments();
                if (args != null) {
                    args.putBoolean("code_sent", true);
                }
                onVerificationCodeSent(loginData, resource);
                if (args != null) {
                    args.remove("code_sent");
                }
                break;
            case FAILED:
                hideProgress();
                onErrorCode(resource.getErrorCode());
                break;
            default:
                hideProgress();
        }
    }

    /** The sign-in is done: the home screen opens and the login activity has finished its job. */
    protected void launchMainScreen(LoginData data) {
        Log.i(getLogTag(), "login completed, domain={}", data.getDomain());
        FragmentActivity activity = getHostActivity();
        if (activity != null) {
            app.res.MEPClient.showMainWindow(activity);
            activity.setResult(FragmentActivity.RESULT_OK);
            activity.finish();
        }
    }

    /** A sign-in failed; type 200 is an account signed in by phone number. */
    protected void onLoginError(int type, int error) {
    }

    /** A code request failed. */
    protected void onErrorCode(int error) {
    }

    protected void onVerificationCodeSent(LoginData data, VerificationCodeResource<Void> resource) {
    }

    /** An account was added, switched or removed while the page was shown. */
    protected void onAccountOperation(AccountEvent operationState, AccountEntity account) {
    }

    protected void navigateToTwoFa(LoginData data, String userId, String displayedEmail, String displayedPhone) {
    }

    @Override
    public void handleResult(int requestCode, int resultCode, Bundle data) {
        onActivityResultHandled(requestCode, resultCode, data);
    }

    protected void onActivityResultHandled(int requestCode, int resultCode, Bundle data) {
    }

    @Override
    public void onUriChanged(Uri uri) {
        Log.d(getLogTag(), "onUriChanged(), uri={}", uri);
        // the identity provider's login link carries the access token of the user it signed in
        String token = uri == null ? null : uri.getQueryParameter("access_token");
        if (!TextUtils.isEmpty(token)) {
            LoginData data = new LoginData(300);
            data.setDomain(uri.getHost());
            data.setAccessToken(token);
            startLogin(data);
        }
    }

    /**
     * The address that starts the identity provider's sign-in for the org on the login domain (the
     * page's domain, else the current org's, else the server's); the provider returns to this
     * app's login link, which carries meetingUri when one is given.
     */
    protected Uri buildSsoUri(String orgId, String idpId, Uri meetingUri) {
        String domain = getDomain();
        if (android.text.TextUtils.isEmpty(domain)) {
            domain = app.binder2.MepCoreManager.getInstance().getSessionManager().getCurrentGroup().getOrgDomain();
        }
        if (android.text.TextUtils.isEmpty(domain)) {
            // the server the app is pointed at, whose org the default SSO options are of
            domain = app.session.UserSession.getInstance().getDomain();
        }
        if (android.text.TextUtils.isEmpty(domain)) {
            return null;
        }
        return buildSsoUri(domain, orgId, idpId, meetingUri);
    }

    /** An attempt may start; the login pages have no rule that holds one back. */
    public static boolean isActionAllowed() {
        return true;
    }

    /** The tag of this page, handed to the next one so that back returns here. */
    public String getNavigationExtras() {
        return getResolvedPageTag();
    }

    /** The portal address the page signs in to; the address typed on the page where it has one. */
    public String getSiteUrl() {
        return getDomain();
    }

    /** A code request that went out with login data for a second step. */
    protected void onLoginDataReady(LoginData data, VerificationCodeResource<Void> resource) {
    }

    /**
     * The page of the portal at domain that starts sign-in with the identity provider idpId; once
     * done it returns to the app by a login link, carrying the meeting link if there is one.
     */
    public Uri buildSsoUri(String domain, String orgId, String idpId, Uri meetingLink) {
        if (TextUtils.isEmpty(domain)) {
            return null;
        }
        String baseUrl = domain.startsWith("http://") || domain.startsWith("https://") ? domain : "https://" + domain;
        StringBuilder target = new StringBuilder(MEPClient.getAppScheme());
        target.append(domain);
        target.append("?action=login");
        if (meetingLink != null) {
            target.append("&url=");
            target.append(Uri.encode(meetingLink.toString()));
        }
        Uri.Builder builder = Uri.parse(baseUrl).buildUpon();
        builder.appendPath("sp").appendPath("startSSO").appendQueryParameter("type", "android")
                .appendQueryParameter("target", target.toString()).appendQueryParameter("idpid", idpId)
                .appendQueryParameter("orgid", orgId);
        return builder.build();
    }

    /** The sign-in page of a social provider: 500 Google, 600 Apple. */
    public Uri getSocialLoginUri(int loginType) {
        String domain = loginData.getDomain();
        if (TextUtils.isEmpty(domain)) {
            domain = getDomain();
        }
        if (TextUtils.isEmpty(domain)) {
            domain = "app" + getString(R.string.default_domain_name);
        }
        return buildSsoUri(domain, null, loginType == 600 ? "apple" : "google", null);
    }

    /** Opens the identity provider's sign-in page; its login link comes back to onUriChanged. */
    public void startSsoLogin(Uri uri) {
        Log.d(getLogTag(), "startSsoLogin(), uri={}", uri);
        if (uri != null && getContext() != null) {
            UiUtils.openUri(getContext(), uri);
        }
    }

    public DomainValidator getDomainValidator() {
        return new DomainValidator(requireContext());
    }

    /** The portal address is not one the build allows: the page stays, with an error. */
    protected void onDomainNotAllowed(String site) {
        Log.w(getLogTag(), "onDomainNotAllowed(), site={}", site);
        if (getContext() != null) {
            new app.dialog.AlertDialogBuilder(getContext()).setTitle(R.string.Error)
                    .setMessage(R.string.domain_is_invalid).setPositiveButton(R.string.OK, null).show();
        }
    }

    /** The sign-up of a page that verifies a sign-up code. */
    public SignupData getSignupData() {
        return signupData;
    }

    /** The kind of sign-in that a global code is for: the login type of the attempt. */
    public int getSessionType() {
        return loginData.getLoginType();
    }

    /** The code found the user's member in the org: sign in to it. */
    protected void joinGroup(GroupMember member, LoginData data) {
        joinGroup(member, data, true);
    }

    /** Signs in as the member when join, else leaves the page without signing in. */
    protected void joinGroup(GroupMember member, LoginData data, boolean join) {
        Log.d(getLogTag(), "joinGroup(), join={}, domain={}", join, data.getDomain());
        if (join) {
            startLogin(data);
        } else if (getHostActivity() != null) {
            getHostActivity().getOnBackPressedDispatcher().onBackPressed();
        }
    }

    /**
     * A sign-up code was verified: the host asks the user to confirm the sign-up; at the central
     * domain, where there is no org to join, the user sets up a portal of their own instead.
     */
    protected void onSignupVerified(GroupMember member, SignupData data) {
        if (app.interactor.BizPortalManager.INSTANCE.getDEFAULT_DOMAIN().equalsIgnoreCase(data.getDomain())) {
            startActivity(new android.content.Intent(requireContext(), com.belrazo.mepwl.bizportal.CreatePortalActivity.class)
                    .putExtra("login_data", new com.belrazo.mepwl.bizportal.setup.PortalSetupState(null, 400, data.getEmail(), data.getCode())));
            return;
        }
        if (getHostActivity() instanceof LoginNavigator) {
            ((LoginNavigator) getHostActivity()).showConfirmSignupFragment(getArguments(), data, member, getNavigationExtras());
        }
    }

    /** A sign-in found the member: an enabled one signs in, else the page shows why not. */
    protected void handleLoginResult(GroupMember member, LoginData data) {
        if (member == null || member.isDisabled()) {
            onLoginError(data.getAccountType(), 2081);
        } else {
            joinGroup(member, data);
        }
    }

    /** The owner that the page's observers follow: its view's, unless a page without a view says. */
    public LifecycleOwner getLifecycleOwner() {
        return getViewLifecycleOwner();
    }
}
