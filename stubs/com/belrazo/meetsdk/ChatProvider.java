package com.belrazo.meetsdk;

import java.util.List;

/**
 * Stand-in for the meeting engine's in-meet chat (the engine can't be had here): the messages of
 * the running meet's chat, and sending a text or a file to it.
 */
public abstract class ChatProvider {

    public abstract List<ChatMessage> getMessages();

    /** Sends the text to everyone, or to the one participant named by to. */
    public abstract void sendText(String text, String to, MeetCallback<Void> callback);

    /** Sends the file (as the app describes it) to everyone. */
    public abstract void sendFile(Object file, MeetCallback<Void> callback);
}
