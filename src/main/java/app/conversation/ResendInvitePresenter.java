/*
 * Drives a form that resends an invitation to the person behind a user relation. An email
 * submission first asks whether the address belongs to a registered member; a match is shown to
 * the view, while no match or a failed lookup updates the relation's contact through the session
 * manager and then resends the invitation. A phone submission skips both steps and resends at
 * once. `initialize` must run before the other calls, because it creates the interactor and stores
 * the relation. Every callback checks `view`, so results that arrive after `detachView` are
 * dropped.
 */
package app.conversation;

import app.binder2.MepCoreManager;
import app.interactor.BizGroupInteractorImpl;
import app.interactor.MyProfileInteractorImpl;
import app.interactor.ResultCallback;
import app.interactor.UserRelationInteractorImpl;
import app.model2.GroupMember;
import app.model2.UserRelation;
import app.text.StringUtils;
import app.workflow.ServiceLocator;

import com.belrazo.util.Log;

public class ResendInvitePresenter implements ContactInputPresenter {

    /**
     * Null until `attachView` and again after `detachView`; async callbacks test it because they
     * can finish after the screen is gone.
     */
    private ContactInputView view;

    /**
     * Set in `initialize`; `resendInvite` dereferences it directly, so any submit before
     * `initialize` fails with a null pointer.
     */
    private UserRelationInteractorImpl request;
    /**
     * Stays null unless `initialize` gets a `UserRelation`; a null relation is still passed to the
     * resend and update calls.
     */
    private UserRelation relation;

    private void resendInvite(String email, String phoneNumber) {
        request.resendBelrazoInvitation(relation, !StringUtils.isEmpty(email), !StringUtils.isEmpty(phoneNumber), true, new ResultCallback<String>() {
            @Override
            public void onSuccess(String o) {
                if (view != null) {
                    view.closeWithResult(true);
                }
            }

            @Override
            public void onError2(int i, String s) {
                if (view != null) {
                    view.showError(i);
                }
            }
        });
    }

    private void createInvite(final String email, final String phoneNumber) {
        // The resend runs only from this success callback, so the invitation goes out after the
        // relation holds the new contact; on failure no invitation is sent.
        MepCoreManager.getInstance().getSessionManager().updateMemberEmailOrPhone(relation, email, true, phoneNumber, true, new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void o) {
                resendInvite(email, phoneNumber);
            }

            @Override
            public void onError2(int i, String s) {
                if (view != null) {
                    view.showError(i);
                }
            }
        });
    }

    /**
     * `isEmail` is ignored here: a non-empty email always wins, even when a phone number is also
     * given.
     */
    public void checkContact(boolean isEmail, String email, String phoneNumber) {
        if (!StringUtils.isEmpty(email)) {
            checkEmail(email);
        } else {
            checkPhoneNumber(phoneNumber);
        }
    }

    public void checkEmail(final String email) {
        // A null email returns without any callback, so the view gets neither an error nor a
        // result.
        if (email != null) {
            new BizGroupInteractorImpl().checkEmailRegistered3(email, new ResultCallback<GroupMember>() {
                @Override
                public void onSuccess(GroupMember bizGroupMember) {
                    Log.i("ResendInvitePresenterForRelation", "checkEmail() onCompleted, bizGroupMember={}", bizGroupMember);
                    if (bizGroupMember != null) {
                        if (view != null) {
                            view.showExistingEmailMember(bizGroupMember);
                        }
                    } else {
                        // No registered member was found, so the email is stored with an empty
                        // phone before resending.
                        createInvite(email, "");
                    }
                }

                @Override
                public void onError2(int errorCode, String errorMsg) {
                    Log.d("ResendInvitePresenterForRelation", "checkEmail() onError, errorCode={}, message={}", errorCode, errorMsg);
                    // A failed lookup is treated like an unregistered address and still goes on to
                    // create the invite.
                    createInvite(email, "");
                }
            });
        }
    }

    public void checkPhoneNumber(final String phoneNumber) {
        // Mirrors `checkEmail` for phone numbers; null does nothing, and not found or error leads
        // to `createInvite` with an empty email.
        if (phoneNumber != null) {
            new BizGroupInteractorImpl().checkPhoneNumberRegistered3(phoneNumber, new ResultCallback<GroupMember>() {
                @Override
                public void onSuccess(GroupMember bizGroupMember) {
                    Log.i("ResendInvitePresenterForRelation", "checkPhoneNumber() onCompleted, bizGroupMember={}", bizGroupMember);
                    if (bizGroupMember != null) {
                        if (view != null) {
                            view.showExistingPhoneMember(bizGroupMember);
                        }
                    } else {
                        createInvite("", phoneNumber);
                    }
                }

                @Override
                public void onError2(int errorCode, String errorMsg) {
                    Log.d("ResendInvitePresenterForRelation", "checkPhoneNumber() onError, errorCode={}, message={}", errorCode, errorMsg);
                    createInvite("", phoneNumber);
                }
            });
        }
    }

    @Override
    public void initialize(Object param) {
        request = new UserRelationInteractorImpl();
        request.sendRequest(ServiceLocator.getSdkClient(), null);

        // Any other parameter type leaves `relation` as it was.
        if (param instanceof UserRelation) {
            relation = (UserRelation) param;
        }
    }

    @Override
    public void attachView(ContactInputView view) {
        this.view = view;

        // Needs a non-null view; it is dereferenced at once to show the relation.
        this.view.showConversation(null, relation);
    }

    @Override
    public void cleanup() {
        if (request != null) {
            // The field is not cleared, so a later resend still goes through the same interactor.
            request.init();
        }
    }

    @Override
    public void detachView() {
        this.view = null;
    }

    @Override
    public boolean canInviteByEmail() {
        return MyProfileInteractorImpl.getInstance().getCurrentUser().isInternalUser();
    }

    @Override
    public boolean canInviteByPhone() {
        return MepCoreManager.getInstance().getSessionManager().getCurrentUser().isPhoneInviteEnabled();
    }

    @Override
    public void submitContact(boolean isEmail, String email, String phoneNumber) {
        // Only the email path passes through the registration check and the contact update; the
        // phone path resends with the raw values.
        if (isEmail) {
            checkContact(isEmail, email, phoneNumber);
        } else {
            resendInvite(email, phoneNumber);
        }
    }
}
