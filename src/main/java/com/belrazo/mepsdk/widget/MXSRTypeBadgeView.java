package com.belrazo.mepsdk.widget;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * The badge of a service request's type: the channel's name on a rounded background in the
 * channel's colour.
 */
public class MXSRTypeBadgeView extends AppCompatTextView {

    private final GradientDrawable badge = new GradientDrawable();

    public MXSRTypeBadgeView(Context context) {
        this(context, null);
    }

    public MXSRTypeBadgeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        badge.setCornerRadius(4 * context.getResources().getDisplayMetrics().density);
        setBackground(badge);
    }

    public void setTypeColor(int color) {
        badge.setColor(color);
    }
}
