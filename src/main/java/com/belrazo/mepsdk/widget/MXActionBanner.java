package com.belrazo.mepsdk.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.res.R;

/**
 * The bar over a chat that counts the open action items; a click on the bar opens them and the
 * close button hides the bar.
 */
public class MXActionBanner extends LinearLayout {

    private final TextView messageView;
    private final ImageButton closeButton;

    public MXActionBanner(Context context) {
        this(context, null);
    }

    public MXActionBanner(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        int padding = getResources().getDimensionPixelSize(R.dimen.chatui_banner_padding);
        setPadding(padding, padding, padding, padding);
        messageView = new TextView(context);
        addView(messageView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        closeButton = new ImageButton(context);
        closeButton.setImageResource(R.drawable.chatui_banner_close);
        closeButton.setContentDescription(getResources().getString(R.string.chatui_banner_close));
        addView(closeButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    /** The bar shows the count of the open action items, and only while there are some. */
    public void setActionItemsNum(int count) {
        messageView.setText(getResources().getQuantityString(R.plurals.chatui_action_items, count, count));
        setVisibility(count > 0 ? VISIBLE : GONE);
    }

    /** The close button hides the bar, then tells the listener. */
    public void setCloseListener(OnClickListener listener) {
        closeButton.setOnClickListener(v -> {
            setVisibility(GONE);
            if (listener != null) {
                listener.onClick(v);
            }
        });
    }
}
