package pdf.graphics;

import java.io.Reader;

/**
 * Base of the content-stream parsers: the reader they read characters from, the current character
 * (-1 at the end), and the report of an unexpected character to the error handler, which rethrows
 * it by default.
 */
public abstract class BaseParser {
    protected Reader reader;
    protected int currentChar;
    protected ErrorHandler errorHandler = new ThrowingErrorHandler();

    protected void unexpectedChar(int c) throws ContentParseException {
        errorHandler.handle(new ContentParseException("character '" + (char) c + "' unexpected", 0, 0));
    }
}
