/*
 * Count badge that shows a number capped at "99+" in bold 11 sp text on a rounded background.
 * While hideOnNull is set, it hides itself when its text is empty or "0". Height and minimum width
 * are at least 19 dp. The corner radius comes from the cornerRadius attribute or defaults to half
 * the height, which gives a pill shape. Because setText is overridden, every text change,
 * including setBadgeCount, updates visibility.
 */
package com.belrazo.binder.ui.widget;

import app.res.R;

import com.google.android.material.color.MaterialColors;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;

public class BadgeView extends AppCompatTextView {

    private boolean hideOnNull = true;
    private float cornerRadius = -1;
    private int badgeCount;

    public BadgeView(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, android.R.attr.textViewStyle);
    }

    public BadgeView(Context context, AttributeSet attributeSet, int paramInt) {
        super(context, attributeSet, paramInt);
        readAttributes(attributeSet);
        initView();
    }

    private int dpToPx(float paramFloat) {
        float f = getContext().getResources().getDisplayMetrics().density;

        // Rounds to the nearest pixel; at density 2.625, 11 dp gives (int)(0.5 + 28.875) = 29.
        return (int) (0.5f + f * paramFloat);
    }


    private void initView() {
        setTextColor(MaterialColors.getColor(this, R.attr.badgeTextColor));
        setTypeface(Typeface.DEFAULT_BOLD);
        setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);
        setGravity(Gravity.CENTER);
        setHideOnNull(true);
        setBadgeCount(0);

        // For example, at density 2 the sum is 22 + 12 = 34 px, below the 38 px of 19 dp, so
        // height and minimum width become 38.
        int i = dpToPx(11.0f) + dpToPx(6.0f);
        if (i < dpToPx(19.0f)) {
            i = dpToPx(19.0f);
        }
        setPadding(dpToPx(2.0f), 0, dpToPx(2.0f), 0);
        setHeight(i);
        setMinWidth(i);
        // -1 means no cornerRadius attribute was given; the default radius is then half the
        // height.
        // setBadgeBackground takes the radius in dp, so pixel values are converted first.
        float density = getContext().getResources().getDisplayMetrics().density;
        if (cornerRadius != -1) {
            setBadgeBackground(cornerRadius / density, ContextCompat.getColor(getContext(), R.color.badge_background));
        } else {
            // At density 2 with height 38, this gives 38 / 2 / 2 = 9.5 dp, which
            // setBadgeBackground turns back into 19 px.
            setBadgeBackground((1.0F * i) / 2.0F / density, ContextCompat.getColor(getContext(), R.color.badge_background));
        }
    }


    private void updateText(int count, int maxCount) {
        this.badgeCount = count;
        // With maxCount 99, a count of 150 shows "99+" and 99 shows "99"; badgeCount always keeps
        // the real count.
        if (count > maxCount) {
            setText(String.format("%s+", maxCount));
        } else {
            setText(String.valueOf(count));
        }
    }

    public Integer getBadgeCount() {
        return badgeCount;
    }

    protected void readAttributes(AttributeSet attributeSet) {
        if (attributeSet != null) {
            TypedArray typedArray = getContext().obtainStyledAttributes(attributeSet, R.styleable.BadgeView);
            cornerRadius = typedArray.getDimension(R.styleable.BadgeView_cornerRadius, -1.0F);
            typedArray.recycle();
        }
    }

    public boolean isHideOnNull() {
        return hideOnNull;
    }

    public void setBadgeBackground(float cornerRadius, int badgeColor) {
        float cornerRadiusRealPx = dpToPx(cornerRadius);
        // The eight values are x and y radii for the four outer corners, all equal; with no inset
        // the shape is filled solid.
        float[] roundRectInnerRadii = new float[]{cornerRadiusRealPx, cornerRadiusRealPx, cornerRadiusRealPx, cornerRadiusRealPx
                , cornerRadiusRealPx, cornerRadiusRealPx, cornerRadiusRealPx, cornerRadiusRealPx};
        RoundRectShape localRoundRectShape =
                new RoundRectShape(roundRectInnerRadii, null, null);
        ShapeDrawable localShapeDrawable = new ShapeDrawable(localRoundRectShape);
        localShapeDrawable.getPaint().setColor(badgeColor);
        super.setBackgroundDrawable(localShapeDrawable);
    }

    public void setBadgeCount(int paramInt) {
        updateText(paramInt, 99);
    }

    public void setHideOnNull(boolean paramBoolean) {
        hideOnNull = paramBoolean;
        // Re-applies the current text so that visibility reflects the new setting at once.
        setText(getText());
    }

    @Override
    public void setText(CharSequence paramCharSequence, TextView.BufferType paramBufferType) {
        // equalsIgnoreCase("0") matches only the exact text "0"; "00" or " 0" stays visible.
        if ((isHideOnNull()) && ((TextUtils.isEmpty(paramCharSequence)) || (paramCharSequence.toString().equalsIgnoreCase("0")))) {
            setVisibility(View.GONE);
        } else {
            setVisibility(View.VISIBLE);
        }
        super.setText(paramCharSequence, paramBufferType);
    }
}
