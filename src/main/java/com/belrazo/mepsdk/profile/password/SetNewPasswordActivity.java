/*
 * Shows SetNewPasswordFragment by itself, either for a token reset started with start(domain,
 * token) or for an account and verification code passed as extras. The fragment's result listener
 * queues a snackbar and finishes on success; on failure the activity stays open. Because listeners
 * are not saved, after recreation the token extra again decides which handler is wired to the
 * restored fragment.
 */
package com.belrazo.mepsdk.profile.password;

import app.res.R;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.fragment.app.FragmentManager;

import app.media2.ActionQueue;
import app.page.BaseActivity;

public class SetNewPasswordActivity extends BaseActivity {
    /**
     * Extra keys read in onCreate; start writes only the domain and the token.
     */
    private static String EXTRA_ACCOUNT = "account";
    private static String EXTRA_IS_PHONE_NUMBER = "is_phone_number";
    private static String EXTRA_VERIFICATION_CODE = "verification_code";
    private static String EXTRA_TOKEN = "token";

    public static void start(Context context, String domain, String token) {
        Intent intent = new Intent(context, SetNewPasswordActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("domain", domain);
        bundle.putString(EXTRA_TOKEN, token);
        intent.putExtras(bundle);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mepsdk_activity_set_new_password);

        FragmentManager fm = getSupportFragmentManager();
        String tag = "SetNPFragment";
        // Built only on first creation. After recreation the restored fragment is kept and gets
        // its listener again, as the framework restores none.
        if (fm.findFragmentByTag(tag) == null) {
            Intent intent = getIntent();
            String account = intent.getStringExtra(EXTRA_ACCOUNT);
            String verificationCode = intent.getStringExtra(EXTRA_VERIFICATION_CODE);
            boolean isPhoneNumber = intent.getBooleanExtra(EXTRA_IS_PHONE_NUMBER, false);
            String token = intent.getStringExtra(EXTRA_TOKEN);
            String domain = intent.getStringExtra("domain");
            SetNewPasswordFragment frag;
            // A non-empty token selects the token instance with handleSuccess; otherwise account,
            // code and phone flag are used with handleDone.
            if (!TextUtils.isEmpty(token)) {
                SetNewPasswordFragment.ActionListener listener = isSuccessful -> handleSuccess(isSuccessful);
                frag = SetNewPasswordFragment.newTokenInstance(domain, token, listener);
            } else {
                SetNewPasswordFragment.ActionListener listener = isSuccessful -> handleDone(isSuccessful);
                frag = SetNewPasswordFragment.newInstance(null, account, verificationCode, isPhoneNumber, false, listener);
            }
            // Not added to the back stack, so back closes the activity rather than emptying the
            // container.
            fm.beginTransaction().add(R.id.fragment_container, frag, tag).commit();
        } else if (TextUtils.isEmpty(getIntent().getStringExtra(EXTRA_TOKEN))) {
            ((SetNewPasswordFragment) fm.findFragmentByTag(tag)).setListener(isSuccessful -> handleDone(isSuccessful));
        } else {
            ((SetNewPasswordFragment) fm.findFragmentByTag(tag)).setListener(isSuccessful -> handleSuccess(isSuccessful));
        }
    }

    /**
     * On failure nothing happens and the activity stays open.
     */
    private void handleSuccess(boolean isSuccess) {
        if (isSuccess) {
            ActionQueue.getInstance().add(new ShowSnackbarOnSuccess(this));
            finish();
        }
    }

    private void handleDone(boolean isSuccess) {
        if (isSuccess) {
            ActionQueue.getInstance().add(new ShowSnackbarOnDone(this));
            finish();
        }
    }
}
