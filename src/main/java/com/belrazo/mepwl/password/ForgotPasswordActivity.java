/*
 * Runs a password reset flow as a stack of fragments in one container, each added under a tag that
 * is also its back stack name. It starts at SendResetLinkFragment, moves to code verification, and
 * then picks setting a password, a sign-up guide or a contact-us guide from the verified group and
 * member. After a password is set, the flow either finishes with a snackbar queued or returns to
 * verification. Back presses are routed by the fragment now in the container.
 */
package com.belrazo.mepwl.password;

import app.page.BaseActivity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.belrazo.mepsdk.profile.password.SetNewPasswordFragment;
import com.belrazo.mepsdk.profile.password.VerifyCodeFragment;
import app.res.R;

import app.media2.ActionQueue;

import signup.LoginFragment;

import app.model2.GroupMember;
import app.model2.Group2;

import app.binder2.MepCoreManager;

import recovery.ForgotPasswordNavigator;
import recovery.GuideToContactUsFragment;
import recovery.GuideToSignUpFragment;
import recovery.SendResetLinkFragment;

public class ForgotPasswordActivity extends BaseActivity implements ForgotPasswordNavigator {

    /**
     * The domain travels as the key_domain extra and reaches SendResetLinkFragment in onCreate.
     */
    public static Intent createIntent(Context context, String domain) {
        Intent intent = new Intent(context, ForgotPasswordActivity.class);
        intent.putExtra("key_domain", domain);
        return intent;
    }

    private void handleResetResult(String account, String countryCode, boolean isPhone, boolean isNameRequired) {
        if (isNameRequired) {
            // The snackbar is queued instead of shown here because this activity finishes right
            // away; ActivityCallback later runs with whatever activity it is given.
            ActionQueue.getInstance().add(new ActivityCallback(this));
            finish();
        } else {
            // If the verification fragment is still on the back stack, the stack is popped back to
            // it and no new one is added.
            showVerifyCode(account, countryCode, isPhone, true);
        }
    }

    private void showNextStep(String account, String countryCode, boolean isPhone, Group2 group, String passToken,
                              GroupMember user) {
        // Sign-up permission comes from the verified group, or from the session's current group
        // when verification returned none.
        boolean allowSignUp;
        if (group != null) {
            allowSignUp = group.isClientSelfSignupEnabled();
        } else {
            allowSignUp = MepCoreManager.getInstance().getSessionManager().getCurrentGroup().isClientSelfSignupEnabled();
        }
        // A member not pending sign-up sets a password, and a pending member gets the member
        // guide. With no member, self sign-up on gives the generic guide and off gives contact us,
        // which gets the account.
        if (user != null && !user.isSignUpPending()) {
            showSetNewPassword(account, countryCode, passToken, isPhone);
        } else if (user != null) {
            showSignUpGuideForUser(account, user, isPhone, passToken);
        } else if (allowSignUp) {
            showSignUpGuide(account, countryCode, isPhone, passToken);
        } else {
            showContactUsGuide(account);
        }
    }

    private void popFragmentTo(String fragmentName) {
        // Flag 0 pops every entry above the named one but keeps the named entry, so its fragment
        // shows again; the pop runs asynchronously.
        getSupportFragmentManager().popBackStack(fragmentName, 0);
    }

