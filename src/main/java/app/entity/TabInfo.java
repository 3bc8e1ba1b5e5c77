package app.entity;

/**
 * The tab that a chat controller's tab stream carries.
 */
public interface TabInfo {
}
