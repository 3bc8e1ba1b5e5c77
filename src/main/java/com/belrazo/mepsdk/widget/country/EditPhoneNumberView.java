package com.belrazo.mepsdk.widget.country;

import app.media2.PhoneFormatter;
import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentManager;

import app.res.R;

/**
 * A phone number field that takes the number in international form (+ country code, then the
 * number) and hands it on in E.164 form, as the login and invite requests send it.
 */
public class EditPhoneNumberView extends LinearLayout {

    public interface PhoneNumberWatcher {
        void onPhoneNumberChanged(String e164Number);
    }

    private final EditText numberEdit;
    private FragmentManager fragmentManager;
    private PhoneNumberWatcher watcher;

    public EditPhoneNumberView(Context context) {
        this(context, null);
    }

    public EditPhoneNumberView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        numberEdit = new EditText(context);
        numberEdit.setInputType(InputType.TYPE_CLASS_PHONE);
        numberEdit.setHint(R.string.phone_number_hint);
        addView(numberEdit, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        numberEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (watcher != null) {
                    watcher.onPhoneNumberChanged(getE164Number());
                }
            }
        });
    }

    /** The manager a country picker would be shown with. */
    public void setFragmentManager(FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
    }

    public void setPhoneNumberWatcher(PhoneNumberWatcher watcher) {
        this.watcher = watcher;
    }

    public void setE164PhoneNumber(String number) {
        numberEdit.setText(number);
    }

    /** The entered number with spaces, dashes, dots and brackets dropped. */
    public String getE164Number() {
        return numberEdit.getText().toString().replaceAll("[\\s\\-().]", "");
    }

    /** A + and a country code that does not start with 0, then 7 to 15 digits in all. */
    public boolean isValidNumber() {
        return getE164Number().matches("\\+[1-9][0-9]{6,14}");
    }

    /** Marks the number as refused, with an error on the field, or clears the mark. */
    public void setErrorEnabled(boolean enabled) {
        numberEdit.setError(enabled ? getContext().getString(R.string.phone_number_taken) : null);
    }

    /** The entered number in international format. */
    public String getInternationalNumber() {
        return PhoneFormatter.formatPhoneNumber(getE164Number());
    }
}
