package app.entity;

/**
 * The chat information that a chat controller's chat-info stream carries.
 */
public interface ChatInfo {
}
