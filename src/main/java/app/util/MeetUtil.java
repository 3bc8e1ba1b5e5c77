/*
 * Static helpers for meetings, used by screens that share, open, schedule and check meets. No
 * state is kept: invitation methods pass text and payload to a feed interactor and report through
 * the caller's callback, and the navigation methods wrap a UserBinder in a parcel for the meet
 * details screen. The recurrence helpers take the series copy from copyForRecurrence(), pass its
 * timezone, rule, exceptions and series start to RecurrenceCalculator, and differ only in the time
 * window and which returned start they use. The permission checks read the private-meet and
 * meet-password settings of a group, usually the session's current group, and combine them with
 * the meet's own privacy flags.
 */
package app.util;

import app.interactor.AppContext;
import app.core.ICalFactory;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import app.binder2.GroupManager;
import app.binder2.MepCoreManager;
import app.callback.BooleanCallback;
import app.contact.MeetInfo;
import app.dialog.AlertDialogBuilder;
import app.interactor.BinderFeedsInteractor;
import app.interactor.BinderListInteractor;
import app.interactor.BoardFlowService;
import app.interactor.MyProfileInteractorImpl;
import app.interactor.ResultCallback;
import app.interactor.SessionInteractor;
import app.interactor.UserMeetsInteractor;
import app.livechat.MEPClientDelegate;
import app.media2.BinderUtil;
import app.media2.DateTimeUtils;
import app.media2.ZoomUrlParser;
import app.meet.flow.MeetDetailsFragment;
import app.meet.flow.MemberItem;
import app.model2.Board;
import app.model2.BoardCollaborator;
import app.model2.Group2;
import app.model2.SessionParticipant;
import app.model2.User;
import app.model2.UserBinder;
import app.recurrence.RecurrenceCalculator;
import app.res.R;
import app.text.StringUtils;
import com.google.gson.Gson;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.util.CalendarUtil;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.vo.RepeatEntity;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.util.Log;
import pending.AccountHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

public class MeetUtil {

    private static final String TAG = "MEPMeetUtil";

    /**
     * Returns the first participant whose isMyself2() is true, or null if none is; a null list
     * throws when the loop starts.
     */
    public static SessionParticipant findFirstSelected(List<SessionParticipant> list) {
        for (SessionParticipant participant : list) {
            if (participant.isMyself2()) {
                return participant;
            }
        }
        return null;
    }

    /**
     * Send ZOOM Meet invitation message to a Workspace.
     */
    public static void sendZoomInvitationToWorkspace(final Context context, final String binderId, final String joinMeetUrl, final BooleanCallback<Void> callback) {
        // On success the JSON of the parse result is the payload; on a parse error the raw URL is
        // the payload, so an invitation is still sent either way.
        Log.d(TAG, "sendZoomInvitationToWorkspace: joinMeetUrl={}", joinMeetUrl);

        // An empty or null URL ends with onError(404, ...) and nothing is parsed or sent; the same
        // text, built from the resource with the URL inserted, is used on both parse paths.
        if (!TextUtils.isEmpty(joinMeetUrl)) {
            final String text = context.getString(R.string.zoom_meet_invitation, joinMeetUrl);
            ZoomUrlParser.parse(joinMeetUrl, new ZoomUrlParser.ParseCallback() {
                @Override
                public void onParseSuccess(ZoomUrlParser.ParseResult result) {
                    Log.d(TAG, "onParseSuccess: data={}", result);
                    // The whole ParseResult is serialized, so the payload follows that class's
                    // fields.
                    Gson gson = new Gson();
                    String payload = gson.toJson(result);
                    sendMeetInvitationToWorkspace(binderId, text, payload, callback);
                }

                @Override
                public void onParseError() {
                    Log.w(TAG, "onParseError: ");
                    sendMeetInvitationToWorkspace(binderId, text, joinMeetUrl, callback);
                }
            });
        } else {
            Log.w(TAG, "sendZoomInvitationToWorkspace: join url is empty!");
            if (callback != null) {
                callback.onError(404, "invalid join meet url");
            }
        }
    }

