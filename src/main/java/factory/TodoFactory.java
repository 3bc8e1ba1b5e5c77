package factory;

import app.model2.Todo;

/**
 * Makes the entity for a to-do of a binder from its "todo_type" property.
 */
public final class TodoFactory {
    private TodoFactory() {
    }

    /**
     * Every to-do type is held by Todo, so each type gives a new, empty Todo.
     */
    public static Todo create(String todoType) {
        return new Todo();
    }
}
