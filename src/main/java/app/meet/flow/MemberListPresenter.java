/*
 * Keeps a meeting's member list for a view: it loads collaborators through a BoardFlowApi, merges
 * team entries, applies RSVP-based sort indices and pushes the result to a MemberListView.
 * loadBinder must run first, since it stores the binder, creates the BoardCreator service and
 * registers with EventBus. attachView then wires flow-change callbacks that re-run reloadMembers,
 * and initializes the service with the binder. members, teams and displayedMembers are shared
 * across the asynchronous callbacks, and updateDisplayedMembers rebuilds displayedMembers from the
 * other two each time. Presence updates arrive through PresenceManager and are written onto users
 * gathered by setMembers, and release or cleanup tears the service down and unregisters from
 * EventBus.
 */
package app.meet.flow;

import app.meet.MeetRoleChecker;

import app.interactor.AppContext;
import app.core.ICalFactory;

import app.binder2.MepCoreManager;
import app.binder2.PresenceManager;
import app.contact.ContactInfo;
import app.contact.MeetInfo;
import app.interactor.BoardCreator;
import app.interactor.BinderListInteractor;
import app.interactor.BoardFlowApi;
import app.interactor.BoardFlowService;
import app.interactor.MyProfileInteractorImpl;
import app.interactor.PresenceInteractor;
import app.interactor.ResultCallback;
import app.interactor.UserCapInteractorImpl;
import app.interactor.UserMeetsInteractor;
import app.media2.BinderUtil;
import app.model.Payload;
import app.model2.Board;
import app.model2.BoardCollaborator;
import app.model2.User;
import app.model2.UserBinder;
import app.util.MeetUtil;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import android.text.TextUtils;

import com.belrazo.binder.ui.vo.RepeatEntity;
import com.belrazo.util.Log;

import com.belrazo.binder.ui.meet.participant.ParticipantAdapter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

public abstract class MemberListPresenter implements MeetPresenter, BoardFlowApi.FlowEventListener, PresenceManager.PresenceListener {

    private static final String TAG = "x";

    /**
     * Released in release() alongside the member service.
     */
    protected final BinderListInteractor resources = new UserMeetsInteractor();
    protected MemberListView view;
    /**
     * Set together with originalBinder to the same binder in loadBinder.
     */
    protected UserBinder binder;
    protected UserBinder originalBinder;
    /**
     * Created in loadBinder and set to null in release. Some methods null-check it, but
     * attachView, subscribeTeams, refreshMeetingView and isRepeatValid call it directly, so they
     * need loadBinder first and no release before.
     */
    protected BoardFlowApi memberService;
    protected String sessionKey;
    protected String meetingUrl;
    /**
     * Built in attachView as a Board whose object id is the binder's board id; isRepeatValid reads
     * its video and mute flags, so attachView must run before it.
     */
    protected Board repeatInfo;

    private final BoardFlowService accountManager = MyProfileInteractorImpl.getInstance();

    /**
     * Latest full collaborator list from retrieveMembers, replaced wholesale on each success.
     */
    private List<BoardCollaborator> members = new ArrayList<>();

    private PresenceManager presenceManager = MepCoreManager.getInstance().getPinManager();

    protected boolean pendingLoad = false;
    /**
     * Overwritten by setMeetType with the meet type value as given.
     */
    protected int pageSize = 10;
    /**
     * Never changed in this class; it gates team subscription, team filtering and the flow event
     * listener.
     */
    private boolean teamsEnabled = true;
    /**
     * Team entries filled by subscribeTeams, extended by onAdded and trimmed by onRemoved; when
     * empty, the next reload fetches them again.
     */
    private List<BoardCollaborator> teams = new ArrayList<>();

    /**
     * Users gathered by setMembers across calls; entries are appended and never cleared here, and
     * onPresenceUpdated writes statuses onto them.
     */
    private List<User> presenceTargets = new ArrayList<>();

    /**
     * Rebuilt on each updateDisplayedMembers call and handed to the view; the RSVP callback then
     * changes sort indices on the same list instance.
     */
    protected List<BoardCollaborator> displayedMembers = new ArrayList<>();

    /**
     * While true, meeting-closed notifications to the view are suppressed.
     */
    protected boolean finished = false;

