/*
 * Backs an Android form that adds a contact by email or by phone, and reports progress to the UI
 * through observable fields and LiveData. Submitting takes two steps. While the entered email or
 * E.164 phone differs from the last one looked up, a submit only runs a registration lookup. That
 * lookup may set bizGroupMember and registrationStatus to describe a conflicting existing member.
 * Once the value is checked and no member is held, the next submit either confirms a preset
 * relation, creates a relation with optional team assignment or a blank workflow, or creates an
 * internal user, moving status from SENDING to SUCCESS or FAILED. Team lists for picking load
 * separately into managedUserGroups, sorted by name.
 */
package com.belrazo.mepsdk.provision;

import app.res.R;

import app.res.MEPClient;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber.PhoneNumber;

import android.app.Application;
import android.text.TextUtils;

import androidx.databinding.ObservableField;
import androidx.databinding.ObservableInt;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import com.belrazo.util.Log;

import app.text.StringUtils;
import app.media2.DisplayNames;

import app.livechat.MEPClientDelegate;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import app.model2.Team;
import app.model2.GroupMember;
import app.model2.Board;
import app.model2.UserBinder;
import app.model2.UserRelation;

import app.interactor.UserRelationInteractorImpl;
import app.interactor.UserListInteractor;
import app.interactor.UserTeamsInteractor;
import app.interactor.ResultCallback;
import app.interactor.SessionInteractor;
import app.interactor.BizGroupInteractorImpl;
import app.interactor.MyProfileInteractorImpl;
import app.interactor.EntityInteractor;
import app.interactor.BinderFeedsInteractor;

import app.binder2.MepCoreManager;

import app.request.ChatSearchRequest;

import resource.Resource;

import app.workflow.ServiceLocator;

import app.core.InteractorFactory;

public class UserProvisionViewModel extends AndroidViewModel {
    /**
     * Passed as the email-off flag when creating users; createRelation may turn it on, while
     * inviteInternal passes it as set.
     */
    private boolean emailOff = false;
    /**
     * Consulted after a relation is created, and only when no teams were selected.
     */
    private boolean createBlankWorkflowEnabled = false;
    /**
     * When true, createRelation sends emailOff exactly as set instead of also turning it on for
     * groups without email privacy.
     */
    private boolean inviteContactOnly = false;
    /**
     * When set, contact lookups are skipped and sendInvite confirms this relation rather than
     * creating a new one.
     */
    private UserRelation existingRelation;
    /**
     * Relation produced by the last successful create or confirm, read through getCreatedRelation.
     */
    private UserRelation createdRelation;
    /**
     * Chat id returned by confirmRelation, stored even when it is blank.
     */
    private String channelId;
    private ObservableField<String> name = new ObservableField<>();
    private ObservableField<String> nickname = new ObservableField<>();
    private ObservableField<String> email = new ObservableField<>();
    private ObservableField<String> workflowTitle = new ObservableField<>();
    private ObservableField<SendState> status = new ObservableField<>();
    private ObservableInt errorCode = new ObservableInt();
    private ObservableField<Boolean> privacyEnabled = new ObservableField<>();
    /**
     * A registered member found by the last lookup, which blocks sending; null means the contact
     * may be sent.
     */
    private ObservableField<GroupMember> bizGroupMember = new ObservableField<>();
    /**
     * Last email and phone values whose lookup finished; isCheckRequired compares the current
     * input against them so the same value is not looked up twice.
     */
    private String checkedEmail;
    private String checkedPhone;
    /**
     * Starts at NONE, is set to null when a lookup begins, and stays null if the found member
     * raised no conflict.
     */
    private ObservableField<RegistrationStatus> registrationStatus = new ObservableField<>(RegistrationStatus.NONE);
    private MutableLiveData<PhoneNumber> phoneNumber = new MutableLiveData<>();
    /**
     * Chooses phone or email mode; several methods unbox its value, so it must hold a Boolean
     * before they run.
     */
    private MutableLiveData<Boolean> usePhone = new MutableLiveData();
    MutableLiveData<Resource<List<Team>>> managedUserGroups = new MutableLiveData<>();
    MutableLiveData<UserBinder> workflow = new MutableLiveData<>();
    public MutableLiveData<Resource<String>> resultMessage = new MutableLiveData<>();
    /**
     * Final, so setSelectedTeams refills it in place; a non-empty list routes a newly created
     * relation into team assignment.
     */
    private final List<Team> selectedTeams = new ArrayList();
    /**
     * Only changes how client members are classified in updateAccountRegisteredStatus.
     */
    private boolean inviteInternal;
    private EntityInteractor relationService;
    private UserListInteractor groupService;
    /**
     * Orders teams by name ignoring case, so "alpha" sorts before "Beta".
     */
    private Comparator teamComparator = (Comparator<Team>) (team1, team2) -> {
        return compareByName(team1, team2);
    };

