/*
 * Keeps one process-wide contacts interactor, built lazily, and forwards presence and email
 * lookups to it. The constructor calls sendRequest with the SDK client before returning, so every
 * lookup goes through an interactor that is already bound to that client.
 */
package contacts;

import app.interactor.ResultCallback;
import app.interactor.UserContactsInteractorImpl;
import app.model2.BasicResource;
import app.model2.User;
import app.workflow.ServiceLocator;

/**
 * The process-wide contact lookups used by calls: one UserContactsInteractorImpl bound to the
 * app's SDK client.
 */
public final class BaseInteractor {
    private static BaseInteractor instance;

    private final UserContactsInteractorImpl contacts = new UserContactsInteractorImpl();

    private BaseInteractor() {
        contacts.sendRequest(ServiceLocator.getSdkClient(), null);
    }

    /**
     * synchronized stops two threads that arrive together from each building an instance.
     */
    public static synchronized BaseInteractor getInstance() {
        if (instance == null) {
            instance = new BaseInteractor();
        }
        return instance;
    }

    public void addContact(String userId, ResultCallback<BasicResource> callback) {
        contacts.fetchPresence(userId, callback);
    }

    public User getContactByUserId(String userId) {
        return contacts.getPresence(userId);
    }

    public User getContactByEmail(String email) {
        return contacts.getContactByEmail(email);
    }
}
