package com.belrazo.binder.ui.chat;

/**
 * Hears the text that the description editor (DescriptionEditDialogFragment) saves.
 */
public interface DescriptionListener {
    void onDescriptionChanged(String description);

    void emailToBinder();

    void linkBotAccount(app.model2.Feed feed);

    void sendBotPostback(app.model2.Feed feed, String label, String value, String iconUrl, String image);
}
