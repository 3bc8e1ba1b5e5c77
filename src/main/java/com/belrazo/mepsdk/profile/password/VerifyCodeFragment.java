/*
 * Lets the user enter a verification code sent to an email address or phone number, then checks
 * the code or uses it for a lookup, while managing the resend controls. A factory stores the
 * domain, contact, token, action and auto-send flag in the arguments. onCreate reads them and
 * builds a VerifyCodePresenter for email or phone, and onViewCreated backs out when none was
 * built. The presenter answers through the SignUpView methods here, which switch between error,
 * loading, countdown and resend states. Action 200 sends a finished code to submitProfile and
 * forwards the returned list to the LookupListener; every other action verifies through checkEmail
 * and passes the result, with the group loaded in onStart, to the VerifySuccessListener.
 */
package com.belrazo.mepsdk.profile.password;

import app.res.R;
import res.SdkConfig;
import app.interactor.AppContext;
import app.media2.PhoneFormatter;
import app.model2.GroupMember;
import app.model2.Group2;
import app.interactor.ResultCallback;
import app.binder2.MepCoreManager;
import app.account.SignUpPresenter;
import app.account.SignUpView;
import app.page.BaseFragment;
import app.dialog.AlertDialogBuilder;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;

import com.belrazo.mepsdk.widget.MXVerifyCodeView;
import com.belrazo.util.Log;

import java.util.List;

public class VerifyCodeFragment extends BaseFragment implements SignUpView {
    public static final String TAG = "h";
    private LookupListener lookupListener;
    private VerifySuccessListener successListener;
    // Show loading during specific milliseconds.
    private static final int POPUP_LOADING_DELAY = 1500;
    // The default countdown is 60 seconds.
    private static final int DEFAULT_COUNT_DOWN = 60;
    // Delay in milliseconds before the resend button is shown again.
    private static final long DEFAULT_TIME_OUT = 2000;

    /**
     * Shared by the countdown, the loading delays and the resend timeout; onDestroyView removes
     * all of them so none runs after the views are gone.
     */
    private final Handler handler = new Handler();

    /**
     * Read from the arguments; when true, onViewCreated requests a code at once through
     * resendCode.
     */
    private boolean autoSend = false;
    // The email address or phone number being verified
    private String contact = null;
    /**
     * May be null for lookup instances, in which case onStart loads no group.
     */
    private String domain;

    private SignUpPresenter presenter;

    private TextView countdownText;
    private TextView timeoutText;

    /**
     * Replaced in onCreate by the argument value. It picks the toolbar title, which presenter call
     * a finished or resent code uses, and which too-many-requests message is shown.
     */
    private int action = 100;

    private TextView resendButton;
    private TextView errorText;
    private MXVerifyCodeView codeView;
    private View loadingView;
    /**
     * Filled asynchronously by onStart. It is still null when a code is verified if the domain is
     * empty, or if the load has not finished or has failed.
     */
    private Group2 group;
    /**
     * Non-null only while a countdown runs; CountdownTask reposts through this field, so setting
     * it to null ends the chain.
     */
    private CountdownTask countdownTask = null;

    /**
     * Runs DEFAULT_TIME_OUT after a code is sent in email mode and puts the resend button back in
     * place of the timeout text.
     */
    private void restoreResendState() {
        showEmailError();
    }

    private void forwardLookupResult(List<String> options) {
        if (lookupListener != null) {
            lookupListener.onLookupResult(options);
        }
    }

    private void goBack(View v) {
        Activity activity = getActivity();
        if (activity != null) {
            activity.onBackPressed();
        }
    }

    /**
     * When the user returns to a code view that shows an error, the wrong code is cleared and the
     * error state reset so they can type again.
     */
    private void onFocusChanged(boolean hasFocus) {
        if (hasFocus && codeView.hasError()) {
            showInvalidInput();
        }
    }

