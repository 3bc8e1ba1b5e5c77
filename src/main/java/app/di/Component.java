package app.di;

/**
 * A part of the app's object graph, handed out by a ComponentProvider for a requested type.
 */
public interface Component {
}
