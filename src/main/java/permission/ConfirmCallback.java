package permission;

/**
 * Hears once whether an action was confirmed.
 */
public interface ConfirmCallback {

    void onResult(boolean confirmed);
}
