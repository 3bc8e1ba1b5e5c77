/*
 * Shows a short "operation not allowed" toast on the chat screen when ShareUtils reports that
 * sharing a file was refused.
 */
package com.belrazo.binder.ui.chat;

import android.content.Context;

import app.res.R;
import com.belrazo.binder.ui.util.UiUtils;
import util.ShareUtils;

/** Tells the chat screen that sharing a file was refused. */
final class FileShareCallback implements ShareUtils.Callback {

    private final ChatFragment fragment;

    FileShareCallback(ChatFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onShareRefused() {
        Context context = fragment.getContext();
        // With a null context nothing is shown, and the refusal is lost.
        if (context != null) {
            UiUtils.showShortToastRes(context, R.string.operation_not_allowed);
        }
    }
}
