package actions;

/**
 * Holds the one action that the page view's action button runs: performAction runs it once and
 * clears it, and reset drops it unrun (the pager resets it when an action ends unhandled).
 */
public final class ActionHandler {
    private static final ActionHandler INSTANCE = new ActionHandler();

    private Runnable pendingAction;

    private ActionHandler() {
    }

    public static ActionHandler getInstance() {
        return INSTANCE;
    }

    public static void reset() {
        INSTANCE.pendingAction = null;
    }

    public void performAction() {
        Runnable action = pendingAction;
        pendingAction = null;
        if (action != null) {
            action.run();
        }
    }
}
