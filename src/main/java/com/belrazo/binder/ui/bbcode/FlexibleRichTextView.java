/*
 * Turns BBCode markup into styled spans when text is set, and routes the view's clicks to one
 * listener. setText first swaps the chat's edit and quote marks, then hands plain text that
 * contains '[' to parse. parse walks the tag matches, keeps a stack of open tags and calls
 * applySpan when a closing tag meets its opener. Links become LinkSpan, which reports the clicked
 * item to the listener before opening the link, and only while links are clickable.
 */
package com.belrazo.binder.ui.bbcode;

import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.text.style.URLSpan;
import android.text.style.UnderlineSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatTextView;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import richtext.RichTextItem;

/**
 * A text view that shows BBCode text: [b], [i], [u], [s], [color=#rrggbb] and [url] / [url=link]
 * become styled spans; a tag it doesn't know stays as written. Clicks on the view, long clicks and
 * link clicks go to the OnViewClickListener.
 */
public class FlexibleRichTextView extends AppCompatTextView {

    /**
     * Hears the view's clicks. Every method has a default, so a listener writes only those it
     * needs; methods that stand for the same event hand on to each other.
     */
    public interface OnViewClickListener {

        /**
         * The view calls only onViewClick for a tap, which by default passes down through
         * onContentClick and onTextClick to onViewTap. Overriding any one of them receives the
         * tap, and overriding an earlier one stops it reaching the later ones.
         */
        default void onViewClick(View v) {
            onContentClick(v);
        }

        default void onContentClick(View v) {
            onTextClick(v);
        }

        default void onTextClick(View v) {
            onViewTap(v);
        }

        default void onViewTap(View v) {
        }

        /**
         * In performLongClick, a true result from this chain consumes the long click. The default
         * ends in onContentLongClick returning false, so normal long-click handling runs.
         */
        default boolean onViewLongClick(View v) {
            return onContentLongClick(v);
        }

        default boolean onContentLongClick(View v) {
            return false;
        }

        default void onImageClick(ImageView imageView) {
        }

        /**
         * Link clicks enter here from LinkSpan and pass through onItemClick and onRichItemClick to
         * onAttachmentClick, unless one of them is overridden.
         */
        default void onRichTextClick(RichTextItem item) {
            onItemClick(item);
        }

        default void onItemClick(RichTextItem item) {
            onRichItemClick(item);
        }

        default void onRichItemClick(RichTextItem item) {
            onAttachmentClick(item);
        }

        default void onAttachmentClick(RichTextItem item) {
        }

        default void onButtonClick(View v) {
            onActionClick(v);
        }

        default void onActionClick(View v) {
            onSecondaryClick(v);
        }

        default void onSecondaryClick(View v) {
        }

        default void onViewDetached(View v) {
        }
    }

    /**
     * Group 1 is the slash of a closing tag, empty for an opening one. Group 2 is the tag name in
     * any case, and group 3 is the optional value after '=', running up to the first ']'.
     */
    private static final Pattern TAG = Pattern.compile("\\[(/?)(b|i|u|s|color|url)(?:=([^\\]]*))?\\]", Pattern.CASE_INSENSITIVE);

    private OnViewClickListener onViewClickListener;
    private boolean linkClickable;
    private boolean imgClickable;
    private boolean needHighLightMentionMe;

    public FlexibleRichTextView(Context context) {
        this(context, null);
    }

