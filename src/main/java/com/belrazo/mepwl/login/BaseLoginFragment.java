package com.belrazo.mepwl.login;

import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;

import app.attachment.AccountEvent;
import app.model2.AccountEntity;
import app.page.PageFragment;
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
    /** Set by a page that signs in with the fingerprint. */
    protected boolean loginByBiometric;
    /** No biometric device here: see BiometricHelper. */
    protected final BiometricHelper biometricHelper = new BiometricHelper();
    private LoginViewModel loginViewModel;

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

    /** Shared by the pages of the activity, so an attempt's outcome reaches the page on top. */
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
        getLoginViewModel().login(data);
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
        getLoginViewModel().getLoginStatus().observe(getViewLifecycleOwner(), this::onLoginStatus);
        getLoginViewModel().getVerificationState().observe(getViewLifecycleOwner(), this::onVerificationState);
    }

    private void onLoginStatus(Resource<Void> resource) {
        if (resource == null) {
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
        if (resource == null) {
            return;
        }
        switch (resource.getStatus()) {
            case REQUESTING:
                showProgress();
                break;
            case COMPLETED:
                hideProgress();
                onVerificationCodeSent(loginData, resource);
                break;
            case FAILED:
                hideProgress();
                onErrorCode(resource.getErrorCode());
                break;
            default:
                hideProgress();
        }
    }

    /**
     * The sign-in is done: the login activity has finished its job. The home screen, once in the
     * build, is started from here.
     */
    protected void launchMainScreen(LoginData data) {
        Log.i(getLogTag(), "login completed, domain={}", data.getDomain());
        FragmentActivity activity = getHostActivity();
        if (activity != null) {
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
    }

    /**
     * The address that starts the identity provider's sign-in for the org on the login domain (the
     * page's domain, else the current org's); the provider returns to this app's login link, which
     * carries meetingUri when one is given.
     */
    protected Uri buildSsoUri(String orgId, String idpId, Uri meetingUri) {
        String domain = getDomain();
        if (android.text.TextUtils.isEmpty(domain)) {
            domain = app.binder2.MepCoreManager.getInstance().getSessionManager().getCurrentGroup().getOrgDomain();
        }
        if (android.text.TextUtils.isEmpty(domain)) {
            return null;
        }
        String host = domain.replaceFirst("^https?://", "");
        String target = app.res.MEPClient.getAppName() + "://" + host + "?action=login"
                + (meetingUri != null ? "&url=" + Uri.encode(meetingUri.toString()) : "");
        return Uri.parse(domain.startsWith("http") ? domain : "https://" + domain).buildUpon()
                .appendPath("sp").appendPath("startSSO")
                .appendQueryParameter("type", "android")
                .appendQueryParameter("target", target)
                .appendQueryParameter("idpid", idpId)
                .appendQueryParameter("orgid", orgId)
                .build();
    }
}
