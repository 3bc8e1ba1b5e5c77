package launch;

/**
 * Whether the link of the current launch has already been handed to the host app, shared by the
 * activities that receive it.
 */
public final class HandlerState {

    private static final HandlerState INSTANCE = new HandlerState();

    private volatile boolean handled;

    private HandlerState() {
    }

    public static HandlerState getInstance() {
        return INSTANCE;
    }

    public boolean isHandled() {
        return handled;
    }
}
