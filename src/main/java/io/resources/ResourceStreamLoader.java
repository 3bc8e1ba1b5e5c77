/*
 * Opens a named resource through this class's loader, logging a warning and returning null when
 * nothing is found.
 */
package io.resources;

import loader.ResourceOpener;

import java.io.InputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class ResourceStreamLoader implements ResourceOpener {

    private static final Logger LOGGER = Logger.getLogger(ResourceStreamLoader.class.getName());

    @Override
    public InputStream openResource(String name) {
        // A name without a leading slash resolves relative to this class's package; a name with
        // one resolves from the root.
        InputStream ins = ResourceStreamLoader.class.getResourceAsStream(name);
        if (ins == null) {
            LOGGER.log(Level.WARNING, String.format("File %s not found", name));
        }
        return ins;
    }
}
