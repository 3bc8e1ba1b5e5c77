/*
 * Drives the live meet screen: it reads meet, call and recording state from the LiveMeetManager
 * singleton, sends share, audio, video, recording and invite requests through it, and passes the
 * outcomes to a LiveMeetView. The lifecycle runs in this order: onCreate registers with
 * MeetEventBus and builds the board repository, onViewCreate and onViewDestroy may then repeat,
 * and cleanup ends it. Most commands show a progress dialog, start an asynchronous manager call
 * and hide the dialog in both callbacks. Bus events reach the @Subscribe methods, which switch on
 * numeric type codes and update the view only while one is attached. The optional call session
 * decides whether call-header handling (MX audio or PBX) runs or only plain meet handling.
 */
package com.belrazo.binder.ui.meet;

import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.util.Pair;

import com.belrazo.binder.ui.common.Foreground;
import com.belrazo.binder.ui.vo.BinderFileVO;
import com.belrazo.binder.ui.vo.BinderFolderVO;
import com.belrazo.binder.ui.vo.EntityVO;
import com.belrazo.binder.ui.vo.LocalContact;
import com.belrazo.meetsdk.AudioProvider;
import com.belrazo.meetsdk.ControlInfo;
import com.belrazo.meetsdk.MeetCallback;
import com.belrazo.meetsdk.MeetError;
import app.meet3.MeetSession.RecordingState;
import com.belrazo.meetsdk.Roster;
import com.belrazo.util.Log;

import app.media2.BinderUtil;
import app.media2.DisplayNames;
import app.media2.ErrorDialogUtil;
import app.media2.ImageUtils2;

import app.contact.ContactInfo;

import app.binder2.MepCoreManager;
import app.call.CallManager;
import app.call3.MeetCallSession;
import app.call3.PeerCall;
import app.core.UserModel;
import app.meet3.MeetParticipant;
import app.model.Payload;
import app.model.Tally;
import app.annotation.AnnotationStore;
import app.text.StringUtils;
import app.workflow.MeetLoadResult;
import app.interactor.BinderInteractor;
import app.interactor.BoardCreator;
import app.interactor.BinderFileFolderInteractorImpl;
import app.interactor.BoardFlowApi;
import app.interactor.BoardInteractor;
import app.interactor.ContentInteractor;
import app.interactor.FileImportInteractorImpl;
import app.interactor.MyProfileInteractorImpl;
import app.interactor.PageInteractorImpl;
import app.interactor.PresenceInteractor;
import app.interactor.ResultCallback;
import app.model2.AgentItem;
import app.model2.Board;
import app.model2.BinderPage;
import app.model2.BoardCollaborator;
import app.model2.Entity;
import app.model2.FileItem;
import app.model2.FolderItem;
import app.model2.GroupMember;
import app.model2.KeyValue;
import app.model2.EntryItem;
import app.model2.SessionParticipant;
import app.model2.SignatureElement;
import app.model2.Team;
import app.model2.User;
import app.model2.UserBinder;
import meet.session.MeetParams;

import app.session.Connection;
import com.belrazo.meetsdk.Participant;
import feed.FeedContract;

import call.Call;
import callstate.CallState;

import app.request.ChatSearchRequest;
import app.audio.AudioFocusHelper;
import app.role.MeetNotification;
import app.meet.MeetRoleChecker;
import parcel.ParcelUtils;
import app.callback.BooleanCallback;
import app.user.ChatFileContract;
import app.core.ShapeTool;
import calls.CallListener;
import app.image.ImageProcessor;
import app.interactor.AppContext;
import app.interactor.BizGroupInteractorImpl;
import app.pbx.PbxCallManager;
import app.device.DeviceInfo;
import app.media2.UrlUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Presenter for the live meet screen. view is null before onViewCreate and after onViewDestroy,
 * and async callbacks can run in either window, so every callback checks it before use.
 */
public class LiveMeetPresenterImpl implements LiveMeetPresenter<LiveMeetView>, AnnotationStore, BoardFlowApi.FlowEventListener {
    private static final String TAG = "LiveMeetPresenter";

    private LiveMeetView view;
    /**
     * shareFilesToMeet appends every non-empty avatar URL of the selected contacts. Nothing in
     * this class clears or de-duplicates the list, so inviting the same contact twice adds its URL
     * twice.
     */
    private List<String> inviteIds = new ArrayList<>();
    /**
     * Created in onCreate. It is bound to the meet's board only when LiveMeetManager has one at
     * that moment; otherwise it stays unbound and only an error is logged.
     */
    private ContentInteractor shareFileHelper;
    /**
     * Assigned in onCreate. The user event 1030 handler calls isBackground on it without a null
     * check, so that event must not arrive before onCreate has run.
     */
    private Foreground foreground;
    /**
     * Fixed at construction and null with the no-arg constructor. Its runtime type picks the
     * header path in onViewCreate: MeetCallSession gives MX audio and PeerCall gives PBX.
     * refreshView uses null versus non-null to choose between ending the call and leaving the
     * meet.
     */
    private final CallListener callSession;
    /**
     * Created in onCreate, and released and set to null in cleanup. onViewCreate dereferences it
     * with no null check, so every onViewCreate must follow an onCreate that was not undone by
     * cleanup.
     */
    private BoardCreator binderRepo;
    /**
     * Written by the retrieveElements callback and read by getPageElements; the atomic
     * reference makes the write visible across threads.
     */
    private AtomicReference<List<SignatureElement>> elementsResult = new AtomicReference<>();

    /**
     * subscribeTeams replaces this reference, so onAdded and onRemoved act on whichever list is
     * current. getParticipants returns this same list object, not a copy.
     */
    private List<BoardCollaborator> teams = new ArrayList<>();
    /**
     * Copied from the current user's isTeamsEnabled in onCreate. When false, a refresh does not
     * re-fetch teams and onViewCreate does not register this presenter as the teams callback, so
     * teams stays as it was.
     */
    private boolean teamsSubscribed = false;
    /**
     * Set once the flow change listener is on the current binderRepo, so a recreated view does not
     * add it again. Reset in onCreate together with binderRepo.
     */
    private boolean flowListenerAdded = false;
    /**
     * Passes audio helper state straight to the view's buttons, dropped while no view is attached.
     * It is added in onViewCreate when the local roster has already joined audio and on audio
     * event 1794. Event 1795 removes it.
     */
    private final AudioFocusHelper.StateListener meetStateListener = new AudioFocusHelper.StateListener() {
        @Override
        public void onStateChanged(boolean available, boolean isAudioMuted, boolean isVideoMuted) {
            if (view != null)
                view.setButtons(available, isAudioMuted, isVideoMuted);
        }
    };

    public LiveMeetPresenterImpl() {
        // With no call session, onViewCreate skips the call-header code, reconnect does nothing
        // and refreshView always goes through endMeetAndRelease.
        this(null);
    }

    public LiveMeetPresenterImpl(CallListener callSession) {
        this.callSession = callSession;
    }

    @Override
    public void onAdded(List<BoardCollaborator> teamCollaborators) {
        // Appends to whatever list teams refers to at this moment, which may be the list object
        // that retrieveTeams delivered. Entries are not checked for duplicates.
        teams.addAll(teamCollaborators);
    }

    @Override
    public void onViewCreate(LiveMeetView newView) {
        // The view is assigned before anything else so that the helper methods called below, and
        // any callback that fires early, can see it.
        this.view = newView;
        Log.i(TAG, "onViewCreate()");
        // call session
        boolean isMxAudioSession = isMxAudioSession();
        boolean isPBXSession = isPbxSession();
        if (isMxAudioSession || isPBXSession) {
            if (isMxAudioSession) {
                showPeerInfoForMXAudio();
            } else if (isPBXSession) {
                showPeerInfoForPBX();
            }

            // callSession cannot be null here, because one of the instanceof checks above returned
            // true.
            view.setCallState(callSession.getState());
        }
        if (LiveMeetManager.getInstance().isMeetInProgress()) {
            String meetTopic = LiveMeetManager.getInstance().getSessionName();
            view.showSubtitle(meetTopic);

            // The header setup below matches the one onCallEvent repeats when a call reaches
            // CONNECTED, so both places must stay in step.
            RecordingState recordingState = LiveMeetManager.getInstance().getRecordingState();
            view.setRecordingState(recordingState);
            // isAudioOnly returns LiveMeetManager.isHost(), so the view's mute state is driven by
            // the host flag.
            view.setMuteState(isAudioOnly());
            SessionParticipant sessionUser = getSessionUser();
            view.updateUser(sessionUser);
            try {
                // A ChatBadgeException here is only printed, so the rest of the setup still runs.
                // The participant-event handler handles the same exception by resetting the chat
                // count.
                view.setChatBadge(LiveMeetManager.getInstance().getChatMessageCount());
            } catch (LiveMeetView.ChatBadgeException e) {
                e.printStackTrace();
            }
            Board binderObj = LiveMeetManager.getInstance().getBinderObject();
            // The org id is set only when both the board and its owner exist. Otherwise the view
            // keeps whatever org id it had.
            if (binderObj != null && binderObj.getOwner() != null) {
                view.setOrgId(binderObj.getOwner().getUserGroupId());
            }
            view.setHostName(LiveMeetManager.getInstance().getMeetUrl());
            view.setRecordingIcon(isAudioEnabled());
            // Locked is reset to false first. Only the presenter case below sets it back to true,
            // and the file-share callback may set it later.
            view.setLocked(false);
            // The wrappers are tried in order: canRecord (LiveMeetManager.isScreenSharing), then
            // isHost (isTalvaVia), then isConnected (isCoBrowsing). At most one of the three join
            // paths runs. Example: with screen sharing and co-browsing both active, only the
            // screen-share branch is taken.
            if (canRecord()) {
                // isMuted returns LiveMeetManager.isPresenter(). A presenter only gets the view
                // locked. A non-presenter joins the screen share unless it is hidden or a provider
                // already exists, and in that second case the view's onLeave is called.
                if (!isMuted()) {
                    if (!LiveMeetManager.getInstance().isScreenShareHidden()) {
                        if (LiveMeetManager.getInstance().getScreenShareProvider() != null) {
                            view.onLeave();
                        } else {
                            LiveMeetManager.getInstance().joinScreenShare(new MeetCallback<Void>() {
                                @Override
                                public void onFailed(MeetError error) {
                                    if (view == null) {
                                        return;
                                    }
                                    // Only error code 520 produces a toast. Every other join
                                    // failure is dropped without feedback.
                                    if (520 == error.getCode()) {
                                        view.showToast(AppContext.getResourceString(app.res.R.string.only_hosts_can_start_screen_sharing));
                                    }
                                }

                                @Override
                                public void onCompleted(Void aVoid) {
                                }
                            });
                        }
                    }
                } else {
                    view.setLocked(true);
                }
            } else if (this.isHost()) {
                Log.d(TAG, "onViewCreate fileSharing is started, join it");
                // Join failures are ignored. On success the lock state is read again from isMuted
                // at completion time, not from the value seen when the join started.
                LiveMeetManager.getInstance().joinFileShare(new MeetCallback<Void>() {
                    @Override
                    public void onFailed(MeetError error) {

                    }

                    @Override
                    public void onCompleted(Void aVoid) {
                        if (view != null) {
                            view.showProgress();
                            view.setLocked(isMuted());
                        }
                    }
                });

            } else if (isConnected()) {
                if (LiveMeetManager.getInstance().getCoBrowseProvider() != null) {
                    view.showMuteIcon();
                } else {
                    // A null callback is passed, so the outcome of joining co-browse is not
                    // observed here.
                    LiveMeetManager.getInstance().joinCoBrowse(null);
                }
            }

            // Audio listening is wired here only when the local roster has already joined audio.
            // Otherwise onAudioEvent type 1794 wires it when audio joins later.
            if (LiveMeetManager.getInstance().getMyRoster() != null &&
                    LiveMeetManager.getInstance().getMyRoster().hasJoinedAudio()) {
                AudioFocusHelper audioSessionHelper = LiveMeetManager.getInstance().getAudioHelper();
                if (audioSessionHelper != null) {
                    audioSessionHelper.addListener(meetStateListener);
                    audioSessionHelper.start();
                }
            }
        } else {
            // Even with no meet in progress, setup continues below: the flow listener, teams
            // callback and board join still run.
            view.hideProgress();
        }

        // The listener belongs to the current binderRepo. onCreate replaces the repo and clears
        // this flag, so a new repo gets exactly one listener and a recreated view on the same repo
        // adds none.
        if (!flowListenerAdded) {
        flowListenerAdded = true;
        binderRepo.addFlowChangeListener(new BoardFlowApi.FlowChangeAdapter() {
            @Override
            public void onRefreshed() {
                // A refresh re-fetches teams only while teams are enabled. The other callbacks
                // below only log.
                if (teamsSubscribed) {
                    subscribeTeams();
                }
            }

            @Override
            public void onCollaboratorsUpdated(List<BoardCollaborator> members) {
                Log.d(TAG, "onBinderMembersUpdated");
            }

            @Override
            public void onCollaboratorsRemoved(List<BoardCollaborator> members) {
                Log.d(TAG, "onBinderMembersDeleted");
            }

            @Override
            public void onCollaboratorsAdded(List<BoardCollaborator> members) {
                Log.d(TAG, "onBinderMembersCreated");
            }

            @Override
            public void onSynced() {
                Log.d(TAG, "onBinderRSVPUpdated");
            }

            @Override
            public void onCancelled() {
                Log.d(TAG, "onBinderDeleted");
            }
        });
        }

        if (teamsSubscribed) {
            // Re-registered on every view creation while teams are enabled, so the repo's teams
            // callback always points at this presenter.
            binderRepo.setTeamsCallback(this);
        }

        final Entity session = LiveMeetManager.getInstance().getBinderObject();
        if (session != null) {
            // Both outcomes are ignored. The join is requested on each onViewCreate as long as the
            // meet has a board.
            binderRepo.joinBoardById(session.getId(), new ResultCallback<MeetLoadResult>() {
                @Override
                public void onSuccess(MeetLoadResult result) {

                }

                @Override
                public void onError2(int errorCode, String errorMessage) {
                }
            });
        } else {
            Log.e(TAG, "onViewCreate binder object is null");
        }
    }

