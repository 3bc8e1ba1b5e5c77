package com.belrazo.binder.ui.chat;

/** Hears each change of the chat's input text. */
public interface InputTextListener {
    void onInputTextChanged(String text);
}
