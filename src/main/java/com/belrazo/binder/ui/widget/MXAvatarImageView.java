package com.belrazo.binder.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import java.io.File;

import app.res.R;

/**
 * A round avatar: the picture at a path, or else the person's initials over a background, the
 * default avatar until a caller sets its own.
 */
public class MXAvatarImageView extends AppCompatImageView {

    private final Paint initialsPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private String initials;
    private Drawable placeholder;
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint badgePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float borderWidth;
    private boolean verified;
    private boolean presenceShown;

    public MXAvatarImageView(Context context) {
        this(context, null);
    }

    public MXAvatarImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialsPaint.setColor(Color.WHITE);
        initialsPaint.setTextAlign(Paint.Align.CENTER);
        placeholder = ContextCompat.getDrawable(context, R.drawable.defaultAvatar);
    }

    /** Shows the picture at the path, or the initials when there is none. */
    public void setImagePath(String path, String initials) {
        Bitmap bitmap = TextUtils.isEmpty(path) || !new File(path).exists() ? null : BitmapFactory.decodeFile(path);
        if (bitmap != null) {
            RoundedBitmapDrawable drawable = RoundedBitmapDrawableFactory.create(getResources(), bitmap);
            drawable.setCircular(true);
            this.initials = null;
            setImageDrawable(drawable);
        } else {
            this.initials = initials;
            setImageDrawable(placeholder);
            invalidate();
        }
    }

    /** Shows the picture in the encoded image data, or the initials when there is none. */
    public void setAvatarData(byte[] data, String initials) {
        Bitmap bitmap = data == null || data.length == 0 ? null : BitmapFactory.decodeByteArray(data, 0, data.length);
        if (bitmap != null) {
            RoundedBitmapDrawable drawable = RoundedBitmapDrawableFactory.create(getResources(), bitmap);
            drawable.setCircular(true);
            this.initials = null;
            setImageDrawable(drawable);
        } else {
            this.initials = initials;
            setImageDrawable(placeholder);
            invalidate();
        }
    }

    /** Names the person for accessibility and shows the initials until a picture is set. */
    public void setName(String name, String initials) {
        setContentDescription(name);
        this.initials = initials;
        setImageDrawable(placeholder);
        invalidate();
    }

    /** Shows a fixed picture in place of a person's. */
    public void setAvatarPictureResource(int resId) {
        this.initials = null;
        setImageResource(resId);
    }

    /** Draws a ring of the width (in dp) and colour round the avatar; a width of 0 draws none. */
    public void setBorder(int widthDp, int color) {
        borderWidth = widthDp * getResources().getDisplayMetrics().density;
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(borderWidth);
        borderPaint.setColor(color);
        invalidate();
    }

    /** Marks the person as verified with a small badge at the lower right. */
    public void setVerified(boolean verified) {
        this.verified = verified;
        invalidate();
    }

    /** Shows or hides the person's presence as a small dot at the upper right. */
    public void showPresence(boolean show) {
        this.presenceShown = show;
        invalidate();
    }

    public void loadAvatar(String path, String initials) {
        setImagePath(path, initials);
    }

    /** Shows the initials over the background until a picture is set. */
    public void setPlaceholder(Drawable background, String initials) {
        this.placeholder = background;
        this.initials = initials;
        setImageDrawable(background);
        invalidate();
    }

    public void setInitialsTextColor(int color) {
        initialsPaint.setColor(color);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!TextUtils.isEmpty(initials)) {
            initialsPaint.setTextSize(getHeight() * 0.4f);
            float y = getHeight() / 2f - (initialsPaint.descent() + initialsPaint.ascent()) / 2;
            canvas.drawText(initials, getWidth() / 2f, y, initialsPaint);
        }
        float radius = Math.min(getWidth(), getHeight()) / 2f;
        if (borderWidth > 0) {
            canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius - borderWidth / 2f, borderPaint);
        }
        if (verified) {
            float badge = radius * 0.3f;
            badgePaint.setColor(Color.rgb(0x2E, 0x9E, 0x4F));
            canvas.drawCircle(getWidth() - badge, getHeight() - badge, badge, badgePaint);
        }
        if (presenceShown) {
            float dot = radius * 0.25f;
            badgePaint.setColor(Color.rgb(0x43, 0xA0, 0x47));
            canvas.drawCircle(getWidth() - dot, dot, dot, badgePaint);
        }
    }

    private float ringWidth;

    /** The ring's width in dp, in the ring's colour; drawn while the avatar is bordered. */
    public void setBorderWidth(int widthDp) {
        setBorder(widthDp, borderPaint.getColor());
        ringWidth = borderWidth;
    }

    /** Whether the ring of setBorderWidth is drawn. */
    public void setBordered(boolean bordered) {
        borderWidth = bordered ? ringWidth : 0;
        invalidate();
    }

    /** The same as setImagePath. */
    public void setAvatar(String path, String initials) {
        setImagePath(path, initials);
    }
}
