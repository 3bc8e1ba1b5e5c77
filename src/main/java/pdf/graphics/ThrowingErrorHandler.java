/*
 * ErrorHandler that rethrows every exception it receives, unchanged.
 */
package pdf.graphics;

public class ThrowingErrorHandler implements ErrorHandler {
    @Override
    public void handle(ContentParseException e) throws ContentParseException {
        throw e;
    }
}
