package emoji;

/**
 * One emoji of the chat's emoji panel: the text it puts into the message.
 */
public class Emoji {

    private final String text;

    public Emoji(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
