/*
 * Declares a lookup that returns a Component for a given class type.
 */
package app.di;

public interface ComponentProvider {

    Component getComponent(Class<?> type);
}