    /**
     * Fetches all members, then either subscribes to teams first, when teams are enabled and none
     * are held, or rebuilds the display at once. Errors only log and leave members unchanged.
     */
    private void reloadMembers() {
        Log.d(TAG, "reloadMembers()");
        if (memberService != null)
            memberService.retrieveMembers(new ResultCallback<List<BoardCollaborator>>() {
                @Override
                public void onSuccess(List<BoardCollaborator> allMembers) {
                    Log.d(TAG, "reloadMembers onCompleted");
                    members = allMembers;
                    // subscribeTeams calls updateDisplayedMembers itself on success, so the
                    // display is rebuilt only once the teams have arrived.
                    if (teamsEnabled && teams.isEmpty()) {
                        subscribeTeams();
                    } else {
                        updateDisplayedMembers();
                    }
                }

                @Override
                public void onError2(int errorCode, String s) {
                    Log.d(TAG, "reloadMembers error, errorCode={}, messge={}", errorCode, s);
                }
            });
    }

    /**
     * Builds displayedMembers from members and the team entries, then asks for the RSVP status of
     * the kept individual members before showing the list.
     */
    private void updateDisplayedMembers() {
        List<String> needFetchUserIds = new ArrayList<>();
        displayedMembers.clear();
        for (BoardCollaborator member : members) {
            // Team-derived members are left out so they appear only through the team entries
            // appended below.
            if (teamsEnabled && member.isFromTeam()) {
                continue;
            }
            displayedMembers.add(member);
            // Only individual members are collected here, so team entries get no RSVP lookup.
            needFetchUserIds.add(member.getUserId());
        }

        if (teamsEnabled) {
            displayedMembers.addAll(teams);
        }

        // After release the service is null and the view is not updated at all.
        if (memberService != null) memberService.retrieveMembersRSVPStatus(binder, needFetchUserIds, true, new ResultCallback<Map<String, Integer>>() {
            @Override
            public void onSuccess(Map<String, Integer> map) {
                Log.d(TAG, "retrieveMembersRSVPStatus: {}", map);
                // Example: a map of {u1=2} sets sort index 2 on the member whose user id is u1;
                // members with an empty user id or no map entry keep their index.
                for (BoardCollaborator bcrw : displayedMembers) {
                    if (!TextUtils.isEmpty(bcrw.getUserId())) {
                        Integer nsorder = map.get(bcrw.getUserId());
                        if (nsorder != null) bcrw.setSortIndex(nsorder);
                    }
                }
                // update UI
                if (view != null) view.showMembers(displayedMembers);
            }

            @Override
            public void onError2(int errorCode, String s) {
                Log.e(TAG, "retrieveMembersRSVPStatus: errorCode = {} message = {}", errorCode, s);
                // On failure the list is still shown, just without refreshed sort indices.
                if (view != null) view.showMembers(displayedMembers);
            }
        });
    }

    /**
     * Clears teams, then requests them. On success the returned list replaces teams and the
     * display is rebuilt; on error teams stays empty, so the next reload tries again.
     */
    private void subscribeTeams() {
        teams.clear();
        memberService.subscribeTeams(new ResultCallback<List<BoardCollaborator>>() {
            @Override
            public void onSuccess(List<BoardCollaborator> result) {
                Log.d(TAG, "subscribeTeams teams = {}", result);
                teams = result;
                updateDisplayedMembers();
            }

            @Override
            public void onError2(int errorCode, String s) {
                Log.e(TAG, "subscribeTeams errorCode={},message={}", errorCode, s);
            }
        });
    }

    /**
     * Called on flow errors and online changes to stop the progress indicator and resend the
     * session and repeat info.
     */
    private void refreshMeetingView() {
        if (view != null) {
            view.hideProgress();
            // When the org enforces recording, true is passed whatever the meet holds.
            view.setSession(binder, canJoin() ? true : memberService.isAutoRecording());
            view.setRepeatInfo(repeatInfo);
        }
    }

