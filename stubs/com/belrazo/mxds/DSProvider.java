/*
 * Stand-in for the meeting engine's desktop (screen) share: no engine here, so only the reasons it
 * may fail are held, for the meet's error codes.
 */
package com.belrazo.mxds;

public final class DSProvider {

    /** Why the screen share failed. */
    public enum DSErrorCode {
        INVALID_PARAM,
        INTERNAL_SERVER,
        START_DS_DENIED,
        STOP_DS_DENIED,
        INVALID_DSID,
        TIMEOUT_JOINSERVER,
        NETWORK_PROXY_FAILED,
        NETWORK_PROXY_PASSWD
    }

    private DSProvider() {
    }
}
