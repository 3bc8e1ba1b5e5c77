/*
 * A plain value holder for one swipe-menu item: callers set its look through the setters, and the
 * menu reads it back through the getters. Until set, the numbers read 0 and the label reads null.
 */
package app.swipemenu;

import android.content.Context;

import androidx.core.content.ContextCompat;

/**
 * One item of a row's swipe menu: its background colour, width in pixels, label, label size in sp
 * and label colour.
 */
public class SwipeMenuItem {
    private final Context context;
    private int backgroundColor;
    private int width;
    private String text;
    private int textSize;
    private int textColor;

    public SwipeMenuItem(Context context) {
        this.context = context;
    }

    /**
     * Resolves the resource to a colour int right away through the context, so getBackgroundColor
     * returns a colour rather than a resource id; setTextColor, by contrast, stores its argument
     * unchanged.
     */
    public void setBackgroundColorRes(int colorRes) {
        backgroundColor = ContextCompat.getColor(context, colorRes);
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setTextSize(int textSize) {
        this.textSize = textSize;
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public int getWidth() {
        return width;
    }

    public String getText() {
        return text;
    }

    public int getTextSize() {
        return textSize;
    }

    public int getTextColor() {
        return textColor;
    }
}