    /**
     * Needs loadBinder first, because binder and memberService are read at once. Every sync or
     * collaborator event re-runs reloadMembers, so the list is rebuilt from a full fetch rather
     * than patched.
     */
    @Override
    public void attachView(MemberListView view) {
        this.view = view;

        repeatInfo = new Board();
        repeatInfo.setObjectId(binder.getBoardId());
        meetingUrl = binder.getMeetOriginalBoardId();

        presenceManager.addPresenceListener(this);

        memberService.setFlowChangeListener(new BoardFlowApi.FlowChangeAdapter() {

            @Override
            public void onError(int i, String s) {
                refreshMeetingView();
            }

            @Override
            public void onRequestFailed(int i, String s) {
                refreshMeetingView();
            }

            @Override
            public void onFailure(int i, String s) {
                refreshMeetingView();
            }

            @Override
            public void onSynced() {
                Log.d(TAG, "onBinderRSVPUpdated");
                reloadMembers();
            }

            @Override
            public void onCancelled() {
                Log.d(TAG, "onBinderDeleted");
                // Closing is reported only while a view is attached and finished is false.
                if (MemberListPresenter.this.view != null && !finished) {
                    MemberListPresenter.this.view.onMeetingClosed();
                }
            }

            @Override
            public void onCollaboratorsUpdated(List<BoardCollaborator> members) {
                reloadMembers();
            }

            @Override
            public void onCollaboratorsRemoved(List<BoardCollaborator> members) {
                reloadMembers();
            }

            @Override
            public void onCollaboratorsAdded(List<BoardCollaborator> members) {
                reloadMembers();
            }

            @Override
            public void onOnlineChanged(boolean modified) {
                // Online changes refresh both the session header and the member list.
                refreshMeetingView();
                reloadMembers();
            }
        });

        memberService.initialize(binder, null);

        // FlowEventListener callbacks are hooked up only when teams are enabled.
        if (teamsEnabled) {
            memberService.setFlowEventListener(this);
        }
    }

    /**
     * Returns contact items for team-derived members whose teams are not all among the group ids
     * of owner entries in addMembers. Example: a member in teams [A, B] is kept when the added
     * owners give [A] and dropped when they give [A, B]. Null addMembers keeps every team-derived
     * member.
     */
    @Override
    public List<ContactInfo> toMemberItems(List<BoardCollaborator> addMembers) {
        List<String> addTeamIds = new ArrayList<>();
        if (addMembers != null) {
            for (BoardCollaborator m : addMembers) {
                if (m.isOwner()) addTeamIds.add(m.getGroupId());
            }
        }
        List<ContactInfo> groups = new ArrayList<>();
        for (BoardCollaborator m : members) {
            if (teamsEnabled && m.isFromTeam() && !addTeamIds.containsAll(m.getTeams())) {
                groups.add(ContactInfo.createFromUser(m));
            }
        }
        return groups;
    }

    /**
     * Returns the name of a Board built from meetingUrl, which attachView sets from the binder's
     * original board id; an empty string comes back when meetingUrl is empty or attachView has not
     * run.
     */
    @Override
    public String getMeetTitle() {
        if (!TextUtils.isEmpty(meetingUrl)) {
            Board board = new Board();
            board.setObjectId(meetingUrl);
            return board.getName();
        }
        return "";
    }

    /**
     * Matches each presence record to a tracked user by id and stores its status through setOrder;
     * only the first matching user is updated. The view hears of it only if at least one user
     * matched, with null in place of a contact list.
     */
    @Override
    public void onPresenceUpdated(Collection<PresenceInteractor.PresenceData> presences) {
        boolean changed = false;
        for (PresenceInteractor.PresenceData pd : presences) {
            for (User user : presenceTargets) {
                if (pd.userId.equals(user.getUserId())) {
                    user.setOrder(pd.status);
                    changed = true;
                    break;
                }
            }
        }
        if (changed && view != null) {
            view.onPresenceUpdated(null);
        }
    }

    /**
     * Forwards extras to the service without a callback; after release this does nothing.
     */
    @Override
    public void setExtras(Map<String, String> extras) {
        if (memberService != null) {
            memberService.updateExtras(extras, null);
        }
    }

    @Override
    public void setMeetType(int type) {
        pageSize = type;
    }

