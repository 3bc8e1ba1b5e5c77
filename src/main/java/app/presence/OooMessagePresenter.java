/*
 * Edits the user's list of presence message templates held by the presence manager. The
 * constructor finds the index of the template that matches the message being edited; for no
 * message, a custom one or no match it leaves -1. updateCustomMessage then replaces that entry or
 * appends a new one and sends the whole list. A shared callback either closes the view or reports
 * failure to it.
 */
package app.presence;

import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import app.interactor.ResultCallback;

import app.binder2.MepCoreManager;
import app.binder2.PresenceManager;
import app.binder2.PresenceManager.PresenceTemplate;

/**
 * 个人状态信息|实现
 */
class OooMessagePresenter implements OooMessageContract {
    private final static String TAG = "c";

    private OooMessageView view;
    /**
     * -1 means the new template is appended; any other value is the template index to replace.
     */
    private int currentIndex = -1;
    private PresenceManager presenceManager;
    private final List<PresenceTemplate> templates;

    OooMessagePresenter(OooMessage presence) {
        this.presenceManager = MepCoreManager.getInstance().getPinManager();
        templates = presenceManager.getTemplates();

        if (presence == null) {
            return;
        }

        // Custom messages are never matched to a template, so saving one always appends.
        if (presence.isCustom()) {
            return;
        }

        int index = 0;
        for (PresenceTemplate item : templates) {
            if (presence.matches(item)) {
                currentIndex = index;
                break;
            }

            index++;
        }
    }

    /**
     * Compares predefined messages by status, title, and subtitle against description. Templates
     * are checked with the list's contains, so equality there is whatever PresenceTemplate's
     * equals defines.
     */
    private boolean isDuplicate(PresenceTemplate item) {
        for (OooMessage u : OooMessage.predefinedMessages()) {
            if (u.status == item.status &&
                    Objects.equals(u.title, item.title) &&
                    Objects.equals(u.subtitle, item.description)) {
                return true;
            }
        }

        return templates.contains(item);
    }

    @Override
    public void attachView(OooMessageView view) {
        this.view = view;
    }

    @Override
    public void cleanup() {
        view = null;
    }

    @Override
    public void detachView() {
        view = null;
    }

    /**
     * Shared by success and failure. It checks the view because the view may be detached before
     * the update returns.
     */
    private final ResultCallback<Void> updateCallback = new ResultCallback<Void>() {
        @Override
        public void onSuccess(Void v) {
            if (view != null) {
                view.hideProgress();
                view.close();
            }
        }

        @Override
        public void onError2(int errCode, String errMsg) {
            Log.d(TAG, "update customized ooo messages failed, code={}, msg={}", errCode, errMsg);
            if (view != null) {
                view.hideProgress();
                view.onUpdateFailed();
            }
        }
    };

    @Override
    public void updateCustomMessage(int status, String title, String subTitle) {
        PresenceTemplate newItem = new PresenceManager.PresenceTemplate(status, title, subTitle);
        if (isDuplicate(newItem)) {
            Log.i(TAG, "Have the same presence message.");
            // A duplicate is treated as success, so the view still hides progress and closes, and
            // the manager is not called.
            updateCallback.onSuccess(null);
            return;
        }

        // Only the copy is edited; templates itself is not changed here.
        List<PresenceTemplate> updated = new ArrayList<>(templates);
        if (currentIndex < 0) {
            updated.add(newItem);
        } else {
            // Removing and then inserting at the same index keeps the order. For example, index 2
            // in a 4-item list still gives 4 items, with the new one third.
            updated.remove(currentIndex);
            updated.add(currentIndex, newItem);
        }
        Log.d(TAG, "update customized ooo messages...");

        presenceManager.updateTemplates(updated, updateCallback);
    }

}
