package app.controller;

/**
 * The helper slot of a chat controller that stores nothing (see ChatController.setUnusedHelper).
 */
public interface UnusedHelper {
}