    /**
     * Returns true when any field of the edited meeting differs from the binder, the service or
     * repeatInfo, so false means nothing changed. The binder's rule is parsed and reserialized
     * before comparison; without an iCal factory rruleStr stays empty.
     */
    @Override
    public boolean isRepeatValid(MeetInfo meeting) {
        Date startTime = new Date(binder.getScheduledStartTime());
        Date endTime = new Date(binder.getScheduledEndTime());
        String name = binder.getMeetAgenda();
        // The meeting's record option is compared against the service's auto-recording flag.
        boolean canParticipantCreateMeet = memberService.isAutoRecording();
        boolean isHostVideoOn = repeatInfo.isHostVideoOn();
        boolean isParticipantVideoOn = repeatInfo.isParticipantVideoOn();
        boolean isMuteParticipantsUponEntry = repeatInfo.isMuteParticipantsUponEntry();
        ICalFactory cf = AppContext.getInstance().getICalFactory();
        String rruleStr = "";
        if (cf != null) {
            RepeatEntity re = cf.getRepeatParser().parse(binder.getRrule());
            rruleStr = cf.getRepeatParser().serialize(re);
        }
        return !TextUtils.equals(meeting.getTopic(), binder.getDisplayName())
            || !ParticipantAdapter.isSameTime(meeting.getStartTime(), startTime)
            || !ParticipantAdapter.isSameTime(meeting.getEndTime(), endTime)
            || !TextUtils.equals(name, meeting.getAgenda())
            || canParticipantCreateMeet != meeting.getRecordOption()
            || isHostVideoOn != meeting.isHostVideoOn()
            || isParticipantVideoOn != meeting.isParticipantVideoOn()
            || isMuteParticipantsUponEntry != meeting.isMuteOnEntry()
            || !TextUtils.equals(meeting.getRrule(), rruleStr)
            || !TextUtils.equals(meeting.getTimezone(), binder.getMeetTimezone())
            || meeting.getRemindOffset() != binder.getMeetReminderInterval()
            || meeting.isWaitingRoom() != binder.isWaitingRoomEnabled()
            || meeting.isPasscodeOnly() != binder.isPasswordProtected()
            || meeting.isLocked() != binder.isPrivate();
    }

