/*
 * Drives a screen that shows and edits a scheduled meet, held in baseObject as a UserBinder: it
 * loads the meet's board, lists its members and resources, and saves changes to time, recurrence
 * and exception dates. bindFlow or setMeet must run first, because they create the managers the
 * other methods use, and release nulls both again. Board events reach it through the
 * FlowChangeAdapter set in handleBinderLoaded, list events through the BinderSyncListener
 * callbacks, and bus events through onSubscribeEvent; most of these paths end in refreshMeet or
 * direct view calls. View calls are guarded by null checks because callbacks may arrive while no
 * view is attached.
 */
package app.meet.flow;

import parcel.ParcelUtils;

import app.interactor.MyProfileInteractorImpl;

import app.interactor.AppContext;
import app.core.ICalFactory;

import app.agenda.ui.RsvpStatusCallback;

import android.os.Bundle;
import android.text.TextUtils;

import app.action2.BaseFlowPresenter;
import app.binder2.MepCoreManager;
import app.contact.MeetInfo;
import app.interactor.BoardCreator;
import app.interactor.BinderListInteractor;
import app.interactor.BoardFlowApi;
import app.interactor.Listener;
import app.interactor.ResultCallback;
import app.interactor.SessionManager;
import app.interactor.UserMeetsInteractor;
import app.media2.BinderUtil;
import app.media2.MediaUtils;
import app.model.Payload;
import app.model2.BoardCollaborator;
import app.model2.Entity;
import app.model2.ElementRef;
import app.model2.FeedEntry;
import app.model2.FileResource;
import app.model2.FolderItem;
import app.model2.CurrentUser;
import app.model2.User;
import app.model2.UserBinder;
import app.util.MeetUtil;

import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.vo.BinderFolderVO;
import com.belrazo.binder.ui.vo.RepeatEntity;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;

public class MeetEditPresenter extends BaseFlowPresenter<MeetEditView, UserBinder> implements BinderListInteractor.BinderSyncListener {
    static final String TAG = "j";
    /**
     * Board-level manager that loads the meet board, lists its resources and members, copies files
     * and fetches join URLs; created in bindFlow or setMeet and nulled in release.
     */
    private BoardFlowApi binderManager;
    /**
     * List-level manager used for saving, updating, deleting and reminders; only bindFlow creates
     * it, so with setMeet alone it stays null and those methods return early.
     */
    private BinderListInteractor meetManager;
    /**
     * Latched true by showMembers once the meet has ended and its scheduled end is in the past;
     * nothing resets it, so later member lists keep using the roster merge.
     */
    private boolean isPastMeet = false;

    /**
     * Copies one resource into the given binder and folder under a name that
     * MediaUtils.getUniqueName derives from its display name and the names listed under
     * arg_file_list; the loading indicator shown here is hidden by the callbacks that
     * onSubscribeEvent passes in.
     */
    private void attachFilesFromBundle(FileResource f, final UserBinder binder, final FolderItem folder, Bundle extras, ResultCallback<Void> cb) {
        if (view != null) {
            ((MeetEditView) view).showLoadingBinder();
        }
        // extras must be non-null; onSubscribeEvent returns before calling here when the payload
        // has no extras.
        ArrayList<String> names = extras.getStringArrayList("arg_file_list");
        binderManager.copyFile(f, binder, folder, MediaUtils.getUniqueName(f.getDisplayName(), names), cb);
    }

    /**
     * Builds an edit-mode MeetInfo from a recurrence copy of the meet, carrying its topic, agenda,
     * times, rule, timezone, exception dates and password settings; each caller then overrides the
     * one field it changes and hands the result to saveMeetInfo.
     */
    private MeetInfo buildMeetInfo() {
        UserBinder entityCopy = ((UserBinder) baseObject).copyForRecurrence();
        MeetInfo meetInfo = new MeetInfo();
        meetInfo.setTopic(entityCopy.getMeetTopic());
        meetInfo.setAgenda(entityCopy.getMeetAgenda());
        meetInfo.setStartTime(new Date(entityCopy.getScheduledStartTime()));
        meetInfo.setEndTime(new Date(entityCopy.getScheduledEndTime()));
        meetInfo.setRrule(entityCopy.getRrule());
        meetInfo.setTimezone(entityCopy.getMeetTimezone());
        meetInfo.setExdate(entityCopy.getExdate());
        meetInfo.setEditMode(true);
        // The host option comes from the inherited binder interactor's ownership check, not from
        // the copied meet.
        meetInfo.setHostOption(binderInteractor.isOwner());
        meetInfo.setPasscodeOnly(entityCopy.isPasswordProtected());
        meetInfo.setPassword(entityCopy.getPassword());
        return meetInfo;
    }

