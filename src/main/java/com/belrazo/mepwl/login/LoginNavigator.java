/*
 * Declares the navigation calls that login and signup pages make on the activity hosting them.
 * Each show method takes an arguments Bundle for the next page. It also takes whatever sign-in or
 * sign-up state that page needs, such as a LoginData, SignupData, member or account list. Where a
 * page can go back, it names the page to return to by its tag. openSsoLoginUrl takes the Uri of an
 * SSO sign-in rather than a page's arguments.
 */
package com.belrazo.mepwl.login;

import android.net.Uri;
import android.os.Bundle;

import app.model2.GroupMember;
import portal.data.PortalAccount;
import signup.SignupData;

import java.util.List;

/**
 * The activity that hosts the login and signup pages; the pages move between each other through
 * it. A previous page tag names the page that back returns to.
 */
public interface LoginNavigator {

    void dispatchActivityResult(int requestCode, int resultCode, Bundle data);

    void showGlobalLoginFragment2(Bundle args, boolean clearInput);

    void showAccountLoginFragment2(Bundle args, String backToPreviousPage);

    void showPortalListFragment(Bundle args, LoginData loginData, List<PortalAccount> accounts);

    void showSingleOrgLoginFragment2(Bundle args, String backToPreviousPage);

    void showVerifyVerificationCodeFragment2(Bundle args, int requestCode, LoginData loginData, SignupData signupData);

    void showVerifySignupVerificationCodeFragment2(Bundle args, int requestCode, LoginData loginData, SignupData signupData);

    void showPendingUserSignupPrompt(SignupData signupData, GroupMember member);

    void showExistingUserSignupPrompt(SignupData signupData);

    void showInvalidUserSignupPrompt(SignupData signupData);

    void showInputPortalUrlFragment2(Bundle args, String backToPreviousPage);

    void showConfirmSignupFragment(Bundle args, SignupData signupData, GroupMember groupMember, String previousPageTag);

    void showSamlSsoLoginFragment(Bundle args, String backToPreviousPage);

    void openSsoLoginUrl(Uri uri);
}