    public UserProvisionViewModel(Application application) {
        super(application);
        this.bizGroupMember.set(null);
        this.registrationStatus.set(RegistrationStatus.NONE);
        // postValue is applied later on the main thread, so the initial false becomes readable
        // once that posted task has run.
        this.usePhone.postValue(Boolean.FALSE);
        this.relationService = new UserRelationInteractorImpl();
        // Starts the relation interactor with the SDK client and no callback; later create,
        // confirm and update calls all go through this same instance.
        this.relationService.sendRequest(ServiceLocator.getSdkClient(), (EntityInteractor.EntityInteractorCallback) null);
        this.groupService = new UserTeamsInteractor();
    }

    /**
     * Confirms an already known relation by calling updateFlagById with false, which yields a chat
     * id. channelId and createdRelation are stored whatever that id is. A non-blank id means
     * SUCCESS and a blank one means FAILED. The caller sets SENDING beforehand.
     */
    private void confirmRelation(UserRelation relation) {
        Log.d("UserProvisionViewModel", "confirmRelation()");
        EntityInteractor relationService = this.relationService;
        if (relationService != null) {
            relationService.updateFlagById(relation, false, new ResultCallback<String>() {
                @Override
                public void onSuccess(String chatId) {
                    Log.i("UserProvisionViewModel", "createBelrazoChannel: chatID={}", chatId);
                    channelId = chatId;
                    createdRelation = relation;
                    if (!StringUtils.isBlank(chatId)) {
                        // SUCCESS is set before any automatic message is posted; that message's
                        // outcome is only logged and never changes status.
                        status.set(SendState.SUCCESS);
                        // With auto-send enabled in the group config, the workflow title text is
                        // posted into the new chat.
                        if (MepCoreManager.getInstance().getSessionManager().getGroupConfig().isAutoSendMessageEnabled()) {
                            SessionInteractor feedsInteractor = new BinderFeedsInteractor();
                            // The board is built from the chat id alone and attached before
                            // createInstantComment, which then posts into it.
                            Board b = new Board();
                            b.setId(chatId);
                            feedsInteractor.attachBoard(b, null);
                            feedsInteractor.setInterceptor(MEPClientDelegate.getCustomContentHandler());
                            feedsInteractor.createInstantComment((String) getWorkflowTitle().get(), null, null, null, null, new ResultCallback<Void>() {
                                @Override
                                public void onSuccess(Void result) {
                                    Log.i("UserProvisionViewModel", "forwardTextMessage: success");
                                }

                                @Override
                                public void onError2(int errorCode, String message) {
                                    Log.e("UserProvisionViewModel", "forwardTextMessage: errorCode={}, message={}", errorCode, message);
                                }
                            });
                        }
                    } else {
                        status.set(SendState.FAILED);
                    }
                }

                @Override
                public void onError2(int errorCode, String message) {
                    Log.e("UserProvisionViewModel", "createBelrazoChannel: errorCode={}, message={}", errorCode, message);
                    // The outer-class qualifier is needed because the callback parameter errorCode
                    // shadows the field of the same name.
                    UserProvisionViewModel.this.errorCode.set(errorCode);
                    status.set(SendState.FAILED);
                }
            });
        }
    }