    /**
     * Fires on every change. Until the code length equals getmEtNumber(), it only clears the error
     * marking. Once the code is that long, input and resend stay locked until the presenter
     * answers; on an error the presenter unlocks them through showNextStep.
     */
    private void onCodeChanged(String oldCode, String newCode) {
        errorText.setVisibility(View.GONE);
        if (newCode.length() != codeView.getmEtNumber()) {
            codeView.setErrorEnabled(false);
        } else {
            // disable the code input until the request completes or fails
            codeView.setEnabled(false);
            resendButton.setEnabled(false);
            if (action == 200) {
                // Look up the organizations for this contact
                String phoneNumber = contact;
                String email = null;

                // The contact goes in the phone slot when the presenter is in phone mode and in
                // the email slot otherwise; for example, a presenter built by forPhone yields
                // phoneNumber = contact, email = null.
                if (presenter.isTermsAccepted()) {
                    phoneNumber = contact;
                    email = null;
                } else {
                    phoneNumber = null;
                    email = contact;
                }

                // The app id is passed as the region argument of the lookup.
                final String region = AppContext.getAppId();
                presenter.submitProfile(domain, email, phoneNumber, newCode, region);
            } else {
                presenter.checkEmail(newCode);
            }
        }
    }

    /**
     * Requests a fresh code. Action 200 uses submitAccountInfo with the same email/phone split as
     * onCodeChanged; other actions use selectCountry, which relies on the presenter's own contact
     * and token.
     */
    private void onResendClick(View v) {
        if (action == 200) {
            String phoneNumber = contact;
            String email = null;

            if (presenter.isTermsAccepted()) {
                phoneNumber = contact;
                email = null;
            } else {
                phoneNumber = null;
                email = contact;
            }
            presenter.submitAccountInfo(domain, email, phoneNumber);
        } else {
            // Action 100 requests the code with type 2, all others with type 0
            int lookupBy = action == 100 ? 2 : 0;
            // For example, action 100 passes 2 and action 300 passes 0.
            presenter.selectCountry(lookupBy);
        }
    }

    /**
     * group may still be null here (see onStart); the listener receives it as it is.
     */
    private void notifyVerifySuccess(GroupMember member, String verificationCode) {
        Log.d(TAG, "showVerifySuccess(), mGroupObject={}, member={}", group, member);

        if (successListener != null) {
            Group2 object = group;
            successListener.onVerified(object, verificationCode, member);
        }
    }

    public interface LookupListener {
        public void onLookupResult(List<String> orgs);
    }

    public interface VerifySuccessListener {
        void onVerified(Group2 group, String verificationCode, GroupMember member);
    }

    /** Gives a step restored by its host the listener that newEmailInstance or newPhoneInstance gave. */
    void setSuccessListener(VerifySuccessListener successListener) {
        this.successListener = successListener;
    }

    /**
     * Builds the lookup flow. The domain is stored only when it is non-empty, and no token or
     * auto-send flag is set, so autoSend reads false. The listener is held in a field rather than
     * in the arguments, so a fragment the system recreates has none.
     */
    public static VerifyCodeFragment newLookupInstance(String eid, String contact, boolean isPhone, LookupListener lookupListener) {
        VerifyCodeFragment fragment = new VerifyCodeFragment();
        Bundle args = new Bundle();
        if (!TextUtils.isEmpty(eid)) {
            args.putString("domain", eid);
        }
        if (isPhone) {
            args.putString("phone", contact);
        } else {
            args.putString("email", contact);
        }
        args.putInt("verification_code_action", 200);
        fragment.setArguments(args);
        fragment.lookupListener = lookupListener;
        return fragment;
    }

    /**
     * Returns silently when the fragment is not attached to an activity; the positive button is
     * given no listener.
     */
    private void showErrorDialog(int titleRes, int messageRes, int buttonRes) {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        AlertDialogBuilder builder = new AlertDialogBuilder(activity);
        builder.setTitle(titleRes).setMessage(messageRes).setPositiveButton(buttonRes, null);
        builder.show();
    }

    /**
     * The email and phone factories differ only in the argument key. onCreate prefers the email
     * key, so passing an empty email lets the phone key apply.
     */
    public static VerifyCodeFragment newEmailInstance(String eid, String email, String token, int action, boolean autoSend, VerifySuccessListener successListener) {
        VerifyCodeFragment fragment = new VerifyCodeFragment();
        Bundle args = new Bundle();
        args.putString("domain", eid);
        args.putString("email", email);
        args.putString("qr_token", token);
        args.putInt("verification_code_action", action);
        args.putBoolean("arg_auto_send", autoSend);
        fragment.setArguments(args);
        fragment.successListener = successListener;
        return fragment;
    }

