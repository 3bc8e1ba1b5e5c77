package app.binder.current;

/**
 * The id of the binder whose screen is open, or null when none is.
 */
public final class CurrentBinderHolder {

    private static final CurrentBinderHolder INSTANCE = new CurrentBinderHolder();

    private volatile String binderId;

    private CurrentBinderHolder() {
    }

    public static CurrentBinderHolder getInstance() {
        return INSTANCE;
    }

    public void setBinderId(String binderId) {
        this.binderId = binderId;
    }

    public String getCurrentBoardId() {
        return binderId;
    }
}
