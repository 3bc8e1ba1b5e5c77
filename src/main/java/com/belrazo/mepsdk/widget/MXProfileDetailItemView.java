/*
 * Lays out a profile row in code as one horizontal line: an optional icon, then a vertical column
 * with the title above the subtitle. All sizing comes from one 12dp value, and the setters and
 * getters pass straight through to the child views, so text and icon can change at any time after
 * construction.
 */
package com.belrazo.mepsdk.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A row of a profile: an icon, a title and a subtitle below it.
 */
public class MXProfileDetailItemView extends LinearLayout {

    private final ImageView iconView;
    private final TextView titleView;
    private final TextView subtitleView;

    public MXProfileDetailItemView(Context context) {
        this(context, null);
    }

    public MXProfileDetailItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        // 12dp in pixels, for example 36 px at density 3; it pads the row, spaces the text column
        // from the icon, and doubled (72 px at density 3) sizes the square icon.
        int padding = (int) (12 * context.getResources().getDisplayMetrics().density);
        setPadding(padding, padding, padding, padding);
        iconView = new ImageView(context);
        // The icon starts hidden, so a row on which setIcon is never called keeps no space for it.
        iconView.setVisibility(GONE);
        addView(iconView, new LayoutParams(padding * 2, padding * 2));
        LinearLayout texts = new LinearLayout(context);
        texts.setOrientation(VERTICAL);
        texts.setPaddingRelative(padding, 0, 0, 0);
        titleView = new TextView(context);
        subtitleView = new TextView(context);
        texts.addView(titleView);
        texts.addView(subtitleView);
        // Width 0 with weight 1 gives the text column all the width left after the icon and the
        // padding.
        addView(texts, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
    }

    public void setTitle(CharSequence title) {
        titleView.setText(title);
    }

    public CharSequence getTitle() {
        return titleView.getText();
    }

    public void setTitleMaxLines(int maxLines) {
        titleView.setMaxLines(maxLines);
    }

    public void setSubtitle(CharSequence subtitle) {
        subtitleView.setText(subtitle);
    }

    public CharSequence getSubtitle() {
        return subtitleView.getText();
    }

    public void setSubtitleTextColor(int color) {
        subtitleView.setTextColor(color);
    }

    /** Shows the drawable as the row's icon; 0 hides the icon. */
    public void setIcon(int resId) {
        iconView.setImageResource(resId);
        iconView.setVisibility(resId == 0 ? GONE : VISIBLE);
    }
}
