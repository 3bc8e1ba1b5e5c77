package richtext;

/**
 * One tagged part of a rich text (a link, a mention, an image): its tag, its value (the link,
 * the user id, the image's address) and the text it shows.
 */
public class RichTextItem {

    private final String tag;
    private final String value;
    private final String text;

    public RichTextItem(String tag, String value, String text) {
        this.tag = tag;
        this.value = value;
        this.text = text;
    }

    public String getTag() {
        return tag;
    }

    public String getValue() {
        return value;
    }

    public String getText() {
        return text;
    }
}
