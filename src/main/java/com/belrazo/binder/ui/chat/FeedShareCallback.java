/*
 * Shows a short "operation not allowed" toast on the chat screen when ShareUtils reports that
 * sharing a feed was refused.
 */
package com.belrazo.binder.ui.chat;

import android.content.Context;

import app.res.R;
import com.belrazo.binder.ui.util.UiUtils;
import util.ShareUtils;

/** Tells the chat screen that sharing a feed was refused. */
final class FeedShareCallback implements ShareUtils.Callback {

    private final ChatFragment fragment;

    FeedShareCallback(ChatFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onShareRefused() {
        Context context = fragment.getContext();
        // Without a context the refusal is dropped silently. No toast is shown or queued for
        // later.
        if (context != null) {
            UiUtils.showShortToastRes(context, R.string.operation_not_allowed);
        }
    }
}