    public static VerifyCodeFragment newPhoneInstance(String eid, String phone, String token, int action, boolean autoSend, VerifySuccessListener successListener) {
        VerifyCodeFragment fragment = new VerifyCodeFragment();
        Bundle args = new Bundle();
        args.putString("domain", eid);
        args.putString("phone", phone);
        args.putString("qr_token", token);
        args.putInt("verification_code_action", action);
        args.putBoolean("arg_auto_send", autoSend);
        fragment.setArguments(args);
        fragment.successListener = successListener;
        return fragment;
    }

    /**
     * The presenter calls this for error 400: it shows the invalid-code message, then marks the
     * code view as wrong with input re-enabled.
     */
    @Override
    public void showTermsDialog() {
        errorText.setText(R.string.invalid_code);
        errorText.setVisibility(View.VISIBLE);

        showPhoneError();
    }

    /**
     * Chooses the error dialog. 413 gets the request-too-large text; 429 gets a too-many-requests
     * text worded for the action (100 login, 200 lookup, anything else the general one); every
     * other code gets a generic error. For example, 429 with action 500 falls to the last inner
     * branch and shows too_many_requests_message.
     */
    @Override
    public void showCountryCode(int errorCode) {
        if (errorCode == 413) {
            showErrorDialog(R.string.request_too_large_title, R.string.request_too_large_message, R.string.ok);
        } else if (errorCode == 429) {
            if (action == 100) {
                showErrorDialog(R.string.too_many_requests_title, R.string.too_many_requests_login_message, R.string.dismiss);
            } else if (action == 200) {
                showErrorDialog(R.string.too_many_requests_title, R.string.too_many_requests_lookup_message, R.string.dismiss);
            } else if (action == 300 || action == 400) {
                showErrorDialog(R.string.too_many_requests_title, R.string.too_many_requests_message, R.string.dismiss);
            } else {
                showErrorDialog(R.string.too_many_requests_title, R.string.too_many_requests_message, R.string.dismiss);
            }
        } else {
            showErrorDialog(R.string.error_title, R.string.error_message, R.string.ok);
        }
    }

    /**
     * The presenter shows this for error code 3000 from any of its requests.
     */
    @Override
    public void refreshView() {
        showErrorDialog(R.string.request_rejected_title, R.string.request_rejected_message, R.string.ok);
    }

    /**
     * Successful lookup: input and resend stay disabled, the loading view appears, and the list
     * reaches the LookupListener 1500 ms later. Nothing in this path hides the loading view again.
     */
    @Override
    public void showCountryList(final List<String> options) {
        // display loading, then navigate to lookup list.
        loadingView.setVisibility(View.VISIBLE);
        codeView.setEnabled(false);
        resendButton.setEnabled(false);

        handler.postDelayed(() -> forwardLookupResult(options), POPUP_LOADING_DELAY);
    }

    /**
     * Resets the code entry to a blank, enabled, error-free state. Each view is null-checked
     * because resendCode is public and can run this before onViewCreated has bound them.
     */
    @Override
    public void showInvalidInput() {
        if (codeView != null) {
            codeView.clearCode();
            codeView.setEnabled(true);
            codeView.setErrorEnabled(false);
        }
        if (errorText != null) {
            errorText.setVisibility(View.GONE);
        }
        if (loadingView != null) {
            loadingView.setVisibility(View.GONE);
        }
        if (timeoutText != null) {
            timeoutText.setVisibility(View.GONE);
        }
    }

    /**
     * Successful verification: the same loading delay as showCountryList, after which the typed
     * code and the returned member go to notifyVerifySuccess.
     */
    @Override
    public void showCodeSent(final String verificationCode, final GroupMember groupMember) {
        // display loading, then notify the verification result.
        loadingView.setVisibility(View.VISIBLE);
        codeView.setEnabled(false);
        resendButton.setEnabled(false);

        handler.postDelayed(() -> notifyVerifySuccess(groupMember, verificationCode), POPUP_LOADING_DELAY);
    }

