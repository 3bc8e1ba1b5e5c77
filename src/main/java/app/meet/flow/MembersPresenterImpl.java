/*
 * Loads a meeting's members for a binder, wraps them as MemberItems, pushes them to the view and
 * keeps their presence status current. setBinder creates the collaborating services and must come
 * before attachView. attachView registers for presence, decides whether the meeting is treated as
 * ended, installs a change listener that re-fetches the whole list on any collaborator change, and
 * then loads the meeting. handleMembers either merges the collaborators with the rosters or wraps
 * them and fetches their RSVP status before showing them. The members list is the same object the
 * adapter sorts in place.
 */
package app.meet.flow;

import android.text.TextUtils;

import com.belrazo.util.Log;

import app.workflow.MeetLoadResult;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import app.model2.BoardCollaborator;
import app.model2.User;
import app.model2.UserBinder;

import app.util.MeetUtil;

import app.binder2.MepCoreManager;
import app.binder2.PresenceManager;

import app.interactor.BoardCreator;
import app.interactor.BinderListInteractor;
import app.interactor.BoardFlowApi;
import app.interactor.BoardFlowService;
import app.interactor.MyProfileInteractorImpl;
import app.interactor.PresenceInteractor;
import app.interactor.ResultCallback;
import app.interactor.UserMeetsInteractor;

public class MembersPresenterImpl implements MembersPresenter , PresenceManager.PresenceListener {
    private static final String TAG = "K";

    private MembersView view;
    private UserBinder binder;
    private BinderListInteractor binderService;
    private BoardFlowApi memberManager;
    private BoardFlowService dataStore;
    private PresenceManager presenceService = MepCoreManager.getInstance().getPinManager();
    /**
     * Set in attachView when the meeting has ended. Once true, it stays true for this presenter
     * and sends handleMembers down the roster-merge path.
     */
    private boolean ordered = false;
    List<MemberItem> members = new ArrayList<>();
    private boolean restarted = false;

    @Override
    public void attachView(MembersView view) {
        this.view = view;
        presenceService.addPresenceListener(this);
        // For example, a restarted meeting whose scheduled end is still in the future stays
        // unordered even though isMeetEnded is true. An unrestarted meeting that has ended is
        // always ordered.
        if (binder != null && binder.isMeetEnded()
                && (!restarted || binder.getScheduledEndTime() < System.currentTimeMillis())) {
            ordered = true;
        }
        // Every add, remove, update, sync or online change re-fetches the full member list instead
        // of patching the current one.
        memberManager.setChangeListener(new BoardFlowApi.FlowChangeAdapter() {
            @Override
            public void onCollaboratorsRemoved(List<BoardCollaborator> removed) {
                subscribeMembers();
            }

            @Override
            public void onCollaboratorsAdded(List<BoardCollaborator> added) {
                subscribeMembers();
            }

            @Override
            public void onCollaboratorsUpdated(List<BoardCollaborator> members) {
                subscribeMembers();
            }

            @Override
            public void onCancelled() {
                // The view reacts by popping the fragment off the stack.
                Log.d(TAG, "onBinderDeleted");
                if (MembersPresenterImpl.this.view != null) {
                    MembersPresenterImpl.this.view.onBinderDeleted();
                }
            }

            @Override
            public void onSynced() {
                Log.d(TAG, "onBinderRSVPUpdated");
                subscribeMembers();
            }

            @Override
            public void onOnlineChanged(boolean isTurnOn) {
                subscribeMembers();
            }
        });
        // Success does nothing here. Only a failure builds the list directly, from the binder's
        // members plus its pending members.
        memberManager.loadMeet(binder, new ResultCallback<MeetLoadResult>() {
            @Override
            public void onSuccess(MeetLoadResult result) {

            }

            @Override
            public void onError2(int errorCode, String message) {
                List<BoardCollaborator> attendees = binder.getBoardBinder().getMembers();
                attendees.addAll(binder.getBoardBinder().getPendingMembers());
                handleMembers(attendees);
            }
        });

    }

    private void subscribeMembers() {
        // memberManager is null after cleanup, so late change callbacks do nothing.
        if (memberManager != null) {
            memberManager.subscribeMembers(new ResultCallback<List<BoardCollaborator>>() {
                @Override
                public void onSuccess(final List<BoardCollaborator> result) {
                    handleMembers(result);
                }

                @Override
                public void onError2(int errorCode, String message) {
                    Log.e(TAG, "subscribeMembers errorCode={},message={}", errorCode, message);
                }
            });
        }
    }

