package com.belrazo.meetsdk;

/**
 * Something that knows when it was created.
 */
public interface Timestamped {
    long getCreatedTime();
}
