/*
 * Material text input field that applies an InputFilterHelper to itself when the input filter
 * feature flag is on at construction.
 */
package com.belrazo.binder.ui.widget;

import app.res.FeatureFlags;
import util.InputFilterHelper;

import android.content.Context;
import android.util.AttributeSet;

import com.google.android.material.textfield.TextInputEditText;

public class CPEditText extends TextInputEditText {
    public CPEditText(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        setupInputFilter();
    }

    private void setupInputFilter() {
        // The flag is read once per instance, so later changes to it leave existing fields as they
        // were.
        if (!FeatureFlags.isInputFilterEnabled()) return;
        InputFilterHelper inputFilterHelper = new InputFilterHelper();
        inputFilterHelper.apply(this);
    }
}
