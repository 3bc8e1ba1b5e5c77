package editor;

/**
 * The style of a text annotation, edited through the text style view: colours, size, font and
 * weight.
 */
public class TextTagData {
    public int fontColor;
    public int strokeColor;
    public float fontSize;
    public String fontName;
    public boolean bold;
    public boolean italic;
}
