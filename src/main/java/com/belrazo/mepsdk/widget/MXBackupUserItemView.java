/*
 * Builds a horizontal row in code: a 32 dp square avatar, a name that takes the leftover width,
 * and an add button that stays hidden until a click listener is given. setUser fills the name and
 * the avatar's initials from the user, passing no image path, and setAddButtonOnClickListener both
 * wires the button and decides whether it shows.
 */
package com.belrazo.mepsdk.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belrazo.binder.ui.widget.MXAvatarImageView;

import app.media2.DisplayNames;
import app.model2.User;
import app.res.R;

/**
 * A row for a backup user: the avatar and name, and an add button that shows once a listener is
 * set for it.
 */
public class MXBackupUserItemView extends LinearLayout {

    private final MXAvatarImageView avatarView;
    private final TextView nameView;
    private final Button addButton;

    public MXBackupUserItemView(Context context) {
        this(context, null);
    }

    public MXBackupUserItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        // 32 dp in pixels, used for both sides of the avatar; at density 3.0 this is 96 px.
        int size = (int) (32 * getResources().getDisplayMetrics().density);
        avatarView = new MXAvatarImageView(context);
        nameView = new TextView(context);
        addButton = new Button(context);
        addButton.setText(R.string.add);
        // Hidden from the start, so a row with no add listener shows only avatar and name.
        addButton.setVisibility(GONE);
        addView(avatarView, new LayoutParams(size, size));
        // Zero width with weight 1 lets the name fill the space between the avatar and the button.
        addView(nameView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        addView(addButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    /** Shows the user; the row is drawn the same whichever the flag. */
    public void setUser(User user, boolean flag) {
        nameView.setText(DisplayNames.userFullName(user));
        // No image path is passed, only the initials derived from the user.
        avatarView.setImagePath(null, DisplayNames.initialsOfUser(user));
    }

    public void setAddButtonOnClickListener(View.OnClickListener listener) {
        addButton.setOnClickListener(listener);
        // Passing null clears the listener and hides the button again.
        addButton.setVisibility(listener != null ? VISIBLE : GONE);
    }
}