    /**
     * Decides how to show the meet once baseObject is set, from setMeet or onBinderReady: it scans
     * the board members for the current user's id, then either loads the full board through
     * binderManager or shows the member list, owner and resources straight from the board binder.
     */
    private void handleBinderLoaded() {
        if (baseObject != null) {
            List<BoardCollaborator> collaborators = ((UserBinder) baseObject).getBoardBinder().getMembers();
            Iterator<BoardCollaborator> it = collaborators.iterator();
            boolean isMember = false;
            while (true) {
                if (!it.hasNext()) {
                    break;
                }
                BoardCollaborator collaborator = it.next();
                // The current user is looked up on each pass; while it is null no collaborator
                // matches and isMember stays false.
                CurrentUser currentUser = MyProfileInteractorImpl.getInstance().getCurrentUser();
                if (currentUser != null && collaborator.getUserId().equals(currentUser.getUserId())) {
                    isMember = true;
                    break;
                }
            }
            // Members of the meet board, or flows with a binder, load the board; others only see its info
            if (isMember || flowBinder != null) {
                // Every board event except onCancelled re-reads members and refreshes the view
                // through refreshMeet; onCancelled only shows progress.
                binderManager.setListener(new BoardFlowApi.FlowChangeAdapter() {
                    @Override
                    public void onOnlineChanged(boolean enabled) {
                        MeetEditPresenter.this.refreshMeet();
                    }

                    @Override
                    public void onCancelled() {
                        Log.d(MeetEditPresenter.TAG, "onBinderDeleted");
                        if (view != null) {
                            ((MeetEditView) view).showProgress();
                        }
                    }

                    @Override
                    public void onRefreshed() {
                        Log.d(MeetEditPresenter.TAG, "onBinderUpdated");
                        MeetEditPresenter.this.refreshMeet();
                    }

                    @Override
                    public void onLoadStarted() {
                        Log.d(MeetEditPresenter.TAG, "onBinderUpToDate");
                        MeetEditPresenter.this.refreshMeet();
                    }
                });
                // The listener is set before load so that events raised by this load already reach
                // refreshMeet.
                binderManager.load(baseObject, null);
            } else {
                if (view != null) {
                    // The second argument to showMembersAndJoin here is the board's auto-recording
                    // flag, where refreshMeet passes canJoin().
                    showMembers(((UserBinder) baseObject).getBoardBinder().getMembers());
                    ((MeetEditView) view).showMeetInfo(((UserBinder) baseObject).getBoardBinder().getOwner());
                    ((MeetEditView) view).showMembersAndJoin(getMembers(), ((UserBinder) baseObject).getBoardBinder().isAutoRecording());
                }
            }
            return;
        }
        // Reached only when baseObject is null; nothing is shown.
        Log.w(TAG, "onBinderLoadSuccess: no base object!");
    }

    /**
     * Each bindFlow call gets a new UserMeetsInteractor.
     */
    private BinderListInteractor createMeetManager() {
        return new UserMeetsInteractor();
    }

    /**
     * Requests the member list asynchronously and refreshes the view at once; the members arrive
     * later through showMembers, while the resources, the join flag and the owner are read from
     * binderManager now.
     */
    private void refreshMeet() {
        loadMembers();
        if (view != null) {
            ((MeetEditView) view).refreshView();
            ((MeetEditView) view).showMembersAndJoin(getMembers(), canJoin());
            view.showMeetInfo(binderManager.getBoard().getOwner());
        }
    }