    /**
     * The presenter calls this for error code 2070; it differs from showTermsDialog only in its
     * message.
     */
    @Override
    public void showVerificationInput() {
        errorText.setText(R.string.code_not_accepted);
        errorText.setVisibility(View.VISIBLE);

        showPhoneError();
    }

    /**
     * Clears the input first, and does nothing more when no presenter was built; the branching
     * matches onResendClick.
     */
    public void resendCode() {
        showInvalidInput();
        if (presenter != null) {
            if (action == 200) {
                String phoneNumber = contact;
                String email = null;

                if (presenter.isTermsAccepted()) {
                    phoneNumber = contact;
                    email = null;
                } else {
                    phoneNumber = null;
                    email = contact;
                }
                presenter.submitAccountInfo(domain, email, phoneNumber);
            } else {
                int lookupBy = action == 100 ? 2 : 0;
                presenter.selectCountry(lookupBy);
            }
        }
    }

    /**
     * The presenter calls this at the start of every verify or lookup error so the user can retry;
     * error-specific handling follows it.
     */
    @Override
    public void showNextStep() {
        codeView.setEnabled(true);
        resendButton.setEnabled(true);
    }

    /**
     * Runs after a code has been sent, and once from onViewCreated in phone mode. Phone mode hides
     * resend and starts a fresh 60-second countdown, first removing any running one so two tasks
     * never tick together. Email mode shows the timeout text and restores resend after 2000 ms.
     */
    @Override
    public void showSignUpSuccess() {
        if (presenter.isTermsAccepted()) {
            resendButton.setVisibility(View.GONE);
            resendButton.setEnabled(false);
            countdownText.setVisibility(View.VISIBLE);
            handler.removeCallbacks(countdownTask);
            countdownTask = new CountdownTask();
            handler.post(countdownTask);
        } else {
            resendButton.setVisibility(View.GONE);
            resendButton.setEnabled(false);

            countdownText.setVisibility(View.GONE);
            timeoutText.setVisibility(View.VISIBLE);

            handler.postDelayed(() -> restoreResendState(), DEFAULT_TIME_OUT);
        }
    }

    /**
     * Brings the resend button back. It is called when a send fails, when the countdown reaches
     * zero, after the email timeout, and at start in email mode. In phone mode it also stops the
     * countdown by removing the posted task and nulling the field.
     */
    @Override
    public void showEmailError() {
        if (presenter.isTermsAccepted()) {
            handler.removeCallbacks(countdownTask);
            countdownTask = null;
            countdownText.setVisibility(View.GONE);
            resendButton.setVisibility(View.VISIBLE);
            resendButton.setEnabled(true);
        } else {
            countdownText.setVisibility(View.GONE);
            timeoutText.setVisibility(View.GONE);
            resendButton.setVisibility(View.VISIBLE);
            resendButton.setEnabled(true);
        }
    }

