/*
 * Reads an email address or phone number and asks the contact interactor to send a reset code to
 * it, showing progress in the meantime. One ResultCallback serves both kinds of send. It hides the
 * progress, then either asks the hosting ForgotPasswordNavigator to show the code page or shows
 * the error message. The domain comes from the "domain" argument that newInstance sets.
 */
package recovery;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.core.InteractorFactory;
import app.interactor.ResultCallback;
import app.page.BaseFragment;
import app.res.R;

/**
 * The first page of a password reset: the email address or phone number of the account, to
 * which a verification code is sent.
 */
public class SendResetLinkFragment extends BaseFragment {

    public static SendResetLinkFragment newInstance(String domain) {
        SendResetLinkFragment fragment = new SendResetLinkFragment();
        Bundle args = new Bundle();
        args.putString("domain", domain);
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_send_reset_link, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        EditText accountInput = view.findViewById(R.id.reset_account_input);
        view.findViewById(R.id.reset_send).setOnClickListener(v -> {
            // Trimmed so that spaces alone count as an empty entry and surrounding spaces don't
            // reach the send.
            String account = accountInput.getText().toString().trim();
            // An empty entry or a host that is not a navigator ends the tap before any progress is
            // shown.
            if (TextUtils.isEmpty(account) || !(getActivity() instanceof ForgotPasswordNavigator)) {
                return;
            }
            // An address without "@" is taken as a phone number; the code page opens once the
            // code is sent (a reset code, type 2), an address the send refuses is told here.
            boolean isPhone = !account.contains("@");
            String domain = requireArguments().getString("domain");
            ResultCallback<Void> sent = new ResultCallback<Void>() {
                @Override
                public void onSuccess(Void result) {
                    hideProgress();
                    // The host is checked again because the activity may have been replaced or
                    // gone while the request ran.
                    if (getActivity() instanceof ForgotPasswordNavigator) {
                        ((ForgotPasswordNavigator) getActivity()).showVerifyCode(domain, account, isPhone, false);
                    }
                }

                @Override
                public void onError2(int code, String message) {
                    hideProgress();
                    showErrorMessage(message);
                }
            };
            // Progress starts before the send, so both callback paths have something to hide.
            showProgress();
            // An entry containing "@" goes out by email; any other entry, digits or not, goes out
            // by SMS.
            if (isPhone) {
                InteractorFactory.getInstance().getContactInteractor().sendLocalSmsCode(domain, null, account, null, 2, sent);
            } else {
                InteractorFactory.getInstance().getContactInteractor().sendLocalEmailCode(domain, null, account, null, 2, sent);
            }
        });
    }
}
