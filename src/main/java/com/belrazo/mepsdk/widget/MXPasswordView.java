package com.belrazo.mepsdk.widget;

import android.widget.TextView;
import android.content.Context;
import android.text.InputType;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.google.android.material.textfield.TextInputLayout;

import app.res.R;
import protocol.ResponseData;

/**
 * A password field that checks the entered password against the organisation's password rule
 * (its minimum length, "min_length", when the rule gives one).
 */
public class MXPasswordView extends LinearLayout {

    private final TextInputLayout inputLayout;
    private final EditText editText;
    private ResponseData rule;

    public MXPasswordView(Context context) {
        this(context, null);
    }

    public MXPasswordView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        inputLayout = new TextInputLayout(context);
        editText = new EditText(context);
        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        inputLayout.addView(editText);
        addView(inputLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void setHintText(String hint) {
        inputLayout.setHint(hint);
    }

    public void setPasswordVisibilityToggleEnabled(boolean enabled) {
        inputLayout.setPasswordVisibilityToggleEnabled(enabled);
    }

    public void requestInputFocus() {
        editText.requestFocus();
    }

    public String getPassword() {
        return editText.getText().toString();
    }

    public void setPasswordRuleVos(ResponseData rule) {
        this.rule = rule;
    }

    /** A password is valid when it is not empty and, under a rule, at least its minimum length. */
    public boolean isValid(String password) {
        if (TextUtils.isEmpty(password)) {
            return false;
        }
        return rule == null || !rule.has("min_length") || password.length() >= rule.getInt("min_length");
    }

    /** Shows that the password breaks the rule. */
    public void showError(boolean show) {
        if (show) {
            inputLayout.setError(getContext().getString(R.string.password_rule_error));
        } else {
            clearError();
        }
    }

    public void clearError() {
        inputLayout.setError(null);
        inputLayout.setErrorEnabled(false);
    }

    /** Takes back a shown error, before the password is checked again. */
    public void reset() {
        clearError();
    }

    /** Empties the field. */
    public void clear() {
        editText.setText("");
    }

    public void setOnEditorActionListener(TextView.OnEditorActionListener listener) {
        editText.setOnEditorActionListener(listener);
    }
}