    @Override
    public void onViewDestroy() {
        Log.i(TAG, "onViewDestroy()");
        // Only the view reference is dropped. Bus subscriptions and pending manager calls stay
        // alive, which is why every callback and handler checks view before touching it.
        view = null;
    }

    @Override
    public void onEvent(Object file) {
        if (view != null) {
            view.showProgressDialog();
        }

        // The file argument is passed through without checks. Error codes 518 and 514 show the end
        // screen on top of hiding the dialog, and success hides both the dialog and the end
        // screen.
        LiveMeetManager.getInstance().startScreenShare(file, new MeetCallback<Void>() {
            @Override
            public void onFailed(MeetError error) {
                Log.e(TAG, "onFailed: error={}", error);
                if (view != null) {
                    view.hideProgressDialog();
                }
                if ((518 == error.getCode() ||
                        514 == error.getCode())
                        && view != null) {
                    view.showEndScreen();
                }
            }

            @Override
            public void onCompleted(Void aVoid) {
                Log.i(TAG, "onCompleted");
                if (view != null) {
                    view.hideProgressDialog();
                    view.hideEndScreen();
                }
            }
        });

    }

    @Override
    public void onChanged(List<BoardCollaborator> participants) {

    }

    private void subscribeTeams() {
        // The current list is emptied before the fetch. Any caller that got it from
        // getParticipants sees it empty right away, and it stays empty if the fetch fails.
        teams.clear();
        binderRepo.retrieveTeams(new ResultCallback<List<BoardCollaborator>>() {
            @Override
            public void onSuccess(List<BoardCollaborator> boardCollaborators) {
                Log.d(TAG, "subscribeTeams teams = {}", boardCollaborators);
                // The reference is replaced rather than the contents copied, so later onAdded and
                // onRemoved calls edit the list object supplied by retrieveTeams.
                teams = boardCollaborators;
            }

            @Override
            public void onError2(int errCode, String errMsg) {

            }
        });
    }


    @Override
    public List<SignatureElement> getPageElements(BinderPage bPage) {
        // A new page interactor is created and attached to bPage on every call. Its success
        // callback writes the shared elementsResult reference, and its error callback only logs.
        BinderInteractor interactor = new PageInteractorImpl();
        interactor.attachPage(bPage, null);
        interactor.retrieveElements(new ResultCallback<List<SignatureElement>>() {
            @Override
            public void onSuccess(List<SignatureElement> result) {
                elementsResult.set(result);
            }

            @Override
            public void onError2(int errCode, String errMsg) {
                Log.e(TAG, "subscribeElements(), errorCode={}, message={}", errCode, errMsg);
            }
        });
        return elementsResult.get();
    }

    @Override
    public void onCreate(Void context) {
        // Registration makes the @Subscribe methods live. Because onSubscribeEvent(Tally) is
        // sticky, EventBus delivers the last posted Tally to it during this call. cleanup undoes
        // the registration.
        MeetEventBus.register(this);
        foreground = Foreground.get();
        shareFileHelper = new FileImportInteractorImpl();
        // The board is read again here. Without one, shareFileHelper is still created but not
        // bound.
        if (LiveMeetManager.getInstance().getBinderObject() != null) {
            shareFileHelper.setBoard(LiveMeetManager.getInstance().getBinderObject());
        } else {
            Log.e(TAG, "binderObject is null!");
        }
        // getCurrentUser() is dereferenced directly, so a current user must exist before onCreate.
        teamsSubscribed = MyProfileInteractorImpl.getInstance().getCurrentUser().isTeamsEnabled();
        // A fresh repository and a cleared flag go together, so the next onViewCreate adds its
        // flow listener to this new repo.
        binderRepo = new BoardCreator();
        flowListenerAdded = false;
    }

    @Override
    public SessionParticipant getSessionUser() {
        return LiveMeetManager.getInstance().getMyRoster();
    }

    @Override
    public UserBinder getSession() {
        // Returns null when the meet has no board. Otherwise it returns that board's user binder.
        Board binderObject = LiveMeetManager.getInstance().getBinderObject();
        if (binderObject != null) {
            return binderObject.getUserBoard();
        }
        return null;
    }

    @Override
    public void stopCoBrowse() {
        // With no meet in progress it only logs a warning and returns, so the view gets no
        // progress dialog and no feedback.
        if (!LiveMeetManager.isMeetInProgress()) {
            Log.w(TAG, "stop co-browse canceled, meet not in progress!");
            return;
        }
        if (view != null) {
            view.showProgressDialog();
        }
        // The progress dialog is hidden on both outcomes. Failures are only logged at debug level.
        LiveMeetManager.getInstance().stopCoBrowse(new MeetCallback<Void>() {
            @Override
            public void onFailed(MeetError error) {
                Log.d(TAG, "stop co-browse failed, code={}, msg={}", error.getCode(), error.getMessage());
                if (view != null) {
                    view.hideProgressDialog();
                }
            }

            @Override
            public void onCompleted(Void aVoid) {
                if (view != null) {
                    view.hideProgressDialog();
                }
            }
        });
    }

    @Override
    public void refreshView() {
        // With no meet in progress it returns before any dialog is shown. The progress dialog is
        // shown only on the path without a call session, because only that path hides it again in
        // its callbacks.
        if (!LiveMeetManager.isMeetInProgress()) {
            Log.w(TAG, "leaveMeet(), no meet in progress!");
            return;
        }
        if (this.view != null && callSession == null) {
            this.view.showProgressDialog();
        }

        // With a call session, refreshView only ends the call through reconnect. Without one, it
        // leaves or ends the meet through endMeetAndRelease.
        if (callSession != null) {
            reconnect();
        } else {
            endMeetAndRelease();
        }
    }

    @Override
    public void endSharing(final MeetCallback<Void> callback) {
        if (view != null) {
            view.showProgressDialog();
        }
        // The caller's callback is optional and runs after the view update. On success it receives
        // null, and the view is also told to show its reconnect state.
        LiveMeetManager.getInstance().endShare(new MeetCallback<Void>() {
            @Override
            public void onFailed(MeetError error) {
                if (view != null) {
                    view.hideProgressDialog();
                }
                if (callback != null) {
                    callback.onFailed(error);
                }
            }

            @Override
            public void onCompleted(Void aVoid) {
                if (view != null) {
                    view.hideProgressDialog();
                    view.showReconnect();
                }
                if (callback != null) {
                    callback.onCompleted(null);
                }
            }
        });
    }

    @Override
    public void endMeet(final MeetCallback<Void> callback) {
        if (view != null) {
            view.showProgressDialog();
        }
        // endMeet goes only through forceEndCoBrowse. The view dialog is hidden on both outcomes,
        // and then the optional callback is told the result.
        LiveMeetManager.getInstance().forceEndCoBrowse(new MeetCallback<Void>() {
            @Override
            public void onFailed(MeetError error) {
                Log.e(TAG, "forceEndCoBrowse error=" + error);
                if (view != null) {
                    view.hideProgressDialog();
                }
                if (callback != null) {
                    callback.onFailed(error);
                }
            }

            @Override
            public void onCompleted(Void aVoid) {
                if (view != null) {
                    view.hideProgressDialog();
                }
                if (callback != null) {
                    callback.onCompleted(null);
                }
            }
        });
    }

    @Override
    public boolean isHost() {
        // isHost returns LiveMeetManager.isTalvaVia(). onViewCreate uses it to decide whether to
        // join the file share.
        return LiveMeetManager.getInstance().isTalvaVia();
    }

    @Override
    public boolean isAudioOnly() {
        // isAudioOnly returns LiveMeetManager.isHost(). Its value sets the view's mute state and
        // is part of the video check in isLocked.
        return LiveMeetManager.getInstance().isHost();
    }

