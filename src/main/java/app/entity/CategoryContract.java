package app.entity;

/**
 * A chat's category as the chat list shows it.
 */
public interface CategoryContract {
}
