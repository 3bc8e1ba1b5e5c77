package share;

import app.binder2.AclManager;
import app.binder2.MepCoreManager;

/**
 * A presenter whose content can be shared with other apps. Sharing is allowed when the role may
 * download, or when no role settings are loaded.
 */
public interface SharePresenter {

    default boolean isShowShareEnabled() {
        AclManager acl = MepCoreManager.getInstance().getNotificationManager();
        return acl == null || acl.canDownload();
    }
}
