package target;

/** A link the chat asks its host to open: where it came from and the name it shows. */
public class LinkTarget {
    public final String from;
    public final String name;

    public LinkTarget(String from, String name) {
        this.from = from;
        this.name = name;
    }
}
