package permission;

import android.widget.Toast;

import app.interactor.AppContext;
import app.res.R;

/**
 * Tells the user that the action just tapped is not allowed for them ("Operation not allowed"),
 * in a short toast.
 */
public final class PermissionNotifier {

    private PermissionNotifier() {
    }

    public static void notifyDenied() {
        Toast.makeText(AppContext.getAppContext(), R.string.operation_not_allowed, Toast.LENGTH_SHORT).show();
    }
}
