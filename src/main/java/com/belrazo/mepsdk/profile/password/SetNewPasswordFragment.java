/*
 * Collects a new password for a reset, checks it against the password rule fetched for the domain,
 * and sends it through ResetPasswordPresenter. The reset is either a token reset, when the
 * arguments hold a non-empty token, or a code reset that uses the account, the phone flag and the
 * verification code. The presenter answers through the ResetPasswordView callbacks, and those pass
 * the outcome to the listener. The listener lives in a field and not in the arguments, so a step
 * that the system rebuilds has none until setListener is called, and until then its results are
 * dropped.
 */
package com.belrazo.mepsdk.profile.password;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.account.ResetPasswordPresenter;
import app.account.ResetPasswordPresenterImpl;
import app.account.ResetPasswordView;
import app.model2.Group2;
import app.page.BaseFragment;
import app.res.R;

import com.belrazo.binder.ui.util.DialogUtils;
import com.belrazo.mepsdk.widget.MXPasswordView;

import protocol.ResponseData;

/**
 * The new-password step of a reset: the account's new password, sent with the verification code
 * that proved the account, or with a reset link's token. The listener hears whether it was set.
 */
public class SetNewPasswordFragment extends BaseFragment implements ResetPasswordView {

    /**
     * Gets true after showResetSuccess. Gets false after a reset error or a token reset error, and
     * the error dialog is shown first.
     */
    public interface ActionListener {
        void onResult(boolean isSuccessful);
    }

    /**
     * Can be null, so every call on it is null-checked.
     */
    private ActionListener listener;

    /** Gives a step restored by its host the listener that newInstance gave. */
    void setListener(ActionListener listener) {
        this.listener = listener;
    }
    /**
     * Created in each onViewCreated and detached in onDestroyView, so it only talks to a view that
     * exists.
     */
    private ResetPasswordPresenter presenter;
    private MXPasswordView passwordView;

    /** A reset by verification code; signedIn tells that the user changes a known password. */
    public static SetNewPasswordFragment newInstance(String domain, String account, String verificationCode,
                                                     boolean isPhoneNumber, boolean signedIn, ActionListener listener) {
        // onViewCreated and submit read these argument keys back.
        SetNewPasswordFragment fragment = new SetNewPasswordFragment();
        Bundle args = new Bundle();
        args.putString("domain", domain);
        args.putString("account", account);
        args.putString("verification_code", verificationCode);
        args.putBoolean("is_phone_number", isPhoneNumber);
        args.putBoolean("signed_in", signedIn);
        fragment.setArguments(args);
        fragment.listener = listener;
        return fragment;
    }

    /** As newInstance, for the change-password flow's action type. */
    public static SetNewPasswordFragment newActionInstance(String domain, String account, String verificationCode,
                                                           boolean isPhoneNumber, boolean signedIn, int actionType,
                                                           ActionListener listener) {
        SetNewPasswordFragment fragment = newInstance(domain, account, verificationCode, isPhoneNumber, signedIn, listener);
        // getArguments returns the bundle that newInstance set, so the action type joins the same
        // arguments.
        fragment.getArguments().putInt("action_type", actionType);
        return fragment;
    }

    /** A reset by a reset link's token. */
    public static SetNewPasswordFragment newTokenInstance(String domain, String token, ActionListener listener) {
        // Holds no account, code or phone flag; submit picks the token path only because the token
        // is non-empty.
        SetNewPasswordFragment fragment = new SetNewPasswordFragment();
        Bundle args = new Bundle();
        args.putString("domain", domain);
        args.putString("token", token);
        fragment.setArguments(args);
        fragment.listener = listener;
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_set_new_password, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        passwordView = view.findViewById(R.id.new_password_view);
        passwordView.setHintText(getString(R.string.mepsdk_reset_password));
        Button submit = view.findViewById(R.id.new_password_submit);
        submit.setOnClickListener(v -> submit());

        // The rule fetch needs the presenter both initialized and attached. The result comes back
        // through showPasswordRule, which hands it to the password view.
        presenter = new ResetPasswordPresenterImpl();
        presenter.initialize(null);
        presenter.attachView(this);
        presenter.fetchPasswordRule(requireArguments().getString("domain"));
    }

    @Override
    public void onDestroyView() {
        // Null when no view was ever created, because the presenter is only made in onViewCreated.
        if (presenter != null) {
            presenter.detachView();
        }
        super.onDestroyView();
    }

    /**
     * Any earlier error is cleared first. An invalid password shows the error and sends nothing.
     * For example, newTokenInstance("d", "t", l) leads to resetPasswordWithToken("d", "t",
     * password).
     */
    private void submit() {
        String password = passwordView.getPassword();
        passwordView.clearError();
        if (!passwordView.isValid(password)) {
            passwordView.showError(true);
            return;
        }
        Bundle args = requireArguments();
        String token = args.getString("token");
        if (!TextUtils.isEmpty(token)) {
            presenter.resetPasswordWithToken(args.getString("domain"), token, password);
        } else {
            presenter.resetPassword(args.getString("domain"), args.getString("account"),
                    args.getBoolean("is_phone_number"), args.getString("verification_code"), password);
        }
    }

    @Override
    public void showResetError(int errCode, String message) {
        DialogUtils.showError(getContext(), errCode, message);
        if (listener != null) {
            listener.onResult(false);
        }
    }

    @Override
    public void showResetSuccess() {
        if (listener != null) {
            listener.onResult(true);
        }
    }

    @Override
    public void showServerInfo(Group2 config) {
    }

    @Override
    public void showTokenResetError(int errCode, String message) {
        showResetError(errCode, message);
    }

    @Override
    public void showPasswordRule(ResponseData rule) {
        // Guards against a rule that arrives when no password view is bound.
        if (passwordView != null) {
            passwordView.setPasswordRuleVos(rule);
        }
    }
}
