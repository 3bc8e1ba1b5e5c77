package chat;

import app.interactor.ResultCallback;
import app.interactor.UserRelationInteractorImpl;
import app.model2.UserRelation;
import app.workflow.ServiceLocator;

/**
 * Gets the conversation of a relation that the user's binder list does not hold yet: the relation
 * is confirmed, and the callback gets the board id of its conversation.
 */
public final class BinderFolder {

    private BinderFolder() {
    }

    public static void fetchConversation(UserRelation relation, ResultCallback<String> callback) {
        UserRelationInteractorImpl interactor = new UserRelationInteractorImpl();
        interactor.sendRequest(ServiceLocator.getSdkClient(), null);
        interactor.updateFlagById(relation, false, callback);
    }
}
