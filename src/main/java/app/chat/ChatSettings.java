package app.chat;

/**
 * The text of a chat message on its way out, handed to the app's DataListener before the message
 * is sent.
 */
public class ChatSettings {

    private final String text;

    public ChatSettings(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
