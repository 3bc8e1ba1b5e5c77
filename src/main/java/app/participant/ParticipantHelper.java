package app.participant;

import app.binder2.AclManager;
import app.binder2.MepCoreManager;

/**
 * Keeps the signed-in participant's permissions current. A file request that fails may have
 * failed on a role that changed, so refresh asks for the role again.
 */
public final class ParticipantHelper {

    private ParticipantHelper() {
    }

    public static void refresh() {
        AclManager acl = MepCoreManager.getInstance().getNotificationManager();
        if (acl != null) {
            acl.reloadSettings();
        }
    }
}
