/*
 * Runs a multi-step sign-in and sign-up screen held in a ViewFlipper, and every step change goes
 * through showStep. onCreate reads the argument bundle (as built by createSignInArgs or
 * createItemArgs) into flow type, domain, code, token and a pending GroupMember, flags bad
 * combinations and builds the presenter. onViewCreated then binds the views, shows the first step
 * and attaches the presenter, which reports back through the LoginView callbacks. Delayed step
 * changes and the resend countdown share one Handler, and the countdown and reset tasks are
 * tracked in pendingTask. Finished sign-ins leave through launchSchemeSignIn or
 * launchLegacySignIn, which may log out an existing account first.
 */
package signup;

import app.binder2.MepCoreManager;
import app.callback.BooleanCallback;
import app.interactor.AppContext;
import app.dialog.AlertDialogBuilder;
import app.interactor.MyProfileInteractorImpl;
import app.media2.DisplayNames;
import app.media2.PhoneFormatter;
import app.media2.PreferenceStore;
import app.media2.UrlUtils;
import app.model2.AccountEntity;
import app.model2.GroupMember;
import app.model2.OrgConfig;
import app.model2.User;
import app.page.BaseActivity;
import app.page.BaseFragment;
import app.register.SignUpHelper;
import app.res.MEPClient;
import protocol.ResponseData;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.textfield.TextInputLayout;
import com.belrazo.binder.ui.common.AlertDialogFragment;
import com.belrazo.binder.ui.util.DialogUtils;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.mepsdk.account.AccountManager;
import com.belrazo.mepsdk.widget.EmailPhoneNumberSwitch;
import com.belrazo.mepsdk.widget.MXCompoundedLeftLogoView;
import com.belrazo.mepsdk.widget.MXPasswordView;
import com.belrazo.mepsdk.widget.MXVerifyCodeView;
import com.belrazo.mepsdk.widget.country.EditPhoneNumberView;
import app.res.R;
import com.belrazo.mepwl.contactus.ContactUsActivity;
import com.belrazo.mepwl.integration.MoxoSchemeActivity;
import com.belrazo.util.Log;

import java.net.URL;
import java.util.Objects;

import pending.AccountHelper;

