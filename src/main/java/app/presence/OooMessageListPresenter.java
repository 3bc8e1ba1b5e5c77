/*
 * Keeps a local copy of the presence templates from PresenceManager and turns it, with two
 * built-in defaults, into the list a PresenceStatusView shows. The constructor registers a
 * template listener and copies the current templates; every update replaces the copy and calls
 * showLoading on the attached view. Deleting a template means removing it from the copy and
 * writing the whole remaining list back. Saving and clearing presence share one callback that
 * closes the view on success. Every callback checks for an attached view, since detachView may run
 * before a result arrives, and cleanup must be called to unregister the listener.
 */
package app.presence;

import app.binder2.GroupRepository;
import app.binder2.MepCoreManager;
import app.binder2.PresenceManager;
import app.interactor.ResultCallback;
import app.model2.GroupMember;
import app.model2.CurrentUser;

import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

class OooMessageListPresenter implements PresenceListContract {
    private static final String TAG = "p";
    /**
     * Two fixed entries that lead every list from getPresenceList and are never stored in
     * oooMessages.
     */
    private final OooMessage[] defaultItems = {
            OooMessage.createDefault(0),
            OooMessage.createDefault(1)
    };

    private PresenceManager.TemplateListener managerListener;
    private GroupRepository groupRepository;
    /**
     * Replaced as a whole on each template update, and edited in place by onPresenceSelected
     * before the server answers.
     */
    private List<PresenceManager.PresenceTemplate> oooMessages = new ArrayList<>();
    /**
     * Shared by saveCustomMessage and resetMessages. Success hides progress and closes the view;
     * failure hides progress and shows the error code as a status.
     */
    private final ResultCallback<Void> actionCallback;
    private final PresenceManager presenceManager;
    private PresenceStatusView view;

    OooMessageListPresenter(CurrentUser self) {
        managerListener = new PresenceManager.TemplateListener() {
            @Override
            public void onTemplatesUpdated(List<PresenceManager.PresenceTemplate> templates) {
                // The list is replaced rather than merged, so after each update the copy equals
                // the manager's latest set.
                oooMessages.clear();
                oooMessages.addAll(templates);
                if (view != null) {
                    view.showLoading();
                }
            }
        };
        actionCallback = new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                if (view != null) {
                    view.hideProgress();
                    view.close();
                }
            }

            @Override
            public void onError2(int i, String s) {
                if (view != null) {
                    view.hideProgress();
                    view.showStatus(i);
                }
            }
        };
        presenceManager = MepCoreManager.getInstance().getPinManager();
        // Registered here and removed only in cleanup, so every presenter built must have
        // cleanup called.
        presenceManager.addTemplateListener(managerListener);
        oooMessages.addAll(presenceManager.getTemplates());
        groupRepository = MepCoreManager.getInstance().getConnectionManager();
    }

    @Override
    public void attachView(PresenceStatusView view) {
        this.view = view;
    }

    @Override
    public void onPresenceSelected(final OooMessage message) {
        // Only the first matching template is removed. If none matches, the unchanged list is
        // still sent.
        for (Iterator<PresenceManager.PresenceTemplate> it = oooMessages.iterator(); it.hasNext(); ) {
            PresenceManager.PresenceTemplate item = it.next();
            if (message.matches(item)) {
                it.remove();
                break;
            }
        }

        if (view != null)
            view.showProgress();

        // Deletion works by sending the remaining list. If the call fails, the local copy keeps
        // the removal until the next template update replaces it.
        presenceManager.updateTemplates(oooMessages, new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                if (view != null) {
                    view.hideProgress();
                    view.showLoading();
                }
            }

            @Override
            public void onError2(int i, String s) {
                Log.e(TAG, "delete OOO message(title={}, content={}) failed, code={}, msg={}", message.title, message.content, i, s);
                if (view != null) {
                    view.hideProgress();
                    view.showStatus(i);
                }
            }
        });
    }

    @Override
    public List<OooMessage> getPresenceList() {
        // Capacity allows for the defaults plus every template, but only inactive templates are
        // added. For example, two defaults and three templates, one of them inactive, give three
        // entries.
        List<OooMessage> messages = new ArrayList<>(defaultItems.length + oooMessages.size());
        messages.addAll(Arrays.asList(defaultItems));
        for (PresenceManager.PresenceTemplate oooMessage : oooMessages) {
            if (oooMessage.isInactive()) {
                messages.add(OooMessage.fromTemplate(oooMessage));
            }
        }
        return messages;
    }

    @Override
    public void saveCustomMessage(long id, long ts, OooMessage message, String customMessage) {
        // The status and content come from the chosen message, and the custom text comes from the
        // caller.
        presenceManager.updatePresence(id, ts, message.status, message.content, customMessage, actionCallback);
    }

    @Override
    public void resetMessages() {
        presenceManager.clearPresence(actionCallback);
    }

    @Override
    public void cleanup() {
        presenceManager.removeTemplateListener(managerListener);
    }

    @Override
    public void detachView() {
        view = null;
    }

    @Override
    public void showMessage(String userId) {
        groupRepository.getGroupById(userId, new ResultCallback<GroupMember>() {
            @Override
            public void onSuccess(GroupMember contact) {
                if (view != null)
                    view.showUserDetail(contact);
            }

            @Override
            public void onError2(int i, String s) {
                // A failed lookup still reaches the view, as a null contact.
                if (view != null)
                    view.showUserDetail(null);
            }
        });
    }
}
