package app.conversation;

import app.page.Presenter;

import app.util.ParticipantFilters;

import android.text.TextUtils;

import com.belrazo.util.Log;

import app.contact.ContactInfo;

import app.interactor.ChatLifecycle;
import app.interactor.ResultCallback;
import app.interactor.UserBindersInteractorImpl;

import app.model2.UserBinder;

import app.request.ChatSearchRequest;

import java.util.List;

public class DuplicateConversationPresenter implements Presenter<DuplicateConversationView, Void> {
    private static final String TAG = "DuplicateConversationContract.Presenter";

    private ChatLifecycle conversationService;
    private DuplicateConversationView view;

    /**
     * A null or empty member filter counts as success. The view is told the conversation was
     * created and no server call is made.
     */
    private void createConversationWithMembers(final UserBinder binder, List<ContactInfo> members) {
        //build members filter ChatSearchRequest
        ChatSearchRequest filter = ParticipantFilters.buildFilter(members);
        if (filter == null || filter.isEmpty()) {
            if (view != null) {
                view.onConversationCreated(binder);
            }
            return;
        }
        conversationService.inviteMembers(binder, filter, 200, null, false, false, new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                if (view != null) {
                    view.onConversationCreated(binder);
                }
            }

            @Override
            public void onError2(int errorCode, String message) {
                Log.e(TAG, "errorCode {} message {}", errorCode, message);
                // The duplicate is deleted whether or not a view is attached. With the view
                // detached the error is only logged.
                if (conversationService != null) {
                    conversationService.deleteBinder(binder, null);
                }
                if (view != null) {
                    view.showError(errorCode, message);
                }
            }
        });
    }

    /**
     * This runs in two steps: duplicate the binder under the new name, then add the members to the
     * copy. Before initialize, after cleanup, or with a null binder or empty name it returns
     * without telling the view.
     */
    public void createDuplicateConversation(UserBinder binder, String name, List<ContactInfo> members) {
        if (conversationService == null || binder == null || TextUtils.isEmpty(name)) {
            return;
        }

        conversationService.duplicateBinder(binder, name, new ResultCallback<UserBinder>() {
            @Override
            public void onSuccess(UserBinder duplicatedBinder) {
                // The member step runs only after the duplicate succeeded, and it works on the new
                // binder, not the source.
                createConversationWithMembers(duplicatedBinder, members);
            }

            @Override
            public void onError2(int errorCode, String message) {
                Log.e(TAG, "errorCode {} message {}", errorCode, message);
                if (view != null) {
                    view.showError(errorCode, message);
                }
            }
        });
    }

    @Override
    public void initialize(Void result) {
        conversationService = new UserBindersInteractorImpl();
    }

    @Override
    public void attachView(DuplicateConversationView view) {
        this.view = view;
    }

    @Override
    public void cleanup() {
        if (conversationService != null) {
            // Nulled so later calls hit the early return in createDuplicateConversation until
            // initialize runs again.
            conversationService.release();
            conversationService = null;
        }
    }

    @Override
    public void detachView() {
        this.view = null;
    }
}
