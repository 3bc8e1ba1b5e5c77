/*
 * Presence view callbacks that add error display and a presence-change notice.
 */
package app.presence;

import app.home.PresenceView;

public interface OooActionCallback extends PresenceView {
    void showError(int res);

    void onPresenceChanged();
}