    /**
     * Creates a binder named from the workflow_name_format string and the relation's fallback
     * display name, then invites the relation's user into it. Status ends in SUCCESS whether or
     * not the binder is created, since this only runs after the relation itself was created.
     */
    private void createBlankWorkflow(UserRelation relation) {
        Log.i("UserProvisionViewModel", "createBlankWorkflow: relation={}", relation);
        // Clears any previous binder so observers see null until the new one is posted.
        workflow.postValue(null);
        InteractorFactory.getInstance().createBinderInteractor().createBinder(MEPClient.getAppContext().getString(R.string.workflow_name_format, DisplayNames.fallbackName(relation)), "", new ResultCallback<UserBinder>() {
            @Override
            public void onSuccess(UserBinder b) {
                // With a null relation the binder is still created, but nobody is invited and
                // workflow stays null.
                if (relation != null) {
                    ChatSearchRequest request = new ChatSearchRequest();
                    List<String> userIds = new ArrayList();
                    userIds.add(relation.getUserId());
                    request.setUserIds(userIds);
                    // The invite result is not awaited; the binder is posted as soon as the invite
                    // is requested.
                    InteractorFactory.getInstance().createBinderInteractor().inviteMembers(b, request, 200, null, false, false, (ResultCallback) null);
                    workflow.postValue(b);
                }
                status.set(SendState.SUCCESS);
            }

            @Override
            public void onError2(int errorCode, String message) {
                status.set(SendState.SUCCESS);
            }
        });
    }

    /**
     * Creates a new contact relation from the form. Name, nickname and email are trimmed, and the
     * full name is also split into first and remaining parts by DisplayNames. In phone mode the
     * E.164 number is sent and the email is blanked; in email mode the phone goes as an empty
     * string, so only one contact channel is sent. Nothing happens when relationService is null.
     */
    private void createRelation() {
        String fullName = (String) name.get();
        if (fullName != null) {
            fullName = fullName.trim();
        }

        String firstName = DisplayNames.firstNameOf(fullName);
        String lastName = DisplayNames.remainingNameOf(fullName);
        Log.d("UserProvisionViewModel", "createRelation(), name={}, firstName={}, lastName={}", fullName, firstName, lastName);
        String displayName = (String) nickname.get();
        if (displayName != null) {
            displayName = displayName.trim();
        }

        String emailAddress = (String) email.get();
        if (emailAddress != null) {
            emailAddress = emailAddress.trim();
        }

        String e164Phone = getE164Phone();
        boolean usePhone = ((Boolean) this.usePhone.getValue()).booleanValue();
        String phoneNumber = "";
        if (usePhone) {
            phoneNumber = e164Phone;
            emailAddress = "";
        }

        if (relationService != null) {
            status.set(SendState.SENDING);
            // Resets the error code so a failure from an earlier attempt does not linger while
            // this one runs.
            errorCode.set(0);
            boolean hasEmailPrivacy = MepCoreManager.getInstance().getSessionManager().getGroupConfig().hasEmailPrivacy();
            boolean hideClientDashboard = MepCoreManager.getInstance().getSessionManager().getGroupConfig().isClientDashboardHidden();
            // This is a local copy, so the stored setting is not changed by the adjustment below.
            // Example: with the field false, inviteContactOnly false and no email privacy in the
            // group config, the result is true. With inviteContactOnly true, the field's false
            // goes out unchanged.
            boolean emailOff = UserProvisionViewModel.this.emailOff;
            if (!inviteContactOnly) {
                emailOff = emailOff || !hasEmailPrivacy;
            }
            Log.d("UserProvisionViewModel", "createRelation(), emailOff={} hasEmailPrivacy={} hideClientDashboard={} inviteContactOnly={}", emailOff
                    , hasEmailPrivacy, hideClientDashboard, inviteContactOnly);
            relationService.createDetailed(fullName, firstName, lastName, displayName, emailAddress, (String) null, phoneNumber, (String) null, emailOff, new ResultCallback<UserRelation>() {
                @Override
                public void onSuccess(UserRelation relation) {
                    Log.i("UserProvisionViewModel", "createRelation: success");
                    createdRelation = relation;
                    // Follow-up work is chosen in this order: selected teams win, so no blank
                    // workflow is created when teams were chosen, even if that option is on. Each
                    // follow-up sets SUCCESS itself when it is done.
                    if (!selectedTeams.isEmpty()) {
                        assignToClientGroups(relation, selectedTeams);
                    } else if (createBlankWorkflowEnabled) {
                        createBlankWorkflow(relation);
                    } else {
                        status.set(SendState.SUCCESS);
                    }

                }

                @Override
                public void onError2(int errorCode, String message) {
                    UserProvisionViewModel.this.errorCode.set(errorCode);
                    Log.e("UserProvisionViewModel", "createRelation: errorCode={}, message={}", errorCode, message);
                    status.set(SendState.FAILED);
                }
            });
        }

    }

