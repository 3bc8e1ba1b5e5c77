package controller;

/**
 * Marks a controller that a screen is handed: it carries the screen's callbacks and settings.
 */
public interface ChatControllerContract {
}
