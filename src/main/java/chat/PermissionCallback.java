package chat;

/**
 * Receives whether an action is allowed.
 */
public interface PermissionCallback {

    void onResult(boolean allowed);
}
