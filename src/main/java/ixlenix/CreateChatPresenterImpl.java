/*
 * Runs chat creation as two chained asynchronous requests on one interactor: createBinder first,
 * then inviteMembers on the binder it returns. Only the last step reports to the view. The call
 * order is initialize (creates the interactor), then onViewCreate or attachView (stores the view),
 * then createProject. cleanup releases the interactor. After detachView or cleanup, pending
 * callbacks still run, but the view-null checks keep them from reaching a screen.
 */
package ixlenix;

import android.text.TextUtils;

import com.belrazo.util.Log;

import app.contact.ContactInfo;
import app.interactor.ChatLifecycle;
import app.interactor.ResultCallback;
import app.interactor.UserBindersInteractorImpl;
import app.model2.UserBinder;
import app.request.ChatSearchRequest;
import app.util.ParticipantFilters;

import java.util.List;

/**
 * Creates the binder first, then invites the contacts (the current user is left out of the
 * invitation). When the invitation fails the new binder is deleted again and the view gets the
 * error.
 */
public class CreateChatPresenterImpl implements CreateChatPresenter {
    private static final String TAG = "CreateChatPresenter";

    /**
     * Null before initialize and after cleanup; createProject does nothing while it is null.
     */
    private ChatLifecycle chatService;
    private CreateChatView view;

    @Override
    public void initialize(Void data) {
        chatService = new UserBindersInteractorImpl();
    }

    @Override
    public void onViewCreate(CreateChatView view) {
        attachView(view);
    }

    @Override
    public void attachView(CreateChatView view) {
        this.view = view;
    }

    @Override
    public void createProject(String name, final List<ContactInfo> contacts) {
        // An empty or null name and a missing interactor both return silently, so the view hears
        // neither success nor failure.
        if (chatService == null || TextUtils.isEmpty(name)) {
            return;
        }
        chatService.createBinder(name, new ResultCallback<UserBinder>() {
            @Override
            public void onSuccess(UserBinder binder) {
                // The invitation starts only after the binder exists, because it needs the created
                // binder.
                inviteMembers(binder, contacts);
            }

            @Override
            public void onError2(int errorCode, String message) {
                Log.e(TAG, "createProject: errorCode={}, message={}", errorCode, message);
                if (view != null) {
                    view.onCreateChatFailed(errorCode, message);
                }
            }
        });
    }

    private void inviteMembers(final UserBinder binder, List<ContactInfo> contacts) {
        ChatSearchRequest invitees = ParticipantFilters.buildFilter(contacts);
        // With no one left to invite (for example, only the current user was picked), the chat
        // counts as created without any invite request.
        if (invitees == null || invitees.isEmpty()) {
            if (view != null) {
                view.onChatCreated(binder);
            }
            return;
        }
        chatService.inviteMembers(binder, invitees, 200, null, false, false, new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                if (view != null) {
                    view.onChatCreated(binder);
                }
            }

            @Override
            public void onError2(int errorCode, String message) {
                Log.e(TAG, "inviteMembers: errorCode={}, message={}", errorCode, message);
                // The null check is there because cleanup may have run while the invitation was
                // pending. The deletion gets no callback, so its outcome is not reported.
                if (chatService != null) {
                    chatService.deleteBinder(binder, null);
                }
                if (view != null) {
                    view.onCreateChatFailed(errorCode, message);
                }
            }
        });
    }

    @Override
    public void detachView() {
        // Keeps the interactor, so requests in flight still finish; only the view is forgotten.
        view = null;
    }

    @Override
    public void cleanup() {
        if (chatService != null) {
            chatService.release();
            chatService = null;
        }
        view = null;
    }
}
