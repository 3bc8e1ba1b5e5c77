package com.belrazo.mepsdk.profile.password;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.page.BaseFragment;
import app.res.R;

/**
 * The forgotten-password step of the change-password flow: a code goes to the signed-in user's
 * email or phone, and the user sets a new password with it.
 */
public class ForgotPasswordFragment extends BaseFragment {

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_forgot_password, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.findViewById(R.id.forgot_password_send).setOnClickListener(v -> {
            if (getActivity() instanceof ChangePasswordActivity) {
                ((ChangePasswordActivity) getActivity()).loadSavedPasswordPrompt();
            }
        });
    }
}
