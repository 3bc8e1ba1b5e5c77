package message;

/** A plain text message for a chat, with the privacy it is posted under. */
public class TextMessage {
    private final String text;
    private final String privacy;

    public TextMessage(String text, String privacy) {
        this.text = text;
        this.privacy = privacy;
    }

    public String getText() {
        return text;
    }

    public String getPrivacy() {
        return privacy;
    }
}