    /**
     * Creates an internal user through createEntity, using the same trimmed fields and
     * phone-or-email rule as createRelation. Success ends the flow directly, with no team
     * assignment, no blank workflow and no createdRelation recorded.
     */
    private void inviteInternal() {
        Log.d("UserProvisionViewModel", "createRelation()");
        String fullName = (String) name.get();
        if (fullName != null) {
            fullName = fullName.trim();
        }

        String firstName = DisplayNames.firstNameOf(fullName);
        String lastName = DisplayNames.remainingNameOf(fullName);
        String displayName = (String) nickname.get();
        if (displayName != null) {
            displayName = displayName.trim();
        }

        String emailAddress = (String) email.get();
        if (emailAddress != null) {
            emailAddress = emailAddress.trim();
        }

        String e164Phone = getE164Phone();
        boolean usePhone = ((Boolean) this.usePhone.getValue()).booleanValue();
        String phoneNumber = "";
        if (usePhone) {
            emailAddress = "";
            phoneNumber = e164Phone;
        }

        if (relationService != null) {
            status.set(SendState.SENDING);
            errorCode.set(0);
            // Unlike createRelation, the emailOff field is passed as set, with no email-privacy
            // adjustment.
            relationService.createEntity(fullName, firstName, lastName, emailAddress, phoneNumber, displayName, emailOff, new ResultCallback<Void>() {
                @Override
                public void onSuccess(Void result) {
                    Log.i("UserProvisionViewModel", "invite internal: success");
                    status.set(SendState.SUCCESS);
                }

                @Override
                public void onError2(int errorCode, String message) {
                    UserProvisionViewModel.this.errorCode.set(errorCode);
                    Log.e("UserProvisionViewModel", "invite internal: errorCode={}, message={}", errorCode, message);
                    status.set(SendState.FAILED);
                }
            });
        }

    }

    /**
     * Case-insensitive comparison of team names, used by teamComparator.
     */
    private static int compareByName(Team a, Team b) {
        return a.getName().compareToIgnoreCase(b.getName());
    }

    /**
     * Turns a found member into a registration status, checking in priority order: deactivated
     * first, then client (only when not inviting internally), then the email or phone flag. A
     * client with a relation in the local status gets CLIENT_ALREADY_ASSIGNED_TO_YOU. Otherwise a
     * display name differing from the trimmed form name gives USER_ALREADY_EXISTS_WITH_DIFF_NAME.
     * A client with no relation and the same name leaves the status untouched, and the lookups
     * have just set it to null.
     */
    private void updateAccountRegisteredStatus(GroupMember member, boolean email, boolean phone) {
        String name = (String) this.name.get();
        if (name != null) {
            name = name.trim();
        }

        Log.d("UserProvisionViewModel", "updateAccountRegisteredStatus: name = {}", name);
        if (member.isDeactivated()) {
            registrationStatus.set(RegistrationStatus.USER_DEACTIVATED);
        } else if (member.isClient() && !inviteInternal) {
            if (MepCoreManager.getInstance().getStatus().getRelation(member.getUserId()) != null) {
                registrationStatus.set(RegistrationStatus.CLIENT_ALREADY_ASSIGNED_TO_YOU);
            } else if (!TextUtils.equals(name, member.getDisplayName())) {
                registrationStatus.set(RegistrationStatus.USER_ALREADY_EXISTS_WITH_DIFF_NAME);
            }
        } else if (email) {
            registrationStatus.set(RegistrationStatus.EMAIL_ALREADY_IN_USE);
        } else if (phone) {
            registrationStatus.set(RegistrationStatus.PHONE_ALREADY_IN_USE);
        }

        Log.d("UserProvisionViewModel", "updateAccountRegisteredStatus: new status = {}", registrationStatus.get());
    }

