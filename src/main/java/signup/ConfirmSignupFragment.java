/*
 * Reads the verified sign-up data from the arguments and, on Continue, sends the names and
 * password to the view model for registration. The fragment observes the view model's register
 * LiveData: a pending request shows progress, completion fills the base class's loginData and
 * starts login, and any other status goes to the error handling.
 */
package signup;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModelProvider;

import app.model2.GroupMember;
import app.res.R;
import com.belrazo.mepwl.login.BaseLoginFragment;
import resource.Resource;

/**
 * The last step of a sign-up whose code is verified: the user's name and password register the
 * account (with the verified code), and the new account then signs in.
 */
public class ConfirmSignupFragment extends BaseLoginFragment {
    private SignupData signupData;
    private SignupViewModel signupViewModel;
    private EditText firstNameEditText;
    private EditText lastNameEditText;
    private EditText passwordEditText;

    /**
     * The caller's args are copied first, so "signup_data" and "group_member" overwrite any
     * entries in args with the same keys; group_member is added only when given.
     */
    public static ConfirmSignupFragment newInstance(SignupData signupData, GroupMember groupMember, Bundle args) {
        ConfirmSignupFragment fragment = new ConfirmSignupFragment();
        Bundle bundle = new Bundle();
        if (args != null) {
            bundle.putAll(args);
        }
        bundle.putParcelable("signup_data", signupData);
        if (groupMember != null) {
            bundle.putParcelable("group_member", groupMember);
        }
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requireArguments() throws when no arguments are set; newInstance always sets them.
        signupData = requireArguments().getParcelable("signup_data");
        // Missing sign-up data becomes an empty SignupData, so the getters called later have an
        // object to work on.
        if (signupData == null) {
            signupData = new SignupData();
        }
        // Scoped to this fragment, so the same view model is returned across configuration changes
        // while the fragment lives.
        signupViewModel = new ViewModelProvider(this, new SignupViewModelFactory()).get(SignupViewModel.class);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_signup_confirm, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        firstNameEditText = view.findViewById(R.id.signup_first_name);
        lastNameEditText = view.findViewById(R.id.signup_last_name);
        passwordEditText = view.findViewById(R.id.login_password);
        view.findViewById(R.id.btn_continue).setOnClickListener(v -> onSignupClicked());
        // Tied to the view's lifecycle, so the observer is removed when the view is destroyed and
        // added again when it is recreated.
        signupViewModel.getRegisterLiveData().observe(getViewLifecycleOwner(), this::onRegistered);
    }

    private void onSignupClicked() {
        String password = passwordEditText.getText().toString();
        // An empty password does nothing and shows no message; the names may be empty and are only
        // trimmed.
        if (TextUtils.isEmpty(password)) {
            return;
        }
        // The code and type come from the earlier verification step kept in signupData; the nulls
        // and falses fill the parameters this page does not collect.
        signupViewModel.registerWithVerificationCode2(signupData.getDomain(), false, signupData.getEmail(),
                signupData.getPhoneNumber(), password, null, firstNameEditText.getText().toString().trim(),
                lastNameEditText.getText().toString().trim(), null, signupData.getCode(), signupData.getType(),
                false, null);
    }

    private void onRegistered(Resource<String> resource) {
        // A null resource is ignored and leaves the progress state unchanged.
        if (resource == null) {
            return;
        }
        // Only REQUESTING and COMPLETED have their own branches; every other status hides progress
        // and hands the error code to onErrorCode.
        switch (resource.getStatus()) {
            case REQUESTING:
                showProgress();
                break;
            case COMPLETED:
                hideProgress();
                // The new account signs in with what the user just gave.
                loginData.setLoginType(100);
                // The login's domain, email and phone are the ones registration used, so the
                // sign-in targets the account just created.
                loginData.setDomain(signupData.getDomain());
                loginData.setEmail(signupData.getEmail());
                loginData.setPhoneNumber(signupData.getPhoneNumber());
                // The password is read from the field when registration completes.
                loginData.setPassword(passwordEditText.getText().toString());
                startLogin(loginData);
                break;
            default:
                hideProgress();
                onErrorCode(resource.getErrorCode());
        }
    }

    @Override
    public String getLogTag() {
        // Used by the base login fragment as the tag for this page.
        return "ConfirmSignupFragment";
    }
}
