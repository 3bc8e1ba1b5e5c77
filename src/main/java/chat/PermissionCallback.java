package chat;

/**
 * Receives whether an action is allowed.
 */
public interface PermissionCallback extends permission.ConfirmCallback {

    void onResult(boolean allowed);
}
