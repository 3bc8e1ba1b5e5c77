/*
 * Drives the meeting-scheduling screen. It seeds a MeetInfo with a default time slot, tracks
 * presence for chosen contacts, and turns the final MeetInfo into a scheduleMeet call followed by
 * invitations. initialize registers on the default EventBus and stores the anchor time; attachView
 * builds the first MeetInfo and adds the presence listener; detachView drops both; cleanup
 * releases the meet service and unregisters. When the target binder is still local, showDetails
 * first syncs it through BoardSyncCallback and MeetingQueryCallback, which call showDetails back.
 * The scheduling flag and the nullable view are shared with those callbacks.
 */
package app.agenda.ui;

import app.model.Payload;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import android.text.TextUtils;

import com.belrazo.util.Log;

import app.media2.BinderUtil;
import app.media2.ErrorDialogUtil;

import app.contact.ContactInfo;
import app.contact.MeetInfo;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import app.model2.BoardCollaborator;
import app.model2.Team;
import app.model2.User;
import app.model2.UserBinder;

import app.interactor.BoardFlowService;
import app.interactor.BinderListInteractor;
import app.interactor.MyProfileInteractorImpl;
import app.interactor.PresenceInteractor;
import app.interactor.ResultCallback;
import app.interactor.UserMeetsInteractor;

import app.binder2.MepCoreManager;
import app.binder2.PresenceManager;

import app.request.ChatSearchRequest;

import app.board.LocalBoardManager;

public class MeetingSchedulePresenter implements BinderView, PresenceManager.PresenceListener {
    /**
     * Package-visible so both sync callbacks log under the same tag.
     */
    static final String TAG = "T";

    private final BoardFlowService session;
    private final BinderListInteractor meetingService;
    /**
     * Listener registration follows the view: added in attachView, removed in detachView.
     */
    private PresenceManager presence;

    /**
     * Null while no screen is attached; every asynchronous callback, including the sync callbacks,
     * checks it before use.
     */
    MeetingScheduleView view;
    /**
     * True from the start of a local-board sync until its error, or until a later showDetails
     * reaches the scheduling branch; while it is true, no second sync starts.
     */
    private boolean scheduling;
    /**
     * Zero means no anchor was given, so the default slot falls on today.
     */
    private long scheduledTime = 0L;
    /**
     * Users from every showItems call, matched by user id when presence updates arrive.
     */
    private List<User> pendingItems = new ArrayList<>();

    public MeetingSchedulePresenter() {
        this.meetingService = new UserMeetsInteractor();
        this.session = MyProfileInteractorImpl.getInstance();
        this.presence = MepCoreManager.getInstance().getPinManager();
    }

    @Override
    public void initialize(Long anchorTime) {
        EventBus.getDefault().register(this);
        // anchorTime is unboxed here, so it must not be null.
        if (anchorTime.longValue() == 0) {
            Log.w(TAG, "initialize(), no data");
        } else {
            scheduledTime = anchorTime;
        }
    }

    /**
     * Takes the date from millis, or today when millis is 0, but the hour and minute from the
     * current clock. It then rounds up to the next half hour and sets an end one hour later.
     */
    private void setDefaultTimeSlot(Long millis, MeetInfo info) {
        Calendar cal = Calendar.getInstance();
        if (millis != 0) {
            cal.setTimeInMillis(millis);
        }

        Calendar current = Calendar.getInstance();
        int hour = current.get(Calendar.HOUR_OF_DAY);
        int minute = current.get(Calendar.MINUTE);
        cal.set(Calendar.HOUR_OF_DAY, hour);
        cal.set(Calendar.MINUTE, minute);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);

        //starting time in next half hour.
        if (minute < 30) {
            // At 14:10 this adds 20, giving 14:30. At 14:30 or 14:45 the else branch adds 30 or
            // 15, giving 15:00. At 23:45 Calendar rolls over to 00:00 of the next day.
            cal.add(Calendar.MINUTE, 30 - minute);
        } else {
            cal.add(Calendar.MINUTE, 60 - minute);
        }

        // With a null info the slot is still computed but goes nowhere.
        if (info != null) {
            info.setStartTime(cal.getTime());
        }

