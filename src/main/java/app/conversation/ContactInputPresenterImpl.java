/*
 * Backs the contact input screen for a conversation binder. initialize stores the binder, a draft
 * Board carrying its id, and the board relation for relation binders. attachView joins the board
 * and, on each online change, pushes the draft and relation to the view. submitContact acts only
 * for social type 0: it either resends the invitation directly, or first checks whether the typed
 * email or phone is already registered, updates the relation's contact and then resends. Results
 * reach the view through closeWithResult, showError or the showExisting methods, and each callback
 * checks view for null because detachView clears it.
 */
package app.conversation;

import com.belrazo.util.Log;

import app.model2.Board;
import app.model2.GroupMember;
import app.model2.UserBinder;
import app.model2.UserRelation;

import app.interactor.BoardCreator;
import app.interactor.BizGroupInteractorImpl;
import app.interactor.BoardFlowApi;
import app.interactor.ResultCallback;
import app.interactor.UserRelationInteractorImpl;

import app.binder2.MepCoreManager;
import app.binder2.RelationManager;

import app.workflow.ServiceLocator;

import app.text.StringUtils;

public class ContactInputPresenterImpl implements ContactInputPresenter {
    private static final String TAG = "Y0";
    private ContactInputView view;
    /**
     * Only the board id is set; the draft is what showConversation receives as its channel.
     */
    private Board draft;
    private UserBinder binder;
    private UserRelation relation;
    private UserRelationInteractorImpl fetchTask;
    private BoardFlowApi memberObserver;
    private RelationManager relationService;

    /**
     * binder, draft and relation are set only when args is a UserBinder, and relation only when
     * that binder is a relation.
     */
    @Override
    public void initialize(Object args) {
        memberObserver = new BoardCreator();
        fetchTask = new UserRelationInteractorImpl();
        fetchTask.sendRequest(ServiceLocator.getSdkClient(), null);
        relationService = MepCoreManager.getInstance().getStatus();
        if (args instanceof UserBinder) {
            binder = (UserBinder) args;
            this.draft = new Board();
            draft.setBoardId(binder.getBoardId());
            if (binder.isRelation()) {
                relation = relationService.getBoardRelation(binder);
            }
        }
    }

    /**
     * The view's progress shows at once and is hidden on the first online-change notification,
     * which also supplies the conversation data.
     */
    @Override
    public void attachView(ContactInputView view) {
        this.view = view;
        if (view != null) {
            view.showProgress();
        }
        memberObserver.addFlowChangeListener(new BoardFlowApi.FlowChangeAdapter() {
            @Override
            public void onOnlineChanged(boolean more) {
                if (ContactInputPresenterImpl.this.view != null) {
                    ContactInputPresenterImpl.this.view.showConversation(ContactInputPresenterImpl.this.draft, relation);
                    ContactInputPresenterImpl.this.view.hideProgress();
                }
            }
        });
        memberObserver.joinBoardByUserBinder(binder, null);
    }

    @Override
    public void detachView() {
        view = null;
    }

    @Override
    public void cleanup() {
        // Both fields are nulled so a second cleanup does nothing.
        if (null != fetchTask) {
            fetchTask.init();
            fetchTask = null;
        }
        if (null != memberObserver) {
            memberObserver.release();
            memberObserver = null;
        }
    }

    /**
     * A non-empty email always wins over the phone, whatever emailSelected says. For example, an
     * email of "" with a phone number set leads to the phone check.
     */
    public void checkContact(boolean emailSelected, String email, String phone) {
        if (!StringUtils.isEmpty(email)) {
            checkEmail(email);
        } else {
            checkPhoneNumber(phone);
        }
    }

    /**
     * A registered member is reported to the view. When the address is not registered, or the
     * lookup fails, the relation is updated with this email and an empty phone. A null email does
     * nothing, so the view's spinner stays on.
     */
    public void checkEmail(final String email) {
        if (email != null) {
            new BizGroupInteractorImpl().checkEmailRegistered3(email, new ResultCallback<GroupMember>() {
                @Override
                public void onSuccess(GroupMember bizGroupMember) {
                    Log.i(TAG, "checkEmail() onCompleted, bizGroupMember={}", bizGroupMember);
                    if (bizGroupMember != null) {
                        if (null != view) {
                            view.showExistingEmailMember(bizGroupMember);
                        }
                    } else {
                        createUser(email, "");
                    }
                }

                @Override
                public void onError2(int errorCode, String message) {
                    Log.d(TAG, "checkEmail() onError, errorCode={}, message={}", errorCode, message);
                    createUser(email, "");
                }
            });
        }
    }

    public void checkPhoneNumber(final String phoneNumber) {
        if (phoneNumber != null) {
            // Mirrors checkEmail for phone, creating the user with an empty email.
            new BizGroupInteractorImpl().checkPhoneNumberRegistered3(phoneNumber, new ResultCallback<GroupMember>() {
                @Override
                public void onSuccess(GroupMember bizGroupMember) {
                    Log.i(TAG, "checkPhoneNumber() onCompleted, bizGroupMember={}", bizGroupMember);
                    if (bizGroupMember != null) {
                        if (null != view) {
                            view.showExistingPhoneMember(bizGroupMember);
                        }
                    } else {
                        createUser("", phoneNumber);
                    }
                }

                @Override
                public void onError2(int errorCode, String message) {
                    Log.d(TAG, "checkPhoneNumber() onError, errorCode={}, message={}", errorCode, message);
                    createUser("", phoneNumber);
                }
            });
        }
    }

    @Override
    public boolean canInviteByEmail() {
        return MepCoreManager.getInstance().getSessionManager().getSettings().isEmailInviteEnabled();
    }

    @Override
    public boolean canInviteByPhone() {
        return MepCoreManager.getInstance().getSessionManager().getSettings().isPhoneInviteEnabled();
    }

    /**
     * Updates the relation's email or phone, both flags passed as true, and continues to addMember
     * only on success.
     */
    private void createUser(final String email, final String phone) {
        MepCoreManager.getInstance().getSessionManager().updateMemberEmailOrPhone(relation, email, true, phone, true, new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                addMember(email, phone);
            }

            @Override
            public void onError2(int errCode, String errMsg) {
                if (null != view)
                    view.showError(errCode);
            }
        });
    }

    /**
     * Returns silently after cleanup has nulled fetchTask. The two booleans tell the resend which
     * channels were supplied; for example, an email of "a@b" with a null phone gives true, false.
     */
    private void addMember(final String addedEmail, final String addedPhone) {
        if (null == fetchTask) {
            return;
        }
        fetchTask.resendBelrazoInvitation(relation, !StringUtils.isEmpty(addedEmail), !StringUtils.isEmpty(addedPhone), false, new ResultCallback<String>(){
            public void onSuccess(String result) {
                if (null != view)
                    view.closeWithResult(true);
            }

            public void onError2(int errCode, String errMsg) {
                if (null != view)
                    view.showError(errCode);
            }
        });
    }

    /**
     * Any other social type does nothing, so the view keeps its spinner. A false emailSelected
     * means a stored label value, which is resent directly, while true means a typed value, which
     * is checked first.
     */
    @Override
    public void submitContact(boolean emailSelected, String email, String phone) {
        if (binder.getSocialType() == 0) {
            if (!emailSelected) {
                addMember(email, phone);
            } else {
                checkContact(emailSelected, email, phone);
            }
        }
    }
}
