/*
 * Stand-in for the co-browsing engine's provider: no engine here, so only the reasons a co-browse
 * may fail are held, for the meet's error codes.
 */
package com.belrazo.mxcb;

public final class CBProvider {

    /** Why the co-browse failed. */
    public enum CBErrorCode {
        START_CB_DENIED
    }

    private CBProvider() {
    }
}
