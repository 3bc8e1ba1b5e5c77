package com.belrazo.binder.ui.chat;

/** Takes an object (by id) that was picked from the chat. */
public interface ChatActionHandler {
    void onObjectSelected(String objectId);
}
