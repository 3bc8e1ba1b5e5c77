package com.belrazo.binder.ui.widget;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.widget.TextView;

import java.util.Locale;

/**
 * Shows a list row's text with the parts that match the search text marked: in the colour given,
 * and in the size given (in sp) when that is above 0. Matching ignores case.
 */
public class AvatarLoader {

    private int size;
    private int color;

    public AvatarLoader setSize(int size) {
        this.size = size;
        return this;
    }

    public AvatarLoader setColor(int color) {
        this.color = color;
        return this;
    }

    /** The text with its first match of the query marked. */
    public Target loadText(String text, String query) {
        return loadHighlighted(text, query, false);
    }

    /** The text with the matches of the query marked: every one when allMatches is set, else the first. */
    public Target loadHighlighted(String text, String query, boolean allMatches) {
        String value = text == null ? "" : text;
        SpannableString spannable = new SpannableString(value);
        if (!TextUtils.isEmpty(query)) {
            String lowerText = value.toLowerCase(Locale.getDefault());
            String lowerQuery = query.toLowerCase(Locale.getDefault());
            int start = lowerText.indexOf(lowerQuery);
            while (start >= 0) {
                int end = start + lowerQuery.length();
                spannable.setSpan(new ForegroundColorSpan(color), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                if (size > 0) {
                    spannable.setSpan(new AbsoluteSizeSpan(size, true), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                if (!allMatches) {
                    break;
                }
                start = lowerText.indexOf(lowerQuery, end);
            }
        }
        return new Target(spannable);
    }

    /** The marked text, ready to be shown. */
    public static final class Target {
        private final CharSequence text;

        Target(CharSequence text) {
            this.text = text;
        }

        public void into(TextView view) {
            view.setText(text);
        }
    }
}
