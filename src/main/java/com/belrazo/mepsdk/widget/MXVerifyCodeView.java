/*
 * Wraps one numeric EditText capped at CODE_LENGTH characters and copies its text into the code
 * field after every edit. The TextWatcher notifies the code listener only when the text differs
 * from the previous value, and passes both the old and the new code; isFull compares the copied
 * code with CODE_LENGTH. The error flag is kept apart from the field's own error display, and
 * resetState empties the text, which itself triggers a change notification, before it clears the
 * error.
 */
package com.belrazo.mepsdk.widget;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.LinearLayout;

/**
 * Input of a verification code of a fixed number of digits. It reports each change of the code
 * and the focus of its field, and shows an error state.
 */
public class MXVerifyCodeView extends LinearLayout {

    public interface OnChildFocusChangeListener {
        void onFocusChange(boolean hasFocus);
    }

    public interface OnCodeChangeListener {
        void onCodeChange(String oldCode, String newCode);
    }

    /** Digits in a code. */
    private static final int CODE_LENGTH = 6;

    private final EditText editText;
    private boolean errorEnabled;
    /**
     * Starts empty to match the empty field, so the first edit reports an empty old code.
     */
    private String code = "";
    private OnCodeChangeListener codeChangeListener;

    public MXVerifyCodeView(Context context) {
        this(context, null);
    }

    public MXVerifyCodeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        editText = new EditText(context);
        editText.setInputType(InputType.TYPE_CLASS_NUMBER);
        // The length filter stops input beyond CODE_LENGTH characters, so code never grows longer
        // than that and isFull means exactly six.
        editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(CODE_LENGTH)});
        addView(editText, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String oldCode = code;
                code = s.toString();
                // Skips the callback when the text is unchanged, for example when clearCode runs
                // on a field that is already empty.
                if (codeChangeListener != null && !oldCode.equals(code)) {
                    codeChangeListener.onCodeChange(oldCode, code);
                }
            }
        });
    }

    /** The number of digits a complete code has. */
    public int getmEtNumber() {
        return CODE_LENGTH;
    }

    public boolean isFull() {
        return code.length() == CODE_LENGTH;
    }

    public boolean hasError() {
        return errorEnabled;
    }

    public void setErrorEnabled(boolean enabled) {
        errorEnabled = enabled;
        editText.setError(enabled ? "" : null);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // The EditText is a child view, so disabling this layout alone would not stop typing; it
        // is disabled along with it.
        editText.setEnabled(enabled);
    }

    public void clearCode() {
        editText.setText("");
    }

    /** Empty code, no error. */
    public void resetState() {
        clearCode();
        setErrorEnabled(false);
    }

    public void setOnChildFocusChangeListener(OnChildFocusChangeListener listener) {
        // The listener is wrapped so that callers receive only the focus flag, not the view.
        editText.setOnFocusChangeListener((v, hasFocus) -> listener.onFocusChange(hasFocus));
    }

    public void setOnCodeChangeListener(OnCodeChangeListener listener) {
        codeChangeListener = listener;
    }
}