    public FlexibleRichTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // setOnClickListener is not overridden here, so a caller who calls it replaces this
        // routing to onViewClick.
        super.setOnClickListener(v -> {
            if (onViewClickListener != null) {
                onViewClickListener.onViewClick(v);
            }
        });
    }

    public void setOnViewClickListener(OnViewClickListener listener) {
        this.onViewClickListener = listener;
    }

    public void setLinkClickable(boolean clickable) {
        this.linkClickable = clickable;
        // LinkMovementMethod is what delivers taps to the link spans; with null, links do not
        // react to taps.
        setMovementMethod(clickable ? LinkMovementMethod.getInstance() : null);
    }

    public void setImgClickable(boolean clickable) {
        this.imgClickable = clickable;
    }

    public void setNeedHighLightMentionMe(boolean highlight) {
        this.needHighLightMentionMe = highlight;
    }

    /** The width the text is laid out in; 0 leaves the view's own width. */
    public void setContentWidth(int width) {
        if (width > 0) {
            setMaxWidth(width);
        }
        requestLayout();
    }

    @Override
    public boolean performLongClick() {
        if (onViewClickListener != null && onViewClickListener.onViewLongClick(this)) {
            return true;
        }
        return super.performLongClick();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (onViewClickListener != null) {
            onViewClickListener.onViewDetached(this);
        }
    }

    /** The marks the chat puts into a text: after an edited note, before a quoted one. */
    private static final String EDIT_TAG = "~!@#_EDIT_TAG_~!@#";
    private static final String QUOTE_TAG = "~!@#_QUOTE_TAG_~!@#";

    @Override
    public void setText(CharSequence text, BufferType type) {
        // Only plain, unstyled text is checked for the chat marks: the quote mark is removed, and
        // the edit mark becomes a space plus the edited label.
        if (text != null && !(text instanceof Spanned) && text.toString().contains("~!@#_")) {
            text = text.toString().replace(QUOTE_TAG, "")
                    .replace(EDIT_TAG, " " + getContext().getString(app.res.R.string.message_edited_mark));
        }
        // Text that is already styled, or that has no '[', is shown as given and skips the regex
        // walk.
        if (text == null || text instanceof Spanned || text.toString().indexOf('[') < 0) {
            super.setText(text, type);
            return;
        }
        super.setText(parse(text.toString()), BufferType.SPANNABLE);
    }

    private CharSequence parse(String source) {
        SpannableStringBuilder out = new SpannableStringBuilder();
        Deque<Object[]> open = new ArrayDeque<>();
        Matcher m = TAG.matcher(source);
        int last = 0;
        // For "[b]hi[/b]", the opener at 0–3 pushes {b, null, 0}. The closer at 5–9 first appends
        // "hi", so out has length 2, and applySpan makes characters 0–2 bold. Tag text itself is
        // never copied to out.
        while (m.find()) {
            out.append(source, last, m.start());
            last = m.end();
            String name = m.group(2).toLowerCase();
            if (m.group(1).isEmpty()) {
                open.push(new Object[]{name, m.group(3), out.length()});
                continue;
            }
            Object[] start = findOpen(open, name);
            // A closing tag with no matching opener is copied through unchanged. An opener that is
            // never closed leaves its content unstyled.
            if (start == null) {
                out.append(m.group());
                continue;
            }
            applySpan(out, name, (String) start[1], (Integer) start[2], out.length());
        }
        out.append(source, last, source.length());
        return out;
    }

    /**
     * The deque iterates from the most recently pushed entry, so a closer pairs with the innermost
     * open tag of its own name. Other open tags stay in place, so overlapping tags like
     * [b][i]x[/b][/i] still style both.
     */
    private static Object[] findOpen(Deque<Object[]> open, String name) {
        for (Object[] entry : open) {
            if (name.equals(entry[0])) {
                open.remove(entry);
                return entry;
            }
        }
        return null;
    }

    private void applySpan(SpannableStringBuilder out, String name, String arg, int start, int end) {
        // An empty pair such as [b][/b] adds no span.
        if (start >= end) {
            return;
        }
        Object span = null;
        switch (name) {
            case "b":
                span = new StyleSpan(Typeface.BOLD);
                break;
            case "i":
                span = new StyleSpan(Typeface.ITALIC);
                break;
            case "u":
                span = new UnderlineSpan();
                break;
            case "s":
                span = new StrikethroughSpan();
                break;
            case "color":
                try {
                    // A missing or unparsable colour value throws, is caught here, and leaves the
                    // text without a colour.
                    span = new ForegroundColorSpan(android.graphics.Color.parseColor(arg));
                } catch (IllegalArgumentException | NullPointerException e) {
                    span = null;
                }
                break;
            case "url":
                // With no value, as in [url]text[/url], the enclosed text is also the link target.
                String link = TextUtils.isEmpty(arg) ? out.subSequence(start, end).toString() : arg;
                span = new LinkSpan(new RichTextItem(name, link, out.subSequence(start, end).toString()));
                break;
            default:
                break;
        }
        if (span != null) {
            out.setSpan(span, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    private class LinkSpan extends URLSpan {

        private final RichTextItem item;

        LinkSpan(RichTextItem item) {
            super(item.getValue());
            this.item = item;
        }

        @Override
        public void onClick(View widget) {
            // Clicks are dropped while links are not clickable, even if a movement method was set
            // some other way.
            if (!linkClickable) {
                return;
            }
            if (onViewClickListener != null) {
                onViewClickListener.onRichTextClick(item);
            }
            // The listener hears the click first, and URLSpan's own handling then opens the link.
            super.onClick(widget);
        }
    }
}