    /**
     * Releases resources, shuts the service down once and nulls it so the null-checked calls
     * become no-ops; also undoes the EventBus registration made in loadBinder.
     */
    public void release() {
        resources.release();
        if (memberService != null) {
            memberService.cleanup();
            memberService = null;
        }
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void cleanup() { release(); }

    /**
     * Drops the view and the presence listener but keeps the service and the EventBus
     * registration, which release handles.
     */
    @Override
    public void detachView() {
        view = null;
        presenceManager.removePresenceListener(this);
    }

    /**
     * Returns the notification manager's auto-record-meet flag.
     */
    @Override
    public boolean canJoin() {
        return MepCoreManager.getInstance().getNotificationManager().isAutoRecordMeetEnable();
    }

    /**
     * Tracks User items from the contacts for presence updates and requests their presence in
     * pages of at most 500; each page's success reports the whole contact list to the view.
     * Example: 1200 users give requests for 0–500, 500–1000 and 1000–1200. Null or empty input
     * does nothing, and non-User items are ignored.
     */
    @Override
    public void setMembers(List<ContactInfo> contactItems) {
        if (contactItems != null && contactItems.size() > 0) {
            List<User> users = new ArrayList<>();
            for (ContactInfo ci : contactItems) {
                if (ci.getItem() instanceof User)
                    users.add((User) ci.getItem());
            }
            presenceTargets.addAll(users);

            int size = users.size();
            for (int i = 0; i < size; i += 500) {
                int fromIndex = i;
                int toIndex =  (i + 500);
                toIndex = Math.min(size, toIndex);
                //query presence pagination
                List<User> subKey = users.subList(fromIndex, toIndex);
                Log.d(TAG, "query presence pagination, {} - {}...", fromIndex, toIndex);
                presenceManager.refreshPresence(subKey, new ResultCallback<Void>() {
                    @Override
                    public void onSuccess(Void v) {
                        Log.d(TAG, "queryPresenceStatus onCompleted.");
                        //update contacts list and ui
                        if (view != null) {
                            view.onPresenceUpdated(contactItems);
                        }
                    }

                    @Override
                    public void onError2(int errorCode, String s) {
                        Log.i(TAG, "queryPresenceStatus error, errorCode={}, message={}", errorCode, s);
                    }
                });
            }
        }
    }

    /**
     * Must run before attachView. It registers for Payload events, stores the binder, takes
     * sessionKey from a Board built for the binder's board id, and creates the service.
     */
    @Override
    public void loadBinder(UserBinder binder) {
        EventBus.getDefault().register(this);
        this.binder = binder;
        originalBinder = binder;
        Board board = new Board();
        board.setObjectId(this.binder.getBoardId());
        this.sessionKey = board.getOriginalSessionKey();
        memberService = new BoardCreator();

        String meetId = binder.getMeetSessionKey();
        // Requests the session owner's capabilities by meet key; success needs no action here, and
        // errors only log.
        UserCapInteractorImpl.getInstance().fetchSessionOwnerCapByKey(meetId, new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void v) {

            }

            @Override
            public void onError2(int errorCode, String s) {
                Log.e(TAG, "fetchSessionOwnerCap errorCode={},message={}", errorCode, s);
            }
        });
    }

    @Override
    public boolean isMeetEditable() {
        // Both the role check and the invite permission must pass.
        return MeetRoleChecker.isMeetAllowed() && MepCoreManager.getInstance().getNotificationManager().canInviteMembers();
    }

    /**
     * Appends the new team entries without removing duplicates and rebuilds the display.
     */
    @Override
    public void onAdded(List<BoardCollaborator> teams) {
        this.teams.addAll(teams);
        updateDisplayedMembers();
    }

    /**
     * Returns a new list of members followed by teams, so adding or removing entries leaves the
     * presenter's lists untouched.
     */
    @Override
    public List<BoardCollaborator> getSelectedMembers() {
        List<BoardCollaborator> allMembers = new ArrayList<>(members);
        allMembers.addAll(teams);
        return allMembers;
    }

    @Override
    public boolean isLoading() {
        // Reports whether BinderUtil considers the binder's channel closed.
        return BinderUtil.isChannelClosed(binder);
    }

    /**
     * Only payloads with code 194 act; they call onMeetingClosed while a view is attached and
     * finished is false.
     */
    @Subscribe
    public void onSubscribeEvent(final Payload payload) {
        if (payload.getCode() == 194) {
            if (view != null && !finished)
                view.onMeetingClosed();
        }
    }

    /**
     * True when start, end or timezone differ; unless skipRepeatValid is set, a different
     * normalized rule also counts. Example: same times and timezone with a new rule give false
     * when skipRepeatValid is true and true otherwise.
     */
    protected boolean isMeetInfoTimeChanged(MeetInfo meeting, boolean skipRepeatValid) {
        Date startTime = new Date(binder.getScheduledStartTime());
        Date endTime = new Date(binder.getScheduledEndTime());
        ICalFactory cf = AppContext.getInstance().getICalFactory();
        String rruleStr = "";
        if (cf != null) {
            RepeatEntity re = cf.getRepeatParser().parse(binder.getRrule());
            rruleStr = cf.getRepeatParser().serialize(re);
        }
        boolean isChanged = !(ParticipantAdapter.isSameTime(meeting.getStartTime(), startTime)
            && ParticipantAdapter.isSameTime(meeting.getEndTime(), endTime)
            && TextUtils.equals(meeting.getTimezone(), binder.getMeetTimezone()));
        if (!skipRepeatValid) {
            isChanged = isChanged || !(TextUtils.equals(meeting.getRrule(), rruleStr));
        }
        Log.d(TAG, "isMeetInfoTimeChanged isChanged = {}", isChanged);
        return isChanged;
    }

    /**
     * Leaves teams as they are and only rebuilds the display, which triggers a fresh RSVP lookup.
     */
    @Override
    public void onChanged(List<BoardCollaborator> collaborators) {
        updateDisplayedMembers();
    }

    /**
     * Removes entries that match by equals from teams, then rebuilds the display.
     */
    @Override
    public void onRemoved(List<BoardCollaborator> collaborators) {
        teams.removeAll(collaborators);
        updateDisplayedMembers();
    }

    /**
     * Returns MeetUtil.canDeleteMeet for the current binder.
     */
    @Override
    public boolean isRecurring() {
        return MeetUtil.canDeleteMeet(binder);
    }
}
