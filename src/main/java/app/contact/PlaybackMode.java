/*
 * Four plain constants with no fields or behavior of their own.
 */
package app.contact;

public enum PlaybackMode {
        NORMAL,
        DOWNLOAD,
        PLAYING,
        RECORDING
    }
