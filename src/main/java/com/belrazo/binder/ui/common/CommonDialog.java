package com.belrazo.binder.ui.common;

import android.content.Context;

/**
 * An alert kept as a dialog fragment, answering the screen that asked for it: an
 * AlertDialogFragment, built by its own Builder.
 */
public class CommonDialog extends AlertDialogFragment {

    public static class Builder extends AlertDialogFragment.Builder {

        public Builder(Context context) {
            super(context);
        }

        /** The screen that answers the alert. */
        public Builder setCallback(Object callback) {
            setListener(callback);
            return this;
        }

        @Override
        protected AlertDialogFragment newFragment() {
            return new CommonDialog();
        }

        @Override
        public CommonDialog build() {
            return (CommonDialog) super.build();
        }
    }
}
