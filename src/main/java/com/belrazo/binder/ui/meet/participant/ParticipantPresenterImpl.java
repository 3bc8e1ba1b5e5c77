/*
 * Drives the meet participant screen. It reads the roster from LiveMeetManager, fills in each
 * participant's RSVP state through a BoardCreator model, keeps a team list, and forwards
 * MeetEventBus events to the attached view. The calls must come in order: initialize creates the
 * model that attachView needs, and cleanup releases it. Every async callback checks the view for
 * null, because a result can arrive after detachView. Own mute and unmute requests use the audio
 * provider when one exists and fall back to peer requests otherwise.
 */
package com.belrazo.binder.ui.meet.participant;

import app.interactor.BoardCreator;
import app.interactor.BoardFlowApi;
import app.interactor.MyProfileInteractorImpl;
import app.interactor.ResultCallback;
import app.model2.Board;
import app.model2.BoardCollaborator;
import app.model2.SessionParticipant;
import app.model2.Team;
import app.res.R;
import app.text.StringUtils;
import app.workflow.MeetLoadResult;

import org.greenrobot.eventbus.Subscribe;

import android.text.TextUtils;

import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.meet.MeetEventBus;
import com.belrazo.meetsdk.AudioSession;
import com.belrazo.meetsdk.MeetCallback;
import com.belrazo.meetsdk.MeetError;
import com.belrazo.meetsdk.Roster;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ParticipantPresenterImpl implements ParticipantPresenter, BoardFlowApi.FlowEventListener {

    private static final String TAG = "B";
    private BoardCreator model;
    private ParticipantView view;
    /**
     * Set by refreshMembers from the roster entry marked as self; stays null until the first
     * refresh.
     */
    private SessionParticipant myParticipant = null;
    /**
     * Set by refreshMembers; when several entries are hosts, the last one in roster order wins.
     */
    private SessionParticipant ownerParticipant = null;
    /**
     * Replaced by the subscribeTeams result and then edited in place by onAdded and onRemoved;
     * getTeams returns this same list, not a copy.
     */
    private List<BoardCollaborator> teams = new ArrayList<>();
    /**
     * Read once in initialize; it gates both team loading and registration for flow events.
     */
    private boolean teamsEnabled = false;

    /**
     * Every roster entry is cast to SessionParticipant, here and in retrieveMembersRsvpStatus, so
     * the roster must hold only that type.
     */
    private void refreshMembers() {
        final List<Roster> participants = LiveMeetManager.getInstance().getParticipants();
        for (Roster part : participants) {
            SessionParticipant sp = (SessionParticipant) part;
            if (sp.isHost()) {
                ownerParticipant = sp;
            }
            if (part.isMyself2()) {
                myParticipant = (SessionParticipant) part;
            }
        }

        retrieveMembersRsvpStatus(participants, new ResultCallback<List<Roster>>() {
            @Override
            public void onSuccess(List<Roster> isessionParticipants) {
                if (view != null) {
                    // Passes the outer roster list, the same objects whose states the RSVP query
                    // has just updated in place.
                    view.setListItems(participants);
                }
            }

            @Override
            public void onError2(int code, String msg) {
                Log.e(TAG, "retrieveMembersRSVPStatus errorCode={},message={}", code, msg);
            }
        });
    }

    private void subscribeTeams() {
        // Cleared before the async load, so getTeams returns an empty list until the result
        // arrives, and it stays empty if the load fails.
        teams.clear();
        model.loadTeams(new ResultCallback<List<BoardCollaborator>>() {
            @Override
            public void onSuccess(List<BoardCollaborator> bcList) {
                Log.d(TAG, "subscribeTeams teams = {}", bcList);
                teams = bcList;
            }

            @Override
            public void onError2(int code, String msg) {
                Log.e(TAG, "subscribeTeams errorCode={},message={}", code, msg);
            }
        });
    }

    @Override
    public void initialize(Void arg) {
        MeetEventBus.register(this);
        // initialize must run before attachView, which uses the model created here.
        teamsEnabled = MyProfileInteractorImpl.getInstance().getCurrentUser().isTeamsEnabled();
        model = new BoardCreator();
    }

    @Override
    public void cleanup() {
        MeetEventBus.unregister(this);
        if (model != null) {
            model.release();
            // With the model null, a later retrieveMembersRsvpStatus returns without calling its
            // callback.
            model = null;
        }
    }

    @Override
    public void attachView(ParticipantView participantView) {
        this.view = participantView;

        // Going online reloads teams when teams are enabled, and each sync re-reads the roster and
        // its RSVP states.
        model.addFlowChangeListener(new BoardFlowApi.FlowChangeAdapter() {
            @Override
            public void onOnlineChanged(boolean hasUnfinishedTasks) {
                if (teamsEnabled) {
                    subscribeTeams();
                }
            }

            @Override
            public void onSynced() {
                Log.d(TAG, "onBinderRSVPUpdated");
                refreshMembers();
            }

            @Override
            public void onRefreshed() {
            }

            @Override
            public void onCollaboratorsAdded(List<BoardCollaborator> members) {
            }

            @Override
            public void onCollaboratorsUpdated(List<BoardCollaborator> members) {
            }

            @Override
            public void onCollaboratorsRemoved(List<BoardCollaborator> members) {
            }
        });
        if (teamsEnabled) {
            // The presenter gets onAdded and onRemoved only in this case, so the team list is
            // edited only when teams are enabled.
            model.addFlowEventListener(this);
        }

        Board binder = LiveMeetManager.getInstance().getBinderObject();
        if (binder != null) {
            // A successful load result is not used here; only a failure is logged.
            model.loadBinder(binder.getBinderId(), new ResultCallback<MeetLoadResult>() {
                @Override
                public void onSuccess(MeetLoadResult data) {
                }

                @Override
                public void onError2(int code, String msg) {
                    Log.e(TAG, "load errorCode={},message={}", code, msg);
                }
            });
        } else {
            Log.e(TAG, "onViewCreate binder object is null");
        }
        // The list is filled at once from the current roster, without waiting for the binder load.
        refreshMembers();
    }

    @Override
    public void detachView() {
        view = null;
    }

    @Override
    public void onAdded(List<BoardCollaborator> tempCollaborators) {
        teams.addAll(tempCollaborators);
    }

    @Override
    public void onChanged(List<BoardCollaborator> bcList) {

    }

    @Override
    public void onRemoved(List<BoardCollaborator> tempCollaborators) {
        teams.removeAll(tempCollaborators);
    }

    @Override
    public List<BoardCollaborator> getTeams() {
        return teams;
    }

    @Override
    public void retrieveMembersRsvpStatus(final List<Roster> members,
                                          final ResultCallback<List<Roster>> callback) {
        // User ids are collected in roster order for the status query.
        List<String> userIds = new ArrayList<>();
        for (Roster member : members) {
            userIds.add(((SessionParticipant) member).getUserId());
        }
        // With no model, neither the query nor the callback runs.
        if (model != null) {
            Board board = LiveMeetManager.getInstance().getBinderObject();
            // With no board, members are returned with their states unchanged.
            if (board == null) {
                if (callback != null) {
                    callback.onSuccess(members);
                }
                return;
            }
            // The board's user list is read once, before the query, and used only to upgrade
            // status-0 entries.
            final List boardMembers = board.getUsers(true);
            model.queryRsvpStatus(null, userIds, false, new ResultCallback<Map<String, Integer>>() {
                @Override
                public void onSuccess(Map<String, Integer> statusMap) {
                    Log.d(TAG, "retrieveMembersRSVPStatus: {}", statusMap);
                    for (Roster member : members) {
                        SessionParticipant sp = (SessionParticipant) member;
                        String userId = sp.getUserId();
                        Integer status = statusMap.get(userId);
                        // A user id missing from the map keeps its earlier state.
                        if (status != null) {
                            sp.setState(status);
                            // Example: statusMap {u1: 0} and a board collaborator u1 with status 0
                            // give state 10; if that collaborator's status is anything else, the
                            // state stays 0.
                            if (status.intValue() == 0) {
                                if (boardMembers != null) {
                                    // a member whose status is 0 in the board counts as accepted
                                    for (BoardCollaborator collaborator : (List<BoardCollaborator>) boardMembers) {
                                        if (TextUtils.equals(collaborator.getUserId(), userId) && collaborator.getStatus() == 0) {
                                            Log.d(TAG, "retrieveMembersRSVPStatus: {} RSVP_ACCEPTED", sp.getEmail());
                                            sp.setState(10);
                                        }
                                    }
                                }
                            }
                        }
                    }
                    if (callback != null) {
                        callback.onSuccess(members);
                    }
                }

                @Override
                public void onError2(int code, String msg) {
                    Log.e(TAG, "retrieveMembersRSVPStatus: errorCode = {} message = {}", code, msg);
                    // A failed query still reports success with the unchanged members, so the
                    // view's list is still filled.
                    if (callback != null) {
                        callback.onSuccess(members);
                    }
                }
            });
        }
    }

    @Override
    public void muteParticipant(final SessionParticipant part) {
        if (view != null) {
            // Progress is shown before either path, and both callbacks hide it.
            view.showProgress();
        }

        // send mute request to mms for myself
        if (part.isMyself2() && LiveMeetManager.getInstance().getAudioProvider() != null) {
            // This path is taken only for the user's own entry when an audio provider exists; a
            // failure here shows no message.
            Log.i(TAG, "mute: sent mute request to mms.");
            LiveMeetManager.getInstance().getAudioProvider().mute(new MeetCallback<Void>() {
                @Override
                public void onFailed(MeetError error) {
                    if (view != null) {
                        view.hideProgress();
                    }
                }

                @Override
                public void onCompleted(Void aVoid) {
                    if (view != null) {
                        view.hideProgress();
                    }
                }
            });
        } else {
            // send mute request to biz.
            Log.i(TAG, "mute: sent mute request to biz.");
            // Other participants, or the user when there is no audio provider, go through
            // mutePeers, and only this path shows a failure message.
            List<Roster> parts = new ArrayList<>();
            parts.add(part);
            LiveMeetManager.getInstance().mutePeers(parts, new MeetCallback<Void>() {
                @Override
                public void onFailed(MeetError meetError) {
                    if (view != null) {
                        view.hideProgress();
                        view.showMessage(R.string.request_failed);
                    }
                }

                @Override
                public void onCompleted(Void aVoid) {
                    if (view != null) {
                        view.hideProgress();
                    }
                }
            });
        }
    }

    @Override
    public void muteMyself() {
        if (LiveMeetManager.getInstance().getAudioProvider() != null) {
            Log.i(TAG, "muteMyself: send mute request to mms.");
            // With an audio provider, the request is sent with no callback and no progress, so
            // failures are not reported.
            LiveMeetManager.getInstance().getAudioProvider().mute(null);
        } else {
            Log.i(TAG, "muteMyself: send mute request to biz.");
            if (view != null) {
                view.showProgress();
            }
            List<Roster> parts = new ArrayList<>();
            // Relies on refreshMembers having found the user's own roster entry.
            parts.add(myParticipant);
            LiveMeetManager.getInstance().mutePeers(parts, new MeetCallback<Void>() {
                @Override
                public void onFailed(MeetError meetError) {
                    if (view != null) {
                        view.hideProgress();
                        view.showMessage(R.string.request_failed);
                    }
                }

                @Override
                public void onCompleted(Void aVoid) {
                    if (view != null) {
                        view.hideProgress();
                    }
                }
            });
        }
    }

    @Override
    public void unmuteMyself() {
        if (view != null) {
            view.showProgress();
        }

        // send request to mms.
        if (LiveMeetManager.getInstance().getAudioProvider() != null) {
            Log.i(TAG, "unmuteMyself: send unmute request to mms.");
            // A failure through the audio provider only hides the progress; the peer path below
            // also shows a failure message.
            LiveMeetManager.getInstance().getAudioProvider().unmute(new MeetCallback<Void>() {
                @Override
                public void onFailed(MeetError meetError) {
                    if (view != null) {
                        view.hideProgress();
                    }
                }

                @Override
                public void onCompleted(Void aVoid) {
                    if (view != null) {
                        view.hideProgress();
                    }
                }
            });
        } else {
            // send request to biz.
            Log.i(TAG, "unmuteMyself: send unmute request to biz.");
            if (view != null) {
                view.showProgress();
            }
            List<Roster> parts = new ArrayList<>();
            parts.add(myParticipant);
            LiveMeetManager.getInstance().unmutePeers(parts, new MeetCallback<Void>() {
                @Override
                public void onFailed(MeetError meetError) {
                    if (view != null) {
                        view.hideProgress();
                        view.showMessage(R.string.request_failed);
                    }
                }

                @Override
                public void onCompleted(Void aVoid) {
                    if (view != null) {
                        view.hideProgress();
                    }
                }
            });
        }
    }

    @Override
    public void muteAllParticipants() {
        if (view != null) {
            view.showProgress();
        }
        // Progress is hidden on either outcome; a failure shows no message.
        LiveMeetManager.getInstance().muteAll(new MeetCallback<Void>() {
            @Override
            public void onFailed(MeetError meetError) {
                if (view != null) {
                    view.hideProgress();
                }
            }

            @Override
            public void onCompleted(Void aVoid) {
                if (view != null) {
                    view.hideProgress();
                }
            }
        });
    }

    @Override
    public void leaveVoip() {
        // A failure is only logged, and the view is not told about either outcome.
        LiveMeetManager.getInstance().leaveAudio(new MeetCallback<Void>() {
            @Override
            public void onFailed(MeetError meetError) {
                Log.e(TAG, "leaveVoip(), errorCode={}, message={}", meetError.getCode(), meetError.getMessage());
            }

            @Override
            public void onCompleted(Void aVoid) {
            }
        });
    }

    /**
     * The role must allow inviting and the org must show inviting in meets; an attendee also needs
     * the attendee-invite setting.
     */
    @Override
    public boolean canInvite() {
        // Evaluation stops at the first false check, so attendee status is read only when the
        // attendee-invite setting is off.
        return app.meet.MeetRoleChecker.isInviteAllowed()
                && app.binder2.MepCoreManager.getInstance().getSessionManager().supportsMeetInvite()
                && (app.meet.MeetRoleChecker.attendeeCanInvite() || !LiveMeetManager.getInstance().isAttendee());
    }

    @Override
    public void unmuteParticipant(final SessionParticipant part) {
        // Always goes through unmutePeers, including for the user's own entry; a failure only
        // hides the progress.
        List<Roster> parts = new ArrayList<>();
        parts.add(part);
        if (view != null) {
            view.showProgress();
        }
        LiveMeetManager.getInstance().unmutePeers(parts, new MeetCallback<Void>() {
            @Override
            public void onFailed(MeetError meetError) {
                if (view != null) {
                    view.hideProgress();
                }
            }

            @Override
            public void onCompleted(Void aVoid) {
                if (view != null) {
                    view.hideProgress();
                }
            }
        });
    }

    @Override
    public void startMeetingSession() {
        // Without the user's own roster entry, nothing happens and the view gets no message.
        if (LiveMeetManager.getInstance().getMyRoster() == null) {
            return;
        }

        // startMeet is called only when isMeetInProgress is true; otherwise the call returns
        // silently.
        if (LiveMeetManager.getInstance().isMeetInProgress()) {
            LiveMeetManager.getInstance().startMeet(new MeetCallback<Void>() {
                @Override
                public void onFailed(MeetError meetError) {
                    if (view != null) {
                        view.showMessage(R.string.start_meet_failed);
                    }
                }

                @Override
                public void onCompleted(Void aVoid) {
                    if (view != null) {
                        view.showToast(R.string.start_meet_succeeded);
                    }
                }
            });
        }
    }

    @Override
    public boolean isMeetingActive() {
        return (LiveMeetManager.getInstance().isSessionFlagOn());
    }

    @Override
    public void assignHost(SessionParticipant newOwner) {
        // Calls setPresenter, while promoteParticipant calls setHostTo; neither reports its
        // outcome to the view.
        LiveMeetManager.getInstance().setPresenter(newOwner);
    }


    @Override
    public void promoteParticipant(SessionParticipant newModerator) {
        LiveMeetManager.getInstance().setHostTo(newModerator);
    }

    @Override
    public void reInvite(SessionParticipant participant) {
        // A null participant is logged and ignored.
        if (participant == null) {
            Log.w(TAG, "reInvite(), <roster> cannot be null!");
            return;
        }

        String email = participant.getEmail();
        String userId = participant.getId();
        String uniqueId = participant.getUniqueId2();
        String phoneNumber = participant.getPhoneNumber();
        List<String> emails = new ArrayList<String>();
        List<String> ids = new ArrayList<String>();
        List<String> users = new ArrayList<String>();
        List<String> uniqueIds = new ArrayList<String>();
        List<String> phoneNumbers = new ArrayList<String>();
        // Only one identifier is sent, chosen in the order email, phone, unique id, user id (from
        // getId). Example: no email but a phone number puts only the phone in phoneNumbers.
        if (!participant.isTeam()) {
            if (!StringUtils.isEmpty(email)) {
                emails.add(email);
            } else if (!StringUtils.isEmpty(phoneNumber)) {
                phoneNumbers.add(phoneNumber);
            } else if (!StringUtils.isEmpty(uniqueId)) {
                uniqueIds.add(uniqueId);
            } else if (!StringUtils.isEmpty(userId)) {
                ids.add(userId);
            }
        } else {
            // A team is invited by its name alone; a team with no name leaves every list empty.
            Team team = participant.getTeam();
            if (team != null && !StringUtils.isEmpty(team.getName())) {
                users.add(team.getName());
            }
        }
        // When every list is empty, no invite is sent and only a warning is logged.
        if (emails.size() > 0 || ids.size() > 0 || users.size() > 0 || uniqueIds.size() > 0 || phoneNumbers.size() > 0) {
            // The lists are passed in the order phone numbers, emails, ids, unique ids, users.
            LiveMeetManager.getInstance().inviteToMeet(phoneNumbers, emails, ids, uniqueIds, users, null, null, new MeetCallback<Void>() {
                @Override
                public void onCompleted(Void aVoid) {
                    if (view != null) {
                        view.onInviteSent();
                    }
                }

                @Override
                public void onFailed(MeetError meetError) {
                    // A failure is only logged; onInviteSent is called only on success.
                    Log.e(TAG, "invite(), errorCode={}, message={}", meetError.getCode(), meetError.getMessage());
                }
            });
        } else {
            Log.w(TAG, "reInvite(), invalid parameters!");
        }
    }

    @Override
    public void removeParticipant(SessionParticipant participant) {
        // The outcome is only logged.
        LiveMeetManager.getInstance().expelRoster(participant, new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                Log.i(TAG, "onRemoveParticipant sucess");
            }

            @Override
            public void onError2(int code, String msg) {
                Log.e(TAG, "invonRemoveParticipantite(), errorCode={}, message={}", code, msg);
            }
        });
    }


    /**
     * Only codes 1802 and 1797 are handled. The first passes its data to the view as a roster
     * list, the second as a list of audio states; any other code is ignored.
     */
    @Subscribe
    public void onAudioEvent(MeetEventBus.ChatMessageEvent event) {
        switch (event.getCode()) {
            case 1802:
                List<Roster> list = (List<Roster>) event.getData();
                if (view != null) {
                    view.updateOnlineParticipants(list);
                }
                break;
            case 1797:
                List<AudioSession.AudioState> audioStatList = (List<AudioSession.AudioState>) event.getData();
                if (view != null) {
                    view.onAudioStatesChanged(audioStatList);
                }
                break;
        }
    }

    @Subscribe
    public void onSubscribeEvent(MeetEventBus.UserEvent event) {
        switch (event.getCode()) {
            case 1025:
                if (view != null) {
                    view.onParticipantAdded(event.user);
                }
                break;
            case 1026:
                if (view != null) {
                    view.onParticipantRemoved(event.user);
                }
                break;
            case 1027:
                if (view != null) {
                    view.onParticipantUpdated(event.user);
                }
                break;
            // Codes 1028 and 1034 both ask the view to rebuild its whole list.
            case 1028:
            case 1034:
                if (view != null) {
                    view.refreshList();
                }
                break;
        }
    }

    @Subscribe
    public void onSubscribeEvent(MeetEventBus.AudioEvent event) {
        switch (event.getCode()) {
            case 267:
                if (view != null) {
                    // The sender must be a Boolean; it is unboxed for setMuteLocked.
                    view.setMuteLocked((Boolean) event.sender);
                }
                break;
        }
    }

}