public class LoginFragment extends BaseFragment
    implements LoginView, BaseActivity.ActionListener {
    public static final String TAG = "o0";
    private LoginPresenter presenter;
    private ViewFlipper stepFlipper;
    private Toolbar toolbar;
    private EditPhoneNumberView phoneNumberView;
    private EmailPhoneNumberSwitch emailPhoneSwitch;
    private View nextButton;
    private TextView messageText;
    private View emailLayout;
    private EditText phoneInput;
    private MXVerifyCodeView verifyCodeView;
    private TextView codeSentText;
    private TextView errorText;
    private TextView resendButton;
    private TextView resendCountdownText;
    private TextView titleText;
    private EditText identifierInput;
    private EditText nameInput;
    private EditText secondNameInput;
    private TextInputLayout identifierLayout;
    private TextInputLayout nameLayout;
    private TextInputLayout secondNameLayout;
    private MXPasswordView passwordView;
    private View submitButton;
    private TextView termsText;
    private View retryButton;
    private View resendWaitView;
    private View progressView;
    /**
     * Holds the code from the "code" argument or the last full code typed. Code errors and partial
     * input clear it, and submitSignUp passes it to signUp or signUpWithPhone outside the sign-up
     * flow.
     */
    private String verificationCode = null;
    /**
     * Built with the no-argument constructor, so it posts to the looper of the thread that created
     * the fragment. Every delayed step change and every countdown tick runs through it.
     */
    private final Handler handler = new Handler();
    /**
     * The countdown or reset runnable currently queued. stopResendCountdown and onDestroyView
     * remove it and set it to null, and CountdownRunnable stops rescheduling itself once it is
     * null.
     */
    private Runnable pendingTask = null;
    /**
     * 100 is the sign-in flow and 200 the sign-up flow. onCreate overwrites this default from the
     * "type" argument, and a missing key reads as 0, which is neither flow.
     */
    private int flowType = 100;
    private String qrToken;
    /**
     * account and phoneNumber come from the pending member or from the sign-in argument.
     * showStep(0) clears both, so getAccountInput and getPhoneInput then fall back to the typed
     * fields.
     */
    private String account;
    private String phoneNumber;
    /**
     * Built from the object and item ids in onCreate, or kept from onSignUpAccountFound. When set,
     * step 3 prefills the names and a back press from step 3 goes to step 2.
     */
    private GroupMember pendingItem;
    /**
     * Comes from "is_normal_user" or from the pending member's isInternalUser. It chooses
     * signUpWithPhone over signUp, shows the last-name field, and decides which presenter
     * constructor slot receives the qr token.
     */
    private boolean normalUser = false;
    /**
     * Decided in onCreate. When true, onViewCreated backs out before binding any view.
     */
    private boolean illegalArguments;
    /**
     * Package-visible so the account callbacks can read it. When it is empty, the group fetch and
     * the logo load use the current user id instead.
     */
    String domain;

    /**
     * Listener when click continue button on email / phone number step.
     */
    private void onSubmitClicked(View view) {
        // The switch decides the channel, not the visible field. The phone path sends the number
        // in E.164 form.
        if (emailPhoneSwitch.isPhoneSelected()) {
            String e164 = phoneNumberView.getE164Number();
            presenter.sendPhoneCode(e164);
        } else {
            if (presenter.isEmailVerificationIgnored()) { // Go to sign up step
                // The email is read from phoneInput, which is the EditText bound to the email view
                // in onViewCreated.
                presenter.setEmail(getTrimmedText(phoneInput));
                showStep(3);
            } else { // Request email code
                presenter.sendEmailCode(getTrimmedText(phoneInput));
            }
        }
    }

    /**
     * Called by the email/phone switch. It swaps the visible input and recomputes Next from the
     * field now shown, so a valid value in the hidden field no longer keeps Next enabled.
     */
    private void setPhoneMode(boolean mode) {
        if (mode) {
            emailLayout.setVisibility(View.GONE);
            phoneNumberView.setVisibility(View.VISIBLE);
            nextButton.setEnabled(phoneNumberView.isValidNumber());
        } else {
            emailLayout.setVisibility(View.VISIBLE);
            phoneNumberView.setVisibility(View.GONE);
            nextButton.setEnabled(UrlUtils.isEmail(getTrimmedText(phoneInput)));
        }
    }

    /**
     * Listener when verification code focus changed.
     */
    private void onCodeFocusChanged(boolean hasFocus) {
        // Focusing a completely filled code clears it, so the next code is typed from the first
        // box.
        if (hasFocus && verifyCodeView.isFull()) {
            resetVerifyCode();
        }
    }

    /**
     * Listener when verification code changed.
     */
    private void onCodeChanged(String prev, String next) {
        errorText.setVisibility(View.GONE);
        // getmEtNumber is the required code length. Any other length clears the stored code and
        // the error mark. An exact-length code is stored and sent at once, and input and resend
        // stay disabled until showCodeError re-enables them.
        if (next.length() != verifyCodeView.getmEtNumber()) {
            verificationCode = null;
            verifyCodeView.setErrorEnabled(false);
        } else {
            verificationCode = next;
            verifyCodeView.setEnabled(false);
            resendButton.setEnabled(false);
            presenter.verifyCode(next);
        }
    }

    private void onResendClicked(View v) {
        // Disabled before the request so a second tap cannot send another one. stopResendCountdown
        // or showCodeError turns it back on.
        resendButton.setEnabled(false);
        presenter.resendCode();
    }

    private void onUseAccountClicked(View v) {
        showStep(3);
    }

    /**
     * Returning true consumes the keyboard Next action, and any other action or view falls through
     * to the default handling.
     */
    private boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        /*
         * Handle 'Next' press on keyboard
         */
        if (actionId == EditorInfo.IME_ACTION_NEXT) {
            int id = v.getId();
            // Only views with the ids et_name and et_password are handled. et_name is the id of
            // the identifier input bound in onViewCreated.
            if (id == R.id.et_name) {
                passwordView.requestFocus();
                return true;
            } else if (id == R.id.et_password) {
                nameInput.requestFocus();
                return true;
            }
        }
        return false;
    }

    /*
     * Listener when click on 'Continue' button of sign up step
     */
    private void onNextStepClicked(View v) {
        // validateInput has already shown its own errors, so a failure here just stops.
        if (!validateInput()) {
            return;
        }

        // Clears any old identifier error, then fetches the group by domain, or by current user id
        // when there is no domain. AccountCheckCallback then picks either the terms dialog or
        // submitSignUp.
        setIdentifierError(false, null);
        MepCoreManager.getInstance().getSessionManager()
            .retrieveGroup(TextUtils.isEmpty(domain) ? MEPClient.getCurrentUserId() : domain, new AccountCheckCallback(LoginFragment.this));
    }

    /*
     * Handle verification failure: 'code expired' or 'code invalid'.
     * On the sign in flow, go back to the 'welcome' step.
     */
    private void showVerifyFailed(final boolean expired) {
        // Runs 1500 ms after onVerifyFailed. In the sign-in flow it returns to step 0 with Next
        // disabled and shows the expired or invalid message. In other flows it only stops the
        // countdown.
        stopResendCountdown();
        if (isSignInType()) {
            nextButton.setEnabled(false);
            messageText.setText(expired ? R.string.message_code_expired : R.string.message_code_invalid);
            messageText.setVisibility(View.VISIBLE);
            showStep(0);
        }
    }

    /**
     * All four retry handlers call resumeSignIn. Each is installed on the retry button by a
     * different path into step 4, with the email and phone known at that time.
     */
    private void onFirstRetryClicked(final String email, final String phone, final View view) {
        resumeSignIn(email, phone);
    }

    private void onSecondRetryClicked(final String email, final String phone, final View view) {
        resumeSignIn(email, phone);
    }

    private void onThirdRetryClicked(final String email, final String phone, final View view) {
        resumeSignIn(email, phone);
    }

    private void onFourthRetryClicked(final String email, final String phone, final View view) {
        resumeSignIn(email, phone);
    }

    /**
     * Posted 1500 ms after onCodeSent in the plain sign-in case. It stops the countdown, wires the
     * retry button and shows step 4.
     */
    private void scheduleRetry(final String email, final String phone) {
        stopResendCountdown();
        retryButton.setOnClickListener(v -> onFourthRetryClicked(email, phone, v));
        showStep(4);
    }

    /**
     * Positive button of the leave dialog. It requests a new code on the presenter's current
     * channel, using the stored identifier or the typed one, and then moves to the code step.
     */
    private void onSwitchConfirmed(DialogInterface dialog, int which) {
        if (presenter.isPhoneLogin()) {
            presenter.sendPhoneCode(getPhoneInput());
        } else {
            presenter.sendEmailCode(getAccountInput());
        }
        showPhoneStep();
    }

    private void onNameDialogOk(DialogInterface dialog, int which) {
        // focus on name
        nameInput.requestFocusFromTouch();
    }

    /**
     * Runs 1500 ms after onSignUpAccountFound. No member leads to step 3 for name and password. A
     * member whose internal flag equals normalUser leads to step 2, and any other member goes to
     * the success step.
     */
    private void onSignUpResult(GroupMember item) {
        stopResendCountdown();
        if (item == null) {
            showStep(3);
        } else if (item.isInternalUser() == normalUser) {
            showStep(2);
        } else {
            showSuccessStep();
        }
    }

    /**
     * A non-empty token is dropped when the arguments mark a normal user; if the key is missing,
     * the normalUser field decides. The new-UI path then takes the scheme flow and the other path
     * the legacy flow, both without a pending link.
     */
    private void resumeSignIn(final String email, final String phone) {
        final Bundle args = requireArguments();
        String qrToken = this.qrToken;
        if (!TextUtils.isEmpty(qrToken)) {
            qrToken = args.getBoolean("is_normal_user", normalUser) ? null : qrToken;
        }

        if (AccountHelper.isNewUiEnabled()) {
            launchSchemeSignIn(email, phone, qrToken, null);
        } else {
            launchLegacySignIn(email, phone, qrToken, null);
        }
    }

    /**
     * The bundle is expected from createSignInArgs or createItemArgs, and onCreate checks it.
     */
    public static LoginFragment newInstance(final Bundle bundle) {
        final LoginFragment fragment = new LoginFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    private void applyBackground(final View view) {
        if (AccountHelper.isNewUiEnabled()) {
            view.setBackgroundResource(R.drawable.bg_welcome);
        } else {
            view.setBackgroundColor(getResources().getColor(R.color.mep_login_background));
        }
    }

    /**
     * In the new UI the logo is loaded for the domain, or for the current user id when the domain
     * is empty. Otherwise the logo is hidden.
     */
    private void setupLogo(final MXCompoundedLeftLogoView logo) {
        if (AccountHelper.isNewUiEnabled()) {
            final String domain = this.domain;
            logo.loadLogo(false, true, TextUtils.isEmpty(domain) ? MEPClient.getCurrentUserId() : domain);
        } else {
            logo.setVisibility(View.GONE);
        }
    }

    /**
     * Shows child n of the flipper and prepares it. Steps not matched below only show the back
     * icon.
     */
    private void showStep(final int n) {
        this.stepFlipper.setDisplayedChild(n);
        // Step 0 forgets the pending member and the stored identifiers and reloads normalUser from
        // the arguments, so the typed fields drive the next attempt.
        if (n == 0) {
            this.setNavigationVisible(true);
            this.pendingItem = null;
            this.account = null;
            this.phoneNumber = null;
            this.normalUser = this.getArguments().getBoolean("is_normal_user", false);
        } else if (n == 1) {
            this.setNavigationVisible(true);
            // Step 1 tells the user where the code went. Email login shows the email. Phone login
            // shows the stored number formatted, or the typed number in international form when
            // none is stored.
            final String s = !this.presenter.isPhoneLogin() ? this.getAccountInput() : (TextUtils.isEmpty(this.phoneNumber) ? this.phoneNumberView.getInternationalNumber() : PhoneFormatter.formatPhoneNumber(this.phoneNumber));
            this.codeSentText.setText((CharSequence)this.getResources().getString(R.string.message_enter_verification_code_content, new Object[] { s }));
            this.resetVerifyCode();
        } else if (n == 3) {
            this.setNavigationVisible(false);
            this.setIdentifierError(false, null);
            if (this.isSignUpType()) {
                this.titleText.setText(R.string.HEADING_CREATE_ACCOUNT);
                this.identifierLayout.setVisibility(View.VISIBLE);
                if (!TextUtils.isEmpty(this.account)) {
                    this.identifierLayout.setHint((CharSequence)this.getResources().getString(R.string.EMAIL));
                    this.identifierInput.setText((CharSequence)this.account);
                }
                else if (!TextUtils.isEmpty(this.phoneNumber)) {
                    this.identifierLayout.setHint((CharSequence)this.getResources().getString(R.string.PHONE_NUMBER));
                    this.identifierInput.setText((CharSequence)PhoneFormatter.formatContactPhone(this.pendingItem));
                }
            }
            else {
                this.titleText.setText(R.string.HEADING_ENTER_NAME_PASSWORD);
                this.identifierLayout.setVisibility(View.GONE);
            }
            if (this.pendingItem != null) {
                final int length = this.pendingItem.getFirstName().length();
                final int integer = this.getResources().getInteger(R.integer.user_name_max_length);
                // The cap is the larger of the existing first name's length and the configured
                // maximum, so a longer prefilled name is not cut. For example, a 40-character name
                // with a limit of 30 gets a cap of 40.
                final InputFilter.LengthFilter lengthFilter = new InputFilter.LengthFilter(Math.max(length, integer));
                this.nameInput.setFilters(new InputFilter[] { lengthFilter });
                this.nameInput.setText(this.pendingItem.getFirstName());
                this.secondNameInput.setText(this.pendingItem.getLastName());
                // Internal members can always edit the name, and other members only when the
                // presenter allows client names to be edited.
                this.nameLayout.setEnabled(!this.pendingItem.isInternalUser() ? this.presenter.isClientNameEditable() : true);
            }
            else {
                this.nameInput.setText("");
                this.secondNameInput.setText("");
                this.nameLayout.setEnabled(true);
            }
            // The last-name field appears only for normal users, and the password is cleared on
            // every visit to step 3.
            this.secondNameLayout.setVisibility(this.normalUser ? View.VISIBLE : View.GONE);
            this.passwordView.clear();
        } else {
            this.setNavigationVisible(true);
        }
    }

    private void showNameError(final TextInputLayout textInputLayout) {
        // The four characters "icon" are replaced by the warning drawable with baseline alignment
        // (1). The span covers positions 0 to 4 with flag 18, which is inclusive at both ends, and
        // two spaces separate the icon from the message.
        final SpannableString text = new SpannableString("icon  " + AppContext.getResourceString(R.string.REGISTRATION_WRONG_NAME));
        text.setSpan(new ImageSpan(this.getContext(), R.drawable.bg_input_warning, 1), 0, 4, 18);
        textInputLayout.setErrorEnabled(true);
        textInputLayout.setErrorTextAppearance(R.style.AppTheme_TextAppearance_Mox_Caption1_NIGHT_ON_DARK);
        textInputLayout.setError(text);
    }

    private void setIdentifierError(final boolean b, final String text) {
        // Returns early when the error state already equals b, so a call with true while an error
        // is showing keeps the earlier message.
        if (this.identifierLayout.isErrorEnabled() == b) {
            return;
        }
        if (b) {
            this.identifierLayout.setErrorEnabled(true);
            this.identifierLayout.setError((CharSequence)text);
            final Drawable mutate = ResourcesCompat.getDrawable(this.getResources(), R.drawable.ic_error, null).mutate();
            mutate.setBounds(0, 0, mutate.getIntrinsicWidth(), mutate.getIntrinsicHeight());
            // Multiplying by opaque black zeroes the icon's own colour, and adding the red text
            // colour tints it. mutate keeps this tint off other users of the same drawable.
            mutate.setColorFilter(new LightingColorFilter(-16777216, this.getResources().getColor(R.color.mep_color_text_red)));
            this.identifierInput.setCompoundDrawables((Drawable)null, (Drawable)null, mutate, (Drawable)null);
        }
        else {
            this.identifierLayout.setErrorEnabled(false);
            this.identifierInput.setCompoundDrawables((Drawable)null, (Drawable)null, (Drawable)null, (Drawable)null);
        }
    }

    private void showNameTooLongDialog() {
        final AlertDialogBuilder alertDialogBuilder = new AlertDialogBuilder(this.getContext());
        // The dialog cannot be cancelled, so OK must be pressed, and OK moves focus back to the
        // name input.
        alertDialogBuilder.setTitle(R.string.REGISTRATION_NAME_TOO_LONG).setMessage(R.string.REGISTRATION_NAME_TOO_LONG_MSG).setPositiveButton(R.string.OK, (p1, n) -> this.onNameDialogOk(p1, n)).setCancelable(false);
        alertDialogBuilder.show();
    }

    private void setNavigationVisible(final boolean b) {
        if (b) {
            this.toolbar.setNavigationIcon(R.drawable.login_navigation_back);
        } else {
            this.toolbar.setNavigationIcon((Drawable)null);
        }
    }

    /**
     * Package-visible for AccountCheckCallback. It does nothing without a host activity. The
     * fragment is the listener for both buttons, and onDialogResult and onTermsAccepted match on
     * the "terms_of_service" tag.
     */
    final void showTermsDialog() {
        final FragmentActivity hostActivity = this.getHostActivity();
        if (hostActivity == null) {
            return;
        }
        UiUtils.hideKeyboard(hostActivity);
        super.showDialog(new AlertDialogFragment.Builder(hostActivity).setTitle(R.string.SIGN_UP).setMessage(R.string.REGISTRATION_TERM_OF_SERVICE).setPositiveButton(R.string.AGREE, this).setNegativeButton(this.getString(R.string.DECLINE).toUpperCase(), this).build(), "terms_of_service");
    }

    /**
     * Splits the trimmed full name into a first name and the rest with DisplayNames and sends the
     * accept-terms flag string. Sign-up submits a profile. Otherwise normal users go through
     * signUpWithPhone and others through signUp, and both use verificationCode. Only the profile
     * and phone calls get the last name.
     */
    final void submitSignUp() {
        final String password = this.passwordView.getPassword();
        final String trimmedText = getTrimmedText(this.nameInput);
        final String firstNameOf = DisplayNames.firstNameOf(trimmedText);
        final String remainingNameOf = DisplayNames.remainingNameOf(trimmedText);
        final String string = this.getString(R.string.ACCEPT_TOS_FLAG);
        final String trimmedText2 = getTrimmedText(this.secondNameInput);
        if (this.isSignUpType()) {
            this.presenter.submitProfile(password, trimmedText, firstNameOf, remainingNameOf, trimmedText2, string);
        }
        else if (this.normalUser) {
            this.presenter.signUpWithPhone(this.verificationCode, trimmedText, firstNameOf, remainingNameOf, trimmedText2, password, string);
        }
        else {
            this.presenter.signUp(this.verificationCode, trimmedText, firstNameOf, remainingNameOf, password, string);
        }
    }

    /**
     * Hides the keyboard and clears the password error, then checks the password and the name. A
     * name over the limit opens a dialog and an empty name marks the name layout, and either
     * returns false even with a valid password. Otherwise the password result decides. For
     * example, with a limit of 30, a 31-character trimmed name fails.
     */
    private boolean validateInput() {
        UiUtils.hideKeyboard(this.getHostActivity());
        this.passwordView.clearError();
        boolean b = true;
        if (!this.passwordView.isValid(this.passwordView.getPassword())) {
            this.passwordView.showError(true);
            b = false;
        }
        this.nameInput.clearFocus();
        boolean b2;
        if (getTrimmedText(this.nameInput).length() > this.getResources().getInteger(R.integer.user_name_max_length)) {
            // name too long
            this.showNameTooLongDialog();
            b2 = false;
        }
        else if (TextUtils.isEmpty((CharSequence)getTrimmedText(this.nameInput))) {
            this.showNameError(this.nameLayout);
            b2 = false;
        }
        else {
            b2 = b;
        }
        return b2;
    }

    /**
     * s is the optional domain and is skipped when empty. s2 is the account, b says whether it is
     * a phone number, b2 is the normal-user flag, referenceID is stored under "code" and s3 under
     * "qr_token". onCreate rejects a sign-in bundle that has a code but no account.
     */
    public static Bundle createSignInArgs(final String s, final String s2, final boolean b, final boolean b2, final String referenceID, final String s3) {
        final Bundle bundle = new Bundle();
        if (!TextUtils.isEmpty(s)) {
            bundle.putString("domain", s);
        }
        bundle.putInt("type", 100);
        bundle.putString("account", s2);
        bundle.putBoolean("is_phone_number", b);
        bundle.putBoolean("is_normal_user", b2);
        bundle.putString("qr_token", s3);
        bundle.putString("code", referenceID);
        return bundle;
    }

    /**
     * Identifies a member by object id and item id, and onCreate rebuilds the GroupMember from
     * these and takes its email, phone and internal flag. groupMember is dereferenced, so it
     * cannot be null.
     */
    public static Bundle createItemArgs(final String s, final GroupMember groupMember, final boolean b, final String referenceID) {
        final Bundle bundle = new Bundle();
        if (!TextUtils.isEmpty(s)) {
            bundle.putString("domain", s);
        }
        bundle.putInt("type", 100);
        bundle.putString("object_id", groupMember.getObjectId());
        bundle.putString("item_id", groupMember.getId());
        bundle.putBoolean("is_phone_number", b);
        bundle.putString("code", referenceID);
        return bundle;
    }

    /**
     * Prefers the stored account and falls back to the trimmed email field when the stored account
     * is empty.
     */
    private String getAccountInput() {
        if (TextUtils.isEmpty((CharSequence)this.account)) {
            return getTrimmedText(this.phoneInput);
        }
        return this.account;
    }

    private String getPhoneInput() {
        if (TextUtils.isEmpty(this.phoneNumber)) {
            return phoneNumberView.getE164Number();
        }
        return this.phoneNumber;
    }

    /**
     * Returns an empty string instead of null, so callers never get null.
     */
    private static String getTrimmedText(final EditText editText) {
        final Editable text = editText.getText();
        if (text == null) {
            return "";
        }
        return text.toString().trim();
    }

    /**
     * With no stored account for the domain, multi-account mode adds an account when a link is
     * given and otherwise navigates with the token; single-account mode logs in with the link or
     * restarts onboarding. A stored account with the same email and phone either finishes the
     * host, when it is the current host, or opens the account switch dialog. A stored account with
     * other credentials asks to switch first.
     */
    private void launchSchemeSignIn(final String email, final String phone, final String referenceID, final Uri pendingLink) {
        final Activity hostActivity = this.getHostActivity();
        if (hostActivity == null) {
            return;
        }
        final AccountEntity accountByDomainOrAlias = AccountManager.getInstance().findAccountByDomainOrAlias(this.domain);
        final OrgConfig orgConfig = this.presenter.getGroup().createSummary();
        if (accountByDomainOrAlias == null) {
            if (AccountHelper.isMultiAccount()) {
                if (pendingLink != null) {
                    MoxoSchemeActivity.navigateToAddAccount(this.domain, orgConfig, email, phone, false, pendingLink);
                }
                else {
                    MoxoSchemeActivity.navigateWithPendingLink(this.domain, orgConfig, email, phone, referenceID, false);
                }
            }
            else if (pendingLink != null) {
                MoxoSchemeActivity.navigateToLogin(this.domain, orgConfig, pendingLink, email, phone);
            }
            else {
                MoxoSchemeActivity.navigateToOnBoardingWithTask(this.domain, orgConfig, email, phone, referenceID);
            }
        }
        else if (Objects.equals(accountByDomainOrAlias.getEmail(), email) && Objects.equals(accountByDomainOrAlias.getPhone(), phone)) {
            if (AccountHelper.isCurrentHost(this.domain)) {
                hostActivity.finish();
            }
            else {
                AccountHelper.showAccountSwitchDialog(hostActivity, accountByDomainOrAlias, new AccountHelper.AccountDialogCallback() {
                    private void onNegativeChoice(final OrgConfig orgConfig, final String s, final String s2, final String s3, final DialogInterface dialogInterface, final int n) {
                        // -3 is the neutral button, and this path keeps the final navigation flag
                        // false.
                        if (n == -3) {
                            MoxoSchemeActivity.navigateWithPendingLink(LoginFragment.this.domain, orgConfig, s, s2, s3, false);
                        }
                    }

                    private void onPositiveChoice(final OrgConfig orgConfig, final String s, final String s2, final String s3, final DialogInterface dialogInterface, final int n) {
                        // -1 is the positive button, and this is the only path here that passes
                        // true as the final navigation flag.
                        if (n == -1) {
                            MoxoSchemeActivity.navigateWithPendingLink(LoginFragment.this.domain, orgConfig, s, s2, s3, true);
                        }
                    }

                    @Override
                    public void onNeutral() {
                        AccountHelper.showNeutralChoiceDialog(accountByDomainOrAlias, (p1, p2) -> this.onNegativeChoice(orgConfig, email, phone, referenceID, p1, p2));
                    }

                    @Override
                    public void onPositive() {
                        AccountHelper.showPositiveChoiceDialog(accountByDomainOrAlias, (p1, p2) -> this.onPositiveChoice(orgConfig, email, phone, referenceID, p1, p2));
                    }

                    @Override
                    public void onDone() {
                        hostActivity.finish();
                    }

                    @Override
                    public void onDismiss() {
                        // Dismissing the dialog clears the pending action, for example the
                        // "signup" marker that signUp sets on completion.
                        AccountHelper.setPendingAction(null);
                    }

                    @Override
                    public void onError(final int n, final String s) {
                        LoginFragment.this.showInfoDialog();
                    }
                });
            }
        }
        else {
            // The stored account for this domain belongs to other credentials. Confirming logs it
            // out through AccountBindCallback, which then continues the navigation.
            MoxoSchemeActivity.showDialog(accountByDomainOrAlias.getGroupName(), (p1, p2) ->
                    this.onAccountSwitchConfirmed(accountByDomainOrAlias, orgConfig, email, phone, referenceID, p1, p2));
        }
    }

    /**
     * True only in sign-in with a non-empty "code" argument. Such a flow starts at step 3, and
     * handleBackPressed leaves its back presses to the default handling.
     */
    private boolean hasCodeArgument() {
        return this.isSignInType() && !TextUtils.isEmpty((CharSequence)this.getArguments().getString("code"));
    }

    private boolean isSignInType() {
        return this.flowType == 100;
    }

    private boolean isSignUpType() {
        return this.flowType == 200;
    }

    /**
     * Only the positive button (-1) logs out the stored account. AccountBindCallback then
     * navigates with the captured values.
     */
    private void onAccountSwitchConfirmed(final AccountEntity accountEntity, final OrgConfig orgConfig, final String s, final String s2, final String s3, final DialogInterface dialogInterface, final int n) {
        if (n == -1) {
            AccountManager.getInstance().logoutAccount2(accountEntity, new AccountBindCallback(this, orgConfig, s, s2, s3));
        }
    }

    /**
     * Only the positive button logs the app out. ProceedCallback then restarts onboarding or shows
     * the error dialog.
     */
    private void onSignUpSwitchConfirmed(final OrgConfig orgConfig, final String s, final String s2, final String s3, final DialogInterface dialogInterface, final int n) {
        if (n == -1) {
            AppContext.logout(new ProceedCallback(this, orgConfig, s, s2, s3));
        }
    }

    /**
     * Static, so the lambda captures only the host read in onViewCreated. With a null host the tap
     * is ignored.
     */
    private static void onBackClicked(final FragmentActivity activity, final View view) {
        if (activity != null) {
            activity.onBackPressed();
        }
    }

    /**
     * The number passed in is not used. Validity is read again from the view, and any earlier
     * failure message is hidden.
     */
    private void onPhoneValidityChanged(final String e164Number) {
        messageText.setVisibility(View.GONE);
        nextButton.setEnabled(phoneNumberView.isValidNumber());
    }

    private void onContactUsClicked(final FragmentActivity activity, final View view) {
        this.startActivity(ContactUsActivity.createIntent(activity, null));
    }

    /**
     * Decides what follows a code request. In sign-up, a stored email or phone gets an identifier
     * error and the step stays the same. Sign-up with neither, and sign-in that carries a code or
     * skips email verification, wires the retry button and shows step 4 at once. Plain sign-in
     * shows progress, locks entry and resend, and reaches step 4 after 1500 ms.
     */
    @Override
    public void onCodeSent(final String email, final String phone) {
        if (this.isSignUpType()) {
            if (!TextUtils.isEmpty(account)) {
                this.setIdentifierError(true, this.getString(R.string.REGISTRATION_EMAIL_NOT_USED_PROMPT));
            } else if (!TextUtils.isEmpty(phoneNumber)) {
                this.setIdentifierError(true, this.getString(R.string.REGISTRATION_PHONE_NOT_USED_PROMPT));
            } else {
                retryButton.setOnClickListener(v -> onFirstRetryClicked(email, phone, v));
                showStep(4);
            }
        } else if (this.hasCodeArgument()) {
            retryButton.setOnClickListener(v -> onSecondRetryClicked(email, phone, v));
            showStep(4);
        } else if (presenter.isEmailVerificationIgnored()) {
            retryButton.setOnClickListener(v -> onThirdRetryClicked(email, phone, v));
            showStep(4);
        } else {
            progressView.setVisibility(View.VISIBLE);
            // This runnable is not stored in pendingTask, so stopResendCountdown cannot cancel it.
            // Only removeCallbacksAndMessages in onDestroyView removes it.
            handler.postDelayed(() -> scheduleRetry(email, phone), 1500L);
            verifyCodeView.setEnabled(false);
            resendButton.setEnabled(false);
        }
    }

    @Override
    public void onDialogResult(final AlertDialogFragment alertDialogFragment) {
        // After the base handling, a result from the terms dialog opens the terms URL if one is
        // configured.
        super.onDialogResult(alertDialogFragment);
        if ("terms_of_service".equals(alertDialogFragment.getTag())) {
            final URL termsUrl = AppContext.getTermsUrl();
            if (termsUrl != null) {
                UiUtils.openUrl(this.getHostActivity(), termsUrl);
            }
        }
    }

    /**
     * Starts registration through SignUpHelper. Since && binds tighter than ||, phone is used when
     * sign-in has phone selected or when a phone number is stored; otherwise the account input is
     * used. The domain is written to preferences and read back with an empty-string default. On
     * completion the arguments are saved and a "signup" pending action is set.
     */
    @Override
    public void signUp(boolean phone) {
        final FragmentActivity hostActivity = this.getHostActivity();
        if (hostActivity == null) {
            return;
        }

        final SignUpHelper signUpHelper = new SignUpHelper(hostActivity);
        final String password = this.passwordView.getPassword();
        final SignUpHelper.SignUpCallback signUpCallback = new SignUpHelper.SignUpCallback() {
            @Override
            public void onSuccess(final String email, final String phone, final String referenceID, final int org) {
            }

            @Override
            public void onComplete() {
                SignUpHelper.saveSignUpArgs(LoginFragment.this.getArguments());
                AccountHelper.setPendingAction("signup");
            }
        };

        final boolean usePhoneSignUp = this.isSignInType() && this.emailPhoneSwitch.isPhoneSelected() || !TextUtils.isEmpty(this.phoneNumber);
        PreferenceStore.put(this.getContext(), "key_pref_app_base_domain", this.domain);
        if (usePhoneSignUp) { // phone number sign up
            final String s = (String) PreferenceStore.get(this.getContext(), "key_pref_app_base_domain", "");
            final String phoneInput = this.getPhoneInput();
            signUpHelper.startSignUp(s, phoneInput, password, 300, signUpCallback);
        }
        else {
            signUpHelper.startSignUp((String) PreferenceStore.get(this.getContext(), "key_pref_app_base_domain", ""), this.getAccountInput(), password, 100, signUpCallback);
        }
    }

    @Override
    public void resetVerifyCode() {
        verifyCodeView.clearCode();
        verifyCodeView.setEnabled(true);
        verifyCodeView.setErrorEnabled(false);
        errorText.setVisibility(View.GONE);
        progressView.setVisibility(View.GONE);
    }

    @Override
    public void startResendCountdown() {
        pendingTask = new CountdownRunnable();
        handler.post(pendingTask);
        resendCountdownText.setVisibility(View.VISIBLE);
        resendWaitView.setVisibility(View.GONE);
        resendButton.setVisibility(View.GONE);
    }

    @Override
    public void stopResendCountdown() {
        if (pendingTask != null) {
            handler.removeCallbacks(pendingTask);
            pendingTask = null;
        }
        resendCountdownText.setVisibility(View.GONE);
        resendWaitView.setVisibility(View.GONE);
        resendButton.setVisibility(View.VISIBLE);
        resendButton.setEnabled(true);
    }

    @Override
    public void showResendWait() {
        pendingTask = new ResetRunnable();
        handler.postDelayed(pendingTask, 2000L);
        resendCountdownText.setVisibility(View.GONE);
        resendWaitView.setVisibility(View.VISIBLE);
        resendButton.setVisibility(View.GONE);
    }

    @Override
    public void showCodeError(int error) {
        verificationCode = null;
        if (error == 100) {
            errorText.setText(R.string.error_code_expired);
            errorText.setVisibility(View.VISIBLE);
        } else if (error == 200) {
            errorText.setText(R.string.error_code_invalid);
            errorText.setVisibility(View.VISIBLE);
        }

        verifyCodeView.setErrorEnabled(true);
        verifyCodeView.setEnabled(true);
        resendButton.setEnabled(true);
    }

    @Override
    public boolean handleBackPressed() {
        boolean ret = false;
        if (!isSignInType() || hasCodeArgument()) {
        } else {
            int step = stepFlipper.getDisplayedChild();
            if (step == 0) { // exit activity
                ret = false;
            } else {
                if (step == 1) {
                    stopResendCountdown();
                } else if (step == 3) {
                    if (pendingItem != null) {
                        showStep(2);
                        return true;
                    }
                }
                showStep(0);
                ret = true;
            }
        }
        return ret;
    }

    @Override
    public void showInfoDialog() {
        // Does nothing when the fragment has no host activity.
        final FragmentActivity host = getHostActivity();
        if (host != null) {
            DialogUtils.showErrorDialog(host);
        }
    }

    @Override
    public void showLeaveDialog() {
        final FragmentActivity host = this.getHostActivity();
        if (host == null) {
            return;
        }
        // Only a positive button is set. Confirming sends the code again and moves to the code
        // step.
        new AlertDialogBuilder(host).setTitle(R.string.DID_YOU_MEAN_THIS_ACCOUNT).setMessage(R.string.SWITCH_ACCOUNT_PROMPT).setPositiveButton(R.string.YES,
                (dialogInterface, which) -> onSwitchConfirmed(dialogInterface, which)).show();
    }

    @Override
    public void showSuccessStep() {
        showStep(5);
    }

    @Override
    public void finishActivity() {
        final Activity host = getHostActivity();
        if (host == null) {
            return;
        }
        host.finish();
    }

    @Override
    public void onVerifyFailed(boolean expired) {
        progressView.setVisibility(View.VISIBLE);
        handler.postDelayed(() -> showVerifyFailed(expired), 1500L);
        verifyCodeView.setEnabled(false);
        resendButton.setEnabled(false);
    }

    @Override
    public void showAccountNotFound() {
        final FragmentActivity hostActivity = this.getHostActivity();
        if (hostActivity == null) {
            return;
        }
        // Only a cancel button with no listener, which just closes the dialog.
        new AlertDialogBuilder(hostActivity).setTitle(R.string.account_not_found_title).setMessage(R.string.account_not_found_msg)
                .setNegativeButton(R.string.CANCEL, null).show();
    }

    @Override
    public void showRetryDialog(final Runnable runnable) {
        final FragmentActivity hostActivity = this.getHostActivity();
        if (hostActivity == null) {
            return;
        }
        // Continue posts the runnable to a new Handler on the calling thread, so it runs after the
        // dialog callback returns. Cancel does nothing.
        MXAlertDialog.showConfirm(hostActivity, this.getResources().getString(R.string.message_verification_code_resent_title), this.getResources().getString(R.string.message_verification_code_resent_content), R.string.CONTINUE, R.string.CANCEL, new MXAlertDialog.AlertListener() {
            @Override
            public void onConfirm() {
                new Handler().post(runnable);
            }

            @Override
            public void onClick() {
            }
        });
    }

    @Override
    public void showPhoneStep() {
        showStep(1);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Starts as true, so only the sign-in and sign-up branches below can accept the arguments.
        // A missing bundle acts as an empty one and gives type 0.
        this.illegalArguments = true;
        Bundle args = this.getArguments();
        if (args == null) {
            args = new Bundle();
        }
        this.flowType = args.getInt("type");
        this.qrToken = args.getString("qr_token");
        String signUpToken = args.getString("sign_up_token");
        domain = args.getString("domain");
        verificationCode = args.getString("code");
        normalUser = args.getBoolean("is_normal_user", false);
        final String accountArg = args.getString("account");
        final boolean isPhoneNumber = args.getBoolean("is_phone_number", false);
        final String objectId = args.getString("object_id");
        final String itemId = args.getString("item_id");
        // The pending member is built only when both ids are present. Its email, phone and
        // internal flag replace the argument values.
        if (!TextUtils.isEmpty(objectId) && !TextUtils.isEmpty(itemId)) {
            pendingItem = new GroupMember(objectId, itemId);
            account = pendingItem.getEmail();
            phoneNumber = pendingItem.getPhoneNumber();
            normalUser = pendingItem.isInternalUser();
        }
        // Sign-in without a code always passes. With a code it needs a pending member or an
        // account, and is_phone_number decides whether that account is stored as phone or email. A
        // code with no account and no member is rejected.
        if (flowType == 100) { // sign in
            if (TextUtils.isEmpty(verificationCode)) {
                illegalArguments = false;
            } else if (pendingItem != null) {
                illegalArguments = false;
            } else if (TextUtils.isEmpty(accountArg)) {
                illegalArguments = true;
            } else if (isPhoneNumber) {
                phoneNumber = accountArg;
                illegalArguments = false;
            } else {
                account = accountArg;
                illegalArguments = false;
            }
        } else if (this.flowType == 200) { // sign up
            if (pendingItem != null) {
                normalUser = pendingItem.isInternalUser();
            }
            // Sign-up needs both a sign-up token and a pending member.
            illegalArguments = TextUtils.isEmpty(signUpToken) || pendingItem == null;
        }
        if (isSignInType()) {
            // For sign-in, the qr token goes in the second constructor slot for other users and in
            // the third for normal users. The identifier is the stored phone or account, chosen by
            // is_phone_number.
            this.presenter = new BinderLoginPresenter(this.domain, this.normalUser ? null : this.qrToken, this.normalUser ?
                    this.qrToken : null, isPhoneNumber ? this.phoneNumber : this.account, isPhoneNumber);
        } else {
            presenter = new BinderLoginPresenter(domain, signUpToken, pendingItem, qrToken);
        }
        // The group load starts here with a null callback, before any view exists.
        presenter.loadGroup(null);
    }

    @Override
    public View onCreateView(final LayoutInflater layoutInflater, final ViewGroup viewGroup, final Bundle bundle) {
        final View inflate = layoutInflater.inflate(R.layout.fragment_binder_login, viewGroup, false);
        // The background colour follows the new-UI flag, and onViewCreated gives the toolbar the
        // same choice.
        inflate.setBackgroundColor(this.getResources().getColor(AccountHelper.isNewUiEnabled() ? R.color.primary_bg_color : R.color.mep_login_background));
        return inflate;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops a queued countdown, reset or delayed step runnable so it cannot update views after
        // they are destroyed.
        if (pendingTask != null) {
            handler.removeCallbacks(pendingTask);
            pendingTask = null;
        }
        // This also drops the 1500 ms step runnables from onCodeSent, onVerifyFailed and
        // onSignUpAccountFound, which are never stored in pendingTask.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final FragmentActivity host = getHostActivity();
        // Bad arguments leave through the host's back press before any view is bound, so the view
        // fields stay null.
        if (this.illegalArguments) {
            Log.w(TAG, "Illegal arguments, exit this page!");
            if (host != null) {
                host.onBackPressed();
            }
            return;
        }

        toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        toolbar.setNavigationOnClickListener(v -> LoginFragment.onBackClicked(host, v));
        toolbar.setBackgroundColor(this.getResources().getColor(AccountHelper.isNewUiEnabled() ? R.color.primary_bg_color : R.color.mep_login_background));

        final ImageView logo = view.findViewById(R.id.iv_logo);
        // Force dark is turned off from API 29 on, and in dark mode a different logo drawable
        // replaces the default.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            logo.setForceDarkAllowed(false);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
            DialogUtils.isDarkMode(this.getHostActivity())) {
            logo.setImageResource(R.drawable.invite_logo_bg);
        }
        logo.setVisibility(AccountHelper.isNewUiEnabled() ? View.VISIBLE : View.GONE);

        stepFlipper = (ViewFlipper) view.findViewById(R.id.vf_steps);
        applyBackground(view.findViewById(R.id.app_welcome));
        setupLogo((MXCompoundedLeftLogoView) view.findViewById(R.id.app_logo));
        messageText = (TextView) view.findViewById(R.id.app_error_message);
        emailLayout = (View) view.findViewById(R.id.app_email_layout);
        phoneInput = (EditText) view.findViewById(R.id.app_email);
        // Any edit to the email hides the message and enables Next only when UrlUtils accepts the
        // trimmed text as an email.
        phoneInput.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                messageText.setVisibility(View.GONE);
                nextButton.setEnabled(UrlUtils.isEmail(s.toString().trim()));
            }
        });
        phoneNumberView = (EditPhoneNumberView) view.findViewById(R.id.app_phone_layout);
        phoneNumberView.setFragmentManager(getParentFragmentManager());
        phoneNumberView.setPhoneNumberWatcher(r -> onPhoneValidityChanged(r));
        emailPhoneSwitch = (EmailPhoneNumberSwitch) view.findViewById(R.id.app_switch);
        nextButton = (View) view.findViewById(R.id.finish_button);
        nextButton.setEnabled(false);
        nextButton.setOnClickListener(v -> onSubmitClicked(v));
        final EmailPhoneNumberSwitch.OnSelectedListener selectedListener = mode -> setPhoneMode(mode);
        emailPhoneSwitch.setOnSelectedListener(selectedListener);
        // The phone input is shown first when the presenter enables phone sign-up, and the switch
        // appears only when phone sign-up is possible.
        emailLayout.setVisibility(presenter.isPhoneNumberSignUpEnabled() ? View.GONE : View.VISIBLE);
        phoneNumberView.setVisibility(presenter.isPhoneNumberSignUpEnabled() ? View.VISIBLE : View.GONE);
        emailPhoneSwitch.setVisibility(presenter.canSignUpWithPhone() ? View.VISIBLE : View.GONE);
        emailPhoneSwitch.setPhoneSelected(presenter.isPhoneNumberSignUpEnabled());

        applyBackground(view.findViewById(R.id.app_code_sent));
        setupLogo((MXCompoundedLeftLogoView) view.findViewById(R.id.app_logo_code_sent));
        resendCountdownText = (TextView) view.findViewById(R.id.app_left);
        codeSentText = (TextView) view.findViewById(R.id.app_email_address);
        verifyCodeView = (MXVerifyCodeView) view.findViewById(R.id.app_verify_code);
        verifyCodeView.setFocusable(true);
        verifyCodeView.setOnChildFocusChangeListener(hasFocus -> onCodeFocusChanged(hasFocus));
        verifyCodeView.setOnCodeChangeListener((s, s1) -> onCodeChanged(s, s1));

        progressView = (View) view.findViewById(R.id.anim_view);
        errorText = (TextView) view.findViewById(R.id.app_error);
        resendButton = (TextView) view.findViewById(R.id.app_submit);
        resendButton.setOnClickListener(v -> onResendClicked(v));
        resendWaitView = (View) view.findViewById(R.id.app_mox_verify_layout);

        applyBackground(view.findViewById(R.id.app_code_expired));
        setupLogo((MXCompoundedLeftLogoView) view.findViewById(R.id.app_logo_code_expired));
        // This button goes straight to step 3.
        view.findViewById(R.id.app_use_different_email).setOnClickListener(v -> onUseAccountClicked(v));

        applyBackground(view.findViewById(R.id.app_sign_up));
        setupLogo((MXCompoundedLeftLogoView) view.findViewById(R.id.app_logo_sign_up));
        // One editor-action listener is shared by the password and name inputs for keyboard Next.
        final TextView.OnEditorActionListener listener = (v, id, event) -> onEditorAction(v, id, event);

        titleText = view.findViewById(R.id.app_up);
        identifierLayout = (TextInputLayout) view.findViewById(R.id.til_email);
        identifierInput = (EditText) view.findViewById(R.id.et_name);
        passwordView = (MXPasswordView) view.findViewById(R.id.app_password);
        passwordView.setHintText(AppContext.getResourceString(R.string.PASSWORD));
        passwordView.setPasswordVisibilityToggleEnabled(presenter.isPasswordShowButtonEnabled());
        passwordView.setOnEditorActionListener(listener);
        nameLayout = (TextInputLayout) view.findViewById(R.id.til_name);
        nameInput = (EditText) view.findViewById(R.id.et_custom);
        nameInput.setOnEditorActionListener(listener);
        // Typing in the name, or focusing it, clears an error set by showNameError.
        nameInput.addTextChangedListener(new android.text.TextWatcher() {
            @Override
            public void afterTextChanged(android.text.Editable editable) {}

            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                nameLayout.setErrorEnabled(false);
                nameLayout.setError((CharSequence) null);
            }
        });
        nameInput.setOnFocusChangeListener(new android.view.View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    nameLayout.setErrorEnabled(false);
                    nameLayout.setError((CharSequence) null);
                }
            }
        });
        secondNameLayout = (TextInputLayout) view.findViewById(R.id.til_last_name);
        secondNameInput = (EditText) view.findViewById(R.id.et_last_name);
        submitButton = (View) view.findViewById(R.id.app_continue);
        submitButton.setOnClickListener(v -> onNextStepClicked(v));

        applyBackground(view.findViewById(R.id.app_finish));
        setupLogo((MXCompoundedLeftLogoView) view.findViewById(R.id.app_logo_finish));
        termsText = (TextView) view.findViewById(R.id.app_cancel);
        retryButton = (View) view.findViewById(R.id.app_retry_button);
        // With no brand name the generic decline text is used; otherwise the brand name is
        // formatted into the text.
        final String domainName = presenter.getOrgBrandName();
        if (TextUtils.isEmpty(domainName)) {
            termsText.setText(R.string.REGISTRATION_TOS_DENY_TERM_GENERIC);
        } else {
            termsText.setText(getString(R.string.REGISTRATION_TOS_DENY_TERM, domainName));
        }

        applyBackground(view.findViewById(R.id.app_contact_us));
        setupLogo((MXCompoundedLeftLogoView) view.findViewById(R.id.app_logo_contact_us));
        view.findViewById(R.id.app_mobile).setOnClickListener(v -> LoginFragment.this.onContactUsClicked(host, v));

        // Sign-up, and sign-in with a code, start at step 3, and every other flow starts at step
        // 0.
        if (isSignUpType()) {
            this.showStep(3);
        } else if (this.hasCodeArgument()) {
            this.showStep(3);
        } else {
            this.showStep(0);
        }
        // The view is attached before loadInfo, so the presenter has a view when loadInfo reports
        // back.
        presenter.attachView(this);
        presenter.loadInfo(domain);
    }

    @Override
    public void onSignUpAccountFound(final GroupMember pendingItem) {
        // The member is kept only when its internal flag equals normalUser. onSignUpResult still
        // gets the reported member, kept or not, after 1500 ms.
        if (pendingItem != null && pendingItem.isInternalUser() == this.normalUser) {
            this.pendingItem = pendingItem;
        }
        progressView.setVisibility(View.VISIBLE);
        handler.postDelayed(() -> onSignUpResult(pendingItem), 1500L);
        verifyCodeView.setEnabled(false);
        resendButton.setEnabled(false);
    }

    public void onTermsAccepted(final AlertDialogFragment alertDialogFragment) {
        // Only the dialog tagged "terms_of_service" submits, and other dialogs are ignored.
        if ("terms_of_service".equals(alertDialogFragment.getTag())) {
            submitSignUp();
        }
    }

    /**
     * Multi-account mode logs in with the link, or restarts onboarding with the token when there
     * is no link. Single-account mode finishes the host when the current user has the same email
     * and phone. Otherwise it asks to switch away from the current org, and on confirmation it
     * logs the app out through ProceedCallback.
     */
    public void launchLegacySignIn(final String email, final String phone, final String referenceID, final Uri uri) {
        final Activity hostActivity = this.getHostActivity();
        if (hostActivity == null) {
            return;
        }

        final OrgConfig orgConfig = this.presenter.getGroup().createSummary();
        if (AccountHelper.isMultiAccount()) {
            if (uri != null) {
                MoxoSchemeActivity.navigateToLogin(this.domain, orgConfig, uri, email, phone);
            } else {
                MoxoSchemeActivity.navigateToOnBoardingWithTask(this.domain, orgConfig, email, phone, referenceID);
            }
        } else {
            final User currentUser = MyProfileInteractorImpl.getInstance().getCurrentUser();
            if (Objects.equals(currentUser.getEmail(), email) && Objects.equals(currentUser.getPhoneNumber(), phone)) {
                hostActivity.finish();
            } else {
                MoxoSchemeActivity.showDialog(currentUser.getOrgName(), (p1, p2) ->
                        this.onSignUpSwitchConfirmed(orgConfig, email, phone, referenceID, p1, p2));
            }
        }
    }

    @Override
    public void setPasswordRules(ResponseData vo) {
        // Skipped while the password view is not bound.
        if (this.passwordView != null) {
            this.passwordView.setPasswordRuleVos(vo);
        }
    }

    /**
     * Empty defaults, so anonymous watchers only override onTextChanged.
     */
    private abstract static class SimpleTextWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        @Override
        public void afterTextChanged(Editable s) {}
    }

    /**
     * Posted by showResendWait, it restores the resend button after the wait.
     */
    private final class ResetRunnable implements Runnable {
        @Override
        public void run() {
            stopResendCountdown();
        }
    }

    private final class CountdownRunnable implements Runnable {
        /**
         * Shows 60, 59, … 1 one second apart. The run after 1 finds 0 and calls
         * stopResendCountdown, so the button comes back about 60 seconds after the start.
         */
        private int secondsLeft = 60;

        @Override
        public void run() {
            if (secondsLeft <= 0) {
                stopResendCountdown();
            } else {
                // Stops rescheduling once pendingTask is cleared or the fragment has no context,
                // leaving the last countdown text in place.
                if (pendingTask != null && getContext() != null) {
                    resendCountdownText.setText(getResources().getString(R.string.message_resend_verification_code_tip, secondsLeft));
                    secondsLeft--;
                    handler.postDelayed(this, 1000L);
                }
            }
        }
    }
}