    /**
     * Does nothing once release has nulled binderManager; on error it only logs, so the shown
     * member list stays as it was.
     */
    private void loadMembers() {
        BoardFlowApi boardFlowApi = binderManager;
        if (boardFlowApi != null) {
            boardFlowApi.retrieveMembers(new ResultCallback<List<BoardCollaborator>>() {
                @Override
                public void onSuccess(List<BoardCollaborator> members) {
                    MeetEditPresenter.this.showMembers(members);
                }

                @Override
                public void onError2(int errorCode, String errorMessage) {
                    Log.e(MeetEditPresenter.TAG, "retrieveMembers errorCode{} message{}", Integer.valueOf(errorCode), errorMessage);
                }
            });
        }
    }

    /**
     * Ends a recurring series by rewriting its rule with an end date, then saves the whole meet
     * with that rule. The end date is whatever MeetUtil.getLastOccurrenceEndOfDay returns, or
     * MeetUtil.getPreviousDayEnd when the first returns null.
     */
    private void endRepeatSeries() {
        Date lastMeetTime = MeetUtil.getLastOccurrenceEndOfDay((UserBinder) baseObject);
        if (lastMeetTime == null) {
            lastMeetTime = MeetUtil.getPreviousDayEnd((UserBinder) baseObject);
        }
        ICalFactory repeatFact = AppContext.getInstance().getICalFactory();
        // The live meet's rule goes through the repeat parser and back, so only the end date and
        // end type of the parsed entity are changed here.
        RepeatEntity repeatEntity = repeatFact.getRepeatParser().parse(((UserBinder) baseObject).getRrule());
        repeatEntity.setEndDate(lastMeetTime);
        repeatEntity.setEndType(5);
        String repeatRule = repeatFact.getRepeatParser().serialize(repeatEntity);
        MeetInfo meetInfo = buildMeetInfo();
        meetInfo.setRrule(repeatRule);
        saveMeetInfo(meetInfo);
    }

    /**
     * Shows the meet's attendees. For a past meet the board members are merged with the board's
     * rosters by MeetUtil.mergeAttendees and each merged item's member is shown; otherwise the
     * collaborators are shown as given.
     */
    private void showMembers(List<BoardCollaborator> members) {
        // Example: an ended meet with a scheduled end at 10:00, checked at 10:05, sets the flag;
        // an ended meet whose scheduled end is still ahead does not.
        if (baseObject != null && ((UserBinder) baseObject).isMeetEnded() && ((UserBinder) baseObject).getScheduledEndTime() < System.currentTimeMillis()) {
            this.isPastMeet = true;
        }
        if (this.isPastMeet) {
            List<MemberItem> items = MeetUtil.mergeAttendees(members, ((UserBinder) baseObject).getBoardBinder().getRosters());
            List<User> users = new ArrayList<>();
            for (MemberItem item : items) {
                users.add(item.getMember());
            }
            if (view != null) {
                ((MeetEditView) view).showMeetMembers(users);
                return;
            }
            return;
        }
        List<User> users2 = new ArrayList<>();
        for (BoardCollaborator member : members) {
            users2.add(member);
        }
        if (view != null) {
            ((MeetEditView) view).showMeetMembers(users2);
        }
    }

    /**
     * Called on every attachView; when meetManager exists it calls fetchAllBinders with a null
     * argument, otherwise it does nothing.
     */
    private void cancelRequests() {
        BinderListInteractor binderInteractor3 = this.meetManager;
        if (binderInteractor3 != null) {
            binderInteractor3.fetchAllBinders(null);
        }
    }

