/*
 * Collects a password and hands each user action to a PasswordActionListener set through
 * setListener: the toolbar back arrow goes to onBack, the submit button to onSubmit with the typed
 * text, and cancel to onCancel after the keyboard is hidden. The fragment watches its own
 * EditText, so every edit clears a shown error and submit stays enabled only while there is text.
 * showPasswordError draws the incorrect-password message with a tinted icon, and it does nothing
 * until onViewCreated has bound the views.
 */
package com.belrazo.mepsdk.profile.password;

import app.res.R;
import app.interactor.AppContext;
import app.binder2.MepCoreManager;
import app.page.BaseFragment;
import theme.ColorUtils;

import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.textfield.TextInputLayout;

import com.belrazo.binder.ui.util.DialogUtils;

public class PasswordInputFragment extends BaseFragment implements View.OnClickListener, TextWatcher {

    /**
     * Callbacks the host supplies; the fragment only forwards events and never checks the password
     * itself.
     */
    interface PasswordActionListener {

        public void onBack();

        public void onSubmit(String password);

        public void onCancel();
    }

    private TextInputLayout inputLayout;
    private EditText passwordInput;
    private Button submitButton;
    private TextView cancelButton;

    private PasswordActionListener listener;

    private void onBackClick(View v) {
        if (listener != null) {
            listener.onBack();
        }
    }

    void setListener(PasswordActionListener l) {
        listener = l;
    }

    void showPasswordError() {
        if (inputLayout != null) {
            String text = "icon  " + AppContext.getResourceString(R.string.incorrect_password);
            SpannableString span = new SpannableString(text);

            // The leading "icon" placeholder is replaced by a tinted error icon
            Drawable d = ContextCompat.getDrawable(requireContext(), R.drawable.ic_error);
            // LightingColorFilter multiplies each channel by the first color and adds the second.
            // Multiplying by black zeroes the RGB, so every pixel takes the theme's colorError,
            // while alpha, and so the icon's shape, is kept.
            d.setColorFilter(new LightingColorFilter(Color.BLACK, ColorUtils.getThemeColor(inputLayout, R.attr.colorError)));
            ImageSpan imageSpan = new ImageSpan(d, ImageSpan.ALIGN_BASELINE);
            // The range 0 to 4 covers exactly the four letters of "icon"; the two spaces after it
            // leave a gap between the drawn icon and the message.
            span.setSpan(imageSpan, 0, 4, Spannable.SPAN_INCLUSIVE_INCLUSIVE);

            inputLayout.setErrorTextAppearance(R.style.ErrorTextAppearance);
            inputLayout.setError(span);
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        // Neither branch checks listener for null, unlike onBackClick, so setListener must be
        // called before these buttons can be clicked.
        if (id == R.id.password_submit) {
            String password = passwordInput.getText().toString();
            listener.onSubmit(password);
        } else if (id == R.id.password_cancel) {
            DialogUtils.hideKeyboard(getContext(), view);
            listener.onCancel();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_password_input, container, false);

        return root;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    /**
     * Runs on every edit. Any change hides a shown password error, and submit follows whether the
     * field is empty; for example, deleting the last character disables it. The isEnabled checks
     * skip redundant setEnabled calls.
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (inputLayout != null) {
            inputLayout.setErrorEnabled(false);
        }
        if (TextUtils.isEmpty(passwordInput.getText())) {
            if (submitButton.isEnabled()) {
                submitButton.setEnabled(false);
            }
        } else {
            if (!submitButton.isEnabled()) {
                submitButton.setEnabled(true);
            }
        }
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        MaterialToolbar toolbar = view.findViewById(R.id.password_toolbar);
        toolbar.setNavigationOnClickListener(
                (v) -> {
                    onBackClick(v);
                });

        inputLayout = view.findViewById(R.id.password_input_layout);
        // Whether the show-password toggle appears comes from the current group's setting when the
        // view is created; it is not read again later.
        boolean seeMode = MepCoreManager.getInstance().getSessionManager().getCurrentGroup().isPasswordShowButtonEnabled();
        inputLayout.setPasswordVisibilityToggleEnabled(seeMode);

        passwordInput = view.findViewById(R.id.password_input);
        // Registering this fragment as the watcher is what drives onTextChanged above.
        passwordInput.addTextChangedListener(this);

        submitButton = view.findViewById(R.id.password_submit);
        submitButton.setOnClickListener(this);

        cancelButton = view.findViewById(R.id.password_cancel);
        cancelButton.setOnClickListener(this);
    }
}
