package signup;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.model2.OrgInfo;
import app.res.R;
import com.belrazo.binder.ui.util.DialogUtils;
import com.belrazo.mepwl.login.BaseLoginFragment;
import com.belrazo.mepwl.login.LoginNavigator;
import resource.Resource;

/**
 * Sign-up of a new user: the email the user types gets a sign-up code, and the page that checks
 * the code (action 700) follows; a verified code goes on to ConfirmSignupFragment.
 */
public class NewUserSignupFragment extends BaseLoginFragment {
    protected SignupData signupData;
    private EditText emailEditText;
    /** Set by this page's own send: the send status the page is shown again with is an earlier one. */
    private boolean codeRequested;

    public static NewUserSignupFragment newInstance(SignupData signupData, Bundle args) {
        return withArguments(new NewUserSignupFragment(), signupData, args);
    }

    static <T extends NewUserSignupFragment> T withArguments(T fragment, SignupData signupData, Bundle args) {
        Bundle bundle = new Bundle();
        if (args != null) {
            bundle.putAll(args);
        }
        if (signupData != null) {
            bundle.putParcelable("signup_data", signupData);
        }
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        signupData = args != null ? args.getParcelable("signup_data") : null;
        if (signupData == null) {
            signupData = new SignupData();
        }
        // The org of the sign-up intent names the domain when the sign-up data has none.
        OrgInfo org = args != null ? args.getParcelable("org") : null;
        if (TextUtils.isEmpty(signupData.getDomain()) && org != null) {
            signupData.setDomain(org.getDomain());
        }
        // the code page reads the sign-up's domain as its id
        if (TextUtils.isEmpty(signupData.getId())) {
            signupData.setId(signupData.getDomain());
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_signup_new_user, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        emailEditText = view.findViewById(R.id.login_email);
        if (!TextUtils.isEmpty(getInitialEmail())) {
            emailEditText.setText(getInitialEmail());
        }
        view.findViewById(R.id.btn_continue).setOnClickListener(v -> onContinueClicked());
        getLoginViewModel().getSendCodeStatus().observe(getViewLifecycleOwner(), this::onCodeSent);
    }

    /** The email the field starts with; a new user has none. */
    protected String getInitialEmail() {
        return signupData.getEmail();
    }

    private void onContinueClicked() {
        String email = emailEditText.getText().toString().trim();
        if (TextUtils.isEmpty(email)) {
            return;
        }
        signupData.setEmail(email);
        signupData.setType("email");
        codeRequested = true;
        getLoginViewModel().sendSignupCode(signupData.getDomain(), null, email, null, "email");
    }

    private void onCodeSent(Resource<Void> resource) {
        if (resource == null || !codeRequested) {
            return;
        }
        if (resource.getStatus() != Resource.ResourceStatus.REQUESTING) {
            codeRequested = false;
        }
        switch (resource.getStatus()) {
            case REQUESTING:
                showProgress();
                break;
            case COMPLETED:
                hideProgress();
                if (getHostActivity() instanceof LoginNavigator) {
                    // 700: a sign-up code; its page goes on to the sign-up confirmation
                    ((LoginNavigator) getHostActivity()).showVerifySignupVerificationCodeFragment2(getArguments(), 700, null, signupData);
                }
                break;
            default:
                hideProgress();
                onErrorCode(resource.getErrorCode());
        }
    }

    /**
     * The address can't get a sign-up code: one that has an account is guided to sign in (409),
     * one that the org does not let sign up here is guided to contact it (403); any other error
     * shows the error dialog.
     */
    @Override
    protected void onErrorCode(int error) {
        if (getHostActivity() instanceof LoginNavigator) {
            if (error == 409) {
                ((LoginNavigator) getHostActivity()).showExistingUserSignupPrompt(signupData);
            } else if (error == 403) {
                ((LoginNavigator) getHostActivity()).showInvalidUserSignupPrompt(signupData);
            } else {
                DialogUtils.showError(getHostActivity(), error, null);
            }
        }
    }

    @Override
    public String getLogTag() {
        return "NewUserSignupFragment";
    }
}
