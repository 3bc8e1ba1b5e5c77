package com.belrazo.mepsdk.widget;

import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.res.R;

/**
 * The bar over an archived chat that asks whether it is to be unarchived, with a deny and a
 * confirm button; the question names all members when the unarchive applies to them.
 */
public class MXBinderArchiveBanner extends LinearLayout {

    private final TextView messageView;
    private final Button denyButton;
    private final Button confirmButton;

    public MXBinderArchiveBanner(Context context) {
        this(context, null);
    }

    public MXBinderArchiveBanner(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        int padding = getResources().getDimensionPixelSize(R.dimen.chatui_banner_padding);
        setPadding(padding, padding, padding, padding);
        messageView = new TextView(context);
        addView(messageView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        denyButton = new Button(context);
        denyButton.setText(R.string.chatui_archive_deny);
        addView(denyButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        confirmButton = new Button(context);
        confirmButton.setText(R.string.chatui_archive_confirm);
        addView(confirmButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        setArchiveForAllMembers(false);
    }

    public void setArchiveForAllMembers(boolean allMembers) {
        messageView.setText(allMembers ? R.string.chatui_archive_all_members : R.string.chatui_archive_me);
    }

    /** The buttons call their listener with no dialog and the matching DialogInterface button. */
    public void setButtonListeners(DialogInterface.OnClickListener deny, DialogInterface.OnClickListener confirm) {
        denyButton.setOnClickListener(v -> {
            if (deny != null) {
                deny.onClick(null, DialogInterface.BUTTON_NEGATIVE);
            }
        });
        confirmButton.setOnClickListener(v -> {
            if (confirm != null) {
                confirm.onClick(null, DialogInterface.BUTTON_POSITIVE);
            }
        });
    }
}
