package com.belrazo.binder.ui.widget;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.widget.TextView;

import java.util.Locale;

/**
 * Marks the search keyword in the texts of search results: each occurrence, in any case, gets the
 * highlight colour behind it and the highlight text colour.
 */
public class ThumbnailLoader {

    private int highlightColor;
    private int highlightTextColor;

    public ThumbnailLoader setHighlightColor(int color) {
        this.highlightColor = color;
        return this;
    }

    public ThumbnailLoader setHighlightTextColor(int color) {
        this.highlightTextColor = color;
        return this;
    }

    /** The text with every occurrence of the keyword marked; a null text becomes empty. */
    public Highlighted highlight(String text, String keyword) {
        SpannableString marked = new SpannableString(text == null ? "" : text);
        if (!TextUtils.isEmpty(keyword) && text != null) {
            String lower = text.toLowerCase(Locale.ROOT);
            String key = keyword.toLowerCase(Locale.ROOT);
            for (int at = lower.indexOf(key); at >= 0; at = lower.indexOf(key, at + key.length())) {
                marked.setSpan(new BackgroundColorSpan(highlightColor), at, at + key.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                marked.setSpan(new ForegroundColorSpan(highlightTextColor), at, at + key.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return new Highlighted(marked);
    }

    /** A marked text, ready to be shown. */
    public static final class Highlighted {
        private final CharSequence text;

        Highlighted(CharSequence text) {
            this.text = text;
        }

        public void applyTo(TextView view) {
            view.setText(text);
        }
    }
}