    private void handleMembers( List<BoardCollaborator> collaborators) {
        if (ordered) {
            members = MeetUtil.mergeAttendees(collaborators,
                    binder.getBoardBinder().getRosters());
            if (view != null) {
                view.showMembers(members);
            }

        } else {
            // Clears and refills the same list object that earlier showMembers calls handed to the
            // adapter.
            members.clear();
            ArrayList<String> ids = new ArrayList<>();
            for (BoardCollaborator bc : collaborators) {
                ids.add(bc.getUserId());
                MemberItem<User> item = MemberItem.of(bc);

                members.add(item);
            }
            if (memberManager != null) {
                // Each MemberItem wraps the very collaborator it was built from, so status codes
                // written to a collaborator become visible to the adapter through getSortIndex.
                memberManager.retrieveMembersRSVPStatus(binder, ids, true, new ResultCallback<Map<String, Integer>>() {
                    @Override
                    public void onSuccess(Map<String, Integer> result) {
                        Log.d(TAG, "retrieveMembersRSVPStatus: {}", result);
                        // For example, a result of {u1=10} sets collaborator u1's sort index to
                        // 10, which selects the adapter's second collaborator label. A
                        // collaborator with an empty id, or with no entry in the map, keeps its
                        // earlier index.
                        for (BoardCollaborator bc : collaborators) {
                            if (!TextUtils.isEmpty(bc.getUserId())) {
                                Integer rsvp = result.get(bc.getUserId());
                                if (rsvp != null) {
                                    bc.setSortIndex(rsvp.intValue());
                                }
                            }
                        }
                        if (view != null) {
                            view.showMembers(members);
                        }
                    }
                    @Override
                    public void onError2(int errorCode, String message) {
                        Log.e(TAG, "retrieveMembersRSVPStatus: errorCode = {} message = {}", errorCode, message);
                        // On failure the list is still shown, without fresh RSVP codes.
                        if (view != null) {
                            view.showMembers(members);
                        }
                    }
                });
            }
        }
    }

    /**
     * After this, subscribeMembers and removeMember become no-ops because memberManager is null.
     */
    @Override
    public void cleanup() {
        if (binderService != null) {
            binderService.release();
            binderService = null;
        }

        if (dataStore != null) {
            dataStore = null;
        }

        if (memberManager != null) {
            memberManager.cleanup();
            memberManager = null;
        }
    }

    @Override
    public void detachView() {
        // Nulling the view makes callbacks that arrive after detaching skip the UI. The listener
        // removed here is the one attachView added.
        view = null;
        presenceService.removePresenceListener(this);
    }

    @Override
    public void setRestarted(boolean restarted) {
        this.restarted = restarted;
    }

    /**
     * For each presence entry, writes the status to the first member with the same user id. The
     * view gets null because it only redraws, and it is not notified when no member matched.
     */
    @Override
    public void onPresenceUpdated(final Collection<PresenceInteractor.PresenceData> infoss) {
        boolean changed = false;
        for (PresenceInteractor.PresenceData info : infoss) {
            for (final MemberItem memberItem : members) {
                User member =  memberItem.getMember();
                if (info.userId.equals(member.getUserId())) {
                    member.setOrder(info.status);
                    changed = true;
                    break;
                }
            }
        }
        //有更新, 再去更新
        if (changed) {
            if (view != null) {
                view.onPresenceUpdated( null);
            }
        }
    }

    @Override
    public void queryPresence(List<MemberItem> items) {
        // Null or empty input sends no request. The instanceof test also skips items whose member
        // is null.
        if (items != null && items.size() > 0) {
            List<User> members = new ArrayList<>();
            for (MemberItem item : items) {
                if (item.getMember() instanceof User) {
                    members.add(item.getMember());
                }
            }
            if (presenceService != null) {
                presenceService.refreshPresence(members, new ResultCallback<Void>() {
                    @Override
                    public void onSuccess(Void result) {
                        Log.d(TAG, "queryPresenceStatus onCompleted.");
                        if (view != null) {
                            view.onPresenceUpdated( items);
                        }
                    }

                    @Override
                    public void onError2(int errorCode, String message) {
                        Log.i(TAG, "queryPresenceStatus error, errorCode={}, message={}", errorCode, message);
                    }
                });
            }
        }
    }

    /**
     * Creates the services that attachView, cleanup and removeMember rely on, so this must precede
     * attachView.
     */
    @Override
    public void setBinder(UserBinder binderVO) {
        binderService = createBinderService();
        dataStore = MyProfileInteractorImpl.getInstance();

        this.binder = binderVO;
        memberManager = new BoardCreator();
    }

     /**
      * Factory for binderService, called from setBinder.
      */
     BinderListInteractor createBinderService() {
        return new UserMeetsInteractor();
    }


    @Override
    public void removeMember(BoardCollaborator collaborator) {
        // Remove the selected member.
        if (memberManager != null) {
            // The result is only logged. The shown list changes once the change listener reports
            // the removal through onCollaboratorsRemoved and re-fetches.
            memberManager.removeMember(collaborator, new ResultCallback<Void>() {
                @Override
                public void onSuccess(Void result) {
                    Log.d(TAG, "removeMember success");
                }

                @Override
                public void onError2(int errorCode, String message) {
                    Log.e(TAG, "removeMember errorCode{} message{}", errorCode, message);
                }
            });
        }
    }

}
