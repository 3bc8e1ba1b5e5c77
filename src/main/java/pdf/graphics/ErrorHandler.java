/*
 * Callback for parse errors; implementations decide whether to rethrow.
 */
package pdf.graphics;

public interface ErrorHandler {
    void handle(ContentParseException exception) throws ContentParseException;
}
