/*
 * Gives a ViewModelProvider one ChatViewModel that was built beforehand, because ChatViewModel's
 * only constructor is private.
 */
package com.belrazo.binder.ui.chat;

import androidx.annotation.NonNull;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

/** Hands a ViewModelProvider the chat view model made by ChatViewModel.forBinder. */
public class ChatViewModelFactory implements ViewModelProvider.Factory {

    private final ChatViewModel model;

    public ChatViewModelFactory(ChatViewModel model) {
        this.model = model;
    }

    @NonNull
    @Override
    @SuppressWarnings("unchecked")
    public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
        // isAssignableFrom also accepts a request for any supertype, such as ViewModel itself.
        if (modelClass.isAssignableFrom(ChatViewModel.class)) {
            // Every call returns this same stored object, never a new one.
            return (T) model;
        }
        throw new IllegalArgumentException("Unknown ViewModel class: " + modelClass.getName());
    }
}
