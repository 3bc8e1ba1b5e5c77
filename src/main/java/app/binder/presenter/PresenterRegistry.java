package app.binder.presenter;

/**
 * The presenter of the binder screen in front, which hears the open binder's events
 * (BinderPresenterRegistry hands them on).
 */
public final class PresenterRegistry {

    private static volatile AccountEvent current;

    private PresenterRegistry() {
    }

    public static void register(AccountEvent presenter) {
        current = presenter;
    }

    static AccountEvent get() {
        return current;
    }
}
