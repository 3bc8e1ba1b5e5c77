/*
 * Builds a centred vertical stack of two text views in code: a larger headline-styled title above
 * a body-styled info line. Both views are made once in the constructor, and afterwards only their
 * text changes, through one setter for each.
 */
package com.belrazo.mepsdk.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The empty state of a list: a title over a line of information, centred.
 */
public class MXNoDataView extends LinearLayout {

    private final TextView titleView;
    private final TextView infoView;

    public MXNoDataView(Context context) {
        this(context, null);
    }

    /**
     * The title is added before the info view, so it always sits above it; each child wraps its
     * content, and the layout's centre gravity places the pair in the middle.
     */
    public MXNoDataView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        titleView = new TextView(context);
        // Centring each text view's own gravity keeps text that wraps over several lines centred
        // within its width, not only the views within the layout.
        titleView.setGravity(Gravity.CENTER);
        titleView.setTextAppearance(app.res.R.style.TextAppearance_MaterialComponents_Headline6);
        infoView = new TextView(context);
        infoView.setGravity(Gravity.CENTER);
        infoView.setTextAppearance(app.res.R.style.TextAppearance_MaterialComponents_Body2);
        addView(titleView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        addView(infoView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    public void setTitle(CharSequence title) {
        titleView.setText(title);
    }

    public void setInfo(CharSequence info) {
        infoView.setText(info);
    }
}
