package chatmodel;

/**
 * The playback state of an audio row in the chat list.
 */
public enum PlayState {
    PLAYING
}
