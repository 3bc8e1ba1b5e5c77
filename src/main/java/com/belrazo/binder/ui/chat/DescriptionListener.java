package com.belrazo.binder.ui.chat;

/**
 * Hears the text that the description editor (DescriptionEditDialogFragment) saves.
 */
public interface DescriptionListener {
    void onDescriptionChanged(String description);
}
