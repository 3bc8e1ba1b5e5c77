package com.belrazo.binder.ui.chat;

import android.os.Bundle;

import app.conversation.ConversationSettingsFragment;

/**
 * The chat's settings, opened from the chat's banners with the chat's own arguments: the
 * conversation settings, which read the chat's binder under "user_binder" where the chat keeps it
 * under "UserBinderVO".
 */
public class AttachmentSettingsFragment extends ConversationSettingsFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Bundle args = getArguments();
        if (args != null && !args.containsKey("user_binder")) {
            args.putParcelable("user_binder", args.getParcelable("UserBinderVO"));
        }
        super.onCreate(savedInstanceState);
    }
}
