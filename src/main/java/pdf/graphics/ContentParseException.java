/*
 * Unchecked parse error that records a line and column, or keeps a cause in its own field instead
 * of passing it to RuntimeException.
 */
package pdf.graphics;

public class ContentParseException extends RuntimeException {
    protected int column;
    protected Exception cause = null;
    protected int line;

    public ContentParseException(String msg, int line, int column) {
        super(msg);
        this.line = line;
        this.column = column;
    }

    @Override
    public String getMessage() {
        String msg = super.getMessage();
        // With a null own message the cause's message is used.
        if (msg != null || this.cause == null) {
            return msg;
        }
        return this.cause.getMessage();
    }

    public ContentParseException(String message, Exception cause) {
        super(message);
        this.cause = cause;
    }
}
