package document;

/**
 * The document that the page editor has open: its type (100 is a document to sign) and whether
 * the current user may sign it. The editor keeps it in AppContext's current document.
 */
public class SvgDocument {
    private final int type;
    private final boolean signable;

    public SvgDocument(int type, boolean signable) {
        this.type = type;
        this.signable = signable;
    }

    public int getType() {
        return type;
    }

    public boolean isSignable() {
        return signable;
    }
}
