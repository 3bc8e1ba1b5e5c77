package app.net.html;

import java.io.IOException;

/**
 * Helps us get a checked exception from WrappedIOException.
 */
public class WrappedIOException extends RuntimeException {
    public WrappedIOException(IOException cause) {
        super(cause);
    }

    /**
     * The cast holds because the only constructor takes an IOException cause.
     */
    public IOException getIOException() {
        return (IOException)getCause();
    }
}
