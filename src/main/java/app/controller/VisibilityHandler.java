package app.controller;

/**
 * Tells a chat controller whether the chat may be shown (joined) now.
 */
public interface VisibilityHandler {
    boolean isVisible();
}