    /**
     * Adds the new relation's user to each team without waiting between requests. The latch is
     * never awaited; it only counts replies, and whichever reply brings it to zero sets SUCCESS.
     * Failures count down too and are only logged, so with three teams and one failure the third
     * reply still yields SUCCESS. It relies on a non-empty list, as createRelation ensures, since
     * status is set only from a callback.
     */
    private void assignToClientGroups(UserRelation relation, List<Team> teams) {
        Log.d("UserProvisionViewModel", "assignToClientGroups: ");
        CountDownLatch latch = new CountDownLatch(teams.size());
        ResultCallback<Void> callback = new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                latch.countDown();
                if (latch.getCount() == 0L) {
                    status.set(SendState.SUCCESS);
                }
            }

            @Override
            public void onError2(int errorCode, String message) {
                Log.d("UserProvisionViewModel", "assignToClientGroup: errorCode={}, message={}", errorCode, message);
                latch.countDown();
                if (latch.getCount() == 0L) {
                    status.set(SendState.SUCCESS);
                }
            }
        };
        for (Team team : teams) {
            groupService.addMembers(Collections.singletonList(relation.getUserId()), team, callback);
        }

    }

    /**
     * Looks up whether an email is already registered and records the outcome for submit. With an
     * existing relation no lookup is made and any held member is cleared. A null email, or one
     * equal to the last checked value, is skipped, so repeating a check does not start another
     * lookup.
     */
    private void checkEmail(String email) {
        Log.d("UserProvisionViewModel", "checkEmail(), email={}", email);
        if (this.existingRelation != null) {
            this.bizGroupMember.set(null);
        } else if (email != null && !TextUtils.equals(email, this.checkedEmail)) {
            this.status.set(SendState.SENDING);
            // Null marks the lookup as in progress and lets updateAccountRegisteredStatus leave it
            // null when no conflict applies.
            this.registrationStatus.set(null);
            (new BizGroupInteractorImpl()).checkEmailRegistered3(email, new ResultCallback<GroupMember>() {
                @Override
                public void onSuccess(GroupMember bizGroupMember) {
                    Log.i("UserProvisionViewModel", "checkEmail() onCompleted, bizGroupMember={}", bizGroupMember);
                    status.set(null);
                    if (bizGroupMember != null) {
                        updateAccountRegisteredStatus(bizGroupMember, true, false);
                        // Recorded after the status is computed, so isCheckRequired turns false
                        // for this email.
                        checkedEmail = email;
                        if (registrationStatus.get() == null) {
                            // ObservableField.set only notifies on a changed value, so
                            // notifyChange makes observers react even when the member was already
                            // null.
                            UserProvisionViewModel.this.bizGroupMember.set(null);
                            UserProvisionViewModel.this.bizGroupMember.notifyChange();
                        } else {
                            UserProvisionViewModel.this.bizGroupMember.set(bizGroupMember);
                        }
                    } else {
                        // A null member is treated like a lookup failure: the email counts as
                        // checked and no member blocks sending.
                        this.onError2(404, "Email not found");
                    }

                }

                @Override
                public void onError2(int errorCode, String message) {
                    Log.d("UserProvisionViewModel", "checkEmail() onError, errorCode={}, message={}", errorCode, message);
                    status.set(null);
                    // Even a failed lookup marks the email as checked, so the next submit sends
                    // instead of looking up again.
                    checkedEmail = email;
                    if (UserProvisionViewModel.this.bizGroupMember.get() != null) {
                        UserProvisionViewModel.this.bizGroupMember.set(null);
                    } else {
                        UserProvisionViewModel.this.bizGroupMember.notifyChange();
                    }

                }
            });
        }

    }

    /**
     * Same flow as checkEmail, for an E.164 phone number: it tracks checkedPhone and passes the
     * phone flag to updateAccountRegisteredStatus.
     */
    private void checkPhoneNumber(String phoneNumber) {
        if (this.existingRelation != null) {
            this.bizGroupMember.set(null);
        } else if (phoneNumber != null && !TextUtils.equals(phoneNumber, this.checkedPhone)) {
            this.status.set(SendState.SENDING);
            this.registrationStatus.set(null);
            (new BizGroupInteractorImpl()).checkPhoneNumberRegistered3(phoneNumber, new ResultCallback<GroupMember>() {
                @Override
                public void onSuccess(GroupMember bizGroupMember) {
                    Log.i("UserProvisionViewModel", "checkPhoneNumber() onCompleted, bizGroupMember={}", bizGroupMember);
                    status.set(null);
                    if (bizGroupMember != null) {
                        updateAccountRegisteredStatus(bizGroupMember, false, true);
                        checkedPhone = phoneNumber;
                        if (registrationStatus.get() == null) {
                            UserProvisionViewModel.this.bizGroupMember.set(null);
                            UserProvisionViewModel.this.bizGroupMember.notifyChange();
                        } else {
                            UserProvisionViewModel.this.bizGroupMember.set(bizGroupMember);
                        }
                    } else {
                        this.onError2(404, "Phone number not found");
                    }

                }

                @Override
                public void onError2(int errorCode, String message) {
                    Log.d("UserProvisionViewModel", "checkPhoneNumber() onError, errorCode={}, message={}", errorCode, message);
                    status.set(null);
                    checkedPhone = phoneNumber;
                    if (UserProvisionViewModel.this.bizGroupMember.get() != null) {
                        UserProvisionViewModel.this.bizGroupMember.set(null);
                    } else {
                        UserProvisionViewModel.this.bizGroupMember.notifyChange();
                    }

                }
            });
        }

    }

    /**
     * Prefills the workflow title with the client's invitation message; this title is the text
     * confirmRelation may auto-post.
     */
    void setDefaultWorkflowTitle() {
        this.workflowTitle.set(MEPClient.getInvitationMessage());
    }

    /**
     * Plain email lookup that leaves all view-model state alone and forwards the result, including
     * a null member, to an optional callback.
     */
    void findByEmailAddress(String emailAddress, ResultCallback<GroupMember> callback) {
        (new BizGroupInteractorImpl()).checkEmailRegistered3(emailAddress, new ResultCallback<GroupMember>() {
            @Override
            public void onSuccess(GroupMember bizGroupMember) {
                Log.i("UserProvisionViewModel", "findByEmailAddress() onCompleted, bizGroupMember={}", bizGroupMember);
                if (callback != null) {
                    callback.onSuccess(bizGroupMember);
                }

            }

            @Override
            public void onError2(int errorCode, String message) {
                Log.d("UserProvisionViewModel", "findByEmailAddress() onError, errorCode={}, message={}", errorCode, message);
                if (callback != null) {
                    callback.onError2(errorCode, message);
                }

            }
        });
    }

    /**
     * Phone counterpart of findByEmailAddress, which likewise does not touch this view model's
     * state.
     */
    void findByPhoneNumber(String phoneNumber, ResultCallback<GroupMember> callback) {
        (new BizGroupInteractorImpl()).checkPhoneNumberRegistered3(phoneNumber, new ResultCallback<GroupMember>() {
            @Override
            public void onSuccess(GroupMember bizGroupMember) {
                Log.i("UserProvisionViewModel", "findByPhoneNumber() onCompleted, bizGroupMember={}", bizGroupMember);
                if (callback != null) {
                    callback.onSuccess(bizGroupMember);
                }

            }

            @Override
            public void onError2(int errorCode, String message) {
                Log.d("UserProvisionViewModel", "findByPhoneNumber() onError, errorCode={}, message={}", errorCode, message);
                if (callback != null) {
                    callback.onError2(errorCode, message);
                }

            }
        });
    }

    ObservableField<GroupMember> getBizGroupMember() {
        return this.bizGroupMember;
    }

    ObservableField<RegistrationStatus> getRegistrationStatus() {
        return this.registrationStatus;
    }

    UserRelation getCreatedRelation() {
        return this.createdRelation;
    }

    ObservableField<String> getEmail() {
        return this.email;
    }

    int getErrorCode() {
        return this.errorCode.get();
    }

    /**
     * Formats the stored number for display in international style; returns null when no number is
     * set.
     */
    String getInternationalPhone() {
        return this.phoneNumber.getValue() == null ? null : PhoneNumberUtil.getInstance().format((PhoneNumber) this.phoneNumber.getValue(), PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
    }

    ObservableField<String> getName() {
        return this.name;
    }

    ObservableField<SendState> getStatus() {
        return this.status;
    }

    ObservableField<Boolean> getPrivacyEnabled() {
        return this.privacyEnabled;
    }

    ObservableField<String> getWorkflowTitle() {
        return this.workflowTitle;
    }

    String getE164Phone() {
        // Null when no phone has been entered. createRelation and inviteInternal only send it in
        // phone mode.
        return this.phoneNumber.getValue() == null ? null : PhoneNumberUtil.getInstance().format((PhoneNumber) this.phoneNumber.getValue(), PhoneNumberUtil.PhoneNumberFormat.E164);
    }

    MutableLiveData<PhoneNumber> getPhoneNumber() {
        return this.phoneNumber;
    }

    MutableLiveData<Boolean> getUsePhone() {
        return this.usePhone;
    }

    ObservableField<String> getNickname() {
        return this.nickname;
    }

    void clearCheckedEmail() {
        this.checkedEmail = null;
    }

    void clearCheckedPhone() {
        this.checkedPhone = null;
    }

    /**
     * Submitting takes two steps. While the current contact is unchecked, this call only starts a
     * lookup and sends nothing. A later call sends when no member was found, or re-signals the
     * held member so the UI can show the conflict again.
     */
    void submitRelation() {
        if (this.isCheckRequired()) {
            this.checkContact();
        } else if (this.bizGroupMember.get() == null) {
            this.sendInvite();
        } else {
            this.bizGroupMember.notifyChange();
        }

    }

    /**
     * Same gating as submitRelation, but ends in inviteInternal.
     */
    void submitInternalInvite() {
        if (this.isCheckRequired()) {
            this.checkContact();
        } else if (this.bizGroupMember.get() == null) {
            this.inviteInternal();
        } else {
            this.bizGroupMember.notifyChange();
        }

    }

    boolean isCheckRequired() {
        if (this.existingRelation != null) {
            return false;
        } else {
            return ((Boolean) this.usePhone.getValue()).booleanValue() ? !TextUtils.equals(this.getE164Phone(), this.checkedPhone) : !TextUtils.equals((String) this.email.get(), this.checkedEmail);
        }
    }

    public boolean isCreateBlankWorkflowEnabled() {
        return createBlankWorkflowEnabled;
    }

    boolean canInviteByEmail() {
        return MepCoreManager.getInstance().getSessionManager().getGroupConfig().isEmailInviteEnabled();
    }

    boolean canInviteByPhone() {
        return MepCoreManager.getInstance().getSessionManager().getGroupConfig().isPhoneInviteEnabled();
    }

    /**
     * Requires a name with non-whitespace text plus a contact for the active mode: either a phone
     * number that libphonenumber considers valid, or a non-empty string that StringUtils.isEmail
     * accepts. Only the active mode's field is checked.
     */
    boolean isFormValid() {
        String name = (String) this.getName().get();
        boolean hasName;
        boolean hasContact;
        if (((Boolean) this.usePhone.getValue()).booleanValue()) {
            PhoneNumber request = (PhoneNumber) this.getPhoneNumber().getValue();
            hasName = name != null && !TextUtils.isEmpty(name.trim());
            hasContact = request != null && PhoneNumberUtil.getInstance().isValidNumber(request);
            return hasName && hasContact;
        } else {
            hasName = name != null && !TextUtils.isEmpty(name.trim());
            hasContact = !TextUtils.isEmpty((CharSequence) this.getEmail().get()) && StringUtils.isEmail((String) this.getEmail().get());
            return hasName && hasContact;
        }
    }

    /**
     * Posts REQUESTING first, then loads teams from one of two sources: admins get the public
     * teams filtered by type, and other users get their own teams. Either way the result is copied
     * and sorted by name before COMPLETED is posted; errors post FAILED with the code and message.
     */
    void retrieveManagedUserGroups() {
        Log.d("UserProvisionViewModel", "retrieveManagedUserGroups: ");
        this.managedUserGroups.postValue(new Resource(Resource.ResourceStatus.REQUESTING));
        if (MyProfileInteractorImpl.getInstance().getCurrentUser().isAdmin()) {
            (new BizGroupInteractorImpl()).subscribePublicTeams(new ResultCallback<Collection<Team>>() {
                @Override
                public void onSuccess(Collection<Team> result) {
                    // keep only teams of type 20
                    if (result != null) {
                        // Removal goes through the iterator, so the collection from the interactor
                        // is filtered in place without a ConcurrentModificationException.
                        Iterator<Team> iterator = result.iterator();
                        while (iterator.hasNext()) {
                            if (iterator.next().getType() != 20) {
                                iterator.remove();
                            }
                        }
                    }
                    // Sorting a copy leaves the order of the interactor's collection as it was.
                    List<Team> displayResult = new ArrayList(result);
                    Collections.sort(displayResult, teamComparator);
                    UserProvisionViewModel.this.managedUserGroups.postValue(new Resource(displayResult, Resource.ResourceStatus.COMPLETED));
                }

                @Override
                public void onError2(int errorCode, String message) {
                    UserProvisionViewModel.this.managedUserGroups.postValue(new Resource(Resource.ResourceStatus.FAILED, errorCode, message));
                }
            });
        } else {
            this.groupService.retrieveTeams(new ResultCallback<Collection<Team>>() {
                @Override
                public void onSuccess(Collection<Team> result) {
                    List<Team> displayResult = new ArrayList(result);
                    Collections.sort(displayResult, teamComparator);
                    UserProvisionViewModel.this.managedUserGroups.postValue(new Resource(displayResult, Resource.ResourceStatus.COMPLETED));
                }

                @Override
                public void onError2(int errorCode, String message) {
                    UserProvisionViewModel.this.managedUserGroups.postValue(new Resource(Resource.ResourceStatus.FAILED, errorCode, message));
                }
            });
        }

    }

    /**
     * Runs once checks pass, and picks confirm or create by whether an existing relation was set.
     */
    void sendInvite() {
        Log.i("UserProvisionViewModel", "sendInvite: mExistingRelation={}", this.existingRelation);
        // The existing-relation path sets SENDING here because confirmRelation does not.
        // createRelation sets it itself.
        if (this.existingRelation != null) {
            this.status.set(SendState.SENDING);
            this.errorCode.set(0);
            this.confirmRelation(this.existingRelation);
        } else {
            this.createRelation();
        }

    }

    public void setCreateBlankWorkflowEnabled(boolean enabled) {
        Log.d("UserProvisionViewModel", "setCreateBlankWorkflowEnabled: {}", enabled);
        this.createBlankWorkflowEnabled = enabled;
    }

    public void setEmailOff(boolean emailOff) {
        this.emailOff = emailOff;
    }

    /**
     * Both the lookups and sendInvite read this, so it is set before submitting.
     */
    void setExistingRelation(UserRelation relation) {
        this.existingRelation = relation;
    }

    public void setInviteContactOnly(boolean inviteContactOnly) {
        this.inviteContactOnly = inviteContactOnly;
    }

    void setInviteInternal(boolean inviteInternal) {
        Log.d("UserProvisionViewModel", "setInviteInternal: inviteInternal={}", inviteInternal);
        this.inviteInternal = inviteInternal;
    }

    /**
     * Copies the given teams into the owned list, so later changes to the caller's list do not
     * affect assignment.
     */
    void setSelectedTeams(List<Team> newTeams) {
        Log.d("UserProvisionViewModel", "setSelectedTeams: newTeams={}", newTeams);
        this.selectedTeams.clear();
        this.selectedTeams.addAll(newTeams);
    }

    /**
     * Phone mode checks the E.164 form, matching what isCheckRequired compares with checkedPhone.
     */
    void checkContact() {
        if (((Boolean) this.usePhone.getValue()).booleanValue()) {
            this.checkPhoneNumber(this.getE164Phone());
        } else {
            this.checkEmail((String) this.email.get());
        }

    }

    void clearSelectedTeams() {
        Log.d("UserProvisionViewModel", "clearSelectedTeams: ");
        this.selectedTeams.clear();
    }

    /**
     * Values that describe why a found member blocks sending; updateAccountRegisteredStatus picks
     * among them.
     */
    public enum RegistrationStatus {
        CLIENT_ALREADY_ASSIGNED_TO_YOU,
        USER_ALREADY_EXISTS_WITH_DIFF_NAME,
        USER_ALREADY_EXISTS_IN_CONTACTS,
        EMAIL_ALREADY_IN_USE,
        PHONE_ALREADY_IN_USE,
        USER_DEACTIVATED,
        UNKNOWN,
        NONE;

    }

    /**
     * Progress of a send or lookup; lookups set status back to null when they finish, instead of
     * to SUCCESS or FAILED.
     */
    public enum SendState {
        SENDING,
        SUCCESS,
        FAILED;
    }
}