        //end time
        cal.add(Calendar.HOUR_OF_DAY, 1);
        // The end is start plus one hour, e.g. 14:30 to 15:30.
        if (info != null) {
            info.setEndTime(cal.getTime());
        }
    }

    @Override
    public void onPresenceUpdated(final Collection<PresenceInteractor.PresenceData> userList) {
        // For each presence entry, only the first pending user with that id is updated, because of
        // the break.
        boolean updated = false;
        for (PresenceInteractor.PresenceData userData : userList) {
            //loop pendingContacts
            for (User contact : pendingItems) {
                if (userData.userId.equals(contact.getUserId())) {
                    contact.setOrder(userData.status);
                    updated = true;
                    break;
                }
            }
        }

        // The view redraws once after the loop, and only if at least one user matched.
        if (updated) {
            if (view != null) {
                view.refreshContacts(null);
            }
        }
    }

    @Override
    public void attachView(MeetingScheduleView view) {
        this.view = view;

        // Each attach builds a new MeetInfo from scheduledTime.
        MeetInfo meetInfo = new MeetInfo();

        //init time
        setDefaultTimeSlot(scheduledTime, meetInfo);

        // Video follows canAccessInfo; showDetails adds API_disable_video when the same check
        // fails.
        meetInfo.setVideoEnabled(MepCoreManager.getInstance().getNotificationManager().canAccessInfo());

        if (this.view != null) {
            // userId here holds the display name, or the email when the name is empty.
            String name = MyProfileInteractorImpl.getInstance().getCurrentUser().getDisplayName();
            String userId;
            if (TextUtils.isEmpty(name)) {
                userId = MyProfileInteractorImpl.getInstance().getCurrentUser().getEmail();
            } else {
                userId = name;
            }
            this.view.showMeetInfo(meetInfo, userId);
        }

        presence.addPresenceListener(this);
    }

    @Override
    public void cleanup() {
        meetingService.release();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void detachView() {
        // The view is cleared first, so callbacks that are still pending see null and do nothing.
        view = null;
        presence.removePresenceListener(this);
    }

    /**
     * Same test as isRefreshing: true only for a user who is not disabled and when the
     * notification manager allows inviting members.
     */
    @Override
    public boolean isLoading() {
        User user = session.getCurrentUser();
        return !user.isDisabled() && MepCoreManager.getInstance().getNotificationManager().canInviteMembers();
    }

    @Override
    public void showItems(final List<ContactInfo> contacts) {
        // A null or empty list does nothing.
        if (contacts != null && contacts.size() > 0) {

            //only check presence for User objects.
            final List<User> pendingContacts = new ArrayList<>();
            // Teams and other non-User items are skipped, because presence is only queried for
            // users.
            for (ContactInfo ci : contacts) {
                if (ci.getItem() instanceof User) {
                    pendingContacts.add((User) ci.getItem());
                }
            }

            // Appended, not replaced, so users from earlier calls keep getting presence updates.
            pendingItems.addAll(pendingContacts);

            //query presence status, pagination to query 500 contacts at maximum every time.
            int totalSize = pendingContacts.size();
            // For 1,234 users the loop sends three queries, for indexes 0-500, 500-1000 and
            // 1000-1234.
            int pageSize = 500;
            for (int startIndex = 0; startIndex < totalSize; ) {
                int endIndex = Math.min(totalSize, startIndex + pageSize);
                // subList is a view backed by pendingContacts, which this method never changes
                // afterwards.
                final List<User> qList = pendingContacts.subList(startIndex, endIndex);
                Log.d(TAG, "query presence pagination, {} - {}...", startIndex, endIndex);
                presence.refreshPresence(qList, new ResultCallback<Void>() {
                    @Override
                    public void onSuccess(Void qResult) {
                        Log.d(TAG, "queryPresenceStatus onCompleted.");
                        if (view != null) {
                            // Each successful page refreshes the view with the full contacts list,
                            // so three pages mean three refreshes.
                            view.refreshContacts(contacts);
                        }
                    }

                    @Override
                    public void onError2(int qCode, String qErr) {
                        Log.i(TAG, "queryPresenceStatus error, errorCode={}, message={}", qCode, qErr);
                    }
                });

                startIndex = endIndex;
            }

        }
    }

    @Override
    public boolean isRefreshing() {
        User user = session.getCurrentUser();
        return !user.isDisabled() && MepCoreManager.getInstance().getNotificationManager().canInviteMembers();
    }

    @Subscribe
    public void onSubscribeEvent(Payload payload) {
        // Only payloads with code 105 are handled; their target is cast to a ContactInfo list
        // without a check.
        if (payload.getCode() == 105) {
            List<ContactInfo> contacts = (List<ContactInfo>) payload.getTarget();
            if (view != null) {
                view.updateContacts(contacts);
            }
        }
    }

    @Override
    public void showDetails(final MeetInfo meetInfo, final List<ContactInfo> contacts, final UserBinder binder,
                            List<BoardCollaborator> collaborators) {

        // Stays null unless the binder exists and BinderUtil.membersMatch accepts the
        // collaborators against the contacts; a null id schedules the meet without a binder.
        String binderId = null;
        if (binder != null && BinderUtil.membersMatch(collaborators, contacts)) {
            binderId = binder.getBoardId();
        }

        Log.d(TAG, "schedule: binderId={}, meeting info = {}", binderId, meetInfo);

        // A sync needs a local binder, matched members and no sync already running.
        if (binder != null && binder.isLocal()
                && !TextUtils.isEmpty(binderId) && !scheduling) {

            if (view != null) {
                view.showProgress();
            }

            // Set before the sync starts. A repeat call while it is pending, and the follow-up
            // call from MeetingQueryCallback, both go to the scheduling branch.
            scheduling = true;
            LocalBoardManager.syncBoard(
                    binder.getBoardId(),
                    new BoardSyncCallback(this, binder, meetInfo, contacts, collaborators) {
                        @Override
                        public void onError2(int errorCode, String errorMsg) {
                            // A failed sync ends this attempt, so a retry syncs the binder again.
                            scheduling = false;
                            super.onError2(errorCode, errorMsg);
                        }
                    });

        } else if (meetInfo != null) {
            // In milliseconds: 10:00 to 11:00 gives 3,600,000. An invalid duration returns with no
            // message and the flag cleared.
            long duration = meetInfo.getEndTime().getTime() - meetInfo.getStartTime().getTime();
            if (ErrorDialogUtil.isDurationInvalid(duration)) {
                scheduling = false;
                return;
            }

            // When coming back from a sync, the sync branch has already shown progress, so it is
            // not shown twice.
            if (view != null && !scheduling) {
                view.showProgress();
            }
            // Cleared before the asynchronous call, so the user can retry after a schedule error.
            scheduling = false;

            // Stays null unless at least one option below applies; each option creates the map on
            // first need and sets its key to "1".
            Map<String, String> configMap = null;
            if (!MepCoreManager.getInstance().getNotificationManager().canAccessInfo()) {
                //disable video conference.
                Log.d(TAG, "schedule: video disabled");
                configMap = new HashMap<>();
                configMap.put("API_disable_video", "1");
            }

            if (meetInfo.isHostVideoOn()) {
                //host video on
                if (configMap == null) {
                    configMap = new HashMap<>();
                }

                configMap.put("API_host_video_on", "1");
            }

            if (meetInfo.isParticipantVideoOn()) {
                //participants video on
                if (configMap == null) {
                    configMap = new HashMap<>();
                }

                configMap.put("API_participant_video_on", "1");
            }

            if (meetInfo.isMuteOnEntry()) {
                //mute participants upon entry
                if (configMap == null) {
                    configMap = new HashMap<>();
                }

                configMap.put("API_mute_participants_upon_entry", "1");
            }

            // Any recording type other than "none" is passed on under vendor_recording_type.
            if (!TextUtils.equals(meetInfo.getRecordingType(), "none")) {
                //vendor recording type
                if (configMap == null) {
                    configMap = new HashMap<>();
                }

                configMap.put("vendor_recording_type", meetInfo.getRecordingType());
            }

            BinderListInteractor.VendorMeetServiceData serviceData = null;
            // Vendor details are sent only for a non-default service type; Objects.equals also
            // handles a null type.
            if (!Objects.equals(meetInfo.getServiceType(), "SERVICE_DEFAULT")) {
                serviceData = new BinderListInteractor.VendorMeetServiceData(
                        meetInfo.getServiceType(),
                        meetInfo.getVendorMeetId(),
                        meetInfo.getVendorAccount(),
                        meetInfo.getVendorPassword(),
                        meetInfo.getVendorLink()
                );
            }

            // Start and end are sent as epoch milliseconds; binderId may be null, as set above.
            this.meetingService.scheduleMeet(meetInfo.getTopic(),
                    meetInfo.getStartTime().getTime(),
                    meetInfo.getEndTime().getTime(),
                    meetInfo.getAgenda(),
                    binderId,
                    meetInfo.getPassword(),
                    meetInfo.getRecurrenceRule(),
                    meetInfo.getReminderSetting(),
                    meetInfo.getTimeZoneId(),
                    meetInfo.getHostOption(),
                    meetInfo.isPasscodeOnly(),
                    meetInfo.getJoinOption(),
                    meetInfo.getRecordOption(),
                    configMap,
                    serviceData,
                    new ResultCallback<UserBinder>() {
                        @Override
                        public void onSuccess(final UserBinder meet) {
                            Log.i(TAG, "schedule onCompleted()");
                            // Invitations are sent only when there are contacts; otherwise the
                            // screen closes right away.
                            if (contacts != null && !contacts.isEmpty()) {
                                List<String> byEmails = new ArrayList<>();
                                List<String> byUserIds = new ArrayList<>();
                                List<String> byTeamIds = new ArrayList<>();
                                List<String> byPhones = new ArrayList<String>();
                                for (Object cObj : contacts) {
                                    if (cObj == null) {
                                        continue;
                                    }

                                    ContactInfo ci = (ContactInfo) cObj;

                                    // Teams are invited by team id.
                                    if (ci.getItem() instanceof Team) {
                                        String teamId = ((Team) ci.getItem()).getTeamId();
                                        byTeamIds.add(teamId);
                                        continue;
                                    }

                                    // An owner collaborator is invited by the team id in its
                                    // permissions, not as a single user.
                                    if (ci.getItem() instanceof BoardCollaborator && ((BoardCollaborator) ci.getItem()).isOwner()) {
                                        String teamId = ((BoardCollaborator) ci.getItem()).getPermissions().getTeamId();
                                        byTeamIds.add(teamId);
                                        continue;
                                    }

                                    String email = ci.getEmail2();
                                    String userId = ci.getUserId2();
                                    String phone = ci.getPhoneNumber();
                                    // The first non-empty value wins, in the order user id, email,
                                    // phone; a contact with none of them is not invited.
                                    if (!TextUtils.isEmpty(userId)) {
                                        byUserIds.add(userId);
                                    } else if (!TextUtils.isEmpty(email)) {
                                        byEmails.add(email);
                                    } else if (!TextUtils.isEmpty(phone)) {
                                        byPhones.add(phone);
                                    }
                                }

                                ChatSearchRequest chatSearchRequest = new ChatSearchRequest();
                                chatSearchRequest.setEmails(byEmails);
                                chatSearchRequest.setUserIds(byUserIds);
                                chatSearchRequest.setTeamIds(byTeamIds);
                                chatSearchRequest.setPhoneNumbers(byPhones);

                                meetingService.shareBinder(meet, null, chatSearchRequest, false, false, null, new ResultCallback<Void>() {
                                    @Override
                                    public void onSuccess(Void inviteeResult) {
                                        Log.v(TAG, "inviteToMeet onCompleted()");
                                        if (view != null) {
                                            view.onMeetScheduled();
                                            view.hideProgress();
                                            view.close();
                                        }
                                    }

                                    @Override
                                    public void onError2(int inviteeCode, String inviteeErr) {
                                        Log.i(TAG, "inviteToMeet onError(), errorCode={}, message={}", inviteeCode, inviteeErr);
                                        // The meet already exists at this point; the binder detail
                                        // is fetched with no callback, and the screen stays open
                                        // to show the error.
                                        meetingService.fetchBinderDetail(meet, null);
                                        if (view != null) {
                                            view.showError(inviteeCode, inviteeErr);
                                            view.hideProgress();
                                        }
                                    }
                                });

                            } else {
                                if (view != null) {
                                    view.onMeetScheduled();
                                    view.hideProgress();
                                    view.close();
                                }
                            }
                        }

                        @Override
                        public void onError2(int errorCode, String errorMsg) {
                            Log.i(TAG, "schedule onError(), errorCode={}, message={}", errorCode, errorMsg);

                            // Scheduling failed, so nothing was created and the screen stays open.
                            if (view != null) {
                                view.showError(errorCode, errorMsg);
                                view.hideProgress();
                            }
                        }
                    });
        }
    }

    @Override
    public boolean isEditable() {
        // Editing is allowed only while MepCoreManager reports a connection.
        return MepCoreManager.getInstance().isConnected();
    }

}