    /**
     * Excludes the current occurrence from the series: it builds an iCal date-time from the meet's
     * scheduled start, appends it to the existing exception dates and saves the meet with that
     * list.
     */
    private void updateSingleMeetTime() {
        // GregorianCalendar uses the default time zone, so the fields read below are local
        // wall-clock values, not UTC.
        Calendar calendar = new GregorianCalendar();
        calendar.setTimeInMillis(((UserBinder) baseObject).getScheduledStartTime());
        // MONTH is zero-based, so March (2) is passed as 3.
        com.google.ical.values.DateTimeValueImpl exTime = new com.google.ical.values.DateTimeValueImpl(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH), calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), calendar.get(Calendar.SECOND));
        String oldExDate = ((UserBinder) baseObject).getExdate();
        // Example: existing exception dates "X" become "X," followed by the new value; null or
        // empty ones become the new value alone.
        String exDate = TextUtils.isEmpty(oldExDate) ? exTime.toString() : oldExDate + "," + exTime.toString();
        MeetInfo meetInfo = buildMeetInfo();
        meetInfo.setExdate(exDate);
        saveMeetInfo(meetInfo);
    }

    /**
     * Sends the edited fields and the meet's original board id to meetManager.createBinder. On
     * success it posts code 206 on the EventBus when the meet was the same event and reports
     * onDeleteSuccess to the view; on error it logs and hides loading. Does nothing when
     * meetManager is null.
     */
    private void saveMeetInfo(final MeetInfo input) {
        if (this.meetManager == null) {
            return;
        }
        // Evaluated before the request, so the check uses the meet as it was when saving started.
        final boolean updateSame = MeetUtil.isSameMeetEvent((UserBinder) baseObject);
        if (view != null) {
            ((MeetEditView) view).showLoading();
        }
        BinderListInteractor binderInteractor3 = this.meetManager;
        UserBinder userBinder = (UserBinder) baseObject;
        String meetOriginalBoardId = ((UserBinder) baseObject).getMeetOriginalBoardId();
        String meetTopic = input.getTopic();
        Date startDate = input.getStartTime();
        Date endDate = input.getEndTime();
        String rule = input.getRrule();
        String exDate = input.getExdate();
        String timezone = input.getTimezone();
        String agenda = input.getAgenda();
        // Start and end dates must be set, because getTime() is called on both.
        // Settings left null are not sent, so the meet keeps them.
        binderInteractor3.createBinder(userBinder, meetOriginalBoardId, meetTopic, startDate.getTime(), endDate.getTime(), timezone, agenda, null, rule, exDate, false, false, null, null, null, null, null, null, null, new ResultCallback<UserBinder>() {
            @Override
            public void onSuccess(UserBinder binder) {
                if (updateSame) {
                    // If this presenter is registered on the bus, this post also reaches its own
                    // onSubscribeEvent, where a matching meet shows progress.
                    org.greenrobot.eventbus.EventBus.getDefault().post(new Payload(MeetEditPresenter.this.baseObject, 206));
                }
                if (view != null) {
                    ((MeetEditView) view).hideLoading();
                    // Save success is reported through the same view callback that deleteMeet
                    // uses.
                    view.onDeleteSuccess();
                }
            }

            @Override
            public void onError2(int errorCode, String errorMessage) {
                Log.e(MeetEditPresenter.TAG, "updateMeetInfo errorCode{} message{}", Integer.valueOf(errorCode), errorMessage);
                if (view != null) {
                    ((MeetEditView) view).hideLoading();
                }
            }
        });
    }

    /**
     * Passes the binder to meetManager.updateBinder while the loading indicator is up; both
     * outcomes only hide it, so the view is not told which one happened.
     */
    public void updateSingleMeet(final UserBinder newBinder) {
        if (this.meetManager == null) {
            return;
        }
        if (view != null) {
            ((MeetEditView) view).showLoading();
        }
        this.meetManager.updateBinder(newBinder, new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void nothing) {
                if (view != null) {
                    ((MeetEditView) view).hideLoading();
                }
            }

            @Override
            public void onError2(int errorCode, String errorMessage) {
                if (view != null) {
                    ((MeetEditView) view).hideLoading();
                }
            }
        });
    }

    /**
     * Passes the binder to meetManager.leaveBinder, with the same loading pattern as
     * updateSingleMeet.
     */
    public void updateAllMeets(final UserBinder binder) {
        if (this.meetManager == null) {
            return;
        }
        if (view != null) {
            ((MeetEditView) view).showLoading();
        }
        this.meetManager.leaveBinder(binder, new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void nothing) {
                if (view != null) {
                    ((MeetEditView) view).hideLoading();
                }
            }

            @Override
            public void onError2(int errorCode, String errorMessage) {
                if (view != null) {
                    ((MeetEditView) view).hideLoading();
                }
            }
        });
    }

    /**
     * Type 10 sends the binder as given to updateSingleMeet, 20 sends it as given to
     * updateAllMeets, and any other value sends a recurrence copy to updateAllMeets; for example,
     * type 30 passes newBinder.copyForRecurrence().
     */
    public void updateMeetByType(UserBinder newBinder, int type) {
        if (type == 10) {
            updateSingleMeet(newBinder);
        } else if (type == 20) {
            updateAllMeets(newBinder);
        } else {
            updateAllMeets(newBinder.copyForRecurrence());
        }
    }

    /**
     * Passes the binder to meetManager.deleteBinder; only the loading indicator reflects the
     * result.
     */
    public void deleteSingleMeet(final UserBinder binder) {
        if (this.meetManager == null) {
            return;
        }
        if (view != null) {
            ((MeetEditView) view).showLoading();
        }
        this.meetManager.deleteBinder(binder, new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void nothing) {
                if (view != null) {
                    ((MeetEditView) view).hideLoading();
                }
            }

            @Override
            public void onError2(int errorCode, String errorMessage) {
                if (view != null) {
                    ((MeetEditView) view).hideLoading();
                }
            }
        });
    }

    /**
     * Moves the series start to MeetUtil.findNextOccurrenceDate, or to MeetUtil.getNextDay when
     * that is null, and keeps the duration. Example: a 09:00 to 10:00 meet whose next occurrence
     * starts at 09:00 a week later is saved as 09:00 to 10:00 on that day.
     */
    private void updateOriginalMeetTime() {
        Date newMeetStartTime = MeetUtil.findNextOccurrenceDate((UserBinder) baseObject);
        if (newMeetStartTime == null) {
            newMeetStartTime = MeetUtil.getNextDay((UserBinder) baseObject);
        }
        // Duration in milliseconds; a one-hour meet gives 3,600,000.
        long eventDuration = ((UserBinder) baseObject).getScheduledEndTime() - ((UserBinder) baseObject).getScheduledStartTime();
        Date newMeetEndTime = new Date(newMeetStartTime.getTime() + eventDuration);
        MeetInfo meetInfo = buildMeetInfo();
        meetInfo.setStartTime(newMeetStartTime);
        meetInfo.setEndTime(newMeetEndTime);
        saveMeetInfo(meetInfo);
    }

    /**
     * Passes the binder to meetManager.restoreBinder, with the same loading pattern as the other
     * update and delete methods.
     */
    public void deleteAllMeets(final UserBinder newBinder) {
        if (this.meetManager == null) {
            return;
        }
        if (view != null) {
            ((MeetEditView) view).showLoading();
        }
        this.meetManager.restoreBinder(newBinder, new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void nothing) {
                if (view != null) {
                    ((MeetEditView) view).hideLoading();
                }
            }

            @Override
            public void onError2(int errorCode, String errorMessage) {
                if (view != null) {
                    ((MeetEditView) view).hideLoading();
                }
            }
        });
    }

    /**
     * Same routing as updateMeetByType: 10 goes to deleteSingleMeet, 20 to deleteAllMeets as
     * given, and any other value to deleteAllMeets with a recurrence copy.
     */
    public void deleteMeetByType(UserBinder newBinder, int type) {
        if (type == 10) {
            deleteSingleMeet(newBinder);
        } else if (type == 20) {
            deleteAllMeets(newBinder);
        } else {
            deleteAllMeets(newBinder.copyForRecurrence());
        }
    }

    /**
     * Picks how to change the series from three MeetUtil checks in priority order: a single
     * occurrence gets an exception date, the original event has its start moved to the next
     * occurrence, the last occurrence ends the series, and any other occurrence also gets an
     * exception date. A meet that is both original and last takes the second branch because of
     * this order.
     */
    public void updateMeetByRecurrence() {
        boolean isSingularEvent = MeetUtil.isSingleOccurrence((UserBinder) baseObject);
        boolean isMainEvent = MeetUtil.isSameMeetEvent((UserBinder) baseObject);
        boolean isFinalEvent = MeetUtil.isLastOccurrenceSameDay((UserBinder) baseObject);
        Log.i(TAG, "isOnlyOne = {} isOriginalMeet = {} isLastMeet = {}", Boolean.valueOf(isSingularEvent), Boolean.valueOf(isMainEvent), Boolean.valueOf(isFinalEvent));
        if (isSingularEvent) {
            updateSingleMeetTime();
        } else if (isMainEvent) {
            updateOriginalMeetTime();
        } else if (isFinalEvent) {
            endRepeatSeries();
        } else {
            updateSingleMeetTime();
        }
    }

    /**
     * True whenever the notification manager reports enabled; otherwise falls back to
     * binderManager.isOwner(), so binderManager must be set when that flag is off.
     */
    public boolean canJoin() {
        boolean isHost = MepCoreManager.getInstance().getNotificationManager().isEnabled();
        return isHost ? isHost : binderManager.isOwner();
    }

    /**
     * Returns binderManager's resources, or a new empty list when binderManager is null.
     */
    List<FileResource> getMembers() {
        BoardFlowApi boardFlowApi = this.binderManager;
        return boardFlowApi != null ? boardFlowApi.getResources() : new ArrayList();
    }

    /**
     * Fetches conference entries for the given group; on failure the view is not updated and the
     * error is only logged.
     */
    public void loadMeetTelConf(String groupName) {
        LiveMeetManager.getInstance().getMeetTelConf(groupName, new ResultCallback<List<ElementRef>>() {
            @Override
            public void onSuccess(List<ElementRef> telConfInfos) {
                if (view != null) {
                    ((MeetEditView) view).showTelConf(telConfInfos);
                }
            }

            @Override
            public void onError2(int errorCode, String errorMessage) {
                Log.e(MeetEditPresenter.TAG, "getMeetTelConf errorCode{} message{}", Integer.valueOf(errorCode), errorMessage);
            }
        });
    }

    /**
     * Code 10 runs updateMeetByRecurrence, 20 endRepeatSeries and 30 deleteMeet; any other code is
     * ignored.
     */
    public void onMeetAction(int code) {
        if (code == 10) {
            updateMeetByRecurrence();
        } else if (code == 20) {
            endRepeatSeries();
        } else if (code == 30) {
            deleteMeet();
        }
    }

    /**
     * Creates both managers after the base class binds the flow; this presenter receives
     * meetManager's sync callbacks, and RsvpStatusCallback.INSTANCE is set as its order listener.
     */
    @Override
    public void bindFlow(FeedEntry flow) {
        super.bindFlow(flow);
        this.meetManager = createMeetManager();
        this.meetManager.setSyncListener(this);
        this.meetManager.setOrderListener(RsvpStatusCallback.INSTANCE);
        this.binderManager = new BoardCreator();
    }

    /**
     * Releases each manager and nulls it, so a second call finds nothing to release and the
     * null-guarded methods stop doing work.
     */
    @Override
    public void release() {
        super.release();
        BinderListInteractor binderInteractor3 = this.meetManager;
        if (binderInteractor3 != null) {
            binderInteractor3.release();
            this.meetManager = null;
        }
        BoardFlowApi boardFlowApi = this.binderManager;
        if (boardFlowApi != null) {
            boardFlowApi.release();
            this.binderManager = null;
        }
    }

    /**
     * Stores the meet and runs handleBinderLoaded at once; a binderManager created earlier by
     * bindFlow is kept.
     */
    public void setMeet(UserBinder meet) {
        baseObject = meet;
        if (binderManager == null) {
            // a meet shown without its flow (its details page) loads its board through its own manager
            binderManager = new BoardCreator();
        }
        handleBinderLoaded();
    }

    @Override
    public void detachView() {
        super.detachView();
    }

    /**
     * cancelRequests runs after the base attach, each time a view is attached.
     */
    @Override
    public void attachView(MeetEditView meetEditView) {
        super.attachView(meetEditView);
        cancelRequests();
    }

    /**
     * Passes the meet and the given time to meetManager.moveBinder; success does nothing and
     * failure is only logged. Does nothing when meetManager is null.
     */
    public void createReminder(long time) {
        BinderListInteractor binderInteractor3 = this.meetManager;
        if (binderInteractor3 != null) {
            binderInteractor3.moveBinder((UserBinder) baseObject, time, new ResultCallback<Void>() {
                @Override
                public void onSuccess(Void nothing) {
                }

                @Override
                public void onError2(int errorCode, String errorMessage) {
                    Log.e(MeetEditPresenter.TAG, "createMeetReminder errorCode={}, message={}", Integer.valueOf(errorCode), errorMessage);
                }
            });
        }
    }

    /**
     * Needs both meetManager and baseObject; it calls meetManager.fetchBinderDetail for the meet,
     * reports onDeleteSuccess to the view on success and only logs on error.
     */
    public void deleteMeet() {
        BinderListInteractor binderInteractor3 = this.meetManager;
        if (binderInteractor3 != null && baseObject != null) {
            Log.i(TAG, "deleteNormalMeet");
            binderInteractor3.fetchBinderDetail((UserBinder) baseObject, new ResultCallback<UserBinder>() {
                @Override
                public void onSuccess(UserBinder binder) {
                    if (view != null) {
                        ((MeetEditView) view).onDeleteSuccess();
                    }
                }

                @Override
                public void onError2(int errorCode, String errorMessage) {
                    Log.e(MeetEditPresenter.TAG, "deleteMeet errorCode{} message{}", Integer.valueOf(errorCode), errorMessage);
                }
            });
        }
    }

    /**
     * Finds the first resource whose id equals memberId among binderManager's resources and
     * requests its join URL; only the first listener argument is passed to showJoinUrl. Nothing
     * happens when no resource matches, and memberId must be non-null because equals is called on
     * it.
     */
    public void openMemberDetail(String memberId) {
        FileResource member;
        BoardFlowApi boardFlowApi = this.binderManager;
        if (boardFlowApi != null) {
            Iterator<FileResource> it = boardFlowApi.getResources().iterator();
            while (true) {
                if (it.hasNext()) {
                    FileResource member2 = it.next();
                    if (memberId.equals(member2.getId())) {
                        member = member2;
                        break;
                    }
                } else {
                    member = null;
                    break;
                }
            }
            if (member != null) {
                this.binderManager.fetchJoinUrl(member, new Listener() {
                    @Override
                    public void onDone(String parameter, String meetId, String meetToken) {
                        if (view != null) {
                            ((MeetEditView) view).showJoinUrl(parameter);
                        }
                    }

                    @Override
                    public void onError(int error, String message) {
                        if (view != null) {
                            ((MeetEditView) view).showMemberError();
                        }
                    }
                });
            }
        }
    }

    /**
     * Handles three bus codes, then passes the payload to the base class: 107 copies a resource
     * and its attached chat resource into a target binder, 212 sets editability from whether the
     * posted list contains this meet, and 206 shows progress when the posted meet matches. Each
     * early return in case 107 also skips the base call.
     */
    @Override
    @org.greenrobot.eventbus.Subscribe
    public void onSubscribeEvent(Payload payload) {
        switch (payload.getCode()) {
            case 107:
                final UserBinder currentBinder = (UserBinder) payload.getTarget();
                Bundle optionalData = payload.getExtras();
                if (optionalData == null) {
                    return;
                }
                // A missing folder parcel leaves destFolder null, and that null is passed on to
                // copyFile.
                BinderFolderVO folderVO = (BinderFolderVO) ParcelUtils.unwrap(payload.getExtras().getParcelable("BinderFolderVO"));
                final FolderItem destFolder = folderVO != null ? folderVO.toBinderFolder() : null;
                String fileId = optionalData.getString("record_id");
                if (fileId == null) {
                    return;
                }
                if (this.binderManager == null) {
                    return;
                }
                FileResource f = null;
                // Linear search by id; the first match wins.
                Iterator<FileResource> it = this.binderManager.getResources().iterator();
                while (true) {
                    if (it.hasNext()) {
                        FileResource file = it.next();
                        if (fileId.equals(file.getId())) {
                            f = file;
                            break;
                        }
                    } else {
                        break;
                    }
                }
                if (f == null) {
                    return;
                }
                // Copied to a final local so the nested callback can reuse the same extras for the
                // second copy.
                final Bundle finalOptionalData = optionalData;
                final FileResource attachedResource = f.getAttachedMeetChatResource();
                // Copy the file first, then the meet chat resource attached to it, if any
                attachFilesFromBundle(f, currentBinder, destFolder, optionalData, new ResultCallback<Void>() {
                    @Override
                    public void onSuccess(Void nothing) {
                        if (attachedResource != null) {
                            // The second copy starts only after the first succeeds; if it fails,
                            // the first copy stays in place and the view gets the error.
                            attachFilesFromBundle(attachedResource, currentBinder, destFolder, finalOptionalData, new ResultCallback<Void>() {
                                @Override
                                public void onSuccess(Void nothing2) {
                                    if (view != null) {
                                        ((MeetEditView) view).hideLoading();
                                        view.onSaveSuccess();
                                    }
                                }

                                @Override
                                public void onError2(int errorCode, String errorMessage) {
                                    if (view != null) {
                                        ((MeetEditView) view).hideLoading();
                                        view.onError5(errorCode, errorMessage);
                                    }
                                }
                            });
                        } else if (view != null) {
                            ((MeetEditView) view).hideLoading();
                            view.onSaveSuccess();
                        }
                    }

                    @Override
                    public void onError2(int errorCode, String errorMessage) {
                        if (view != null) {
                            ((MeetEditView) view).hideLoading();
                            view.onError5(errorCode, errorMessage);
                        }
                    }
                });
                break;
            case 212:
                // The target is used as a raw List, and contains compares entries with this meet
                // through equals.
                List binders = (List) payload.getTarget();
                if (view != null) {
                    ((MeetEditView) view).setCanEdit(binders.contains(baseObject));
                }
                break;
            case 206:
                UserBinder updateBinder = (UserBinder) payload.getTarget();
                // Progress shows only when the posted meet matches this one and a view is
                // attached.
                if (BinderUtil.isSameMeet(updateBinder, (UserBinder) baseObject) && view != null) {
                    ((MeetEditView) view).showProgress();
                }
                break;
        }
        super.onSubscribeEvent(payload);
    }

    /**
     * Sync progress and completion are both ignored.
     */
    public void onSyncProgress(int value) {
    }

    public void onSyncCompleted() {
    }

    /**
     * Shows progress if any changed binder is the same meet as baseObject, stopping at the first
     * match.
     */
    @Override
    public void onBindersChanged(List<UserBinder> binders) {
        for (UserBinder userBinder : binders) {
            if (BinderUtil.isSameMeet(userBinder, (UserBinder) this.baseObject)) {
                if (this.view != null) {
                    ((MeetEditView) this.view).showProgress();
                    return;
                }
                return;
            }
        }
    }

    @Override
    public void onBindersDeleted(List<UserBinder> binders) {
        for (UserBinder userBinder : binders) {
            if (BinderUtil.isSameMeet(userBinder, (UserBinder) this.baseObject)) {
                ((UserBinder) this.baseObject).clearCache();
                loadMembers();
                if (this.view != null) {
                    ((MeetEditView) this.view).refreshView();
                    ((MeetEditView) this.view).showMembersAndJoin(getMembers(), canJoin());
                }
                return;
            }
        }
    }

    @Override
    public void onBindersRefreshed(List<UserBinder> binders) {
    }

    /**
     * Runs handleBinderLoaded after the base handling, whether success is true or false.
     */
    @Override
    public void onBinderReady(boolean success) {
        super.onBinderReady(success);
        handleBinderLoaded();
    }

    /**
     * Only the first entity is inspected: types 801 and 806 refresh the meet, while other types
     * and null or empty lists get only the base handling.
     */
    @Override
    public void onBoardsLoaded(List<Entity> entries) {
        super.onBoardsLoaded(entries);
        if (entries != null && !entries.isEmpty()) {
            Entity entity = entries.get(0);
            if (entity != null) {
                // The first entity is cast to Feed, so a non-Feed entity here would throw
                // ClassCastException.
                int type = ((app.model2.Feed) entity).getType();
                switch (type) {
                    case 801:
                    case 806:
                        refreshMeet();
                        break;
                }
            }
        }
    }
}
