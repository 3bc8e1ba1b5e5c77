package loader;

import java.io.InputStream;

/**
 * Opens a named resource as a stream; the stream is null when there is no such resource.
 */
public interface ResourceOpener {
    InputStream openResource(String name);
}
