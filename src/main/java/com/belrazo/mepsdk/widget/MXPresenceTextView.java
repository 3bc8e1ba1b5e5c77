package com.belrazo.mepsdk.widget;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import app.util.TimeUtils;

/**
 * A user's presence in words: a dot in the status colour, the status label (online, away,
 * offline, busy) and, when given, the status text after it.
 */
public class MXPresenceTextView extends AppCompatTextView {

    private final GradientDrawable dot = new GradientDrawable();

    public MXPresenceTextView(Context context) {
        this(context, null);
    }

    public MXPresenceTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        int size = (int) (8 * context.getResources().getDisplayMetrics().density);
        dot.setShape(GradientDrawable.OVAL);
        dot.setSize(size, size);
        setCompoundDrawablePadding(size);
        setCompoundDrawablesRelativeWithIntrinsicBounds(dot, null, null, null);
    }

    /**
     * Shows the status (100 online, 200 offline or, when presence is "away", away, 400 busy) and
     * the text, if any.
     */
    public void setPresence(int status, String text, String presence) {
        dot.setColor(TimeUtils.getStatusColor(getContext(), status));
        String label = getContext().getString(TimeUtils.getStatusText(status, presence));
        setText(TextUtils.isEmpty(text) ? label : label + " · " + text);
    }
}
