package com.belrazo.mepsdk.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.belrazo.binder.ui.widget.BadgeView;

/**
 * The unread count badge of list rows and tabs: a BadgeView, hidden at 0 and showing "99+" above
 * 99.
 */
public class ExUnreadBadgeTextView extends BadgeView {

    public ExUnreadBadgeTextView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public ExUnreadBadgeTextView(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
    }

    public void setUnreadCount(int count) {
        setBadgeCount(count);
    }
}
