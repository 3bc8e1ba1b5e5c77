/*
 * Builds in code a padded horizontal bar with an icon at its natural size followed by a title that
 * fills the remaining width; setIcon and setTitle change only those two views.
 */
package com.belrazo.mepsdk.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.res.R;

/**
 * A bar with an icon and one line of text.
 */
public class MXCommonBanner extends LinearLayout {

    private final ImageView iconView;
    private final TextView titleView;

    public MXCommonBanner(Context context) {
        this(context, null);
    }

    public MXCommonBanner(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        // One dimen value serves as the bar's inset on every side and as the gap between icon and
        // title.
        int padding = getResources().getDimensionPixelSize(R.dimen.chatui_banner_padding);
        setPadding(padding, padding, padding, padding);
        iconView = new ImageView(context);
        addView(iconView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        titleView = new TextView(context);
        // Zero width with weight 1 gives the title all the width the icon leaves.
        LayoutParams lp = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f);
        lp.setMarginStart(padding);
        addView(titleView, lp);
    }

    public void setIcon(int resId) {
        iconView.setImageResource(resId);
    }

    public void setTitle(CharSequence title) {
        titleView.setText(title);
    }
}
