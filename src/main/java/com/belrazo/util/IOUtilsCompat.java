package com.belrazo.util;

import java.io.Closeable;
import java.io.IOException;

/**
 * Stream helpers over java.io.
 */
public final class IOUtilsCompat {

    private IOUtilsCompat() {
    }

    /** Closes the stream if there is one; an error on closing is dropped. */
    public static void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException e) {
            // nothing to do: the stream is being given up
        }
    }
}