    public static void sendMeetInvitationToWorkspace(final String binderId, String text, String payload, final BooleanCallback<Void> callback) {
        // An empty binder id fails with onError(404, ...) and nothing is sent.
        if (TextUtils.isEmpty(binderId)) {
            Log.w(TAG, "sendMeetInvitationToWorkspace: invalid original binder id!");
            if (callback != null) {
                callback.onError(404, "invalid binder id");
            }
            return;
        }
        Log.d(TAG, "sendMeetInvitationToWorkspace: ");
        // A fresh interactor is attached to a Board that carries only the object id, which is
        // enough to address the target workspace for one comment.
        SessionInteractor interactor = new BinderFeedsInteractor();
        Board board = new Board();
        board.setObjectId(binderId);
        interactor.attachBoard(board, null);
        // The interceptor is set before createInstantComment so the custom content handler can act
        // on this comment.
        interactor.setInterceptor(MEPClientDelegate.getCustomContentHandler());
        
        // Success and failure of the post are forwarded unchanged to the caller's callback; a null
        // callback makes the post fire-and-forget.
        interactor.createInstantComment(text, null, payload, null, null, new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void data) {
                Log.i(TAG, "forwardTextMessage: success");
                if (callback != null) {
                    callback.onSuccess(null);
                }
            }

            @Override
            public void onError2(int errorCode, String message) {
                Log.e(TAG, "forwardTextMessage: errorCode={}, message={}", errorCode, message);
                if (callback != null) {
                    callback.onError(errorCode, message);
                }
            }
        });
    }

    /**
     * A null meet opens nothing. The meet is copied into a UserBinderVO and wrapped as a parcel
     * under arg_meet_from_calendar, with isStartMeet passed as start_meet_is_restart_flag, and the
     * details screen is started from the fragment with request code 133 so the result comes back
     * to that fragment.
     */
    public static void openMeetDetailsForResult(Context activity, Fragment fragment, UserBinder meet, boolean isStartMeet) {
        if (meet != null) {
            /*convert to vo and put in bundle*/
            UserBinderVO vo = new UserBinderVO();
            vo.copyFrom(meet);
            Bundle bundle2 = new Bundle();
            bundle2.putParcelable("arg_meet_from_calendar", parcel.ParcelUtils.wrap(vo));
            bundle2.putBoolean("start_meet_is_restart_flag", isStartMeet);
            UiUtils.startStackFromFragmentTagged(activity, fragment,
                    133, Navigator.getActivityClass(8),
                    MeetDetailsFragment.class.getName(), bundle2, "MeetDetails");
        }
    }

    /**
     * Same bundle as openMeetDetailsForResult but without the restart flag and started from the
     * context, so no result is delivered back.
     */
    public static void openMeetDetails(Context activity, UserBinder meet) {
        if (meet != null) {
            /*convert to vo and put in bundle*/
            UserBinderVO vo = new UserBinderVO();
            vo.copyFrom(meet);
            Bundle bundle2 = new Bundle();
            bundle2.putParcelable("arg_meet_from_calendar", parcel.ParcelUtils.wrap(vo));
            UiUtils.startStackActivity(activity, Navigator.getActivityClass(8),
                    MeetDetailsFragment.class.getName(), bundle2, "MeetDetails");
        }
    }

    /**
     * Adds arg_handler=true to the usual bundle; otherwise identical to openMeetDetails.
     */
    public static void openMeetDetailsAsHandler(Context activity, UserBinder meet) {
        if (meet != null) {
            /*convert to vo and put in bundle*/
            UserBinderVO vo = new UserBinderVO();
            vo.copyFrom(meet);
            Bundle bundle2 = new Bundle();
            bundle2.putParcelable("arg_meet_from_calendar", parcel.ParcelUtils.wrap(vo));
            bundle2.putBoolean("arg_handler", true);
            UiUtils.startStackActivity(activity, Navigator.getActivityClass(8),
                    MeetDetailsFragment.class.getName(), bundle2, "MeetDetails");
        }
    }
    
    /**
     * The message is shown against the application context, so no activity is needed.
     */
    public static void showMeetStatusAlert(boolean isOnline) {
        MXAlertDialog.showMessage(AppContext.getAppContext(), AppContext.getResourceString(isOnline ? R.string.meet_status_online : R.string.meet_status_offline), null);
    }

    /**
     * setCancelable(false) means only the single button closes the dialog; the caller's listener
     * runs on that button.
     */
    public static void showConfirmDialog(Context activity, DialogInterface.OnClickListener positiveListener) {
        AlertDialog.Builder builder = new AlertDialogBuilder(activity);
        builder.setTitle(R.string.confirm_dialog_title).setMessage(R.string.confirm_dialog_message)
                .setPositiveButton(R.string.button_dismiss, positiveListener).setCancelable(false);
        builder.show();
    }

    /**
     * Despite the name, no dialog is built: a new interactor sends status 10 for the meet's board
     * id with no callback, and a null meet throws.
     */
    public static void showInviteDialog(UserBinder meet) {
        UserMeetsInteractor interactor = new UserMeetsInteractor();
        interactor.updateBinderStatus(meet.getBoardId(), 10, null);
    }

    /**
     * True only when the current user's id matches a member of the meet; see containsUser for the
     * matching rule.
     */
    public static boolean isCurrentUserAttendee(UserBinder meet) {
        BoardFlowService interactor = MyProfileInteractorImpl.getInstance();
        return containsUser(interactor.getCurrentUser(), meet);
    }

    /**
     * Only acts when the rule has an end date and the meet data starts after it. Example: end date
     * June 1, start June 5, so the end date is cleared, end type set to 4 and the serialized rule
     * written back into data; a start on or before the end leaves data untouched.
     */
    public static void clearExpiredRepeatEnd(String rrule, MeetInfo data) {
        ICalFactory factory = AppContext.getInstance().getICalFactory();
        RepeatEntity rrule2 = factory.getRepeatParser().parse(rrule);
        Date endDate = rrule2.getEndDate();
        if (endDate != null) {
            if (data.getStartTime().getTime() > endDate.getTime()) {
                rrule2.setEndDate(null);
                rrule2.setEndType(4);
                data.setRrule(factory.getRepeatParser().serialize(rrule2));
            }
        }
    }

    /**
     * Loads the occurrence of the given meet that starts at its next occurrence time.
     */
    public static void loadMeetInstances(final UserBinder meet, final ResultCallback<Collection<UserBinder>> callback) {
        // The next start within the coming 31 days (0 when there is none) is used as both ends of
        // the fetch window, so only instances at that instant are asked for.
        long startTime = findNextOccurrenceStart(meet);
        final BinderListInteractor interactor = new UserMeetsInteractor();
        final ResultCallback<Collection<UserBinder>> cb = new ResultCallback<Collection<UserBinder>>() {
            @Override
            public void onSuccess(Collection<UserBinder> userBinders) {
                // The result is copied into a list before searching; the first binder with the
                // same meet session key is returned as a one-element list.
                ArrayList<UserBinder> list = new ArrayList<UserBinder>(userBinders);
                // find the right occurrence.
                for (UserBinder binder : list) {
                    // When no binder matches, the loop ends without calling back, so the caller's
                    // success callback is not invoked in that case.
                    if (TextUtils.equals(binder.getMeetSessionKey(), meet.getMeetSessionKey())) {
                        if (callback != null) {
                            callback.onSuccess(Arrays.asList(binder));
                        }
                        break;
                    }
                }
                // The interactor is released on both outcomes, after the callback has run.
                interactor.release();
            }

            @Override
            public void onError2(int errorCode, String errorMessage) {
                if (callback != null) {
                    callback.onError2(errorCode, errorMessage);
                }
                interactor.release();
            }
        };
        interactor.fetchBindersByTeam(startTime, startTime, cb);
    }

    /**
     * Get the start time of the next occurrence within the next 31 days, or 0 if there is none.
     */
    public static long findNextOccurrenceStart(UserBinder meet) {
        UserBinder occurrence = meet.copyForRecurrence();
        java.util.Calendar calendar = java.util.Calendar.getInstance();
        calendar.setTime(new Date());

        // The window starts at now, except while an occurrence is in progress or still inside the
        // end grace. Example: start 10:00, end 11:00, now 10:30 gives fromDate 10:00, so the
        // running occurrence is the one returned.
        long fromDate = calendar.getTimeInMillis();
        long diff = BinderUtil.MEET_END_GRACE_MILLIS;
        if (fromDate > occurrence.getScheduledStartTime() && fromDate < occurrence.getScheduledEndTime() + diff) {
            fromDate = occurrence.getScheduledStartTime();
        }

        // The calendar still holds the current time, so toDate is now plus 31 days even when
        // fromDate was moved back.
        calendar.add(java.util.Calendar.DAY_OF_MONTH, 31);// 31 days ahead
        long toDate = calendar.getTimeInMillis();

        long firstTime = 0;
        RecurrenceCalculator rc = new RecurrenceCalculator();
        long[] starts = rc.calculateOccurrences(
                occurrence.getMeetTimezone(),
                occurrence.getRrule(),
                occurrence.getExdate(),
                occurrence.getScheduledStartTime(),
                fromDate, toDate/*milliseconds*/,
                true);

        // The first returned start is the result; a null or empty result leaves 0.
        if (starts != null && starts.length > 0) {
            firstTime = starts[0];
        }
        return firstTime;
    }

    /**
     * A null meet gives an empty string rather than null.
     */
    public static String getMeetUrl(UserBinder mUserBinder) {
        if (mUserBinder == null) {
            return "";
        }
        int type = mUserBinder.getVendorServiceType();
        Log.d(TAG, "getMeetUrl: serviceType={}", type);
        // For vendor service type 1 the vendor's start URL is used once BinderUtil says the meet
        // is ready to join, otherwise the vendor join URL; every other type builds a URL from a
        // domain and the meet session key.
        if (type == 1) {
            if (BinderUtil.isReadyToJoin(mUserBinder)) {
                return mUserBinder.getVendorStartMeetUrl();
            } else {
                return mUserBinder.getVendorJoinMeetUrl();
            }
        } else {
            // a guest (signed out) has no account: the link names the server the session is pointed at
            app.model2.AccountEntity account = com.belrazo.mepsdk.account.AccountManager.getInstance().getCurrentAccount();
            // The current account's domain is preferred; with no account, the session's domain is
            // used.
            String domain = account != null ? account.getDomain() : app.session.UserSession.getInstance().getDomain();
            return AccountHelper.buildMeetUrl(domain, mUserBinder.getMeetSessionKey(), AccountHelper.getDefaultMeetOption());
        }
    }

    /**
     * Adds one calendar day to the scheduled start in the default time zone, keeping the time of
     * day; a start of 14:30 on the 3rd gives 14:30 on the 4th.
     */
    public static Date getNextDay(UserBinder group) {
        Date startTime = new Date(group.getScheduledStartTime());
        java.util.Calendar calendar = java.util.Calendar.getInstance();
        calendar.setTimeInMillis(startTime.getTime());
        calendar.add(java.util.Calendar.DAY_OF_MONTH, 1);
        return calendar.getTime();
    }
    
    public static long findNextOccurrence(UserBinder meet) {
        UserBinder occurrence = meet.copyForRecurrence();
        java.util.Calendar calendar = java.util.Calendar.getInstance();
        // The window opens 1 ms after this occurrence ends, so it is excluded, and closes 31 days
        // after that point.
        calendar.setTimeInMillis(meet.getScheduledEndTime() + 1);
        long fromDate = calendar.getTimeInMillis();
        calendar.add(java.util.Calendar.DAY_OF_MONTH, 31);// 31 days ahead
        long toDate = calendar.getTimeInMillis();

        long firstTime = 0;
        RecurrenceCalculator rc = new RecurrenceCalculator();
        long[] times = rc.calculateOccurrences(
                occurrence.getMeetTimezone(),
                occurrence.getRrule(),
                occurrence.getExdate(),
                occurrence.getScheduledStartTime(),
                fromDate, toDate/*milliseconds*/,
                true);
        if (times != null && times.length > 0) {
            firstTime = times[0];
        }
        return firstTime;
    }

    /**
     * Wraps findNextOccurrence as a Date, returning null when it reported 0.
     */
    public static Date findNextOccurrenceDate(UserBinder meet) {
        long time = findNextOccurrence(meet);
        Date date = null;
        if (time != 0) {
            java.util.Calendar calendar = java.util.Calendar.getInstance();
            calendar.setTimeInMillis(time);
            date = calendar.getTime();
        }
        return date;
    }

    /**
     * Steps back one day from the scheduled start, then sets the last millisecond of that day: a
     * start at 09:00 on the 10th gives 23:59:59.999 on the 9th.
     */
    public static Date getPreviousDayEnd(UserBinder meetItem) {
        Date startTime = new Date(meetItem.getScheduledStartTime());
        java.util.Calendar calendar = java.util.Calendar.getInstance();
        calendar.setTimeInMillis(startTime.getTime());
        calendar.add(java.util.Calendar.DAY_OF_MONTH, -1);
        // end of day
        calendar.set(java.util.Calendar.HOUR_OF_DAY, 23);
        calendar.set(java.util.Calendar.MINUTE, 59);
        calendar.set(java.util.Calendar.SECOND, 59);
        calendar.set(java.util.Calendar.MILLISECOND, 999);

        return calendar.getTime();
    }

    /**
     * Moves the previous occurrence's start to 23:59:59.999 of its day; returns null when
     * findPreviousOccurrence found none (0).
     */
    public static Date getLastOccurrenceEndOfDay(UserBinder meet) {
        long time = findPreviousOccurrence(meet);
        Date date = null;
        if (time != 0) {
            java.util.Calendar calendar = java.util.Calendar.getInstance();
            calendar.setTimeInMillis(time);
            // adjust to 23:59:59
            calendar.set(java.util.Calendar.HOUR_OF_DAY, 23);
            calendar.set(java.util.Calendar.MINUTE, 59);
            calendar.set(java.util.Calendar.SECOND, 59);
            calendar.set(java.util.Calendar.MILLISECOND, 999);
            date = calendar.getTime();
        }
        return date;
    }

    public static long findPreviousOccurrence(UserBinder meet) {
        UserBinder occurrence = meet.copyForRecurrence();
        java.util.Calendar calendar = java.util.Calendar.getInstance();
        // The window runs from the series start to just before this occurrence's start.
        calendar.setTimeInMillis(occurrence.getScheduledStartTime());
        long fromDate = calendar.getTimeInMillis();


        calendar.setTimeInMillis(meet.getScheduledStartTime() - 1);// subtract 1 millisecond to prevent include current occurrence.
        long toDate = calendar.getTimeInMillis();

        long preTime = 0;
        RecurrenceCalculator rc = new RecurrenceCalculator();
        long[] times = rc.calculateOccurrences(
                occurrence.getMeetTimezone(),
                occurrence.getRrule(),
                occurrence.getExdate(),
                occurrence.getScheduledStartTime(),
                fromDate, toDate,
                true);// milliseconds
        // The last returned start is the previous occurrence; a null or empty result leaves 0.
        if (times != null && times.length > 0) {
            preTime = times[times.length - 1];

        }
        return preTime;
    }


    /**
     * Fills the schedule's selected days from startTime read in the given time zone: for frequency
     * type 2 the weekday name from CalendarUtil, for type 3 the day of month as text (the 15th
     * gives "15"). Other types leave the selected days as they were.
     */
    public static void setSelectDaysFromDate(TimeZone timeZone, long startTime, RepeatEntity newSchedule) {
        java.util.Calendar calendar = new GregorianCalendar();
        calendar.setTimeZone(timeZone);
        calendar.setTimeInMillis(startTime);
        List<String> selectDays = new ArrayList<>();
        if (newSchedule.getFreqType() == 2) {
            selectDays.add(CalendarUtil.getWeekDay(calendar.get(java.util.Calendar.DAY_OF_WEEK)));
            newSchedule.setSelectDays(selectDays);
        } else if (newSchedule.getFreqType() == 3) {
            selectDays.add(String.valueOf(calendar.get(java.util.Calendar.DAY_OF_MONTH)));
            newSchedule.setSelectDays(selectDays);
        }
    }

    /**
     * Uses the same window as findNextOccurrenceStart, but the result is true only when the first
     * returned start falls on the same day as this meet's scheduled start, as judged by
     * DateTimeUtils.isSameDay.
     */
    public static boolean hasUpcomingOccurrence(UserBinder meet) {
        UserBinder occurrence = meet.copyForRecurrence();
        java.util.Calendar calendar = java.util.Calendar.getInstance();
        calendar.setTime(new Date());

        long fromDate = calendar.getTimeInMillis();
        long diff = BinderUtil.MEET_END_GRACE_MILLIS;
        if (fromDate > occurrence.getScheduledStartTime() && fromDate < occurrence.getScheduledEndTime() + diff) {
            fromDate = occurrence.getScheduledStartTime();
        }
        calendar.add(java.util.Calendar.DAY_OF_MONTH, 31);// 31 days ahead
        long toDate = calendar.getTimeInMillis();

        long firstTime = 0;
        RecurrenceCalculator rc = new RecurrenceCalculator();
        long[] times = rc.calculateOccurrences(
                occurrence.getMeetTimezone(),
                occurrence.getRrule(),
                occurrence.getExdate(),
                occurrence.getScheduledStartTime(),
                fromDate, toDate/*milliseconds*/,
                true);
        boolean hasUpcoming = false;
        if (times != null && times.length > 0) {
            firstTime = times[0];
            hasUpcoming = DateTimeUtils.isSameDay(firstTime, meet.getScheduledStartTime());
        }
        return hasUpcoming;
    }

    /**
     * False for a null meet, a non-recurring meet, or a rule with no end date. Otherwise all
     * starts from the series start to the rule's end date are computed, and the result is whether
     * the last one falls on the same day as this meet's start.
     */
    public static boolean isLastOccurrenceSameDay(UserBinder meet) {
        if (meet == null) {
            return false;
        }
        if (!meet.isRecurringMeet()) {
            return false;
        }
        boolean sameDay = false;
        UserBinder occurrence = meet.copyForRecurrence();
        long lastTime = 0;
        RecurrenceCalculator rc = new RecurrenceCalculator();
        ICalFactory factory = AppContext.getInstance().getICalFactory();
        RepeatEntity repeatEntity = factory.getRepeatParser().parse(occurrence.getRrule());
        Date recEndDate = repeatEntity.getEndDate();
        if (recEndDate == null) {
            return false;
        }

        java.util.Calendar calendar = java.util.Calendar.getInstance();
        calendar.setTimeInMillis(occurrence.getScheduledStartTime());

        long fromDate = calendar.getTimeInMillis();
        calendar.setTimeInMillis(recEndDate.getTime());//to the get rrule end date
        long toDate = calendar.getTimeInMillis();

        long[] times = rc.calculateOccurrences(
                occurrence.getMeetTimezone(),
                occurrence.getRrule(),
                occurrence.getExdate(),
                occurrence.getScheduledStartTime(),
                fromDate, toDate,
                true);// milliseconds
        if (times != null && times.length > 0) {
            lastTime = times[times.length - 1];
            sameDay = DateTimeUtils.isSameDay(lastTime, meet.getScheduledStartTime());
        }
        return sameDay;
    }

    /**
     * True only when the occurrence's owner flag is set, it has exactly one member and the current
     * user is a guest; a null occurrence gives false.
     */
    public static boolean canEditRepeatSeries(UserBinder occurrence) {
        boolean canEdit = false;
        if (occurrence != null) {
            if (occurrence.isOwner() && (occurrence.getTotalMembers() == 1 && MyProfileInteractorImpl.getInstance().getCurrentUser().isGuestUser())) {
                canEdit = true;
            }
        }
        return canEdit;
    }

    /**
     * Editable when the current group has private meets off and either requires meet passwords, or
     * the settings are non-null, not private and require a password. Null settings count only
     * through the group rule.
     */
    public static boolean canEditBinderMeet(Board settings) {
        return MepCoreManager.getInstance().getSessionManager().getCurrentGroup().isPrivateMeetEnabled() != true &&
                (MepCoreManager.getInstance().getSessionManager().getCurrentGroup().isMeetPasswordEnabled() == true ||
                        (settings != null ? (!settings.isPrivate() && settings.isPasswordRequired()) : false));

    }

    /**
     * Same rule as canEditBinderMeet, but read from the given group and the meet's own private and
     * password-protected flags; a null group throws.
     */
    public static boolean canEditMeetForBinder(Group2 group, UserBinder userBinder) {
        return group.isPrivateMeetEnabled() != true &&
                (group.isMeetPasswordEnabled() == true ||
                        (userBinder != null ? (!userBinder.isPrivate() && userBinder.isPasswordProtected()) : false));

    }

    /**
     * Same rule as canEditMeetForBinder, with the group taken from the session's current group.
     */
    public static boolean canEditMeet(UserBinder userBinder) {
        return MepCoreManager.getInstance().getSessionManager().getCurrentGroup().isPrivateMeetEnabled() != true &&
                (MepCoreManager.getInstance().getSessionManager().getCurrentGroup().isMeetPasswordEnabled() == true ||
                        (userBinder != null ? (!userBinder.isPrivate() && userBinder.isPasswordProtected()) : false));

    }

    /**
     * Deletable whenever the group has private meets on; otherwise only when meet passwords are
     * off, settings are non-null and the settings are private. Any other case gives false.
     */
    public static boolean canDeleteBinderMeet(Board settings) {
        boolean canDelete = false;
        if (MepCoreManager.getInstance().getSessionManager().getCurrentGroup().isPrivateMeetEnabled() == true) {
            canDelete = true;
        } else if (MepCoreManager.getInstance().getSessionManager().getCurrentGroup().isMeetPasswordEnabled() != true && settings != null) {
            canDelete = settings.isPrivate();
        }
        return canDelete;
    }

    /**
     * Same rule as canDeleteBinderMeet, with the given group and the meet's own private flag.
     */
    public static boolean canDeleteMeetForBinder(Group2 group, UserBinder userBinder) {
        boolean canDelete = false;
        if (group.isPrivateMeetEnabled() == true) {
            canDelete = true;
        } else if (group.isMeetPasswordEnabled() != true && userBinder != null) {
            canDelete = userBinder.isPrivate();
        }
        return canDelete;
    }

    /**
     * Same rule as canDeleteMeetForBinder, with the group taken from the session's current group.
     */
    public static boolean canDeleteMeet(UserBinder userBinder) {
        boolean canDelete = false;
        if (MepCoreManager.getInstance().getSessionManager().getCurrentGroup().isPrivateMeetEnabled() == true) {
            canDelete = true;
        } else if (MepCoreManager.getInstance().getSessionManager().getCurrentGroup().isMeetPasswordEnabled() != true && userBinder != null) {
            canDelete = userBinder.isPrivate();
        }
        return canDelete;
    }

    /**
     * For a recurring meet, compares it with its series copy: the same object, or both with the
     * same non-empty board id and identical scheduled start and end times. Non-recurring meets and
     * a null copy give false.
     */
    public static boolean isSameMeetEvent(UserBinder meet) {
        if (meet == null) {
            return false;
        }
        if (!meet.isRecurringMeet()) {
            return false;
        }
        boolean isSame = false;
        UserBinder occurrence = meet.copyForRecurrence();

        if (occurrence == null) {
            return false;
        }
        if (meet == occurrence || (
                !StringUtils.isEmpty(meet.getBoardId()) && !StringUtils.isEmpty(occurrence.getBoardId()) &&
                        meet.getBoardId().equals(occurrence.getBoardId()) && meet.getScheduledStartTime() == occurrence.getScheduledStartTime() &&
                        meet.getScheduledEndTime() == occurrence.getScheduledEndTime())) {
            isSame = true;
        }
        return isSame;
    }

    public static boolean showEarlyStartDialog(final UserBinder meet, final Context context, DialogInterface.OnClickListener positiveListener) {
        boolean earlyFor = false;
        long startTime = meet.getScheduledStartTime();
        long now = System.currentTimeMillis();
        // 30 * 60 * 1000 is 1,800,000 ms. A start 45 minutes away (2,700,000 ms) shows the dialog;
        // exactly 30 minutes or less, or a start in the past, does not. The return value tells the
        // caller whether the dialog took over.
        if (startTime - now > 30 * 60 * 1000) {
            earlyFor = true;
            AlertDialogBuilder builder = new AlertDialogBuilder(context);
            builder.setTitle(R.string.early_start_title).setMessage(R.string.early_start_message)
                    .setNegativeButton(R.string.button_cancel, null).
                    setPositiveButton(R.string.early_start_confirm, positiveListener);

            builder.show();
        }
        return earlyFor;
    }

    /**
     * True only when a recurring meet with a rule end date has exactly one computed start between
     * the series start and that end date; no end date or a null meet gives false.
     */
    public static boolean isSingleOccurrence(UserBinder meet) {
        if (meet == null) {
            return false;
        }
        if (!meet.isRecurringMeet()) {
            return false;
        }
        boolean single = false;
        UserBinder occurrence = meet.copyForRecurrence();
        long lastTime = 0;
        RecurrenceCalculator rc = new RecurrenceCalculator();
        ICalFactory factory = AppContext.getInstance().getICalFactory();
        RepeatEntity repeatEntity = factory.getRepeatParser().parse(occurrence.getRrule());
        Date recEndDate = repeatEntity.getEndDate();
        if (recEndDate == null) {
            return false;
        }

        java.util.Calendar calendar = java.util.Calendar.getInstance();
        calendar.setTimeInMillis(occurrence.getScheduledStartTime());

        long fromDate = calendar.getTimeInMillis();
        calendar.setTimeInMillis(recEndDate.getTime());// get rrule end date
        long toDate = calendar.getTimeInMillis();
        long[] starts = rc.calculateOccurrences(
                occurrence.getMeetTimezone(),
                occurrence.getRrule(),
                occurrence.getExdate(),
                occurrence.getScheduledStartTime(),
                fromDate, toDate,
                true);// milliseconds
        if (starts != null && starts.length == 1) {
            single = true;
        }


        return single;
    }


    /**
     * Matches on user id only; a null user id never matches, and null user or binder gives false.
     */
    public static boolean containsUser(User user, UserBinder binder) {
        if (binder == null || user == null) {
            return false;
        }
        for (BoardCollaborator boardMember : binder.getMembers()) {
            final String userId = user.getUserId();
            if (userId != null && userId.equals(boardMember.getUserId())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds one list of members and attendees. Members come first, in input order, all marked not
     * joined; attendees then either mark a matching member as joined or are added after them as
     * new joined items.
     */
    public static List<MemberItem> mergeAttendees(List<BoardCollaborator> members, List<SessionParticipant> attendees) {
        List<MemberItem> items = new ArrayList<>();
        Map<String, MemberItem> userIdMap = new HashMap<>();
        Map<String, MemberItem> emailMap = new HashMap<>();
        Map<String, MemberItem> phoneMap = new HashMap<>();

        // First add all members as "not joined"
        for (BoardCollaborator collaborator : members) {
            MemberItem<User> memberItem = MemberItem.of(collaborator);
            memberItem.setRsvp(false);
            items.add(memberItem);
            // The user id is stored even when empty or null, while email and phone are indexed
            // only when non-empty; a later member with the same key replaces the earlier one in
            // the map, but both stay in the list.
            userIdMap.put(collaborator.getUserId(), memberItem);
            if (!TextUtils.isEmpty(collaborator.getEmail())) {
                emailMap.put(collaborator.getEmail(), memberItem);
            }
            if (!TextUtils.isEmpty(collaborator.getPhoneNumber())) {
                phoneMap.put(collaborator.getPhoneNumber(), memberItem);
            }
        }

        // Merge attendees, which are "joined"
        for (SessionParticipant attendee : attendees) {
            MemberItem memberItem = null;

            String userId = attendee.getUserId();
            String email = attendee.getEmail();
            String phone = attendee.getPhoneNumber();

            // Only the first non-empty key of the attendee is looked up, with no fallback.
            // Example: an attendee with user id u9 and email a@x, where a member has email a@x but
            // no u9, is not matched and becomes a new item.
            if (!TextUtils.isEmpty(userId)) {
                memberItem = userIdMap.get(userId);
            } else if (!TextUtils.isEmpty(email)) {
                memberItem = emailMap.get(email);
            } else if (!TextUtils.isEmpty(phone)) {
                memberItem = phoneMap.get(phone);
            }

            if (memberItem != null) {
                memberItem.setRsvp(true);
            } else {
                memberItem = MemberItem.of(attendee);
                memberItem.setRsvp(true);
                items.add(memberItem);
                // New attendee items are indexed too, so a later attendee with the same key marks
                // this item instead of adding another.
                if (!TextUtils.isEmpty(userId)) {
                    userIdMap.put(userId, memberItem);
                }
                if (!TextUtils.isEmpty(email)) {
                    emailMap.put(email, memberItem);
                }
                if (!TextUtils.isEmpty(phone)) {
                    phoneMap.put(phone, memberItem);
                }
            }
        }

        return items;
    }
}