    @Override
    public boolean canRecord() {
        // canRecord returns LiveMeetManager.isScreenSharing(), and onViewCreate checks it first to
        // choose the screen-share path.
        return LiveMeetManager.getInstance().isScreenSharing();
    }

    @Override
    public boolean isMuted() {
        // isMuted returns LiveMeetManager.isPresenter(). It decides the locked state in
        // onViewCreate and is one of the two conditions in isAudioEnabled.
        return LiveMeetManager.getInstance().isPresenter();
    }


    @Override
    public void leaveMeet(final MeetCallback<Void> callback) {
        if (view != null) {
            view.showProgressDialog();
        }
        // Goes through endTalvaVia. On success the view is told the share stopped, and the
        // optional callback then receives null.
        LiveMeetManager.getInstance().endTalvaVia(new MeetCallback<Void>() {
            @Override
            public void onFailed(MeetError error) {
                Log.e("LiveMeetPresenterImpl", "onFailed error=" + error);
                if (view != null) {
                    view.hideProgressDialog();
                }
                if (callback != null) {
                    callback.onFailed(error);
                }
            }

            @Override
            public void onCompleted(Void aVoid) {
                if (view != null) {
                    view.hideProgressDialog();
                    view.onShareStopped();
                }
                if (callback != null) {
                    callback.onCompleted(null);
                }
            }
        });
    }

    @Override
    public void endFilePresenter(boolean cb) {
        LiveMeetManager.getInstance();
        if (!LiveMeetManager.isMeetInProgress()) {
            Log.w(TAG, "stopSharing(), meet not in progress!");
            return;
        }
        if (view != null) {
            view.showProgressDialog();
        }
        // The flag picks the request. True calls quitScreenShare, where error code 519 adds a
        // toast and success shows reconnect. False calls quitFileShare, where success reports the
        // share as stopped.
        if (cb) {
            LiveMeetManager.getInstance().quitScreenShare(new MeetCallback<Void>() {
                @Override
                public void onFailed(MeetError error) {
                    Log.e(TAG, "stopFileShare(), code={}, message={}",
                            error.getCode(), error.getMessage());
                    if (view != null) {
                        view.hideProgressDialog();
                        if (519 == error.getCode()) {
                            view.showToast(AppContext.getResourceString(app.res.R.string.only_host_can_stop_sharing_files));
                        }
                    }
                }

                @Override
                public void onCompleted(Void aVoid) {
                    if (view != null) {
                        view.hideProgressDialog();
                        view.showReconnect();
                    }
                }
            });
        } else {
            LiveMeetManager.getInstance().quitFileShare(new MeetCallback<Void>() {
                @Override
                public void onFailed(MeetError error) {
                    Log.e("LiveMeetPresenterImpl", "onFailed error=" + error);
                    if (view != null) {
                        view.hideProgressDialog();
                    }
                }

                @Override
                public void onCompleted(Void aVoid) {
                    if (view != null) {
                        view.hideProgressDialog();
                        view.onShareStopped();
                    }
                }
            });
        }
    }

    @Override
    public boolean isAudioEnabled() {
        // The result is (VoIP allowed or file presenter allowed or sharing allowed) and (auto
        // recording or presenter). Each of the first two needs both the notification-manager flag
        // and the role check. Example: VoIP on in both places, not auto recording and not
        // presenter gives false, because the second group fails.
        final MepCoreManager mainInst = MepCoreManager.getInstance();
        boolean voipEnable = mainInst.getNotificationManager().isVoipEnabled() && MeetRoleChecker.isVoipEnabled();
        boolean filePresenterEnable = mainInst.getNotificationManager().isFilePresenterEnabled() && MeetRoleChecker.isFilePresenterAllowed();
        boolean filePresenterEnable3 = MeetRoleChecker.isShareAllowed();
        return (voipEnable || filePresenterEnable || filePresenterEnable3) && (LiveMeetManager.getInstance().isAutoRecording() || this.isMuted());
    }

    @Override
    public boolean isVideoEnabled() {

        // True when the role checker allows either chat or invites.
        return MeetRoleChecker.isChatAllowed() || MeetRoleChecker.isInviteAllowed();
    }

