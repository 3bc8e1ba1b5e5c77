/*
 * Checks that the change-password presenter reports a wrong old password as unverified and the
 * right one as verified, and that after a change the old password no longer signs in while the new
 * one does. A stub view records what the presenter reports back: the verify result, success, and
 * the error code. signIn runs a local login and returns the error code its callback reported, or
 * null when no error arrived before the call returned. The profile interactor singleton is
 * released first so the presenter does not reach an earlier test's client.
 */
package com.belrazo.mepsdk.profile.password;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.interactor.LoginInteractorImpl;
import app.interactor.MyProfileInteractorImpl;
import app.interactor.ResultCallback;

/** Changing the password: the presenter verifies the old one, then sends the change to the server. */
@RunWith(RobolectricTestRunner.class)
public class ChangePasswordPresenterImplTest {

    private static final class View implements ChangePasswordView {
        /**
         * Boxed so it stays null until onVerifyResult runs, letting an assertion tell "never
         * reported" apart from a false result.
         */
        Boolean verified;
        boolean changed;
        Integer error;

        @Override
        public void showError(int errorCode, String info) {
            error = errorCode;
        }

        @Override
        public void onSuccess() {
            changed = true;
        }

        @Override
        public void showPasswordPrompt(String account, boolean isPhoneNumber, boolean sendCode) {
        }

        @Override
        public void onVerifyResult(boolean isSuccess, String verifyPassword) {
            verified = isSuccess;
        }

        @Override
        public void showProgress() {
        }

        @Override
        public void hideProgress() {
        }
    }

    private static Integer signIn(String password) {
        // A one-element array lets the anonymous callback store a value the enclosing method can
        // read, since a captured local must be effectively final.
        final Integer[] code = {null};
        new LoginInteractorImpl().loginWithLocal2("alice@example.com", null, password, null, null, false, null, null,
                new ResultCallback<Void>() {
                    @Override
                    public void onSuccess(Void result) {
                    }

                    @Override
                    public void onError2(int errorCode, String message) {
                        code[0] = errorCode;
                    }
                });
        return code[0];
    }

    @Test
    public void wrongOldPasswordFailsTheCheckAndTheNewPasswordSignsIn() {
        // the profile interactor is a process singleton: one made in an earlier test's app talks
        // to that app's SDK client, so it is let go as a sign-out does
        MyProfileInteractorImpl.getInstance().release();
        // Proves the old password works before the change, so the 400 after it can only come from
        // the change.
        assertNull(signIn("alice-pass"));
        ChangePasswordPresenterImpl presenter = new ChangePasswordPresenterImpl();
        View view = new View();
        presenter.attachView(view);

        presenter.verifyPassword("not-her-password");
        assertEquals(Boolean.FALSE, view.verified);
        presenter.verifyPassword("alice-pass");
        assertEquals(Boolean.TRUE, view.verified);

        presenter.changePassword("alice-pass", "fresh-pass");
        assertTrue(view.changed);
        assertNull(view.error);
        // The old password is now refused with error code 400, and the new one signs in with no
        // error.
        assertEquals(Integer.valueOf(400), signIn("alice-pass"));
        assertNull(signIn("fresh-pass"));
    }
}
