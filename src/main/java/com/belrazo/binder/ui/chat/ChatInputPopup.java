package com.belrazo.binder.ui.chat;

import android.view.View;

/**
 * The popup over the chat input. Its listener hears the command of a picked item with the view
 * it was picked on. The chat keeps a field of this type that nothing creates yet, so it holds no
 * window to dismiss.
 */
public class ChatInputPopup {

    public interface Listener {
        void onItemMenuAction(View view, int cmd);
    }

    /** The view the popup is anchored to. */
    public View anchor;

    public void dismiss() {
    }
}
