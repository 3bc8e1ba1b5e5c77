/*
 * Shows a presence status as one oval GradientDrawable set as the image; setStatus recolours that
 * same drawable from TimeUtils.getStatusColor and redraws it, so no new drawable is made on each
 * change.
 */
package com.belrazo.mepsdk.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import app.util.TimeUtils;

/**
 * The presence dot: a filled circle in the colour of a presence status (TimeUtils.getStatusColor).
 */
public class MXPresenceImageView extends AppCompatImageView {

    private final GradientDrawable dot = new GradientDrawable();

    public MXPresenceImageView(Context context) {
        this(context, null);
    }

    public MXPresenceImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        dot.setShape(GradientDrawable.OVAL);
        setImageDrawable(dot);
        // Status 0 is applied at construction, so the dot has a colour before any caller sets one.
        setStatus(0);
    }

    public void setStatus(int status) {
        dot.setColor(ColorStateList.valueOf(TimeUtils.getStatusColor(getContext(), status)));
        invalidate();
    }
}
