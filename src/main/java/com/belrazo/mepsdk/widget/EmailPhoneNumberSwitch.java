package com.belrazo.mepsdk.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import app.res.R;

/**
 * A link-styled text that switches a login or signup form between email and phone number entry.
 * Its text offers the mode that is not selected.
 */
public class EmailPhoneNumberSwitch extends AppCompatTextView {

    public interface OnSelectedListener {
        void onSelected(boolean isPhoneSelected);
    }

    private boolean phoneSelected;
    private OnSelectedListener onSelectedListener;

    public EmailPhoneNumberSwitch(Context context) {
        this(context, null);
    }

    public EmailPhoneNumberSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
        updateText();
    }

    public boolean isPhoneSelected() {
        return phoneSelected;
    }

    /** Selects a mode; the listener hears every call, so the form follows even an unchanged mode. */
    public void setPhoneSelected(boolean phoneSelected) {
        this.phoneSelected = phoneSelected;
        updateText();
        if (onSelectedListener != null) {
            onSelectedListener.onSelected(phoneSelected);
        }
    }

    public void setOnSelectedListener(OnSelectedListener listener) {
        this.onSelectedListener = listener;
    }

    private void updateText() {
        setText(phoneSelected ? R.string.use_email_instead : R.string.use_phone_number_instead);
    }
}
