package com.belrazo.binder.ui.widget;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * One line with a sender's name followed, after a gap, by a time, each in its own colour (0 keeps
 * the view's text colour).
 */
public class NameAndTimeTextView extends AppCompatTextView {

    private String name = "";
    private String time = "";
    private int nameTextColor;
    private int timeTextColor;

    public NameAndTimeTextView(Context context) {
        this(context, null);
    }

    public NameAndTimeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSingleLine(true);
        setEllipsize(TextUtils.TruncateAt.END);
    }

    public void setNameAndTime(String name, String time) {
        this.name = name == null ? "" : name;
        this.time = time == null ? "" : time;
        render();
    }

    public void setNameTextColor(int color) {
        this.nameTextColor = color;
        render();
    }

    public void setTimeTextColor(int color) {
        this.timeTextColor = color;
        render();
    }

    /** The width the whole text takes, padding included, whatever the view's own width is. */
    public int getRealWidth() {
        CharSequence text = getText();
        return (int) Math.ceil(getPaint().measureText(text, 0, text.length()))
                + getCompoundPaddingLeft() + getCompoundPaddingRight();
    }

    private void render() {
        SpannableStringBuilder builder = new SpannableStringBuilder(name);
        if (nameTextColor != 0 && name.length() > 0) {
            builder.setSpan(new ForegroundColorSpan(nameTextColor), 0, name.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        // A gap between the two, unless the caller's time brings its own (the chat's " - ").
        if (name.length() > 0 && time.length() > 0 && !time.startsWith(" ")) {
            builder.append("  ");
        }
        int start = builder.length();
        builder.append(time);
        if (timeTextColor != 0 && time.length() > 0) {
            builder.setSpan(new ForegroundColorSpan(timeTextColor), start, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        setText(builder);
    }
}
