/*
 * Hosts a multi-step password flow in one container, chosen by the action type passed to
 * createIntent. With type 2000, the default, the user first re-enters the current password in
 * PasswordInputFragment. The presenter checks it, and onVerifyResult then stacks a
 * ChangePasswordFragment to collect the new one. Any other type goes straight to a
 * verification-code step for the profile email or phone, then to SetNewPasswordFragment. Each step
 * is added to the back stack under its tag. After every back-stack change a listener shows the top
 * flow step and hides the one beneath, and it finishes the activity when no flow step is left.
 */
package com.belrazo.mepsdk.profile.password;

import app.page.BaseActivity;

import app.interactor.MyProfileInteractorImpl;
import app.interactor.ResultCallback;

import app.media2.ActionQueue;
import app.media2.PendingAction;
import app.media2.SnackbarUtils;

import app.model2.Group2;
import app.model2.GroupMember;
import app.model2.User;

import app.interactor.AppContext;

import app.res.R;

import protocol.ResponseData;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.snackbar.Snackbar;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ChangePasswordActivity extends BaseActivity implements ChangePasswordView {
    /**
     * Both tags are simple class names and serve as fragment tag and back-stack name at once, so
     * popBackStackTo and findFragmentByTag can reach the same step.
     */
    private final static String CHANGE_PASSWORD_TAG = ChangePasswordFragment.class.getSimpleName();
    private static final String VERIFY_PASSWORD_TAG = PasswordInputFragment.class.getSimpleName();
    private ChangePasswordPresenter presenter;
    private PasswordInputFragment verifyFragment;
    /**
     * Stays 2000 when the intent has no extras; if extras exist but lack the key, Bundle.getInt
     * yields 0, which takes the non-2000 paths.
     */
    private int actionType = 2000;

    /**
     * The extra key written here must match the one onCreate reads.
     */
    public static Intent createIntent(Context context, int actionType) {
        Intent intent = new Intent(context, ChangePasswordActivity.class);
        intent.putExtra("arg_change_password_action_type", actionType);
        return intent;
    }

    /**
     * Returns true for tags that do not belong to the password flow.
     */
    private static boolean isRootFragmentTag(String tag) {
        if (CHANGE_PASSWORD_TAG.equals(tag)) {
            return false;
        }

        if (VERIFY_PASSWORD_TAG.equals(tag)) {
            return false;
        }

        if (VerifyCodeFragment.TAG.equals(tag)) {
            return false;
        }

        // "SetNPFragment" is the literal tag used by showSetNewPasswordFragment; any other tag,
        // including "FPFragment" and a null tag, falls through to true and is dropped by
        // popToPreviousStep.
        if ("SetNPFragment".equals(tag)) {
            return false;
        }

        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mepsdk_activity_change_password);

        if (getIntent().getExtras() != null) {
            actionType = getIntent().getExtras().getInt("arg_change_password_action_type");
        }

        // The view is attached before any step is shown, as presenter calls such as changePassword
        // use it without a null check.
        presenter = new ChangePasswordPresenterImpl();
        presenter.initialize(null);
        presenter.attachView(this);

        FragmentManager fm = getSupportFragmentManager();
        // Registered before any step is committed, so every later back-stack change, the first add
        // included, runs popToPreviousStep.
        fm.addOnBackStackChangedListener(backStackListener);
        // avoid re-creating the fragment when the activity is re-created.
        Fragment f = fm.findFragmentById(R.id.container);
        // On recreation the framework restores every step but not the listeners given to them, so
        // each restored step is wired again below, not only the top one.
        if (f == null) {
            // The listener may be set after commit because commit only schedules the transaction,
            // so the fragment is not yet running when setListener is called.
            if (actionType == 2000) {
                verifyFragment = new PasswordInputFragment();
                getSupportFragmentManager().beginTransaction().add(R.id.container, verifyFragment, VERIFY_PASSWORD_TAG).addToBackStack(VERIFY_PASSWORD_TAG).commit();
                verifyFragment.setListener(verifyListener);
            } else {
                // Other types skip verifying the old password and open the code step directly.
                loadSavedPasswordPrompt();
            }
        } else {
            for (Fragment restored : fm.getFragments()) {
                if (restored instanceof PasswordInputFragment) {
                    verifyFragment = (PasswordInputFragment) restored;
                    verifyFragment.setListener(verifyListener);
                } else if (restored instanceof ChangePasswordFragment) {
                    ((ChangePasswordFragment) restored).setListener(changeListener);
                } else if (restored instanceof VerifyCodeFragment) {
                    // showPasswordPrompt put the account under "phone" or "email".
                    String phone = restored.requireArguments().getString("phone");
                    // A non-null phone marks the account as a phone number, matching the flag
                    // showPasswordPrompt was given.
                    String account = phone != null ? phone : restored.requireArguments().getString("email");
                    ((VerifyCodeFragment) restored).setSuccessListener((group, verificationCode, user) ->
                            onPasswordRequestResult(account, phone != null, group, verificationCode, user));
                } else if (restored instanceof SetNewPasswordFragment) {
                    // The account and phone flag are read back from the step's own arguments, so a
                    // failed save can still return to the code step for the same account.
                    Bundle args = restored.requireArguments();
                    ((SetNewPasswordFragment) restored).setListener(isSuccessful -> handleSetNewPasswordResult(
                            args.getString("account"), args.getBoolean("is_phone_number"), isSuccessful));
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (presenter != null) {
            presenter.cleanup();
        }
        // The listener is one stored instance, so this removes exactly what onCreate added.
        getSupportFragmentManager().removeOnBackStackChangedListener(backStackListener);
    }

    @Override
    public void onBackPressed() {
        FragmentManager fm = getSupportFragmentManager();
        Fragment f = fm.findFragmentById(R.id.container);
        // From the set-new-password step, type 2000 pops back to the password-entry step and keeps
        // it (flag 0), type 1000 leaves the activity, and any other type pops one entry.
        if (f instanceof SetNewPasswordFragment) {
            if (actionType == 2000) {
                popBackStackTo(VERIFY_PASSWORD_TAG);
            } else if (actionType == 1000) {
                finish();
            } else {
                fm.popBackStack();
            }
        } else {
            // Elsewhere back pops one step, but with one entry or none it finishes instead of
            // leaving an empty container.
            int count = fm.getBackStackEntryCount();
            if (count <= 1) {
                finish();
            } else {
                fm.popBackStack();
            }
        }
    }

    /**
     * Updates the visibility of the topmost flow fragment and the one beneath it,
     * finishing when no flow fragment is left.
     */
    private void popToPreviousStep() {
        FragmentManager fm = getSupportFragmentManager();
        // Filtered on a copy, since the list the manager returns is not to be edited. With
        // PasswordInputFragment then ChangePasswordFragment left, count is 2, so
        // ChangePasswordFragment is shown and PasswordInputFragment hidden; after popping, count
        // is 1 and PasswordInputFragment is shown again.
        List<Fragment> fragments = new ArrayList<>(fm.getFragments());
        Iterator<Fragment> iterator = fragments.iterator();
        while (iterator.hasNext()) {
            Fragment f = iterator.next();
            if (isRootFragmentTag(f.getTag())) {
                iterator.remove();
            }
        }
        int count = fragments.size();
        if (count == 0) {
            finish();
        } else if (count > 1) {
            Fragment top = fragments.get(count - 1);
            Fragment below = fragments.get(count - 2);
            fm.beginTransaction().show(top).hide(below).commit();
        } else if (count == 1) {
            Fragment top = fragments.get(0);
            fm.beginTransaction().show(top).commit();
        }
    }

    public void loadSavedPasswordPrompt() {
        // Email wins over phone, and send true asks the code step to send a code. With neither, no
        // step is added and the container stays empty.
        User user = MyProfileInteractorImpl.getInstance().getCurrentUser();
        final String email = user.getEmail();
        final String phoneNumber = user.getPhoneNumber();
        if (!TextUtils.isEmpty(email)) {
            showPasswordPrompt(email, false, true);
        } else if (!TextUtils.isEmpty(phoneNumber)) {
            showPasswordPrompt(phoneNumber, true, true);
        }
    }

    @Override
    public void showError(int errorCode, String message) {
        Log.d(CHANGE_PASSWORD_TAG, "showAlert(), errorCode: {}, message: {}", errorCode, message);
        // 400 shows a dialog built from the invalid-number and invalid-email strings; 3000 is
        // treated as success and finishes like onSuccess; any other code shows the message text.
        if (errorCode == 400) {
            showErrorDialog(
                    getString(R.string.mepsdk_invalid_input_number),
                    getString(R.string.mepsdk_invalid_input_email));
        } else if (errorCode == 3000) {
            onSuccess();
        } else {
            showErrorMessage(message);
        }
    }

    @Override
    public void onSuccess() {
        // The keyboard is hidden before leaving so it does not stay up over the next screen.
        InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(this.findViewById(android.R.id.content).getWindowToken(), 0);

        // The snackbar is queued rather than shown here because this activity finishes right
        // after; run shows it on the content view of the activity it is given, or does nothing if
        // that view is missing.
        ActionQueue.getInstance().add(new PendingAction() {
            @Override
            public void run(Activity activity) {
                View root = activity.findViewById(android.R.id.content);
                if (root == null) {
                    return;
                }
                SnackbarUtils.showSnackbarFromResId(root, R.string.mepsdk_password_reset_password_sent, Snackbar.LENGTH_LONG);
            }
        });

        finish();
    }

    @Override
    public void showPasswordPrompt(String account, boolean isPhoneNumber, boolean send) {
        FragmentManager fm = getSupportFragmentManager();
        String tag = VerifyCodeFragment.TAG;
        // Only one code step exists at a time: if one is present, the stack is popped back to it
        // and it resends the code when send is true, or shows invalid input otherwise.
        Fragment newFragment = fm.findFragmentByTag(tag);
        if (newFragment == null) {
            // The listener captures account and isPhoneNumber so the next step knows which account
            // the code belongs to.
            VerifyCodeFragment.VerifySuccessListener listener = (group, verificationCode, user) ->
                    onPasswordRequestResult(account, isPhoneNumber, group, verificationCode, user);
            int serviceType;
            // serviceType is 100 for type 2000 and 800 for every other type.
            if (actionType == 2000) {
                serviceType = 100;
            } else {
                serviceType = 800;
            }
            VerifyCodeFragment fragment;
            if (isPhoneNumber) {
                fragment = VerifyCodeFragment.newPhoneInstance(null, account, null, serviceType, send, listener);
            } else {
                fragment = VerifyCodeFragment.newEmailInstance(null, account, null, serviceType, send, listener);
            }
            fm.beginTransaction().add(R.id.container, fragment, tag).addToBackStack(tag).commit();
        } else {
            popBackStackTo(tag);
            if (send) {
                ((VerifyCodeFragment) newFragment).resendCode();
            } else {
                ((VerifyCodeFragment) newFragment).showInvalidInput();
            }
        }
    }

    @Override
    public void onVerifyResult(boolean isSuccess, String verifyPassword) {
        // Verification can answer after the user has left; no fragment transaction is attempted on
        // a finishing or destroyed activity.
        if (super.isFinishing() || super.isDestroyed()) {
            return;
        }

        if (isSuccess) {
            ChangePasswordFragment fragment = new ChangePasswordFragment();
            fragment.setListener(changeListener);
            Bundle args = new Bundle();
            // The verified password goes to the next step under "pwd", which
            // ChangePasswordFragment sends as the old password when saving.
            args.putString("pwd", verifyPassword);
            fragment.setArguments(args);
            getSupportFragmentManager().beginTransaction().add(R.id.container, fragment, CHANGE_PASSWORD_TAG).addToBackStack(CHANGE_PASSWORD_TAG).commit();
        } else {
            // verifyFragment stays null on the code-first path or when no password step was
            // restored.
            if (verifyFragment != null) {
                verifyFragment.showPasswordError();
            }
        }
    }

    public void showSetNewPasswordFragment(final String account, final String verificationCode, boolean isPhoneNumber) {
        FragmentManager fm = getSupportFragmentManager();
        // If the step already exists the stack is popped back to it instead of stacking a second
        // copy.
        Fragment f = fm.findFragmentByTag("SetNPFragment");
        if (f == null) {
            SetNewPasswordFragment.ActionListener listener = isSuccessful -> handleSetNewPasswordResult(account, isPhoneNumber, isSuccessful);
            f = SetNewPasswordFragment.newActionInstance(null, account, verificationCode, isPhoneNumber, true, actionType, listener);
            fm.beginTransaction().add(R.id.container, f, "SetNPFragment").addToBackStack("SetNPFragment").commit();
        } else {
            popBackStackTo("SetNPFragment");
        }
    }

    /**
     * Flag 0 pops entries above the named one and keeps it; if no entry has that name, nothing is
     * popped.
     */
    private void popBackStackTo(String name) {
        FragmentManager fm = getSupportFragmentManager();
        fm.popBackStack(name, 0);
    }

    /**
     * On success the snackbar is queued and the activity ends; on failure the user returns to the
     * code step with a fresh code requested.
     */
    private void handleSetNewPasswordResult(String account, boolean isPhoneNumber, boolean isSuccessful) {
        if (isSuccessful) {
            ActionQueue.getInstance().add(new ShowSnackbar(this));
            finish();
        } else {
            showPasswordPrompt(account, isPhoneNumber, true);
        }
    }

    /**
     * Connects the code step's success to the set-new-password step, keeping the account, code and
     * phone flag.
     */
    private void onPasswordRequestResult(String loginId, boolean isPhoneNumber, Group2 group, String verificationCode, GroupMember member) {
        showSetNewPasswordFragment(loginId, verificationCode, isPhoneNumber);
    }

    /**
     * Reached from the cancel action of the password-entry step.
     */
    private void showForgotPasswordFragment() {
        FragmentManager fm = getSupportFragmentManager();
        String tag = "FPFragment";
        Fragment f = fm.findFragmentByTag(tag);
        if (f == null) {
            f = new ForgotPasswordFragment();
        }
        fm.beginTransaction().add(R.id.container, f, tag).addToBackStack(tag).commit();
    }

    private void showErrorDialog(String title, String message) {
        // The dialog is shown on AppContext's current activity rather than on this one.
        MXAlertDialog.showTitledMessage(AppContext.getCurrentActivity(), title, message, R.string.Close, null);
    }

    /**
     * Kept as one field instance because each method reference creates a new object, and removal
     * in onDestroy needs the same one.
     */
    private final FragmentManager.OnBackStackChangedListener backStackListener = this::popToPreviousStep;

    /**
     * Shared by a new ChangePasswordFragment and by any one restored in onCreate.
     */
    private final ChangePasswordFragment.ChangeListener changeListener = new ChangePasswordFragment.ChangeListener() {
        @Override
        public void onViewReady() {
            if (presenter != null) {
                // Rules are fetched each time the step's view is created and delivered to the
                // fragment found by tag, not a captured reference; if the step is gone by then,
                // they are dropped.
                presenter.fetchPasswordRules(new ResultCallback<ResponseData>() {
                    @Override
                    public void onSuccess(ResponseData data) {
                        FragmentManager fm = getSupportFragmentManager();
                        ChangePasswordFragment changePasswordFragment = (ChangePasswordFragment) fm.findFragmentByTag(CHANGE_PASSWORD_TAG);
                        if (changePasswordFragment != null) {
                            changePasswordFragment.setPasswordRules(data);
                        }
                    }

                    @Override
                    public void onError2(int errorCode, String message) {
                        // Failure is only logged; the step stays usable without rules.
                        Log.e("getPasswordRule", "errorCode={},message={}", errorCode, message);
                    }
                });
            }
        }

        @Override
        public void onChangePassword(String oldPassword, String newPassword) {
            if (presenter != null) {
                presenter.changePassword(oldPassword, newPassword);
            }
        }
    };

    /**
     * Cancel opens the forgot-password step, submit asks the presenter to check the password, and
     * back leaves the whole activity.
     */
    private final PasswordInputFragment.PasswordActionListener verifyListener = new PasswordInputFragment.PasswordActionListener() {
        @Override
        public void onCancel() {
            showForgotPasswordFragment();
        }

        @Override
        public void onSubmit(String password) {
            if (presenter != null) {
                presenter.verifyPassword(password);
            }
        }

        @Override
        public void onBack() {
            finish();
        }
    };
}