    @Override
    public void startScreenShare() {
        // Only logs the outcome. The view is neither updated nor shown a progress dialog.
        LiveMeetManager.getInstance().setMeetCallback(new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void context) {
                Log.i(TAG, "lock meet success");
            }

            @Override
            public void onError2(int errorCode, String errorMessage) {
                Log.e(TAG, "Lock Meet(), code={}, message={}",
                        errorCode, errorMessage);
            }
        });

    }

    @Override
    public void unlockMeet() {
        // Only logs the outcome, with no view feedback, like the lock request in startScreenShare.
        LiveMeetManager.getInstance().unlock(new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void context) {
                Log.i(TAG, "unlock meet success");
            }

            @Override
            public void onError2(int errorCode, String errorMessage) {
                Log.e(TAG, "unLock Meet(), code={}, message={}",
                        errorCode, errorMessage);
            }
        });
    }

    @Override
    public void stopScreenShare() {
        // The manager's chat count is reset even when no view is attached. Only the badge update
        // depends on the view.
        LiveMeetManager.getInstance().resetChatCount();
        try {
            if (view != null) {
                view.setChatBadge(0);
            }
        } catch (LiveMeetView.ChatBadgeException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void reconnect() {
        // The two log lines run one after the other without waiting, so the end log does not mean
        // the call has ended. The end result arrives only in the callback, which only logs.
        Log.i(TAG, "endCall: begin");


        if (callSession != null) {
            callSession.end(new BooleanCallback<String>() {
                @Override
                public void onError(int code, String s) {
                    Log.e(TAG, "onError: errorCode={}, errorMsg={}", code, s);
                }

                @Override
                public void onSuccess(String s) {
                    Log.i(TAG, "onCompleted: result={}", s);
                }
            });
        }

        Log.i(TAG, "endCall: end");
    }

    @Override
    public void switchCamera() {
        if (view != null) {
            view.showStartDialog();
        }
        LiveMeetManager.getInstance().leaveAudio(new MeetCallback<Void>() {
            @Override
            public void onFailed(MeetError error) {
                if (view != null) {
                    view.hideBackground();
                }
            }

            @Override
            public void onCompleted(Void aVoid) {
                if (view != null) {
                    view.hideBackground();
                }
            }
        });
    }

    @Override
    public void startSharing() {
        if (view != null) {
            view.showProgressDialog();
        }
        LiveMeetManager.getInstance().startShare(new MeetCallback<Void>() {
            @Override
            public void onFailed(MeetError error) {
                if (view != null) {
                    view.hideProgressDialog();
                    view.showErrorCode(error.getCode(), error.getMessage());
                }
            }

            @Override
            public void onCompleted(Void aVoid) {
                if (view != null) {
                    view.hideProgressDialog();
                    // On success the view is switched to tab index 2 after the dialog is hidden.
                    view.selectTab(2);
                }
            }
        });
    }

    @Override
    public void openChat() {
        Log.i(TAG, "muteMyself()");
        // With an audio provider it mutes locally with a null callback and shows no dialog.
        // Without one, it asks the server to mute a one-item list holding the local roster, with a
        // dialog around the request.
        if (LiveMeetManager.getInstance().getAudioProvider() != null) {
            LiveMeetManager.getInstance().getAudioProvider().mute(null);
        } else {
            Log.i(TAG, "muteMyself: send mute request to biz.");
            if (this.view != null) {
                this.view.showProgressDialog();
            }

            List<Roster> speakersToMute = new ArrayList<>();
            // getSessionUser() may return null when there is no local roster, and then the list
            // passed to mutePeers holds a null entry.
            speakersToMute.add(getSessionUser());
            LiveMeetManager.getInstance().mutePeers(speakersToMute, new MeetCallback<Void>() {
                @Override
                public void onFailed(MeetError error) {
                    if (view != null) {
                        view.hideProgressDialog();
                    }

                }

                @Override
                public void onCompleted(Void aVoid) {
                    if (view != null) {
                        view.hideProgressDialog();
                    }
                }
            });
        }
    }

    @Override
    public void toggleMute() {
        Log.i(TAG, "unmuteMyself()");
        // Mirrors openChat: it unmutes through the audio provider when one exists, and otherwise
        // sends an unmute request for the local roster with a progress dialog.
        if (LiveMeetManager.getInstance().getAudioProvider() != null) {
            LiveMeetManager.getInstance().getAudioProvider().unmute(null);
        } else {
            Log.i(TAG, "unmuteMyself: send unmute request to biz.");
            if (this.view != null) {
                this.view.showProgressDialog();
            }

            List<Roster> peersToUnmute = new ArrayList<>();
            peersToUnmute.add(getSessionUser());
            LiveMeetManager.getInstance().unmutePeers(peersToUnmute, new MeetCallback<Void>() {
                @Override
                public void onFailed(MeetError error) {
                    if (view != null) {
                        view.hideProgressDialog();
                    }
                }

                @Override
                public void onCompleted(Void aVoid) {
                    if (view != null) {
                        view.hideProgressDialog();
                    }
                }
            });
        }
    }

    /**
     * Pairs with onCreate: it unregisters from MeetEventBus and releases binderRepo. After this,
     * onCreate must run again before onViewCreate.
     */
    @Override
    public void cleanup() {
        Log.i(TAG, "cleanup: ");
        // The sticky Tally is removed first so that the next onCreate registration does not replay
        // the last Tally into onSubscribeEvent(Tally).
        EventBus.getDefault().removeStickyEvent(Tally.class);
        MeetEventBus.unregister(this);
        if (binderRepo != null) {
            // Setting it to null makes a second cleanup a no-op. Any onViewCreate before the next
            // onCreate would hit a null repository.
            binderRepo.release();
            binderRepo = null;
        }
    }

    @Override
    public void turnOffCamera() {
        // A shared-video host turns off its video with a callback that only logs failures. Anyone
        // else simply quits video, with no result reported.
        if (LiveMeetManager.getInstance().isSharedVideoHost()) {
            LiveMeetManager.getInstance().turnOffMyVideo(new MeetCallback<Void>() {
                @Override
                public void onFailed(MeetError error) {
                    Log.e(TAG, "turnoffCamera failed and errorCode={} errorMsg={}",
                            error.getCode(), error.getMessage());
                }

                @Override
                public void onCompleted(Void aVoid) {
                }
            });
        } else {
            LiveMeetManager.getInstance().quitVideo();
        }
    }

    @Override
    public void unMuteAll() {
        Log.i(TAG, "muteAll()");
        // The request made is muteAll. The view status shows the release string on failure and the
        // mute-all string on success.
        LiveMeetManager.getInstance().muteAll(new MeetCallback<Void>() {
            @Override
            public void onFailed(MeetError error) {
                if (view != null) {
                    view.setStatus(app.res.R.string.release);
                }
            }

            @Override
            public void onCompleted(Void aVoid) {
                if (view != null) {
                    view.setStatus(app.res.R.string.mute_all);
                }
            }
        });

    }

    @Override
    public boolean isLocked() {
        // Defaults apply when the notification manager is missing: videoEnabled is taken as true
        // and the tag check starts as false.
        boolean isReceivePush = true;
        boolean isDisableVideo = false;

        if (MepCoreManager.getInstance().getNotificationManager() != null) {
            isReceivePush = MepCoreManager.getInstance().getNotificationManager().isVideoEnabled();
        }
        Board binder = LiveMeetManager.getInstance().getBinderObject();
        if (binder != null) {
            List<KeyValue> tags = binder.getTags();
            if (tags != null) {
                for (KeyValue tag : tags) {
                    if (tag != null) {
                        if ("API_disable_video".equals(tag.getKey())) {
                            // Only the exact value "1" sets the flag. Once set, a later tag with
                            // the same key cannot clear it, so any matching tag with value "1"
                            // disables video.
                            if (tag.getValue().equals("1")) {
                                isDisableVideo = true;
                            }
                        }
                    }
                }
            }
        }
        Log.d(TAG, "isVideoSupported: disableVideoTagValue={}", isDisableVideo);
        // The result needs all of: attendee video allowed, the video notification flag, no
        // disabling tag, and either isAudioOnly (LiveMeetManager.isHost) or guest video allowed.
        // Example: a non-host with guest video disallowed gets false even with everything else
        // allowed.
        return MeetRoleChecker.isAttendeeVideoAllowed() && isReceivePush && !isDisableVideo &&
                (this.isAudioOnly() || MeetRoleChecker.isGuestVideoAllowed());

    }

    @Override
    public boolean isConnected() {
        // isConnected returns LiveMeetManager.isCoBrowsing(), and onViewCreate uses it as the last
        // of its three join paths.
        return LiveMeetManager.getInstance().isCoBrowsing();
    }

    @Override
    public boolean isScreenSharing() {
        // Without a local roster it returns false. Otherwise it returns true when either the audio
        // status or the share state differs from None. Example: audio None and share None gives
        // false, while any audio state other than None gives true.
        boolean isScreenSharing = false;
        final Roster localUser = LiveMeetManager.getInstance().getMyRoster();
        if (localUser != null) {
            Roster.MuteState muteState = localUser.getAudioStatus();
            Roster.ShareState screenShareMuteState = localUser.getShareState();
            isScreenSharing = muteState != Roster.MuteState.None || screenShareMuteState != Roster.ShareState.None;
        }
        return isScreenSharing;
    }

    @Override
    public List<BoardCollaborator> getParticipants() {
        return teams;
    }

    @Override
    public void setChatMessage(String message) {
        // Only the first character is sent as DTMF. Example: "123" sends '1'. Without a call
        // session, or with an empty message, nothing is sent.
        if (this.callSession != null && !StringUtils.isEmpty(message)) {
            this.callSession.sendDtmf(message.charAt(0));
        }
    }

    @Override
    public void setVideoEnabled(boolean isVideoEnabled) {
        // The flag goes to the audio provider's setEnabled. When there is no provider the call
        // does nothing.
        final AudioProvider audioProvider = LiveMeetManager.getInstance().getAudioProvider();
        if (audioProvider != null) {
            audioProvider.setEnabled(isVideoEnabled);
        }
    }

    @Override
    public MeetParams.RecordingStatus getMeetOptions() {
        return LiveMeetManager.getInstance().getRecordingStatus();
    }

    @Override
    public void clearChat() {
        // Acts as a state step. PAUSED moves to RESUMED, STARTED is left as it is, and any other
        // status, including none, moves to STARTED.
        MeetParams.RecordingStatus recordingStatus = this.getMeetOptions();
        if (recordingStatus == MeetParams.RecordingStatus.PAUSED) {
            LiveMeetManager.getInstance().setRecordingStatus(MeetParams.RecordingStatus.RESUMED);
        } else if (recordingStatus != MeetParams.RecordingStatus.STARTED) {
            LiveMeetManager.getInstance().setRecordingStatus(MeetParams.RecordingStatus.STARTED);
        }
    }

    @Override
    public void dismissDialog() {
        // Sets PAUSED whatever the current status is, so calling clearChat afterwards moves it to
        // RESUMED.
        LiveMeetManager.getInstance().setRecordingStatus(MeetParams.RecordingStatus.PAUSED);
    }

    @Override
    public boolean hasPermission() {
        return LiveMeetManager.getInstance().hasFilesToSave();
    }

    @Override
    public boolean canSaveMeet() {
        return LiveMeetManager.getInstance().isSaveMeetEnabled();
    }

    @Override
    public void updateName(String s, String s2) {
        // An empty or null first argument stops here with a toast. The second argument is passed
        // through without checks.
        if (TextUtils.isEmpty(s)) {
            if (this.view != null) {
                this.view.showToast("The file Path is empty!");
            }
            return;
        }
        if (this.view != null) {
            this.view.showProgressDialog();
        }

        LiveMeetManager.getInstance().startShareUrlFile(s, s2, new MeetCallback<Void>() {
            @Override
            public void onFailed(MeetError error) {
                if (view != null) {
                    view.hideProgressDialog();
                    view.showErrorCode(error.getCode(), error.getMessage());
                }
            }

            @Override
            public void onCompleted(Void aVoid) {
                if (view != null) {
                    view.hideProgressDialog();
                }
            }
        });
    }

    @Override
    public void onRemoved(List<BoardCollaborator> selected) {
        // removeAll removes every element equal to one in selected, so duplicates added by onAdded
        // all go at once.
        teams.removeAll(selected);
    }

    @Override
    public void showEndDialog() {
        // A shared-video host joins video if it has not joined yet, with error 1285 raising a
        // warning. A non-host that has joined video while its video is off quits video. In every
        // other case nothing happens.
        if (LiveMeetManager.getInstance().isSharedVideoHost()) {
            if (!LiveMeetManager.getInstance().isVideoJoined()) {
                LiveMeetManager.getInstance().joinVideo(new MeetCallback<Void>() {
                    @Override
                    public void onFailed(MeetError error) {
                        Log.e(TAG, "Join video in onResume failed, errorCode={}, errorMessage={}",
                                error.getCode(), error.getMessage());
                        if (1285 == error.getCode()) {
                            if (view != null) {
                                view.showWarning(error.getCode(), AppContext.getResourceString(app.res.R.string.allow_screen_recording_to_get_screen_and_audio));
                            }
                        }
                    }

                    @Override
                    public void onCompleted(Void aVoid) {

                    }
                });
            }
        } else if (!LiveMeetManager.getInstance().isVideoOn() &&
                LiveMeetManager.getInstance().isVideoJoined()) {
            LiveMeetManager.getInstance().quitVideo();
        }
    }

    @Override
    public void onMessageReceived(ImageProcessor.BitmapInfo bmp, String name) {
        // A null bitmap stops the share with a toast. Otherwise its path, size, MIME type and
        // thumbnail are passed to startShareGeoLocation along with the name.
        if (bmp == null) {
            if (view != null) {
                view.showToast("The file Path is empty!");
            }
            return;
        }
        if (view != null) {
            view.showProgressDialog();
        }
        LiveMeetManager.getInstance().startShareGeoLocation(bmp.filePath,
                name, bmp.width, bmp.height, bmp.mimeType, bmp.thumbnailPath, new MeetCallback<Void>() {
                    @Override
                    public void onFailed(MeetError error) {
                        if (view != null) {
                            view.hideProgressDialog();
                            view.showErrorCode(error.getCode(), error.getMessage());
                        }
                    }

                    @Override
                    public void onCompleted(Void aVoid) {
                        if (view != null) {
                            view.hideProgressDialog();
                        }
                    }

                });
    }

    @Override
    public void onMessageSent(ImageProcessor.PickedVideo pickedVideo) {
        // Both the picked video and its URI must be non-null. Either one missing gives a toast
        // instead of a request.
        if (pickedVideo != null && (pickedVideo.uri != null)) {
            if (view != null) {
                view.showProgressDialog();
            }
            LiveMeetManager.getInstance().startShareVideoFile(pickedVideo, new MeetCallback<Void>() {
                @Override
                public void onFailed(MeetError error) {
                    if (view != null) {
                        view.hideProgressDialog();
                        view.showErrorCode(error.getCode(), error.getMessage());
                    }
                }

                @Override
                public void onCompleted(Void aVoid) {
                    if (view != null) {
                        view.hideProgressDialog();
                    }
                }

            });
        } else {
            if (view != null) {
                view.showToast("The file uri is empty!");
            }
        }
    }

    @Override
    public String getMeetId() {
        // Returns the board id of the meet, or null when there is no board. Code 213 in
        // onSubscribeEvent(Payload) compares against this value.
        Entity binderObj = LiveMeetManager.getInstance().getBinderObject();
        if (binderObj != null) {
            return binderObj.getId();
        }
        return null;
    }

    @Override
    public void setAvatar(Uri uri) {
        Log.d(TAG, "startShareFile() uri={}", uri);
        if (uri == null) {
            if (this.view != null) {
                this.view.showToast("The file uri is empty!");
            }
            return;
        }
        if (this.view != null) {
            this.view.showProgressDialog();
        }

        LiveMeetManager.getInstance().startShareWithFile(uri, new MeetCallback<Void>() {
            @Override
            public void onFailed(MeetError error) {
                Log.e(TAG, "startShareFile() onFailed: error={}", error);
                if (view != null) {
                    view.hideProgressDialog();
                    // Error 775 calls showLoading and then still shows the error code.
                    // setParticipants shows only one of the two for the same code.
                    if (error.getCode() == 775) {
                        view.showLoading();
                    }
                    view.showErrorCode(error.getCode(), error.getMessage());
                }
            }

            @Override
            public void onCompleted(Void aVoid) {
                Log.d(TAG, "startShareFile() onCompleted");
                if (view != null) {
                    view.hideProgressDialog();
                }
            }
        });
    }

    @Override
    public void setLayout(int videoId) {
        // The id is passed to turnOnMyVideoById. Only error code 1283 is surfaced, as a toast, and
        // success does nothing.
        LiveMeetManager.getInstance().turnOnMyVideoById(videoId, new MeetCallback<Void>() {
            @Override
            public void onFailed(MeetError error) {
                if (1283 == error.getCode()) {
                    if (view != null) {
                        view.showToast(AppContext.getResourceString(app.res.R.string.failed_to_start_camera_video));
                    }
                }
            }

            @Override
            public void onCompleted(Void aVoid) {

            }
        });
    }

    @Override
    public void showInvite(String s, String s2) {
        // Same pattern as updateName: an empty first argument stops with a toast, and otherwise
        // both strings go to startShareWebNote.
        if (TextUtils.isEmpty(s)) {
            if (this.view != null) {
                this.view.showToast("The file Path is empty!");
            }
            return;
        }
        if (this.view != null) {
            this.view.showProgressDialog();
        }
        LiveMeetManager.getInstance().startShareWebNote(s, s2, new MeetCallback<Void>() {
            @Override
            public void onFailed(MeetError error) {
                if (view != null) {
                    view.hideProgressDialog();
                    view.showErrorCode(error.getCode(), error.getMessage());
                }
            }

            @Override
            public void onCompleted(Void aVoid) {
                if (view != null) {
                    view.hideProgressDialog();

                }
            }
        });
    }

    @Override
    public void setUserName(String binderName) {
        if (this.view != null) {
            this.view.showProgressDialog();
        }
        // The name is passed unchecked to startShareWhiteBoard, and failures are logged before
        // being shown.
        LiveMeetManager.getInstance().startShareWhiteBoard(binderName, new MeetCallback<Void>() {
            @Override
            public void onFailed(MeetError error) {
                Log.e(TAG, "startWhiteBoard failed, error code = {}", error.getCode());
                if (view != null) {
                    view.hideProgressDialog();
                    view.showErrorCode(error.getCode(), error.getMessage());
                }

            }

            @Override
            public void onCompleted(Void aVoid) {
                if (view != null) {
                    view.hideProgressDialog();
                }

            }
        });
    }

    @Override
    public void shareAgentFiles(AgentItem data, EntryItem visitor) {
        // Both arguments must be non-null. Otherwise a generic failure toast is shown and no
        // request is made.
        if (data != null && visitor != null) {
            if (this.view != null) {
                this.view.showProgressDialog();
            }
            LiveMeetManager.getInstance().startShareAgentFiles(data, visitor, new MeetCallback<Void>() {
                public void onFailed(MeetError error) {
                    if (view != null) {
                        view.hideProgressDialog();
                        view.showErrorCode(error.getCode(), error.getMessage());
                    }
                }

                public void onCompleted(Void aVoid) {
                    if (view != null) {
                        view.hideProgressDialog();
                    }

                }
            });
        } else {
            if (this.view != null) {
                this.view.showToast("Share Agent Files Failed!");
            }

        }
    }

    @Override
    public void setParticipants(String binderId, List<FileItem> files) {
        // Only the file list is checked. binderId is passed as given. Error 775 shows loading
        // instead of the error code, and any other code shows the error.
        if (files == null || files.isEmpty()) {
            if (this.view != null) {
                this.view.showToast("The file Path is empty!");
            }
            return;
        }
        if (this.view != null) {
            this.view.showProgressDialog();
        }
        LiveMeetManager.getInstance().startShareBinderFiles(binderId, files, new MeetCallback<Void>() {
            @Override
            public void onFailed(MeetError error) {
                if (view != null) {
                    view.hideProgressDialog();
                    if (error.getCode() == 775) {
                        view.showLoading();
                    } else {
                        view.showErrorCode(error.getCode(), error.getMessage());
                    }
                }
            }

            @Override
            public void onCompleted(Void aVoid) {
                if (view != null) {
                    view.hideProgressDialog();
                }

            }
        });
    }

    @Override
    public void setMeetTitle(String path) {
        // Uses UrlUtils.isBlank rather than TextUtils.isEmpty. As in setAvatar, error 775 shows
        // loading and also the error code.
        if (UrlUtils.isBlank(path)) {
            if (this.view != null) {
                this.view.showToast("The file Path is empty!");
            }
            return;
        }
        if (this.view != null) {
            this.view.showProgressDialog();
        }
        LiveMeetManager.getInstance().startShareWithFilePath(path, new MeetCallback<Void>() {
            @Override
            public void onFailed(MeetError error) {
                Log.e(TAG, "onFailed: error={}", error);
                if (view != null) {
                    view.hideProgressDialog();
                    if (error.getCode() == 775) {
                        view.showLoading();
                    }
                    view.showErrorCode(error.getCode(), error.getMessage());
                }
            }

            @Override
            public void onCompleted(Void aVoid) {
                if (view != null) {
                    view.hideProgressDialog();
                }

            }
        });
    }

    @Override
    public void setCameraEnabled(boolean isAudioMuted) {
        Log.i(TAG, "joinAudioConf: mIsMuteAtFirstTime = {}", LiveMeetManager.getInstance().resetFlag);
        // There are three paths. With the recording flag set it joins muted whatever the argument
        // says. On the first call from a non-host (resetFlag false) it fetches the meet to check
        // mute-on-entry. Otherwise it joins with the argument's value.
        if (LiveMeetManager.getInstance().isRecordingFlag()) {
            joinAudio(true);
        } else if (!LiveMeetManager.getInstance().resetFlag && !LiveMeetManager.getInstance().getMyRoster().isHost()) {
            // The flag is set before the asynchronous fetch, so a second call made while it is
            // pending takes the plain branch. Example: a non-host calls with false twice, the
            // first fetch finds mute-on-entry and joins muted, and the second call joins unmuted.
            LiveMeetManager.getInstance().resetFlag = true;
            // When online, the meet is fetched again by session key. When offline, the manager's
            // cached meet object is used.
            if (DeviceInfo.isOnline()) {
                LiveMeetManager.getInstance().retrieveMeet(LiveMeetManager.getInstance().getSessionKey(), true, new ResultCallback<UserBinder>() {
                    @Override
                    public void onSuccess(UserBinder binder) {
                        Log.i(TAG, "queryMeet: onCompleted");
                        boolean isMuteAtFirstTime = isAudioMuted;
                        // Mute-on-entry can only force muting. Example: an argument of true stays
                        // true even when the meet has no mute-on-entry.
                        isMuteAtFirstTime = (new MeetParticipant(binder)).hasMuteOnEntry() || isMuteAtFirstTime;
                        joinAudio(isMuteAtFirstTime);
                    }

                    @Override
                    public void onError2(int errorCode, String errorMessage) {
                        Log.e(TAG, "queryMeet: errorCode={}, message={}", errorCode, errorMessage);
                        // On a fetch error it still joins, using the caller's mute choice.
                        joinAudio(isAudioMuted);
                    }
                });
            } else {
                LiveMeetManager.getInstance().getMeetObj(new ResultCallback<FeedContract>() {
                    @Override
                    public void onSuccess(FeedContract meetObj) {
                        Log.i(TAG, "getMeetObj: onCompleted");
                        boolean isMuteAtFirstTime = isAudioMuted;
                        // The manager's FeedContract must be a MeetParticipant here. Any other
                        // type throws ClassCastException inside the callback.
                        isMuteAtFirstTime = ((MeetParticipant) meetObj).hasMuteOnEntry() || isMuteAtFirstTime;
                        joinAudio(isMuteAtFirstTime);
                    }

                    @Override
                    public void onError2(int errorCode, String errorMessage) {
                        Log.e(TAG, "getMeetObj: errorCode={}, message={}", errorCode, errorMessage);
                        joinAudio(isAudioMuted);
                    }
                });
            }
        } else {
            joinAudio(isAudioMuted);
        }
    }

    @Subscribe
    public void onAudioEvent(MeetEventBus.AudioEvent event) {
        // No threadMode is given, so EventBus runs this on the posting thread, and the view calls
        // below run on that thread as well.
        switch (event.getType()) {
            case 1794:
                AudioFocusHelper audioSessionHelper = LiveMeetManager.getInstance().getAudioHelper();
                if (audioSessionHelper != null) {
                    // Type 1794 wires the state listener and starts the helper, then updates the
                    // view's camera icon to true.
                    audioSessionHelper.addListener(meetStateListener);
                    audioSessionHelper.start();
                }
                if (view != null) {
                    view.hideBackground();
                    view.setCameraIcon(true);
                }
                break;
            case 1795:
                AudioFocusHelper audioSessionHelper3 = LiveMeetManager.getInstance().getAudioHelper();
                if (audioSessionHelper3 != null) {
                    // After removing the listener, it pushes an all-false state so the buttons
                    // reset. That push happens only when the helper exists.
                    audioSessionHelper3.removeListener(meetStateListener);
                    meetStateListener.onStateChanged(false, false, false);
                }

                if (view != null) {
                    view.hideBackground();
                    // For this event type the payload in content must be a MeetError; any other
                    // type throws ClassCastException.
                    MeetError error = (MeetError) event.content;
                    view.addParticipant(error);
                    view.setCameraIcon(false);
                }
                break;
            case 1798:
                if (view != null) {
                    // Types 1798 and 1799 only set the mic icon to true and false.
                    view.setMicIcon(true);
                }
                break;
            case 1799:
                if (view != null) {
                    view.setMicIcon(false);
                }
                break;
            case 1800:
                if (view != null) {
                    view.showStartDialog();
                }
                break;
        }

    }

    @Subscribe(
            threadMode = ThreadMode.MAIN
    )
    public void onCallEvent(CallManager.CallEvent event) {
        // Runs on the main thread. Only CALL_STATE_CHANGED and PEER_UPDATED are handled, and other
        // event types are only logged.
        CallManager.CallEventType eventType = event.getType();
        Log.i(TAG, "onCallEvent: eventType={}", eventType);
        if (eventType == CallManager.CallEventType.CALL_STATE_CHANGED) {
            // The payload of a state-change event must be a CallState. Any other type throws
            // ClassCastException.
            CallState state = (CallState) event.getPayload();
            Log.i(TAG, "onCallEvent: state={}", state);
            if (view != null) {
                view.setCallState(state);
                // When connected, the subtitle becomes the call session's name if it has one, and
                // then the same recording, mute, user and recording-icon setup as onViewCreate
                // runs.
                if (state == CallState.CONNECTED) {
                    if (callSession != null) {
                        FeedContract chatObj = callSession.getSession();
                        if (chatObj != null) {
                            view.showSubtitle(chatObj.getName());
                        }
                    }
                    RecordingState recordingState = LiveMeetManager.getInstance().getRecordingState();
                    view.setRecordingState(recordingState);
                    view.setMuteState(isAudioOnly());
                    SessionParticipant sessionUser = getSessionUser();
                    view.updateUser(sessionUser);
                    view.setRecordingIcon(isAudioEnabled());
                }
            }
        } else if (eventType == CallManager.CallEventType.PEER_UPDATED && view != null) {
            // The view check above is required, because showPeerInfoForMXAudio uses view without
            // checking it.
            showPeerInfoForMXAudio();
        }
    }

    @Subscribe(
            threadMode = ThreadMode.MAIN
    )
    public void onCallEvent(PbxCallManager.StateEvent event) {
        throw null;
    }

    @Subscribe(
            threadMode = ThreadMode.MAIN
    )
    public void onCallEvent(PbxCallManager.ConnectionEvent event) {
        // Only RECONNECT_FAILED is acted on, and it sets the view's call state to ENDED. Other
        // connection events are only logged.
        PbxCallManager.ConnectionEventType eventType = event.getType();
        Log.i(TAG, "onCallEvent: eventType={}", eventType);
        if (eventType == PbxCallManager.ConnectionEventType.RECONNECT_FAILED) {
            Log.i(TAG, "onCallEvent: RECONNECT_FAILED");
            if (view != null) {
                view.setCallState(CallState.ENDED);
            }
        }
    }

    @Subscribe
    public void onSubscribeActionEvent(final Payload action) {
        // EventBus also delivers every Payload to onSubscribeEvent(Payload), so the two handlers
        // split the codes between them and must not both claim the same code. This one takes only
        // 139.
        if (action.getCode() == 139) {
            // For code 139 the extras must be non-null, because getParcelable is called on them
            // directly. A missing folder entry only leaves folder null.
            Bundle params = action.getExtras();
            final BinderFolderVO sDVo = (BinderFolderVO) ParcelUtils.unwrap(params.getParcelable("BinderFolderVO"));
            final FolderItem folder = sDVo != null ? sDVo.toBinderFolder() : null;
            final UserBinder binder = (UserBinder) action.getTarget();
            if (binder == null) {
                return;
            }

            // The meet is fetched by the target's board id. On success the save uses the binder
            // and folder from the action, not the fetched meet. On failure the chat panel is
            // hidden.
            BinderUtil.fetchMeetById(binder.getBoardId(), new ResultCallback<UserBinder>() {
                public void onSuccess(UserBinder meet) {
                    saveMeetToBinder(binder, folder);
                }

                public void onError2(int errorCode, String errorMessage) {
                    Log.e(LiveMeetPresenterImpl.TAG, "errorCode {} message {}", errorCode, errorMessage);
                    if (view != null) {
                        view.hideChatPanel();
                    }

                }
            });
        }

    }

    private void saveMeetToBinder(final UserBinder binder, final FolderItem folder) {
        List<FileItem> allPages = null;
        Board binderObj = null;
        // Pages and board are read only while a meet is in progress. Otherwise both stay null and
        // the method does nothing.
        if (LiveMeetManager.isMeetInProgress()) {
            allPages = LiveMeetManager.getInstance().getAllPages();
            binderObj = LiveMeetManager.getInstance().getBinderObject();
        }
        if (allPages != null && !allPages.isEmpty() && binderObj != null) {
            if (view != null) {
                view.hideParticipantList();
            }

            // The copier subscribes to the source board in its constructor, before any copy is
            // started.
            final MeetFileCopier copier = new MeetFileCopier(binderObj, allPages, binder);
            // When folder creation is allowed, a folder named by the manager is looked up or set
            // up under the given folder, and files are copied into it. Otherwise files go straight
            // into the given folder, which may be null.
            if (MepCoreManager.getInstance().getNotificationManager().canCreateFolder()) {
                Log.d(TAG, "saveMeetToBinder: #can_create_folder enabled.");
                BoardInteractor bfi = new BinderFileFolderInteractorImpl();

                // A board holding only the target's id is enough to subscribe the folder
                // interactor to the target binder.
                Board b = new Board();
                b.setId(binder.getBoardId());
                bfi.subscribeEvents(b, null, null);
                String folderName = LiveMeetManager.getInstance().genFolderNameForMeetFiles();
                bfi.findMember(folderName, folder, new ResultCallback<FolderItem>() {
                    @Override
                    public void onSuccess(FolderItem folderItem) {
                        copier.copyFilesToBinder(folderItem, new ResultCallback<List<FileItem>>() {
                            @Override
                            public void onSuccess(List<FileItem> binderFileItems) {
                                Log.i(TAG, "copyFiles: success");
                                if (view != null) {
                                    LiveMeetView currentView = view;
                                    UserBinder targetBinder = binder;
                                    FolderItem createdFolder = folderItem;
                                    // The view is sent the parent of the folder that received the
                                    // files, or null when none was returned. The other branch
                                    // sends the folder itself.
                                    currentView.showSession(targetBinder, createdFolder != null ? createdFolder.getParent() : null);
                                }

                            }

                            @Override
                            public void onError2(int errCode, String errMsg) {
                                Log.e(TAG, "copyFiles: errorCode = {}, message = {}",
                                        errCode, errMsg);
                                if (view != null) {
                                    view.onSaveFailed();
                                }
                            }
                        });
                    }

                    @Override
                    public void onError2(int errorCode, String errorMessage) {
                        Log.e(TAG, "createFolder: errorCode={}, message={}", errorCode, errorMessage);
                        if (view != null) {
                            view.onSaveFailed();
                        }

                    }
                });
            } else {
                Log.d(TAG, "saveMeetToBinder: #can_create_folder disabled.");
                copier.copyFilesToBinder(folder, new ResultCallback<List<FileItem>>() {
                    @Override
                    public void onSuccess(List<FileItem> binderFileItems) {
                        Log.i(TAG, "copyFiles: success");
                        if (view != null) {
                            view.showSession(binder, folder);
                        }
                    }

                    @Override
                    public void onError2(int errCode, String errMsg) {
                        Log.e(TAG, "copyFiles: errorCode = {}, message = {}",
                                errCode, errMsg);
                        if (view != null) {
                            view.onSaveFailed();
                        }
                    }
                });
            }
        }
    }

    @Subscribe(
            threadMode = ThreadMode.MAIN,
            sticky = true
    )
    public void onSubscribeEvent(Tally event) {
        // Sticky delivery means this also runs on registration with the last posted Tally. Only
        // value 5001 is handled.
        if (event.value == 5001) {
            if (view != null) {
                view.onShareStarted();
            }

        }
    }

    @Subscribe
    public void onSubscribeEvent(MeetEventBus.SessionEvent event) {
        if (event.getType() == 2306) {
            // For type 2306 the userId field holds a ControlInfo. Any other object type there
            // throws ClassCastException, while a null value is skipped.
            ControlInfo controlData = (ControlInfo) event.userId;
            if (view != null && controlData != null) {
                view.setControlsVisible(controlData.getUserId(), controlData.getStatus());
            }
        }

    }

    @Subscribe
    public void onSubscribeEvent(MeetEventBus.RecordingEvent event) {
        // The payload casts in cases 523, 527 and 529 require second, third, fourth and first to
        // hold exactly the types named, or ClassCastException is thrown.
        switch (event.getType()) {
            case 514:
                if (view != null) {
                    view.clearShare();
                }
                break;
            case 517:
                if (view != null) {
                    view.showProgress();
                }
                break;
            case 518:
                if (view != null) {
                    view.onShareStopped();
                }
                break;
            case 519:
                // Type 519 calls onLeave only while a meet is in progress and the local user is
                // not the presenter.
                if (view != null && LiveMeetManager.getInstance().isMeetInProgress() &&
                        !LiveMeetManager.getInstance().isPresenter()) {
                    view.onLeave();
                }
                break;
            case 520:
                if (view != null) {
                    view.showReconnect();
                }
                break;
            case 521:
                if (view != null) {
                    view.showSettings();
                }
                break;
            case 522:
                if (view != null) {
                    view.hideShareIcon();
                }
                break;
            case 523:
                if (view != null) {
                    view.updateVideoLayout((RectF) event.second, (ShapeTool) event.third, (Boolean) event.fourth);
                }
                break;
            case 524:
                if (view != null) {
                    view.updateShare();
                }
                break;
            case 527:
                if (view != null) {
                    view.setVideoRect((Boolean) event.second, (RectF) event.third);
                }
                break;
            case 528:
                if (view != null) {
                    view.showMuteIcon();
                }
                break;
            case 529:
                if (view != null) {
                    view.updateParticipant((MeetError) event.first);
                }
                break;
            case 530:
                if (view != null) {
                    // Type 530 hides any progress dialog before finishing the meet screen.
                    view.hideProgressDialog();
                    view.finishMeet();
                }
                break;
            case 531:
                if (view != null) {
                    view.toggleVideo();
                }
                break;
        }

    }

    @Subscribe
    public void onSubscribeEvent(MeetEventBus.ParticipantEvent event) {
        int code = event.getType();
        // Only type 2058 is handled. If updating the badge throws, the manager's chat count is
        // reset, unlike onViewCreate, which only prints the exception.
        if (code == 2058) {
            try {
                if (view != null) {
                    view.setChatBadge(LiveMeetManager.getInstance().getChatMessageCount());
                }
            } catch (LiveMeetView.ChatBadgeException e) {
                LiveMeetManager.getInstance().resetChatCount();
            }
        }
    }

    @Subscribe
    public void onSubscribeEvent(MeetEventBus.ShareStoppedEvent event) {
        int code = event.getType();
        // Type 4097 shows the participant list and type 4098 hides the title. Other types are
        // ignored.
        if (code == 4097) {
            if (view != null) {
                view.showParticipantList();
            }
        } else if (code == 4098) {
            if (view != null) {
                view.hideTitle();
            }
        }
    }

    @Subscribe
    public void onSubscribeEvent(MeetEventBus.UserEvent event) {
        switch (event.getType()) {

            case 1025:
                // Hosts are counted, so the count covers every joined participant.
                int count = countJoinedMembers(true);
                if (callSession != null) {
                    boolean isPBXCallShare = !event.user.isMyself2() && event.user.getInviteResponse() == SessionParticipant.InviteResponse.WAIT_FOR_RESPONSE;
                    // && binds tighter than ||, so the test is count > 2, or (a waiting non-self
                    // user and more than 2 call participants). Example: count 2, another user
                    // waiting, and 3 connection participants shows the icon.
                    if (view != null && (count > 2 || isPBXCallShare &&
                            getCallMemberCount() > 2)) {
                        view.showShareIcon();
                    }

                    // When someone other than the current profile user has joined, the view hides
                    // its video. This runs only with a call session.
                    if (view != null && event.user.getInviteResponse() == SessionParticipant.InviteResponse.JOINED &&
                            !MyProfileInteractorImpl.getInstance().getCurrentUser().getUserId().equals(event.user.getUserId())) {
                        view.hideVideo();
                    }
                }
                // Auto-recording starts only under the "Belrazo SDK" branding, only when no
                // recording state exists yet, only when the role allows it, and only once at least
                // two members have joined.
                if ("Belrazo SDK".equals(AppContext.getInstance().getConfig().getBranding().getName()) &&
                        LiveMeetManager.getInstance().getRecordingState() == RecordingState.None) {
                    if (MepCoreManager.getInstance().getNotificationManager().isAutoRecordMeetEnable()) {
                        if (count >= 2) {
                            LiveMeetManager.getInstance().setRecordingStatus(MeetParams.RecordingStatus.STARTED);
                        }
                    }
                }
                break;
            case 1026:
                SessionParticipant user = event.user;
                // Type 1026 updates the view only when the changed user is the local one. Its host
                // flag becomes the mute state.
                if (user.isMyself2()) {
                    if (view != null) {
                        view.setMuteState(user.isHost());
                        view.updateUser(user);
                    }
                }
                break;
            case 1028:
                if (view != null && LiveMeetManager.getInstance().isMeetInProgress()) {
                    view.removeUser(LiveMeetManager.getInstance().getLocalRoster());
                }
                break;
            case 1030:
                // Returning leaves the whole handler, which has the same effect as break because
                // nothing follows the switch. Video is not joined while the app is in the
                // background.
                if (foreground.isBackground()) {
                    return;
                }

                // Error 1285 shows the same screen-recording warning as showEndDialog. Other
                // failures are only logged.
                LiveMeetManager.getInstance().joinVideo(new MeetCallback<Void>() {
                    @Override
                    public void onFailed(MeetError error) {
                        Log.e(TAG, "joinVideo(), errorCode={}, message={}",
                                error.getCode(), error.getMessage());
                        if (1285 == error.getCode()) {
                            if (view != null) {
                                view.showWarning(error.getCode(), AppContext.getResourceString(app.res.R.string.allow_screen_recording_to_get_screen_and_audio));
                            }
                        }
                    }

                    @Override
                    public void onCompleted(Void aVoid) {

                    }
                });
                break;
            case 1031:
                LiveMeetManager.getInstance().quitVideo();
                break;
            case 1032:
                if (view != null) {
                    // Only Boolean.TRUE counts as recording. A null extra or any other value hides
                    // the indicator.
                    boolean isRecording = Boolean.TRUE.equals(event.extra);
                    if (isRecording) {
                        view.showRecordingIndicator();
                    } else {
                        view.hideRecordingIndicator();
                    }
                }
                break;
            case 1033:
                if (view != null) {
                    // Same rule as 1032: only Boolean.TRUE requests the permission. Anything else
                    // revokes it.
                    boolean isScreenSharing = Boolean.TRUE.equals(event.extra);
                    if (isScreenSharing) {
                        view.requestPermission();
                        onVideoOpened();
                    } else {
                        view.revokePermission();
                        onVideoClosed();
                    }
                }
                break;
            case 1034:
                if (view != null && LiveMeetManager.getInstance().isMeetInProgress()) {
                    // The host mode passed to the view is LiveMeetManager.isHost(), read at event
                    // time.
                    view.setHostMode(LiveMeetManager.getInstance().isHost());
                }
                break;
            case 1035:
                if (view != null) {
                    view.showBackground();
                }
                break;
        }

    }

    @Subscribe
    public void onSubscribeEvent(final MeetEventBus.UserLeftEvent event) {
        final int state = event.getType();
        switch (state) {
            case 1281:
                if (view != null) {
                    // For type 1281 the data must be a RecordingState, or the cast throws
                    // ClassCastException. Other types are ignored.
                    RecordingState recordingState = (RecordingState) event.getData();
                    view.setRecordingState(recordingState);
                }
                break;

        }
    }

    @Subscribe
    public void onSubscribeEvent(MeetEventBus.MeetEvent event) {
        switch (event.getType()) {
            case 257:
                // The notification is cancelled even with no view attached. Only the refresh needs
                // the view.
                MeetNotification.cancel();
                if (view != null) {
                    view.refresh();
                }
                break;
            case 265:
                if (view != null) {
                    view.hideProgressDialog();
                }
                break;
            case 267:
                if (view != null) {
                    // For type 267 the sender field must be a Boolean, which is passed as the
                    // raised-hand flag.
                    view.setHandRaised((Boolean) event.sender);
                }
                break;
        }
    }

    /**
     * Counts roster entries that are SessionParticipant instances with an invite response of
     * JOINED; any other Roster type is ignored. With countHost false, hosts are left out.
     * Example: one joined host, two joined guests and one waiting guest give 3 with true and 2
     * with false. A null roster gives 0.
     */
    private int countJoinedMembers(boolean countHost) {
        int count = 0;
        List<Roster> roster = LiveMeetManager.getInstance().getParticipants();
        if (roster != null) {
            Iterator<Roster> iterator = roster.iterator();

            while (iterator.hasNext()) {
                Roster user = iterator.next();
                if (user instanceof SessionParticipant) {
                    if ((countHost || !((SessionParticipant) user).isHost()) &&
                            ((SessionParticipant) user).getInviteResponse() == SessionParticipant.InviteResponse.JOINED) {
                        ++count;
                    }
                }
            }
        }

        return count;
    }

    // invite contacts to meet
    private ChatSearchRequest buildInviteRequest(List<ContactInfo> contacts) {
        // A null list returns a request whose four lists were never set. A non-null list attaches
        // four new lists before the loop fills them.
        ChatSearchRequest request = new ChatSearchRequest();
        if (contacts == null) {
            return request;
        }
        List<String> emailsToInvite = new ArrayList<>();
        List<String> usersToInvite = new ArrayList<>();
        List<String> teamsToInvite = new ArrayList<>();
        List<String> phoneNumbersToInvite = new ArrayList<>();

        request.setEmails(emailsToInvite);
        request.setUserIds(usersToInvite);
        request.setTeamIds(teamsToInvite);
        request.setPhoneNumbers(phoneNumbersToInvite);

        // Each contact lands in exactly one group, chosen by its item type: User, Team or
        // LocalContact. Anything else, including a null item, uses the contact's email and is
        // dropped if the email is empty. Example: a contact with a null item and email "a@b" goes
        // to the email list.
        for (ContactInfo contact : contacts) {
            Object item = contact.getItem();
            if (item instanceof User) {
                usersToInvite.add(((User) item).getUserId());
            } else if (item instanceof Team) {
                teamsToInvite.add(((Team) item).getTeamId());
            } else if (item instanceof LocalContact) {
                phoneNumbersToInvite.add(((LocalContact) item).getPhoneNum());
            } else {
                if (!StringUtils.isEmpty(contact.getEmail2())) {
                    emailsToInvite.add(contact.getEmail2());
                }
            }
        }
        return request;
    }


    private int getCallMemberCount() {
        // Counts the participants of the call session's connection. A missing session, connection
        // or list gives 0.
        int count = 0;
        if (callSession != null) {
            Connection connection = callSession.getConnection();
            if (connection != null) {
                List<Participant> connectedMembers = connection.getParticipants();
                if (connectedMembers != null) {
                    count = connectedMembers.size();
                }
            }
        }
        return count;
    }

    @Subscribe
    public void onSubscribeEvent(Payload action) {
        switch (action.getCode()) {
            case 137: {
                // The target must be a List of ContactInfo. The cast is unchecked, so a wrong
                // element type fails later, inside shareFilesToMeet.
                List<ContactInfo> contactsToInvite = (List<ContactInfo>) action.getTarget();
                shareFilesToMeet(contactsToInvite);
                break;
            }
            case 124: {
                handleShareFileAction(action);
                break;
            }
            case 142: {
                handleScreenshotAction(action);
                break;
            }
            case 213: {
                FileItem binderFile = (FileItem) action.getTarget();
                // The share starts only when the file's binder id equals the meet id.
                // TextUtils.equals treats two nulls as equal, so a meet without a board still
                // matches a file whose binder id is null.
                if (TextUtils.equals(getMeetId(), binderFile.getBinderId())) {
                    LiveMeetManager.getInstance().startShareWithBinderFile(binderFile, new MeetCallback<Void>() {
                        @Override
                        public void onFailed(MeetError error) {
                            if (view != null) {
                                view.showErrorCode(error.getCode(), error.getMessage());
                            }
                        }

                        @Override
                        public void onCompleted(Void aVoid) {
                        }
                    });
                }
                break;
            }
        }
    }

    public void shareFilesToMeet(List<ContactInfo> selectedContacts) {
        // A null list does nothing and gives no feedback. Otherwise avatar URLs are recorded, a
        // request is built and an invite message is formatted around the meet URL.
        if (selectedContacts != null) {
            for (ContactInfo ci : selectedContacts) {
                if (!TextUtils.isEmpty(ci.getAvatarUrl())) {
                    inviteIds.add(ci.getAvatarUrl());
                }
            }
            ChatSearchRequest req = buildInviteRequest(selectedContacts);
            String meetUrl = AppContext.getFormattedString(app.res.R.string.invited_you_to_join_meeting, LiveMeetManager.getInstance().getMeetUrl());
            LiveMeetManager.getInstance().inviteToMeetFrom(req, meetUrl, new MeetCallback<Void>() {
                @Override
                public void onFailed(MeetError error) {
                    // A failure is reported twice: through ErrorDialogUtil, and to the view when
                    // one is attached. Success also notifies the call session when there is one.
                    ErrorDialogUtil.showError(error.getCode());
                    if (view != null) {
                        view.showNotice(error.getCode(), error.getMessage());
                    }
                }

                @Override
                public void onCompleted(Void aVoid) {
                    if (view != null) {
                        view.hideMuteIcon();
                    }
                    if (callSession != null) {
                        callSession.onInvited();
                    }
                }
            });
        }
    }

    private void onVideoOpened() {

    }

    private void onVideoClosed() {

    }

    private class MeetFileCopier {
        private final List<FileItem> meetFiles;
        /**
         * Created per copier and subscribed to the source board in the constructor.
         * copyFilesToBinder relies on that subscription being in place.
         */
        private final BoardInteractor copyTask = new BinderFileFolderInteractorImpl();
        private final UserBinder targetBinder;

        MeetFileCopier(Board fromBinder, List<FileItem> files, UserBinder targetBinder) {
            this.meetFiles = files;
            this.targetBinder = targetBinder;
            copyTask.subscribeEvents(fromBinder, null, null);
        }

        public void copyFilesToBinder(FolderItem folderItem, final ResultCallback<List<FileItem>> callback) {
            Log.d(TAG, "run: copying meeting files to another binder.");
            // Files with a null or empty name are skipped, as are files marked deleted. If every
            // file is skipped, moveBinders is still called, with an empty list.
            List<FileItem> notDeletedFiles = new ArrayList<>();
            for (FileItem mf : meetFiles) {
                if (mf.getName() != null && !mf.getName().isEmpty()
                        && !mf.isDeleted()) {
                    notDeletedFiles.add(mf);
                }
            }
            // The target location is read from targetBinder's board binder at copy time, and the
            // result goes straight to the caller's callback.
            copyTask.moveBinders(notDeletedFiles, targetBinder.getBoardBinder().getUserBoard(), folderItem, callback);
        }
    }

    private void handleShareFileAction(Payload action) {
        Bundle params = action.getExtras();
        // Missing extras, an action_module other than 1 (Bundle.getInt gives 0 when the key is
        // absent) or a meet without a board all return with no feedback.
        if (params == null) {
            return;
        }
        int actionModule = params.getInt("action_module");
        if (actionModule != 1) {
            return;
        }

        Board binderObj = LiveMeetManager.getInstance().getBinderObject();
        if (binderObj == null) {
            return;
        }

        Object items = ParcelUtils.unwrap(params.getParcelable("entity"));
        // for binder file, copy the file from one binder to another one
        if (items instanceof BinderFileVO) {
            // The source file is rebuilt from only its item id and object id. That is all the move
            // request gets to identify it.
            FileItem srcBinderFile = new FileItem();
            EntityVO fileVO = (BinderFileVO) items;
            srcBinderFile.setItemId(fileVO.getItemId());
            srcBinderFile.setObjectId(fileVO.getObjectId());
            BinderFolderVO folderToCopy = (BinderFolderVO) ParcelUtils.unwrap(action.getExtras().getParcelable("BinderFolderVO"));
            FolderItem sDItem = null;
            if (folderToCopy != null) {
                sDItem = folderToCopy.toBinderFolder();
            }
            if (view != null) {
                view.showProgressDialog();
            }
            UserBinder binderToCopyTo = (UserBinder) action.getTarget();
            BoardInteractor bfi = new BinderFileFolderInteractorImpl();

            bfi.subscribeEvents(binderObj, null, null);
            // The single file is moved into the action's target binder under the optional folder.
            // A null target is passed through as it is.
            bfi.moveBinders(Arrays.asList(srcBinderFile), binderToCopyTo,
                    sDItem, new ResultCallback<List<FileItem>>() {
                        public void onSuccess(List<FileItem> copiedFiles) {
                            if (view != null) {
                                // Success and failure both update the view before the dialog is
                                // hidden, and nothing else is done.
                                view.showRetry();
                                view.hideProgressDialog();
                            }

                        }

                        public void onError2(int errorCode, String errorMessage) {
                            if (view != null) {
                                view.showFailure(errorCode, errorMessage);
                                view.hideProgressDialog();
                            }

                        }
                    });
        }
    }

    private void handleScreenshotAction(Payload action) {
        Bundle params = action.getExtras();
        // The same extras and action_module guards as handleShareFileAction apply. There is no
        // meet-board check here.
        if (params == null) {
            return;
        }
        int actionModule = params.getInt("action_module");
        if (actionModule != 1) {
            return;
        }

        // The target must be a non-null UserBinder, because getBoardId is called on it directly.
        final UserBinder binderToCopyTo = (UserBinder) action.getTarget();
        Board b = new Board();
        b.setId(binderToCopyTo.getBoardId());

        String srcPath = action.getExtras().getString("screen_bmp_path");
        String thumbPath = action.getExtras().getString("screen_bmp_thumb_path");
        BinderFolderVO folderToCopy = (BinderFolderVO) ParcelUtils.unwrap(action.getExtras().getParcelable("BinderFolderVO"));
        FolderItem targetFolder = null;
        if (folderToCopy != null) {
            targetFolder = folderToCopy.toBinderFolder();
        }
        if (view != null) {
            view.showProgressDialog();
        }
        // The image size is read from srcPath and its first and second values are used without a
        // null check, so srcPath must point to a readable image.
        Pair<Integer, Integer> outBmpSize = ImageUtils2.getImageSize(srcPath);
        ContentInteractor fileImportInteractor = new FileImportInteractorImpl();
        // The importer is bound to a board holding only the target's id, so the screenshot is
        // created in the target binder rather than in the meet.
        fileImportInteractor.setBoard(b);
        fileImportInteractor.createImageFile4(null,
                targetFolder,
                srcPath,
                null,
                outBmpSize.first, outBmpSize.second,
                thumbPath, srcPath, false, null, new ResultCallback<FileItem>() {
                    public void onSuccess(FileItem createdFile) {
                        if (view != null) {
                            view.showRetry();
                            view.hideProgressDialog();
                        }

                    }

                    public void onError2(int errorCode, String errorMessage) {
                        Log.e(LiveMeetPresenterImpl.TAG, "onError(), errorCode={}, message={}", errorCode, errorMessage);
                        if (view != null) {
                            view.showFailure(errorCode, errorMessage);
                            view.hideProgressDialog();
                        }

                    }
                });
    }

    private void showPeerInfoForMXAudio() {
        // Callers must attach view first, because it is used directly below. Both callers do:
        // onViewCreate after assigning it, and onCallEvent after checking it.
        if (callSession == null) {
            Log.w(TAG, "showPeerInfoForMXAudio: no call session!");
            return;
        }
        ChatFileContract chatInfo = callSession.getPeer();
        if (chatInfo != null) {
            // The peer must be a UserModel with a non-null user, or the cast or the getDisplayName
            // call throws.
            final User user = ((UserModel) chatInfo).getUser();

            final String displayName = user.getDisplayName();
            if (!StringUtils.isEmpty(displayName)) {
                view.showTitle(displayName);
            } else {
                view.showTitle(null);
            }
            // Title and avatar are separate. The title is set at once, and the avatar arrives
            // later with the user's initials as a fallback when fetching the picture fails.
            chatInfo.fetchAvatar(new BooleanCallback<String>() {
                @Override
                public void onError(int code, String s) {
                    if (view != null) {
                        view.showDialog(null, DisplayNames.initialsOfUser(user));
                    }
                }

                @Override
                public void onSuccess(String picUrl) {
                    if (view != null) {
                        view.showDialog(picUrl, DisplayNames.initialsOfUser(user));
                    }
                }
            });
            // Presence is queried only before the call connects and only when
            // LiveMeetManager.isHost() is true. A message is shown only when status differs from
            // 100, the user is offline, the call is active and at most 2 participants exist.
            if (callSession.getState() != CallState.CONNECTED) {
                if (LiveMeetManager.getInstance().isHost()) {
                    MepCoreManager.getInstance().getPinManager().queryPresence(user, new ResultCallback<PresenceInteractor.PresenceData>() {
                        @Override
                        public void onSuccess(PresenceInteractor.PresenceData presence) {
                            List<Roster> participants = LiveMeetManager.getInstance().getParticipants();
                            if (presence.status != 100 && !presence.isOnline() && view != null &&
                                    LiveMeetManager.getInstance().isCallActive() &&
                                    participants != null && participants.size() <= 2) {
                                view.showMessage(displayName, presence);
                            }
                        }

                        @Override
                        public void onError2(int errorCode, String errorMessage) {

                        }
                    });
                }
            }
        } else {
            view.showTitle(null);
            view.showDialog(null, null);
        }
    }

    private void showPeerInfoForPBX() {
        if (callSession == null) {
            Log.w(TAG, "showPeerInfoForPBX: no call session!");
            return;
        }
        // callSession must be a PeerCall here. onViewCreate calls this only after isPbxSession
        // confirmed that type.
        final Call call = ((PeerCall) callSession).getCall();
        if (call == null) {
            Log.w(TAG, "showPeerInfoForPBX: no call object!");
            return;
        }

        final String number = call.getNumber();
        // A known number becomes the title. Without one the title is cleared and the server is
        // searched by the PBX id, which does nothing when that id is also empty.
        if (!StringUtils.isEmpty(number)) {
            view.showTitle(number);
        } else {
            view.showTitle(null);
            searchOnline(call.getPbxId());
        }
        call.fetchAvatar(new BooleanCallback<String>() {
            @Override
            public void onError(int code, String s) {
                if (view != null) {
                    // Initials come from the number with an empty second part, on both avatar
                    // outcomes.
                    view.showDialog(null, DisplayNames.combineInitials(number, ""));
                }
            }

            @Override
            public void onSuccess(String picUrl) {
                if (view != null) {
                    view.showDialog(picUrl, DisplayNames.combineInitials(number, ""));
                }
            }
        });
    }

    private void searchOnline(final String pbxId) {
        if (!StringUtils.isEmpty(pbxId)) {
            Log.i(TAG, "searchOnline(), search from server.");
            // The response elements are iterated as User, so each GroupMember is a User. The
            // method arguments are passed through unchanged.
            new BizGroupInteractorImpl().searchGroupMembers(null, pbxId, 0, 20, new ResultCallback<List<GroupMember>>() {
                @Override
                public void onSuccess(List<GroupMember> response) {
                    Log.i(TAG, "searchOnline(), completed.");
                    if (response != null) {
                        for (final User u : response) {
                            // PhoneNumberUtils.compare matches numbers loosely. The extension,
                            // phone and work numbers are tried in that order, and the first
                            // matching member is added as a contact and ends the search.
                            if (PhoneNumberUtils.compare(u.getExtensionPhoneNumber(), pbxId) ||
                                    PhoneNumberUtils.compare(u.getPhoneNumber(), pbxId) ||
                                    PhoneNumberUtils.compare(u.getWorkPhoneNumber(), pbxId)) {
                                app.call2.CallManager.getInstance().addContactWithUserId(u.getUserId(), new BooleanCallback<ChatFileContract>() {
                                    @Override
                                    public void onSuccess(ChatFileContract chatFileContract) {

                                    }

                                    @Override
                                    public void onError(int code, String msg) {
                                        Log.e(TAG, "searchOnline: errorCode={}, errorMsg={}", code, msg);
                                    }
                                });
                                return;
                            }
                        }
                    }
                }

                @Override
                public void onError2(int errCode, String errMsg) {
                    Log.e(TAG, "searchOnline(), errorCode={}, message={}", errCode, errMsg);
                }
            });
        }

    }

    private void endMeetAndRelease() {
        // The session key is captured before leaving, so it is still available in the success
        // callback after the manager may have dropped the meet.
        final String meetId = LiveMeetManager.getInstance().getSessionKey();
        LiveMeetManager.getInstance().leaveMeetOrEnd(new MeetCallback<Void>() {
            @Override
            public void onFailed(MeetError error) {
                if (view != null) {
                    view.hideProgressDialog();
                }
                // The meet notification is cancelled on both outcomes. Only failure reports the
                // error to the view.
                MeetNotification.cancel();
                if (view != null) {
                    view.onLeaveMeetFailed(error.getCode(), error.getMessage());
                }
            }

            @Override
            public void onCompleted(Void aVoid) {
                if (view != null) {
                    view.hideProgressDialog();
                }
                MeetNotification.cancel();
                // The flow is removed and its settings reloaded only when the current flow type's
                // binder id equals the meet's key. A null flow type skips this step.
                if (MyProfileInteractorImpl.getInstance().getFlowType() != null &&
                        MyProfileInteractorImpl.getInstance().getFlowType().getBinderId().equals(meetId)) {
                    MyProfileInteractorImpl.getInstance().removeFlow(meetId);
                    MyProfileInteractorImpl.getInstance().loadFlowSettings(meetId, new ResultCallback<Board>() {
                        @Override
                        public void onSuccess(Board binder) {
                            MyProfileInteractorImpl.getInstance().setFlowSettings(binder);
                        }

                        @Override
                        public void onError2(int errorCode, String errorMessage) {

                        }
                    });
                }
            }
        });
    }

    private void joinAudio(boolean mute) {
        Log.i(TAG, "joinAudio: isMuted = {}", mute);
        if (view != null) {
            // The start dialog is shown before joining, and both VoIP outcomes hide the
            // background. A failure also passes its error to removeParticipant.
            view.showStartDialog();

        }
        // The caller's mute choice is the first argument and the second is always true. Every join
        // path in setCameraEnabled ends here.
        LiveMeetManager.getInstance().joinAudioWithVoip2(mute, true, new LiveMeetManager.VoipListener() {
            @Override
            public void onVoipJoined() {
                if (view != null) {
                    view.hideBackground();
                }
            }

            @Override
            public void onVoipFailed(MeetError error) {
                if (view != null) {
                    view.hideBackground();
                    view.removeParticipant(error);
                }
            }
        });
    }

    private boolean isMxAudioSession() {
        // These two instanceof checks give false for a null callSession, so the call-header paths
        // in onViewCreate need a session of the matching type.
        return callSession instanceof MeetCallSession;
    }

    private boolean isPbxSession() {
        return callSession instanceof PeerCall;
    }
}
