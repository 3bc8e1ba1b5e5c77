/*
 * Opens the code-entry step of a password sign-in in an activity of its own. The Factory packs the
 * sign-in data, user id, the email and phone shown to the user, and an optional pending task into
 * the intent. onCreate sets the shared login view model's add-account flag from "adds_account"
 * (false when that extra is absent) and builds a bare container. On first creation only, it puts
 * VerifyVerificationCodeFragment in that container, handing it the intent's extras whole.
 */
package com.belrazo.mepwl.twofa;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModelProvider;

import app.res.R;
import com.belrazo.mepwl.login.LoginData;
import com.belrazo.mepwl.login.LoginViewModel;
import com.belrazo.mepwl.login.LoginViewModelFactory;

import pending.PendingTask;

/**
 * The second step of a password sign-in: the page that takes the code sent to the user's email or
 * phone (VerifyVerificationCodeFragment).
 */
public class TwoFAActivity extends AppCompatActivity {

    /** Builds the intent that opens this activity. */
    public static final class Factory {

        /**
         * The id, email and phone are put even when null, but a null pendingTask leaves
         * "pending_task" out of the intent altogether.
         */
        public Intent create(Context context, LoginData loginData, String userId, String displayedEmail,
                             String displayedPhone, PendingTask pendingTask) {
            Intent intent = new Intent(context, TwoFAActivity.class);
            intent.putExtra("login_data", loginData);
            intent.putExtra("user_id", userId);
            intent.putExtra("displayed_email", displayedEmail);
            intent.putExtra("displayed_phone_number", displayedPhone);
            if (pendingTask != null) {
                intent.putExtra("pending_task", pendingTask);
            }
            return intent;
        }
    }

    /**
     * One shared instance serves every caller, since Factory keeps no state.
     */
    public static final Factory FACTORY = new Factory();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // the code of the add-account screen's sign-in adds its account too
        new ViewModelProvider(this, new LoginViewModelFactory()).get(LoginViewModel.class)
                .setAddsAccount(getIntent().getBooleanExtra("adds_account", false));
        // The container is made in code and given a fixed id so that, when the activity is
        // recreated, the fragment manager finds the same id and restores the fragment into it.
        FrameLayout container = new FrameLayout(this);
        container.setId(R.id.two_fa_container);
        setContentView(container);
        // After recreation the fragment manager has already restored the fragment, so replacing it
        // here would swap the restored one for a fresh one.
        if (savedInstanceState == null) {
            Bundle extras = getIntent().getExtras();
            // An intent without extras gives null here, so loginData and the extras passed on are
            // both null.
            LoginData loginData = extras != null ? extras.getParcelable("login_data") : null;
            // 600: the code of a sign-in
            getSupportFragmentManager().beginTransaction()
                    .replace(container.getId(),
                            VerifyVerificationCodeFragment.createInstance(600, loginData, null, extras))
                    .commit();
        }
    }
}