    /**
     * Reuses a fragment found by tag or builds one for the member, then commits an add under that
     * tag with a back stack entry.
     */
    public void showSignUpGuideForUser(String account, GroupMember user, boolean isPhone, String passToken) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment fragment = fragmentManager
                .findFragmentByTag("GuideToSignUpFragment");
        if (fragment == null) {
            fragment = GuideToSignUpFragment
                    .newInstanceForUser(account, user, isPhone, passToken);
        }
        fragmentManager.beginTransaction().add(R.id.fragment_container, fragment, "GuideToSignUpFragment")
                .addToBackStack("GuideToSignUpFragment").commit();
    }

    public void showSetNewPassword(final String account, final String countryCode, String token, final boolean isPhone) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment fragment = fragmentManager.findFragmentByTag("SetNPFragment");
        if (fragment == null) {
            // The listener receives isNameRequired from the fragment and passes it with the
            // captured account details to handleResetResult.
            fragment = SetNewPasswordFragment.newInstance(account, countryCode, token, isPhone, false,
                    isNameRequired -> handleResetResult(account, countryCode, isPhone, isNameRequired));
            fragmentManager.beginTransaction().add(R.id.fragment_container, fragment,
                    "SetNPFragment")
                    .addToBackStack("SetNPFragment").commit();
        } else {
            popFragmentTo("SetNPFragment");
        }
    }

    @Override
    public void showVerifyCode(final String account, final String countryCode,
                        final boolean isPhone, boolean isNeedBack) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment fragment = fragmentManager
                .findFragmentByTag(VerifyCodeFragment.TAG);
        if (fragment == null) {
            // On success, group, token and member go to showNextStep together with the captured
            // account, country code and phone flag.
            VerifyCodeFragment.VerifySuccessListener listener = (group, token, user) -> showNextStep(account, countryCode, isPhone, group, token, user);
            if (isPhone) {
                fragment = VerifyCodeFragment.newPhoneInstance(account, countryCode, null,
                        100, isNeedBack, listener);
            } else {
                fragment = VerifyCodeFragment.newEmailInstance(account, countryCode, null,
                        100, isNeedBack, listener);
            }
            fragmentManager.beginTransaction().add(R.id.fragment_container, fragment,
                    VerifyCodeFragment.TAG)
                    .addToBackStack(VerifyCodeFragment.TAG).commit();
        } else {
            popFragmentTo(VerifyCodeFragment.TAG);
        }
    }

    @Override
    public void showSignUp(String domain, GroupMember user,
                        boolean isPhone, String countryCode) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment fragment = fragmentManager
                .findFragmentByTag(LoginFragment.TAG);
        // showSignUp and showSignIn share LoginFragment.TAG, so a login fragment already found is
        // reused and the arguments built here are not applied.
        if (fragment == null) {
            Bundle signUpArgs = LoginFragment
                    .createItemArgs(domain, user, isPhone, countryCode);
            fragment = LoginFragment
                    .newInstance(signUpArgs);
        }
        fragmentManager.beginTransaction().add(R.id.fragment_container, fragment, LoginFragment.TAG)
                .addToBackStack(LoginFragment.TAG).commit();
    }

    @Override
    public void showSignIn(String emailPhone, String domain,
                          boolean isPhone, String firstName, String lastName) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment fragment = fragmentManager
                .findFragmentByTag(LoginFragment.TAG);
        if (fragment == null) {
            Bundle signInArgs = LoginFragment
                    .createSignInArgs(emailPhone, domain, isPhone, false,
                            firstName, lastName);
            fragment = LoginFragment
                    .newInstance(signInArgs);
        }
        fragmentManager.beginTransaction().add(R.id.fragment_container, fragment, LoginFragment.TAG)
                .addToBackStack(LoginFragment.TAG).commit();
    }

    @Override
    public void onBackPressed() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment fragment = fragmentManager
                .findFragmentById(R.id.fragment_container);
        // The set-password page closes the whole activity instead of going back to verification.
        if (fragment instanceof SetNewPasswordFragment) {
            finish();
        } else if (fragment instanceof ActionListener) {
            // A fragment that handles back itself consumes the press when handleBackPressed
            // returns true; otherwise only LoginFragment gets the default behavior, and other such
            // fragments ignore the press.
            if (!((ActionListener) fragment).handleBackPressed()) {
                if (fragment instanceof LoginFragment) {
                    super.onBackPressed();
                }
            }
        } else {
            if (fragment instanceof GuideToSignUpFragment ||
                    fragment instanceof GuideToContactUsFragment) {
                // Both guides return to the first page, dropping every entry above
                // SendResetLinkFragment.
                popFragmentTo("SendResetLinkFragment");
            } else {
                // The first page sits on the back stack too, so popping it would leave an empty
                // container; with one entry left the activity finishes instead.
                if (fragmentManager.getBackStackEntryCount() > 1) {
                    super.onBackPressed();
                } else {
                    finish();
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_password);

        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment fragment = fragmentManager
                .findFragmentById(R.id.fragment_container);
        // A recreated activity gets its fragments back from saved state, so the first page is
        // added only on a fresh start.
        if (fragment == null) {
            // The domain stays empty only without an intent; an intent lacking the extra gives
            // null from getStringExtra.
            String domain = "";
            if (getIntent() != null) {
                domain = getIntent().getStringExtra("key_domain");
            }
            fragment = SendResetLinkFragment.newInstance(domain);
            fragmentManager.beginTransaction().add(R.id.fragment_container, fragment,
                    "SendResetLinkFragment")
                    .addToBackStack("SendResetLinkFragment").commit();
        }
    }

    /**
     * Same reuse-or-create and add pattern as the other guides; showNextStep passes the account as
     * the domain argument.
     */
    public void showContactUsGuide(String domain) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment fragment = fragmentManager
                .findFragmentByTag("GuideToContactUsFragment");
        if (fragment == null) {
            fragment = GuideToContactUsFragment
                    .newInstance(domain);
        }
        fragmentManager.beginTransaction().add(R.id.fragment_container, fragment, "GuideToContactUsFragment")
                .addToBackStack("GuideToContactUsFragment").commit();
    }

    /**
     * Builds the generic guide from account, country code and phone flag instead of a member.
     */
    public void showSignUpGuide(String accountId, final String countryCode, final boolean bPhone, String passToken) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment fragment = fragmentManager
                .findFragmentByTag("GuideToSignUpFragment");
        if (fragment == null) {
            fragment = GuideToSignUpFragment
                    .newInstance(accountId, countryCode, bPhone, passToken);
        }
        fragmentManager.beginTransaction().add(R.id.fragment_container, fragment,
                "GuideToSignUpFragment")
                .addToBackStack("GuideToSignUpFragment").commit();
    }
}
