package com.belrazo.binder.ui.chat;

/**
 * The chat feed helper: its callback is the chat screen.
 */
public final class ChatFeedHelper {

    private ChatFeedHelper() {
    }

    public interface Callback {
    }
}
