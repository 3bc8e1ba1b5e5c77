package app.model2;

/**
 * A binder held inside another binder; BinderTodoListInteractor accepts it but warns that it has
 * no offline support.
 */
public class InnerBinder extends Board {
}
