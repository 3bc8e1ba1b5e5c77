/*
 * Starts a conversation with the relation shown on the card. `initialize` stores the relation and
 * starts an interactor. `createConversation` shows progress, sends the invitation message through
 * `updateFlag`, and on success queries the binder for the returned chat id and passes it to the
 * view. An update failure shows the error dialog, while a query failure only hides progress.
 * Callbacks check `view`, which is null once detached.
 */
package app.conversation;

import app.core.InteractorFactory;
import app.interactor.ResultCallback;
import app.interactor.UserRelationInteractorImpl;
import app.model2.UserBinder;
import app.model2.UserRelation;
import app.page.Presenter;
import app.util.AppUtils;
import app.workflow.ServiceLocator;

import com.belrazo.util.Log;

public class StartConversationCardPresenter implements Presenter<StartConversationCardView, UserRelation> {
    private StartConversationCardView view;
    private UserRelation relation;
    /**
     * Null before `initialize` and after `cleanup`; `createConversation` is a silent no-op while
     * it is null.
     */
    private UserRelationInteractorImpl request;

    @Override
    public void initialize(UserRelation userRelation) {
        this.relation = userRelation;
        request = new UserRelationInteractorImpl();
        request.sendRequest(ServiceLocator.getSdkClient(), null);
    }

    public void attachView(StartConversationCardView view) {
        this.view = view;
    }

    @Override
    public void cleanup() {
        if (request != null) {
            request.init();
            // Clearing the reference turns every later `createConversation` into a no-op.
            request = null;
        }
    }

    @Override
    public void detachView() {
        this.view = null;
    }

    /**
     * Uses the relation passed in, not the stored field.
     */
    public void createConversation(UserRelation relation) {
        if (request != null) {
            if (view != null) {
                view.showProgress();
            }
            request.updateFlag(relation, AppUtils.getInvitationMessage(), false, new ResultCallback<String>() {
                @Override
                public void onSuccess(String chatId) {
                    // The chat id from the update is the key for the binder query that follows.
                    queryBinder(chatId);
                }

                @Override
                public void onError2(int errCode, String errMsg) {
                    if (view != null) {
                        view.showConfirmDialog();
                        view.hideProgress();
                    }
                }
            });
        }
    }

    private void queryBinder(final String chatID) {
        Log.i("StartConversationCardContract.Presenter", "queryBinder:chatID=" + chatID);
        InteractorFactory.getInstance().createBinderInteractor().queryUserBinders(chatID, new ResultCallback<UserBinder>() {
            @Override
            public void onSuccess(UserBinder binder) {
                if (view != null) {
                    view.postBinderEvent(binder);
                    view.hideProgress();
                }
            }

            @Override
            public void onError2(int errCode, String errMsg) {
                if (view != null) {
                    // A failed query only stops the progress indicator; the user gets no message.
                    view.hideProgress();
                }
            }
        });
    }
}