    /**
     * The contact is read from "email" first, and from "phone" only when that is empty. If both
     * are empty, or there are no arguments, presenter stays null. getInt returns 0 when the action
     * key is absent.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            domain = args.getString("domain");
            action = args.getInt("verification_code_action");
            final String token = args.getString("qr_token");
            autoSend = args.getBoolean("arg_auto_send", false);
            contact = args.getString("email");
            if (!TextUtils.isEmpty(contact)) {
                presenter = VerifyCodePresenter.forEmail(domain, contact, token);
            } else {
                contact = args.getString("phone");
                if (!TextUtils.isEmpty(contact)) {
                    presenter = VerifyCodePresenter.forPhone(domain, contact, token);
                }
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_verify_code, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A null token removes every pending callback and message, so countdown, loading and
        // timeout tasks cannot touch released views.
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Reloads the group on each start; on error the previous value is kept and the failure is only
     * logged.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (!TextUtils.isEmpty(domain)) {
            MepCoreManager.getInstance().getSessionManager().getGroupByDomain(domain, new ResultCallback<Group2>() {
                @Override
                public void onSuccess(Group2 group) {
                    VerifyCodeFragment.this.group = group;
                }

                @Override
                public void onError2(int code, String msg) {
                    Log.e(TAG, "refreshMockGroup errorCode={},message={}", code, msg);
                }
            });
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Activity activity = getActivity();
        // Without a presenter there is no contact, so the fragment leaves before binding any view;
        // codeView and the other view fields stay null.
        if (presenter == null) {
            if (activity != null) {
                activity.onBackPressed();
            }
            return;
        }

        Toolbar toolbar = view.findViewById(R.id.verify_toolbar);
        TextView description = view.findViewById(R.id.verify_description);
        codeView = view.findViewById(R.id.verify_code_view);
        loadingView = view.findViewById(R.id.verify_loading);
        resendButton = view.findViewById(R.id.verify_resend);
        errorText = view.findViewById(R.id.verify_error);
        countdownText = view.findViewById(R.id.verify_countdown);
        timeoutText = view.findViewById(R.id.verify_timeout);

        boolean signUpMode = SdkConfig.isSignUpMode();

        // signUpMode affects only action 100; any action without a case, including 200 and 100
        // outside sign-up mode, gets no title.
        if (action == 300) {
            toolbar.setTitle(R.string.title_change_email);
        } else if (action == 400) {
            toolbar.setTitle(R.string.title_change_phone);
        } else if (signUpMode && action == 100) {
            toolbar.setTitle(R.string.title_sign_up);
        } else if (action == 500) {
            toolbar.setTitle(R.string.title_verify_account);
        } else if (action == 800) {
            toolbar.setTitle(R.string.title_verify_identity);
        } else {
            toolbar.setTitle(null);
        }
        toolbar.setNavigationIcon(R.drawable.ic_back);
        toolbar.setNavigationContentDescription(R.string.back);
        toolbar.setNavigationOnClickListener(v -> goBack(v));

        codeView.setOnChildFocusChangeListener((hasFocus) -> onFocusChanged(hasFocus));
        codeView.setOnCodeChangeListener((oldCode, newCode) -> onCodeChanged(oldCode, newCode));
        resendButton.setOnClickListener(v -> onResendClick(v));

        // The email address or phone number to display
        String formattedContact = contact;

        // The user choose the phone number for verification step, so they'll be input the phone number,
        // otherwise, the Email address is displayed to inform the user which address contain the pin code.
        if (presenter.isTermsAccepted()) {
            formattedContact = PhoneFormatter.formatPhoneNumber(contact);
        }

        // Lookup and the other actions use different sent-code texts, both filled with the
        // contact.
        if (action == 200) {
            description.setText(getString(R.string.lookup_code_sent, formattedContact));
        } else {
            description.setText(getString(R.string.verify_code_sent, formattedContact));
        }

        codeView.setFocusable(true);

        // Starts from a clean code entry, then sets the resend controls for the mode: phone mode
        // starts the countdown at once, and email mode shows resend immediately.
        showInvalidInput();

        if (presenter.isTermsAccepted()) {
            showSignUpSuccess();
        } else {
            showEmailError();
        }

        // The view is attached before the optional auto-send so that the presenter, which skips
        // every view call while it has no view, can show progress and the result.
        presenter.attachView(this);

        if (autoSend) {
            resendCode();
        }
    }

    /**
     * Marks the code as wrong and re-enables input so the user can correct it.
     */
    @Override
    public void showPhoneError() {
        codeView.setErrorEnabled(true);
        codeView.setEnabled(true);
    }

    /**
     * Ticks once a second: each run shows count, then decrements it. So 60 appears first and 1
     * appears 59 seconds later. The run at 60 seconds finds count at 0 and calls showEmailError,
     * which stops the chain.
     */
    private final class CountdownTask implements Runnable {

        private int count = DEFAULT_COUNT_DOWN;

        @Override
        public void run() {
            if (count <= 0) {
                showEmailError();
                return;
            }

            if (countdownText != null) {
                countdownText.setText(getResources().getString(R.string.resend_countdown, count));
            }
            --count;
            // Reposts the task held in the field, not this instance; once showEmailError nulls the
            // field, no further tick is scheduled.
            if (countdownTask != null) {
                handler.postDelayed(countdownTask, 1000);
            }
        }
    }

}
