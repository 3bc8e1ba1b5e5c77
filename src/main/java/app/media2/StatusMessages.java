/*
 * Builds the one-line, localized texts shown for activity feed items and answers yes/no questions
 * about those items. getMessage is the main entry point. It switches on the feed's numeric type
 * and fills a string resource with the actor's name and details of the item. For transactions it
 * hands off to getDetailText, getMultiMessage and getListMessage, which choose among formatSingle,
 * formatPair and formatGroup or ask the HandlerProvider registry for a label. VARIANT_FULL,
 * VARIANT_BRIEF and VARIANT_SHORT select the wording family, and the FULL forms also carry the
 * transaction title. Every method is static and reads the signed-in user through
 * MyProfileInteractorImpl and resources through AppContext, so the class holds no state apart from
 * the three variant fields.
 */
package app.media2;

import app.interactor.AppContext;
import app.interactor.BoardCreator;

import signing.FieldValueResolver;

import android.content.Context;
import android.text.TextUtils;

import app.binder2.MepCoreManager;
import app.feed.action.HandlerProvider;
import app.interactor.MyProfileInteractorImpl;
import app.model2.BinderPage;
import app.model2.Board;
import app.model2.BoardCollaborator;
import app.model2.Feed;
import app.model2.FeedEntry;
import app.model2.FileItem;
import app.model2.FileResource;
import app.model2.Folder;
import app.model2.Note;
import app.model2.SignDocument;
import app.model2.Submission;
import app.model2.TaskEntity;
import app.model2.Todo;
import app.model2.Transaction;
import app.model2.User;
import app.model2.UserBinder;
import app.model2.WorkflowStep;
import app.res.MEPClient;
import app.res.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import app.util.CollectionUtils;

import steps.ui.TransactionStepViews;

public class StatusMessages {

    /**
     * Wording selectors passed to getDetailText, getMultiMessage, getListMessage and the format
     * helpers. They are compared with ==, and formatPair and formatGroup return "" for any other
     * value. The fields are public and not final, so reassigning one changes the strings that
     * every caller gets.
     */
    public static int VARIANT_FULL = 202;
    public static int VARIANT_BRIEF = 203;
    public static int VARIANT_SHORT = 204;

    /**
     * Gives the label for a feed whose first page has page type 60: the page title, or the
     * page-type label when the title is empty. getHeaderText calls it for such pages.
     */
    private static String getFailureReason(Feed feed) {
        String message = "";
        int type = feed.getType();
        int pinnedType = feed.getPinnedContentType();

        // Qualifies only when the feed's own type or its pinned content type is 200 or 260, and
        // only when the first page exists with page type 60. Every other feed returns the initial
        // "".
        if (type == 200 || pinnedType == 200 || type == 260 || pinnedType == 260) {
            BinderPage page = feed.getFirstPage();
            if (page != null && page.getPageType() == 60) {
                message = PagePreviewHelper.getTitle(page);
                // Falls back to the page-type label only when the title is null or empty, as
                // TextUtils.isEmpty treats both the same.
                if (TextUtils.isEmpty(message)) {
                    message = PagePreviewHelper.getPageTypeLabel(page);
                }
            }
        }
        return message;
    }

    /** The comment that a feed holds. */
    public static Note getNote(Feed feed) {
        return feed.getBoardComment();
    }

    /** The comment that a bot's postback feed holds. */
    public static Note getPostback(Feed feed) {
        return feed.getBoardComment();
    }

    /**
     * Uses the same gate as getFailureReason: type or pinned type 200 or 260, with a first page of
     * page type 60. It then returns that page's URL, while every other feed gets "".
     */
    public static String getFailureDetail(Feed feed) {
        BinderPage page;
        int type = feed.getType();
        int pinnedType = feed.getPinnedContentType();

        if (type == 200 || pinnedType == 200 || type == 260 || pinnedType == 260) {
            page = feed.getFirstPage();
            if (page != null && page.getPageType() == 60)  {
                return page.getUrl();
            }
        }
        return "";
    }

    /**
     * Null-tolerant. It is true only when the feed has a board comment and that note reports
     * media, so a feed without a comment, or with a text-only comment, gives false.
     */
    public static boolean isNowAvailable(Feed feed) {
        if (feed == null) return false;

        Note note = feed.getBoardComment();
        return note != null && note.hasMedia();
    }

    /**
     * All three checks must pass: other is non-null with type 1200, other equals feed under
     * Feed.equals, and other's signature file exists with sign status 20. Any other combination,
     * including a null other, returns false.
     */
    public static boolean isDuplicateOf(Feed feed, Feed other) {
        SignDocument doc;

        if (other != null && other.getType() == 1200) {
            if (other.equals(feed)) {
                doc = other.getFeedSignatureFile();
                if (doc != null && doc.getSignStatus() == 20) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Checks a timestamp against the notification manager's quota, which is fetched again on every
     * call. Example: quota 5000, current time 10000, time 7000 gives |3000| <= 5000, so true. With
     * time 4000 the gap is 6000 and the result is false. Because of abs, times in the future count
     * as well.
     */
    public static boolean isWithinWindow(long time) {

        // A configured window of -1 means no limit
        long timeFrame = MepCoreManager.getInstance().getNotificationManager().getQuota();
        if (timeFrame == -1) {
            return true;
        }

        // Compare current time to check if within window
        long serverTime = MyProfileInteractorImpl.getInstance().getCurrentUser().getAppproxyServerTime();
        // A server time of 0 or less is treated as unknown, and the device clock is used in its
        // place.
        long currentTime = serverTime > 0 ? serverTime : System.currentTimeMillis();
        return Math.abs(currentTime - time) <= timeFrame;
    }

    /**
     * Returns whether the feed was created within the given age, -1 meaning no limit
     */
    public static boolean isWithinAge(Feed feed, long ageInMills) {

        if (feed == null) return false;

        // Unlike isWithinWindow, the server time is used as is, with no device-clock fallback. The
        // current-user lookup runs even when the age is -1. Example: server time 50000, created
        // 20000, age 40000 gives 30000 <= 40000, so true. With age 20000 it is false.
        long serverTime = MyProfileInteractorImpl.getInstance().getCurrentUser().getAppproxyServerTime();
        return ageInMills == -1L || Math.abs(serverTime - feed.getCreatedTime()) <= ageInMills;
    }

    /**
     * Null-tolerant; the answer comes from the feed's isFlowReply flag.
     */
    public static boolean hasFinished(Feed feed) {
        return feed != null && feed.isFlowReply();
    }

    /**
     * Tells whether a feed falls in the set of types treated as an error state. A null feed gives
     * false, because feedType stays 0 and the null check skips both branches.
     */
    public static boolean isErrorState(Feed feed) {
        int feedType = feed != null ? feed.getType() : 0;

        if (feed != null) {
            // Type 1222 is decided from its transaction rather than from the list below. The
            // transaction is dereferenced without a null check, so a 1222 feed must carry one.
            if (feedType == 1222) {
                Transaction t = feed.getTransaction();
                // A type-75 transaction whose activity transaction has mode 10 is excluded
                // outright. Otherwise the feed counts when its transaction display status is
                // non-empty or its transaction type is non-zero.
                if (t.getType() == 75 &&
                        feed.getActivityTransaction().getMode() == 10) {
                    return false;
                }
                else {
                    return !feed.isTransactionDisplayStatusEmpty() || t.getType() != 0;
                }
            }
            // For every other type the answer is simply whether the type appears in this list.
            // Types missing from it, including 0, give false.
            return feedType == 230
                    || feedType == 604
                    || feedType == 608
                    || feedType == 609
                    || feedType == 602
                    || feedType == 605
                    || feedType == 606
                    || feedType == 607
                    || feedType == 610
                    || feedType == 611
                    || feedType == 802
                    || feedType == 803
                    || feedType == 806
                    || feedType == 805
                    || feedType == 801
                    || feedType == 804
                    || feedType == 1200
                    || feedType == 1202
                    || feedType == 1204
                    || feedType == 1205
                    || feedType == 1206
                    || feedType == 1207
                    || feedType == 1225
                    || feedType == 1229
                    || feedType == 1230
                    || feedType == 1227
                    || feedType == 1231
                    || feedType == 260
                    || feedType == 262
                    || feedType == 270
                    || feedType == 240
                    || feedType == 102
                    || feedType == 104
                    || feedType == 1302
                    || feedType == 1331
                    || feedType == 1208
                    || feedType == 1209
                    || feedType == 1232
                    || feedType == 1400
                    || feedType == 1220
                    || feedType == 1234
                    || feedType == 1223;
        }
        return false;
    }

    /**
     * Asks MediaUtils whether the feed's file resource counts as owned media. The feed is
     * dereferenced directly, so it must not be null.
     */
    public static boolean isFlagged(Feed input) {
        FileResource r = input.getResource();
        return MediaUtils.isMediaOwner(r);
    }

    /**
     * Starts from isActorAvailable, despite the local name. Only when the first page has page type
     * 20, the current user is not offline and that flag is true does the page's editor type
     * decide, and then only editor type 0 gives true. Every other case returns the flag unchanged.
     */
    public static boolean isRestricted(Feed feed) {
        boolean unavailable = feed.isActorAvailable();

        BinderPage page = feed.getFirstPage();
        if (page != null && page.getPageType() == 20 && !MyProfileInteractorImpl.getInstance().getCurrentUser().isOffline() && unavailable) {
            return page.getEditorType() == 0;
        }

        return unavailable;
    }

    /**
     * True when the actor flag is set, or when the board owner is the signed-in user and also has
     * admin access. The owner is read through getUserRef().getOwner(), which must be non-null.
     */
    public static boolean isBlocked(Feed feed) {
        BoardCollaborator user = feed.getUserRef().getOwner();
        boolean unavailable = feed.isActorAvailable();
        unavailable = unavailable || (user.isMyself2() && user.isAdminAccess());
        return unavailable;
    }

    /** Whether the user id is the signed-in user's. */
    public static boolean isCurrentUser(String userId) {
        return userId != null && userId.equals(MyProfileInteractorImpl.getInstance().getCurrentUser().getUserId());
    }

    /** Whether the feed was created after the time; a time of 0 or less sets no bound. */
    public static boolean isAfter(Feed feed, long time) {
        return feed != null && (time <= 0 || feed.getCreatedTime() > time);
    }

    /**
     * Returns exactly isActorAvailable. It is not null-tolerant.
     */
    public static boolean isCompleted(Feed feed) {
        return feed.isActorAvailable();
    }

    public static String getTitle(Feed feed) {
        String title = "";
        WorkflowStep s = feed.getWorkflowStep();
        if (s != null) {
            title = BinderActionUtil.getStepTypeName(s, false);
        }
        else {
            Transaction t = feed.getTransaction();
            if (t != null) {
                title = BinderActionUtil.getTransactionTypeName(t, false);
            }
            else if (feed.getTodo() != null) {
                title = AppContext.getResourceString(R.string.Br);
            }
            else if (feed.getFeedSignatureFile() != null) {
                title = AppContext.getResourceString(R.string.o8);
            }
        }
        return title;
    }

    /**
     * The actor's preferred name as seen within the feed's board. getStatusText, getSourceName,
     * getMessage, getMultiMessage and getListMessage all use it as the default actor name.
     */
    public static String getSubtitle(Feed feed) {
        BoardCollaborator user = feed.getActor2();
        return DisplayNames.preferredNameForBinder(user, feed.getUserRef());
    }

    /**
     * Picks a subject label by feed type. A null feed gives ""; otherwise any empty result is
     * replaced by the lowercased Qg string.
     */
    public static String getStatusText(Feed feed) {
        String s = "";
        if (feed == null) {
            return s;
        }
        int feedType = feed.getType();
        switch (feedType) {
            case 500:
                s = getSubtitle(feed);
                break;
            case 501:
                // Deleted or unclaimed affected users show their raw display name. For anyone else
                // the actor's subtitle is used, not the affected user's own name.
                BoardCollaborator user = feed.getEffectedUser();
                if (user != null && (user.isDeleted() || user.isUnclaimed())) {
                    s = user.getDisplayName();
                }
                else {
                    s = getSubtitle(feed);
                }
                break;
            case 502:
            case 503:
            case 504:
            case 505:
            case 506:
                // For types 502 to 506 the actor, not the affected user, decides: a deleted or
                // unclaimed actor shows its raw display name, and otherwise the subtitle is used.
                BoardCollaborator binder = feed.getActor2();
                if (binder != null && (binder.isDeleted() || binder.isUnclaimed())) {
                    s = binder.getDisplayName();
                }
                else {
                    s = getSubtitle(feed);
                }
                break;
            case 610:
                TaskEntity task = feed.getTodo();
                s = task != null ? String.format("\"%s\"", task.getName()) : "\"\"";
                break;
            default:
                s = getSubtitle(feed);
        }

        // The fallback is read from the app context and lowercased with the default locale,
        // because it is spliced into other sentences.
        if (TextUtils.isEmpty(s)) {
            s = AppContext.getAppContext().getString(R.string.Qg).toLowerCase();
        }
        return s;
    }

    /**
     * Builds the assignee sentence for a feed's activity transaction. It collects one assignee per
     * step and notes whether the signed-in user is among them. The count and phase shape then
     * choose between formatSingle, formatPair and formatGroup, all worded for the primary
     * transaction. A feed without an activity transaction, or with no steps, gives "".
     */
    public static String getDetailText(Feed feed, int variant) {
        String message = "";
        Transaction activity = feed.getActivityTransaction();
        if (activity != null) {
            Transaction primary = feed.getTransaction();
            List<Transaction.TransactionStep> s = activity.getSteps();
            List<User> assignees = new ArrayList<>();
            boolean hasMe = false;
            boolean hasPhases = false;
            int lastPhase = -1;
            for (Transaction.TransactionStep step : s) {
                // hasPhases turns true as soon as two consecutive steps carry different step
                // indices. Indices 0,0,1 set it, while 0,0 do not. The -1 start keeps the first
                // step from counting as a change.
                if (lastPhase != -1 && lastPhase != step.getStepIndex()) {
                    hasPhases = true;
                }
                lastPhase = step.getStepIndex();
                User user = step.getAssignee();
                // Each step's assignee is added even when the same user repeats, so two steps for
                // one user still count as two assignees. The assignee is dereferenced, so a step
                // must have one.
                assignees.add(user);
                if (user.isMyself2()) hasMe = true;
            }

            // Phased flows name only the first assignee. Otherwise one assignee goes to
            // formatSingle, two go to formatPair (passing the first assignee and hasMe), and three
            // or more go to formatGroup with the whole list.
            if (hasPhases) {
                message = formatSingle(primary, assignees.get(0), variant);
            }
            else if (assignees.size() == 1) {
                message = formatSingle(primary, assignees.get(0), variant);
            }
            else if (assignees.size() == 2) {
                message = formatPair(primary, hasMe, assignees.get(0), variant);
            }
            else if (!assignees.isEmpty()) {
                message = formatGroup(primary, hasMe, assignees, variant);
            }
        }
        return message;
    }

    public static Note getPrimaryItem(Feed feed) {
        switch (feed.getType()) {
            case 605:
                return feed.getTodoComment();
            case 260:
                return feed.getPageComment();
            case 102:
                return feed.getBoardComment();
        }
        return null;
    }

    /** Whether the feed was posted at most limitMillis ago; a limit of 0 or less is no limit. */
    public static boolean isWithinTimeLimit(Feed feed, long limitMillis) {
        // Uses the device clock and the feed's timestamp, not the server time or creation time
        // that isWithinAge uses. Example: now 100000, timestamp 95000, limit 10000 gives 5000 <=
        // 10000, so true. A future timestamp produces a negative gap and always passes.
        return limitMillis <= 0 || System.currentTimeMillis() - feed.getTimestamp() <= limitMillis;
    }

    /**
     * Names the affected user of a feed. Deleted users keep their raw display name, other users
     * get the board-aware preferred name, and with no affected user the actor's subtitle is used.
     * A null feed gives "".
     */
    public static String getSourceName(Feed feed) {
        if (feed == null) {
            return "";
        }
        BoardCollaborator x = feed.getEffectedUser();
        String name = "";
        if (x != null) {
            if (x.isDeleted()) {
                name = x.getDisplayName();
            } else {
                name = DisplayNames.preferredNameForBinder(x, feed.getUserRef());
            }
        } else {
            name = getSubtitle(feed);
        }

        // The explicit null check is redundant with TextUtils.isEmpty but harmless. An empty name
        // becomes the lowercased Qg string, as in getStatusText.
        if (name == null || TextUtils.isEmpty(name)) {
            name = AppContext.getAppContext().getString(R.string.Qg).toLowerCase();
        }
        return name;
    }

    /**
     * Lists the display names of all affected users in order, skipping null entries and empty
     * names. Only deleted users bypass the board-aware lookup. A null feed or null list gives a
     * new empty list.
     */
    public static List<String> getNameList(Feed feed) {
        if (feed == null) {
            return new ArrayList<>();
        }
        // Initialize return value
        List<String> names = new ArrayList<>();

        List<BoardCollaborator> list = feed.getEffectedUsers();
        if (list != null) {
            for (BoardCollaborator x : list) {
                // Ignore invalid object
                if (x == null) {
                    continue;
                }

                String name;
                if (x.isDeleted()) {
                    name = x.getDisplayName();
                }
                else {
                    name = DisplayNames.userDisplayNameForBinder(x, feed.getUserRef());
                }

                // Add to container list
                if (!TextUtils.isEmpty(name)) {
                    names.add(name);
                }
            }
        }
        return names;
    }

    /**
     * Same walk as getNameList, with two differences: unclaimed users are treated like deleted
     * ones and use their raw display name, and the others go through preferredNameForBinder
     * instead of userDisplayNameForBinder. getMessage uses this form for types 500 and 502.
     */
    public static List<String> getNameListFull(Feed feed) {
        if (feed == null) {
            return new ArrayList<>();
        }
        // Initialize return value
        List<String> names = new ArrayList<>();

        List<BoardCollaborator> list = feed.getEffectedUsers();
        if (list != null) {
            for (BoardCollaborator x : list) {
                // Ignore invalid object
                if (x == null) {
                    continue;
                }

                String name;
                if (x.isDeleted() || x.isUnclaimed()) {
                    name = x.getDisplayName();
                }
                else {
                    name = DisplayNames.preferredNameForBinder(x, feed.getUserRef());
                }

                // Add to container list
                if (!TextUtils.isEmpty(name)) {
                    names.add(name);
                }
            }
        }
        return names;
    }

    /**
     * Returns a numeric state for a type-200 feed. The result is 0 for a null feed, for any other
     * type, or when a first page exists without a resource. The other outcomes are 1, 2, 4, 5 and
     * 6, derived as traced below.
     */
    public static int getStateCode(Feed feed) {
        if (feed == null) {
            return 0;
        }

        // File upload
        if (feed.getType() == 200) {
            // With neither a resource nor a first page, execution drops to the final return 1.
            if (feed.getResource() != null || feed.getFirstPage() != null) {
                if (feed.getResource() == null) {
                    return 0;
                }

                // Resource state and file details
                FileResource resource = feed.getResource();
                int status = resource.getStatus();
                String fileName = resource.getDisplayName();

                // Non-static file types are split first. A file that is not convertible gives 4
                // while its resource sequence is 0 and 5 once the sequence is set.
                if (!BoardCreator.isStaticFileType(BoardCreator.getFileType(fileName))) {
                    if (!BoardCreator.isConvertibleFile(fileName)) {
                        if (resource.getSequence() == 0L) {
                            return 4;
                        }
                        return 5;
                    }
                    // For convertible files, status 40 gives 6. Statuses 20 and 30 go on to the
                    // page check, and any other status gives 4.
                    if (status != 40) {
                        if (status != 30 && status != 20) {
                            return 4;
                        }
                        // Compare the expected page count with the converted pages
                        int pagesCount = feed.getPagesCount();
                        // All expected pages must have arrived. Example: pagesCount 3 with 2 pages
                        // gives 4, and with 3 pages it gives 5. A pagesCount of 0 or less always
                        // gives 4.
                        if (pagesCount <= 0 || pagesCount != feed.getPages().size()) {
                            return 4;
                        }
                        return 5;
                    }
                    return 6;
                }
                // For static file types with no first page yet but a non-zero page count, status
                // 40 gives 6 and anything else gives 2. A static file that already has a first
                // page, or has a page count of 0, falls through to 1.
                if (feed.getFirstPage() == null && feed.getPagesCount() != 0) {
                    if (status != 40) {
                        return 2;
                    }
                    return 6;
                }
            }
            return 1;
        }
        return 0;
    }

    /**
     * Chooses a header for a feed. Pages of type 60 use getFailureReason. Otherwise it uses the
     * name of the feed's file, looked up in order from the feed, then the resource, then the first
     * page. A null feed, or no file found, gives "".
     */
    public static String getHeaderText(Feed feed) {
        if (feed != null) {
            BinderPage page;
            page = feed.getFirstPage();
            if (page != null && page.getPageType() == 60) {
                return getFailureReason(feed);
            }

            FileItem item = feed.getFile();
            FileResource resource = feed.getResource();

            // Ensure file item
            if (item == null && resource != null) {
                // Each later source is consulted only when the earlier ones gave no file item, so
                // the feed's own file always wins.
                item = resource.getResourceFile();
            }
            if (item == null && page != null) {
                item = page.getFileResource();
            }

            // Use file name if available
            if (item == null) {
                return "";
            }
            String name = item.getName();
            if (!TextUtils.isEmpty(name)) {
                return name;
            }

            // A file item with an empty name falls back to the fv string, but only when the first
            // page has page type 0. Any other page type, or no page, returns "".
            page = feed.getFirstPage();
            if (page != null && page.getPageType() == 0) {
                return AppContext.getAppContext().getString(R.string.fv);
            }
        }
        return "";
    }

    /**
     * Names the first affected user only: deleted users give their raw display name, and others
     * give their preferred name without board context. An empty or null list gives "". The first
     * entry is dereferenced without a null check.
     */
    public static String getFirstName(Feed feed) {
        if (feed == null) {
            return "";
        }
        String s = "";
        List<BoardCollaborator> list = feed.getEffectedUsers();
        if (list != null && !list.isEmpty()) {
            BoardCollaborator user = list.get(0);
            if (user.isDeleted()) {
                s = user.getDisplayName();
            }
            else {
                s = DisplayNames.preferredName(user);
            }
        }
        return s;
    }

    /**
     * Builds the main sentence for a feed by switching on its type. Type 0 gives "", and unknown
     * types give the Ot string. The feed's board and actor are dereferenced before the switch, so
     * both must exist. Cases that only need the actor use personalText, while some cases use name,
     * which may be replaced below.
     */
    public static String getMessage(Feed feed, boolean trackTx) {
        Context appContext = AppContext.getAppContext();
        UserBinder container = feed.getUserRef().getUserBoard();

        int feedType = feed.getType();
        if (feedType == 0) {
            return "";
        }

        String name;
        // When trackTx is set and the actor is manageable, the connection manager's current user
        // name replaces the actor's subtitle. getMessageFor passes the board's inbox flag as
        // trackTx.
        if (trackTx && feed.getActor2().isManageable()) {
            name = MepCoreManager.getInstance().getSessionManager().getConnectionManager().getCurrentUserName();
        }
        else {
            name = getSubtitle(feed);
        }
        // personalText keeps this actor name for good. Only name is swapped for the Gv string when
        // isActorAvailable is true, so cases that format with name change wording on that flag and
        // cases that use personalText do not.
        String personalText = name;

        if (feed.isActorAvailable()) {
            name = AppContext.getResourceString(R.string.Gv);
        }

        String message = "";
        if (feedType == 200 || feedType == 201) {
            feed.getFileName();
            // Types 200 and 201 pick a resource by the first page's page type: 0, 10, 20, 30, 40,
            // 60, 70 and 90 each have their own string. Any other page type, or no first page,
            // uses Hx.
            BinderPage page = feed.getFirstPage();
            if (page != null) {
                int pageType = page.getPageType();
                if (pageType == 0) {
                    message = appContext.getString(R.string.Mx, personalText);
                } else if (pageType == 10) {
                    message = appContext.getString(R.string.Kx, personalText);
                } else if (pageType == 20) {
                    message = appContext.getString(R.string.Jx, personalText);
                } else if (pageType == 30) {
                    message = appContext.getString(R.string.Lx, personalText);
                } else if (pageType == 40) {
                    message = appContext.getString(R.string.Ox, personalText);
                } else if (pageType == 60) {
                    message = appContext.getString(R.string.Ix, personalText);
                } else if (pageType == 70) {
                    message = appContext.getString(R.string.lC, personalText);
                } else if (pageType == 90) {
                    message = appContext.getString(R.string.SC, personalText);
                } else {
                    message = appContext.getString(R.string.Hx, personalText);
                }
            } else {
                message = appContext.getString(R.string.Hx, personalText);
            }
        } else {
            switch (feedType) {
                case 1121:
                case 1122: {
                    // A missing requesting user gives Ot. Otherwise name is replaced by the
                    // contact display name, and the email is used as the contact detail, falling
                    // back to the phone number when the email is empty.
                    BoardCollaborator user = feed.getRequestingUser();
                    if (user == null) {
                        message = appContext.getString(R.string.Ot);
                    }
                    else {
                        name = DisplayNames.contactDisplayName(user);
                        String contactNumber = user.getEmail();
                        contactNumber = TextUtils.isEmpty(contactNumber) ? user.getPhoneNumber() : contactNumber;

                        int requestType = feed.getRequestingUserStatus();
                        // Request status 30 includes the contact detail when one exists (eu) and
                        // leaves it out otherwise (fu). Status 10 uses ju with only the contact
                        // name, and every other status uses Ot.
                        if (requestType == 30) {
                            if (TextUtils.isEmpty(contactNumber)) {
                                message = AppContext.getFormattedString(R.string.fu, personalText, name);
                            }
                            else {
                                message = AppContext.getFormattedString(R.string.eu, personalText, name, contactNumber);
                            }
                        }
                        else if (requestType == 10) {
                            message = appContext.getString(R.string.ju, name);
                        }
                        else {
                            message = appContext.getString(R.string.Ot);
                        }
                    }
                    break;
                }
                case 100:
                    message = appContext.getString(R.string.lG, personalText);
                    break;
                case 101:
                    message = AppContext.getFormattedString(R.string.hI, personalText, feed.getBoardName());
                    break;
                case 102: {
                    Note note = feed.getBoardComment();
                    if (note != null) {
                        // Any media, or a positive media duration, selects the media wording S2.
                        // Otherwise CommentUtil supplies a text description of the note. A null
                        // comment leaves the message "".
                        if (note.hasMedia() || note.getMediaDuration() > 0) {
                            message = appContext.getString(R.string.S2, personalText);
                        }
                        else {
                            String media = CommentUtil.getDescription(note);
                            message = appContext.getString(R.string.pI, personalText, media);
                        }
                    }
                    break;
                }
                case 104:
                    message = AppContext.getFormattedString(R.string.Sy, personalText);
                    break;
                case 230:
                    message = AppContext.getFormattedString(R.string.xh, personalText);
                    break;
                case 240:
                    message = appContext.getString(R.string.aE, personalText);
                    break;
                case 250: {
                    // More than one file uses the plural form with the count, so 3 files passes 3
                    // to Ty. A count of 0 or 1 uses the singular Qy.
                    int count = feed.getFilesCount();
                    if (count > 1) {
                        message = appContext.getString(R.string.Ty, personalText, count);
                    }
                    else {
                        message = appContext.getString(R.string.Qy, personalText);
                    }
                    break;
                }
                case 260:
                case 605: {
                    Note comment = getPrimaryItem(feed);
                    if (comment != null) {
                        if (comment.isDeleted()) {
                            message = AppContext.getFormattedString(R.string.Sy, personalText);
                        }
                        else if (comment.hasMedia() || comment.getMediaDuration() > 0) {
                            message = AppContext.getFormattedString(R.string.py, personalText, AppContext.getResourceString(R.string.Kz));
                        }
                        else {
                            String messageBody = CommentUtil.getDescription(comment);
                            message = AppContext.getFormattedString(R.string.py, personalText, messageBody);
                        }
                    }
                    break;
                }
                case 300:
                    message = AppContext.getFormattedString(R.string.kI, personalText);
                    break;
                case 600:
                    message = AppContext.getFormattedString(R.string.nE, name, feed.getTodo().getName());
                    break;
                case 602:
                    message = AppContext.getFormattedString(R.string.bE, personalText);
                    break;
                case 603:
                    message = AppContext.getFormattedString(R.string.sH, name);
                    break;
                case 604: {
                    TaskEntity task = feed.getTodo();
                    BoardCollaborator u = feed.getEffectedUser();
                    // Only an affected user with a non-empty override name gets the task-specific
                    // wording, bs for the signed-in user and Yr with the preferred name otherwise.
                    // Every other case uses sC with name.
                    if (u != null && !TextUtils.isEmpty(u.getOverrideName())) {
                        String key = task.getName();
                        if (u.isMyself2()) {
                            message = AppContext.getFormattedString(R.string.bs, key);
                        } else {
                            message = AppContext.getFormattedString(R.string.Yr, DisplayNames.preferredName(u), key);
                        }
                    } else {
                        message = AppContext.getFormattedString(R.string.sC, name);
                    }
                    break;
                }
                case 607:
                    message = AppContext.getFormattedString(R.string.PC, personalText);
                    break;
                case 608:
                    message = AppContext.getFormattedString(R.string.aF, name, feed.getTodo().getName());
                    break;
                case 609:
                    message = AppContext.getFormattedString(R.string.ZF, name, feed.getTodo().getName());
                    break;
                case 610: {
                    Todo todo = feed.getTodo();
                    if (todo != null) {
                        long due = todo.getDueTime();
                        if (DateTimeUtils.isToday(due)) {
                            message = AppContext.getFormattedString(R.string.Kr, todo.getName());
                        }
                        else {
                            String dueLabel = RelativeDateFormatter.formatDateOrTime(due, false);
                            message = AppContext.getFormattedString(R.string.Jr, dueLabel, todo.getName());
                        }
                    }
                    break;
                }
                // These types intentionally produce "".
                case 1000:
                case 1010:
                case 271:
                    break;
                case 1100: {
                    // Names of all affected users are joined with ", ", for example "Ann, Bo". A
                    // missing subscriber or empty subscriber name becomes "" so that the format
                    // arguments are never null.
                    String names = String.join(", ", getNameList(feed));
                    BoardCollaborator subscriber = feed.getSubscribedUser();
                    String subscriberName = null;
                    if (subscriber != null) {
                        subscriberName = DisplayNames.userDisplayName(subscriber);
                    }
                    if (TextUtils.isEmpty(subscriberName)) {
                        subscriberName = "";
                    }
                    // Subscription action 10 omits the subscriber, 20 and 30 include it, and any
                    // other action leaves the message "". The chat title comes from the board's
                    // user binder read at the top.
                    int action = feed.getSubscriptionAction();
                    if (action == 10) {
                        message = AppContext.getFormattedString(R.string.ba, personalText, names, BinderUtil.getChatTitle(container));
                    }
                    else if (action == 20) {
                        message = AppContext.getFormattedString(R.string.Z9, personalText, names, BinderUtil.getChatTitle(container), subscriberName);
                    }
                    else if (action == 30) {
                        message = AppContext.getFormattedString(R.string.aa, personalText, names, BinderUtil.getChatTitle(container), subscriberName);
                    }
                    break;
                }
                case 1110:
                    message = AppContext.getFormattedString(R.string.W9, personalText, getFirstName(feed), BinderUtil.getChatTitle(container));
                    break;
                case 1200: {
                    SignDocument doc = feed.getFeedSignatureFile();
                    String workflownameuppercase = FieldValueResolver.getWorkflowTitle(feed);
                    // Wording depends on the signature document's status, and the document must
                    // exist. Status 0 produces text only while the feed's signee is pending, and
                    // statuses outside 0, 20, 30 and 40 give "".
                    switch (doc.getSignStatus()) {
                        case 0:
                            if (feed.getFeedSignatureSignee().isPending()) {
                                message = AppContext.getFormattedString(R.string.iG, name, workflownameuppercase);
                            }
                            break;
                        case 20: {
                            User signer;
                            String name2;
                            // In signing order only the first signee is named, as the qI string
                            // when that is the signed-in user.
                            if (doc.isSignByOrder()) {
                                List<Submission> submissions = doc.getSignees();
                                signer = submissions.get(0).getActor();
                                name2 = signer.isMyself2() ? AppContext.getResourceString(R.string.qI) : DisplayNames.userFullName(signer);
                                message = AppContext.getFormattedString(R.string.x8, name2, workflownameuppercase);
                            } else {
                                List<Submission> submissions = doc.getSignees();
                                boolean hasMe = false;
                                List<User> signers = new ArrayList<>();
                                // Signers are de-duplicated in first-seen order, and hasMe is set
                                // if any signee is the signed-in user. When it is set, the name
                                // shown is the qI string even if that user is not first. Example:
                                // signees A, B, A, C give [A, B, C], so t8 receives A's name and
                                // the count 2.
                                for (Submission ssub : submissions) {
                                    User suser = ssub.getActor();
                                    if (!signers.contains(suser)) {
                                        signers.add(suser);
                                    }
                                    if (suser.isMyself2()) {
                                        hasMe = true;
                                    }
                                }
                                signer = signers.get(0);
                                name2 = hasMe ? AppContext.getResourceString(R.string.qI) : DisplayNames.userFullName(signer);
                                if (signers.size() == 1) {
                                    message = AppContext.getFormattedString(R.string.x8, name2, workflownameuppercase);
                                } else if (signers.size() == 2) {
                                    message = AppContext.getFormattedString(R.string.w8, name2, workflownameuppercase);
                                } else {
                                    message = AppContext.getFormattedString(R.string.t8, name2, signers.size() - 1, workflownameuppercase);
                                }
                            }
                            break;
                        }
                        case 30:
                            // A self-signed document uses iG with name, and any other document
                            // uses D8 with only the workflow title.
                            if (feed.isFeedSelfSign()) {
                                message = AppContext.getFormattedString(R.string.iG, name, workflownameuppercase);
                            }
                            else {
                                message = AppContext.getFormattedString(R.string.D8, workflownameuppercase);
                            }
                            break;
                        case 40:
                            // Status 40 mentions name only when the document has at least one
                            // signee, and otherwise uses A8 with the title alone.
                            if (doc.getSignees() != null && !doc.getSignees().isEmpty()) {
                                message = AppContext.getFormattedString(R.string.pH, name, workflownameuppercase);
                            }
                            else {
                                message = AppContext.getFormattedString(R.string.A8, workflownameuppercase);
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                }
                // Type 1208 always uses the status-20 signer logic from type 1200, whatever the
                // document's sign status is. Signees must be non-empty, because the first one is
                // read directly.
                case 1208: {
                    SignDocument doc = feed.getFeedSignatureFile();
                    String workflownameuppercase = FieldValueResolver.getWorkflowTitle(feed);
                    User signer;
                    String name2;
                    if (doc.isSignByOrder()) {
                        List<Submission> submissions = doc.getSignees();
                        signer = submissions.get(0).getActor();
                        name2 = signer.isMyself2() ? AppContext.getResourceString(R.string.qI) : DisplayNames.userFullName(signer);
                        message = AppContext.getFormattedString(R.string.x8, name2, workflownameuppercase);
                    } else {
                        List<Submission> submissions = doc.getSignees();
                        boolean hasMe = false;
                        List<User> signers = new ArrayList<>();
                        for (Submission ssub : submissions) {
                            User suser = ssub.getActor();
                            if (!signers.contains(suser)) {
                                signers.add(suser);
                            }
                            if (suser.isMyself2()) {
                                hasMe = true;
                            }
                        }
                        signer = signers.get(0);
                        name2 = hasMe ? AppContext.getResourceString(R.string.qI) : DisplayNames.userFullName(signer);
                        if (signers.size() == 1) {
                            message = AppContext.getFormattedString(R.string.x8, name2, workflownameuppercase);
                        } else if (signers.size() == 2) {
                            message = AppContext.getFormattedString(R.string.w8, name2, workflownameuppercase);
                        } else {
                            message = AppContext.getFormattedString(R.string.t8, name2, signers.size() - 1, workflownameuppercase);
                        }
                    }
                    break;
                }
                case 1201:
                    message = AppContext.getFormattedString(R.string.uH, name);
                    break;
                case 1204: {
                    SignDocument d = feed.getFeedSignatureFile();
                    long due = d != null ? d.getDueDate() : 0L;
                    // A missing document or a zero due date uses tC. Otherwise a due date that
                    // falls today becomes the BD string and any other date is formatted
                    // relatively. When isActorAvailable is true the actor name is left out (uw).
                    if (due == 0L) {
                        message = AppContext.getFormattedString(R.string.tC, name);
                    } else {
                        String dueDateStr;
                        if (DateTimeUtils.isToday(due)) {
                            dueDateStr = AppContext.getResourceString(R.string.BD);
                        } else {
                            dueDateStr = RelativeDateFormatter.formatDateOrTime(due, false);
                        }
                        if (feed.isActorAvailable()) {
                            message = AppContext.getFormattedString(R.string.uw, dueDateStr);
                        } else {
                            message = AppContext.getFormattedString(R.string.FH, personalText, dueDateStr);
                        }
                    }
                    break;
                }
                case 1205: {
                    SignDocument signatureDoc = feed.getFeedSignatureFile();
                    if (signatureDoc != null) {
                        long date = signatureDoc.getDueDate();
                        // Unlike type 1204, a zero due date is not special-cased here, so it is
                        // passed to the date checks as is.
                        if (DateTimeUtils.isToday(date)) {
                            message = AppContext.getFormattedString(R.string.K8, signatureDoc.getName());
                        }
                        else {
                            String datetime = RelativeDateFormatter.formatDateOrTime(date, false);
                            message = AppContext.getFormattedString(R.string.H8, datetime, signatureDoc.getName());
                        }
                    }
                    break;
                }
                case 1220:
                case 1232: {
                    Transaction transaction = feed.getTransaction();
                    if (transaction != null) {
                        // The first activity step's assignee seeds the message with qI or a
                        // preferred name. That seed survives only in the type-77 path that is not
                        // the signed-in user, where it fills the Se string.
                        List<Transaction.TransactionStep> steps = feed.getActivityTransaction().getSteps();
                        BoardCollaborator u1 = null;
                        if (steps != null && !steps.isEmpty()) {
                            u1 = steps.get(0).getAssignee();
                        }
                        String txName = transaction.getTitle();
                        boolean pendingRoles = false;
                        if (u1 != null) {
                            message = u1.isMyself2() ? AppContext.getResourceString(R.string.qI) : DisplayNames.preferredName(u1);
                            pendingRoles = u1.isMyself2();
                        }
                        int type = transaction.getType();
                        // Transaction types 10, 20, 75 and 50 are worded by getDetailText with
                        // VARIANT_FULL, which replaces the seeded name.
                        if (type == 10 || type == 20 || type == 75 || type == 50) {
                            message = getDetailText(feed, VARIANT_FULL);
                        }
                        else if (type == 77) {
                            if (pendingRoles) {
                                message = AppContext.getFormattedString(R.string.Ve, txName);
                            }
                            else {
                                message = AppContext.getFormattedString(R.string.Se, message, txName);
                            }
                        }
                        else {
                            // For types without built-in wording, the handler registered for the
                            // type builds a feed card, and that card's label is used.
                            message = HandlerProvider.INSTANCE.forType(type)
                                    .buildFeedCard(MEPClient.getAppContext(), feed)
                                    .getLabel();
                        }
                    }
                    break;
                }
                case 1221: {
                    // This reads the feed's transaction type field, not the type of its
                    // transaction object. Types 10, 20, 50, 75 and 77 have fixed strings, and the
                    // rest go to the handler registry.
                    int actionType = feed.getTransactionType();
                    if (actionType == 10) {
                        message = AppContext.getFormattedString(R.string.B6, name);
                    }
                    else if (actionType == 20) {
                        message = AppContext.getFormattedString(R.string.A6, name);
                    }
                    else if (actionType == 50) {
                        message = AppContext.getFormattedString(R.string.E6, name);
                    }
                    else if (actionType == 75) {
                        message = AppContext.getFormattedString(R.string.C6, name);
                    }
                    else if (actionType == 77) {
                        message = AppContext.getFormattedString(R.string.G6, name);
                    }
                    else {
                        message = HandlerProvider.INSTANCE.forType(actionType)
                                .buildFeedCard(MEPClient.getAppContext(), feed)
                                .getLabel();
                    }
                    break;
                }
                case 1222: {
                    Transaction transaction = feed.getTransaction();
                    if (transaction != null) {
                        String txName = transaction.getTitle();
                        // Draft transactions use draft wording with name and then break out of the
                        // case, so the flow and status checks below never see them.
                        if (feed.isTransactionDraft()) {
                            int transactionType = transaction.getType();
                            if (transactionType == 10) {
                                message = AppContext.getFormattedString(R.string.pF, name);
                            }
                            else if (transactionType == 20) {
                                message = AppContext.getFormattedString(R.string.oF, name);
                            }
                            else if (transactionType == 50) {
                                message = AppContext.getFormattedString(R.string.tF, name);
                            }
                            else if (transactionType == 75) {
                                message = AppContext.getFormattedString(R.string.qF, name);
                            }
                            else if (transactionType == 77) {
                                message = AppContext.getFormattedString(R.string.uF, name);
                            }
                            else {
                                message = HandlerProvider.INSTANCE.forType(transactionType)
                                        .buildFeedCard(MEPClient.getAppContext(), feed)
                                        .getLabel();
                            }
                            break;
                        }
                        if (transaction.getType() == 10) {
                            // When flow steps exist, the first step's assignee is named with the
                            // title. Otherwise status 30 and status 40 have their own strings, and
                            // any other status leaves the message "".
                            if (feed.getFlowTransactionSteps() != null && !feed.getFlowTransactionSteps().isEmpty()) {
                                // Flow Transaction
                                User user2 = feed.getFlowTransactionSteps().get(0).getAssignee();
                                String assigneeName = user2.isMyself2() ? AppContext.getResourceString(R.string.qI) : DisplayNames.userFullName(user2);
                                message = AppContext.getFormattedString(R.string.v1, assigneeName, txName);
                            }
                            else if (feed.getTransactionStatus() == 30) {
                                message = AppContext.getFormattedString(R.string.D1, txName);
                            }
                            else if (feed.getTransactionStatus() == 40) {
                                message = AppContext.getFormattedString(R.string.A1, txName);
                            }
                        }
                        else if (transaction.getType() == 20) {
                            if (feed.getFlowTransactionSteps() != null && !feed.getFlowTransactionSteps().isEmpty()) {
                                // Flow Transaction
                                User user2 = feed.getFlowTransactionSteps().get(0).getAssignee();
                                String assigneeName = user2.isMyself2() ? AppContext.getResourceString(R.string.qI) : DisplayNames.userFullName(user2);
                                message = AppContext.getFormattedString(R.string.w, assigneeName, txName);
                            }
                            else {
                                message = AppContext.getFormattedString(R.string.B, txName);
                            }
                        }
                        else if (transaction.getType() == 50) {
                            message = AppContext.getFormattedString(R.string.Sb, txName);
                        }
                        else if (transaction.getType() == 75) {
                            if (feed.getFlowTransactionSteps() != null && !feed.getFlowTransactionSteps().isEmpty()) {
                                // Flow Transaction
                                User user2 = feed.getFlowTransactionSteps().get(0).getAssignee();
                                String assigneeName = user2.isMyself2() ? AppContext.getResourceString(R.string.qI) : DisplayNames.userFullName(user2);
                                message = AppContext.getFormattedString(R.string.E7, assigneeName, txName);
                            } else if (feed.getTransactionStatus() == 30) {
                                message = AppContext.getFormattedString(R.string.K7, txName);
                            } else if (feed.getTransactionStatus() == 40) {
                                message = AppContext.getFormattedString(R.string.H7, txName);
                            }
                        }
                        else if (transaction.getType() == 77) {
                            // For type 77 only the presence of flow steps matters: kf when there
                            // are some and Ye when there are none. No assignee is named.
                            if (!CollectionUtils.isEmpty(feed.getFlowTransactionSteps())) {
                                message = AppContext.getFormattedString(R.string.kf, txName);
                            }
                            else {
                                message = AppContext.getFormattedString(R.string.Ye, txName);
                            }
                        }
                        else {
                            message = HandlerProvider.INSTANCE.forType(transaction.getType())
                                    .buildFeedCard(MEPClient.getAppContext(), feed)
                                    .getLabel();
                        }
                    }
                    break;
                }
                case 1225: {
                    // A typed transaction goes through getMultiMessage with VARIANT_FULL. An
                    // untyped one is assembled as actor, summary line and title separated by
                    // single spaces, for example "Ann approved Budget". The transaction must exist
                    // in both paths.
                    if (feed.getTransaction().getType() != 0) {
                        message = getMultiMessage(feed, VARIANT_FULL);
                    }
                    else {
                        // Transaction without a type
                        message = String.format("%1$s %2$s %3$s",
                                personalText,
                                getSummaryLine(feed),
                                feed.getTransaction().getTitle());
                    }
                    break;
                }
                case 1227: {
                    Transaction transaction = feed.getTransaction();
                    int transactionType = transaction != null ? transaction.getType() : 0;
                    // A missing transaction also counts as type 0 here, so the handler registered
                    // for type 0 builds the label.
                    if (transactionType == 0) {
                        message = HandlerProvider.INSTANCE.forType(transactionType)
                                .buildFeedCard(MEPClient.getAppContext(), feed)
                                .getLabel();
                    }
                    else {
                        String txName = transaction.getTitle();

                        long expire = feed.getTransactionExpirationDate();
                        // The expiration date is formatted only when it is not today. Each known
                        // type has a today string with only the title and a dated string with the
                        // formatted date first.
                        boolean today = DateTimeUtils.isToday(expire);
                        String dateLabel = "";
                        if (!today) {
                            dateLabel = RelativeDateFormatter.formatDateOrTime(expire, false);
                        }

                        if (transactionType == 10) {
                            if (today)
                                message = AppContext.getFormattedString(R.string.N1, txName);
                            else
                                message = AppContext.getFormattedString(R.string.J1, dateLabel, txName);
                        } else if (transactionType == 20) {
                            if (today)
                                message = AppContext.getFormattedString(R.string.J, txName);
                            else
                                message = AppContext.getFormattedString(R.string.F, dateLabel, txName);
                        } else if (transactionType == 50) {
                            if (today)
                                message = AppContext.getFormattedString(R.string.bc, txName);
                            else
                                message = AppContext.getFormattedString(R.string.Xb, dateLabel, txName);
                        } else if (transactionType == 75) {
                            if (today)
                                message = AppContext.getFormattedString(R.string.S7, txName);
                            else
                                message = AppContext.getFormattedString(R.string.O7, dateLabel, txName);
                        } else if (transactionType == 77) {
                            if (today)
                                message = AppContext.getFormattedString(R.string.gf, txName);
                            else
                                message = AppContext.getFormattedString(R.string.cf, dateLabel, txName);
                        } else {
                            message = HandlerProvider.INSTANCE.forType(transactionType)
                                    .buildFeedCard(MEPClient.getAppContext(), feed)
                                    .getLabel();
                        }
                    }
                    break;
                }
                case 1229: {
                    String txName = feed.getTransaction().getTitle();
                    message = AppContext.getFormattedString(R.string.XF, name, txName);
                    break;
                }
                case 1310:
                    message = appContext.getString(R.string.vb);
                    break;
                case 1320:
                    message = appContext.getString(R.string.sb);
                    break;
                case 1321:
                    message = appContext.getString(R.string.rb);
                    break;
                case 606:
                case 1206:
                case 1231: {
                    Folder reference = null;
                    // Each type reads its own reference folder, and the title is the folder's
                    // first item title, or null without a folder.
                    if (feed.getType() == 606) {
                        reference = feed.getTodoReference();
                    }
                    else if (feed.getType() == 1206) {
                        reference = feed.getSignatureReference();
                    }
                    else if (feed.getType() == 1231) {
                        reference = feed.getTransactionReference();
                    }
                    String title = null;
                    if (reference != null) {
                        title = ItemListUtils.getFirstItemTitle(reference);
                    }
                    // Any of the four attachment-deleted flags selects cI, even one that belongs
                    // to another kind of reference. All three types currently reach YG otherwise,
                    // so vh is never chosen here.
                    if (feed.isFlowAttachmentDeleted() || feed.isTodoAttachmentDeleted() || feed.isSignatureAttachmentDeleted() || feed.isTransactionAttachmentDeleted()) {
                        message = AppContext.getFormattedString(R.string.cI, name, title);
                    }
                    else {
                        if (feed.getType() == 606) {
                            message = AppContext.getFormattedString(R.string.YG, name, title);
                        }
                        else if (feed.getType() == 1206) {
                            message = AppContext.getFormattedString(R.string.YG, name, title);
                        }
                        else if (feed.getType() == 1231) {
                            message = AppContext.getFormattedString(R.string.YG, name, title);
                        }
                        else {
                            message = AppContext.getFormattedString(R.string.vh, personalText, title);
                        }
                    }
                    break;
                }
                case 270:
                case 1202: {
                    String itemName = feed.getFileNameRaw();
                    if (!TextUtils.isEmpty(itemName)) {
                        message = AppContext.getFormattedString(R.string.fI, personalText, itemName);
                    }
                    else {
                        message = AppContext.getFormattedString(R.string.eI, personalText);
                    }
                    break;
                }
                case 272: {
                    String fileName = feed.getFileName();
                    if (!TextUtils.isEmpty(fileName)) {
                        message = AppContext.getFormattedString(R.string.XH, personalText, fileName);
                    }
                    else {
                        message = AppContext.getFormattedString(R.string.WH, personalText);
                    }
                    break;
                }
                case 500: {
                    List<BoardCollaborator> users = feed.getEffectedUsers();
                    List<String> names = getNameListFull(feed);

                    // Whether every affected user still has a pending invite
                    boolean allPending = true;
                    // allPending ends up false as soon as one affected user has no pending invite.
                    // An empty list leaves it true, so a feed that is not self-requested produces
                    // AG with an empty name list.
                    for (BoardCollaborator x : users) {
                        if (!x.isInvitePending()) {
                            allPending = false;
                            break;
                        }
                    }

                    if (!feed.isSelfRequested() && allPending) {
                        String joined = String.join(", ", names);
                        // A single pending invitee uses vG, and several use AG with the names
                        // joined by ", ".
                        if (names.size() == 1) {
                            message = appContext.getString(R.string.vG, joined);
                            break;
                        }
                        message = appContext.getString(R.string.AG, joined);
                        break;
                    }

                    BoardCollaborator actor = feed.getActor2();
                    BoardCollaborator effected = feed.getEffectedUser();
                    // Only when actor and affected user differ does access level 100 choose uh
                    // with getSourceName. Any other level lists every affected name in Ah.
                    // Self-actions, or a missing actor or affected user, use NH.
                    if (actor != null && effected != null
                            && !Objects.equals(actor.getUserId(), effected.getUserId())) {
                        if (effected.getAccessLevel() == 100) {
                            message = appContext.getString(R.string.uh, personalText, getSourceName(feed));
                            break;
                        }
                        String grantList = String.join(", ", getNameListFull(feed));
                        message = appContext.getString(R.string.Ah, personalText, grantList);
                        break;
                    }
                    message = appContext.getString(R.string.NH, personalText);
                    break;
                }
                case 501:
                    message = AppContext.getFormattedString(R.string.OH, personalText);
                    break;
                case 502: {
                    List<String> sList = getNameListFull(feed);
                    message = appContext.getString(R.string.KH, personalText, String.join(", ", sList));
                    break;
                }
                case 503:
                    message = AppContext.getFormattedString(R.string.rH, personalText);
                    break;
                case 504:
                    message = AppContext.getFormattedString(R.string.Ph, personalText, getFirstName(feed));
                    break;
                case 505:
                    message = AppContext.getFormattedString(R.string.bI, personalText, getFirstName(feed));
                    break;
                case 506: {
                    BoardCollaborator contact = feed.getEffectedUser();
                    if (contact != null) {
                        // Full access is checked before transfer, and an offline transfer picks eH
                        // over fH. Without an affected user, dH is used, as for plain access.
                        if (contact.isFullAccess()) {
                            message = AppContext.getFormattedString(R.string.gH, personalText, getFirstName(feed));
                        }
                        else if (contact.isTransfer()) {
                            message = AppContext.getFormattedString(contact.isOfflineTransfer() ? R.string.eH : R.string.fH, personalText, getFirstName(feed));
                        }
                        else {
                            message = AppContext.getFormattedString(R.string.dH, personalText, getFirstName(feed));
                        }
                    }
                    else {
                        message = AppContext.getFormattedString(R.string.dH, personalText, getFirstName(feed));
                    }
                    break;
                }
                case 700: {
                    String binderTitle = feed.getFolderName();
                    message = AppContext.getFormattedString(R.string.kH, personalText, binderTitle);
                    break;
                }
                case 701: {
                    String binderTitle = feed.getFolderName();
                    message = AppContext.getFormattedString(R.string.gI, personalText, binderTitle);
                    break;
                }
                case 702:
                case 703: {
                    String binderTitle = feed.getFolderName();
                    message = AppContext.getFormattedString(R.string.tH, personalText, binderTitle);
                    break;
                }
                case 800:
                    // Meeting types 800 to 806 fill their string with the meet topic. Only 804
                    // leaves out the actor, and 805 is resolved through the app context's
                    // getString, not through getFormattedString.
                    message = AppContext.getFormattedString(R.string.Jh, personalText, feed.getMeetTopic());
                    break;
                case 801:
                    message = AppContext.getFormattedString(R.string.Hh, personalText, feed.getMeetTopic());
                    break;
                case 802:
                    message = AppContext.getFormattedString(R.string.Dh, personalText, feed.getMeetTopic());
                    break;
                case 803:
                    message = AppContext.getFormattedString(R.string.Ch, personalText, feed.getMeetTopic());
                    break;
                case 804:
                    message = AppContext.getFormattedString(R.string.Eh, feed.getMeetTopic());
                    break;
                case 805:
                    message = appContext.getString(R.string.jy, personalText, feed.getMeetTopic());
                    break;
                case 806:
                    message = AppContext.getFormattedString(R.string.ZD, personalText, feed.getMeetTopic());
                    break;
                default:
                    // Types with no case of their own fall back to the Ot string instead of "".
                    message = appContext.getString(R.string.Ot);
                    break;
            }
        }
        return message;
    }

    /**
     * Returns tx summary line for the given feed item
     *
     * @param invite The feed item
     * @return The summary line
     */
    public static String getSummaryLine(Feed invite) {
        // Returns the label of the action taken in the first step. It needs non-empty steps, step
        // logs and first-step actions, and any missing piece gives "". The first action log is
        // matched by id against the first step's actions, and with no match the result is also "".
        String message = "";
        if (invite != null) {

            List<Transaction.TransactionStep> steps = invite.getTransactionSteps();
            if (CollectionUtils.isEmpty(steps)) {
                return message;
            }

            List<Transaction.FeedActionLog> actionLogs = invite.getTransactionStepLogs();
            if (CollectionUtils.isEmpty(actionLogs)) {
                return message;
            }

            Transaction.TransactionStep firstStep = steps.get(0);

            List<Transaction.Action> actions = firstStep.getActions();
            if (CollectionUtils.isEmpty(actions)) {
                return message;
            }

            Transaction.FeedActionLog firstAction = actionLogs.get(0);
            for (Transaction.Action action : actions) {
                String actionId = action.id;

                // Match on action id
                if (actionId != null && actionId.equals(firstAction.getActionId())) {
                    // Decorator label
                    if (!TextUtils.isEmpty(action.displayName)) {
                        // A non-empty display name on the matched action is returned as is,
                        // without naming the initiator.
                        return action.displayName;
                    }
                    // Fallback label
                    else {
                        // Without a display name, the fallback label (or "" when null) is combined
                        // with the actor's display name in n6.
                        String label = action.fallbackLabel != null ? action.fallbackLabel : message;
                        String initiator = DisplayNames.userDisplayName(invite.getActor2());
                        return AppContext.getAppContext().getString(R.string.n6, initiator, label);
                    }
                }
            }
        }
        return "";
    }

    /**
     * Returns message for UserBinder card
     *
     * @param container the user binder
     * @return the message of its last feed
     */
    public static String getMessageFor(UserBinder container) {
        // Reads the binder's board from getRecordingSettings and words that board's last feed. The
        // board's inbox flag is passed as trackTx, so inbox boards may name the connection's
        // current user instead of the actor.
        String message = "";
        Board firstBoard = container.getRecordingSettings();

        Feed feed = firstBoard.getLastFeed();

        message = getMessage(feed, firstBoard.isInbox());
        return message;
    }

    /**
     * Words a single assignee for transaction t. The assignee appears as qI when it is the
     * signed-in user and by full name otherwise. FULL forms also receive the title, while BRIEF
     * and SHORT do not. When no resource id is found, the result is "".
     */
    public static String formatSingle(Transaction t, User u, int variant) {

        String name = u.isMyself2() ? AppContext.getResourceString(R.string.qI) : DisplayNames.userFullName(u);
        int idx = 0;
        int type = t.getType();
        String provider = t.getSubtype();
        String title = t.getTitle();

        // Type 78 takes this path unless the subtype equals one fixed provider name, ignoring
        // case. The handler for type 78 supplies the resource through getIconRes and a type name
        // built with the transaction attached. The type name comes before the assignee in the
        // format arguments.
        if (type == 78 && !"Jumio".equalsIgnoreCase(provider)){
            idx = HandlerProvider.INSTANCE.forType(type).createForSubtype(MEPClient.getAppContext(), provider, variant).getIconRes();
            if (idx != 0) {
                String typeName = HandlerProvider.INSTANCE.forType(type).createForSubtype(MEPClient.getAppContext(), provider, variant).withTransaction(t).getTypeName();
                if (variant == VARIANT_FULL) {
                    return AppContext.getFormattedString(idx, typeName, name, title);
                }
                if (variant == VARIANT_BRIEF) {
                    return AppContext.getFormattedString(idx, typeName, name);
                }
                if (variant == VARIANT_SHORT) {
                    return AppContext.getFormattedString(idx, typeName, name);
                }
            }
        }
        else if (variant == VARIANT_FULL) {
            // Types 10, 20, 75, 40 and 50 have fixed strings. Any other type, including 78 with
            // the excluded provider, asks the handler registered for that type and subtype, and a
            // returned 0 leaves the result "".
            if (type == 10) {
                idx = R.string.v1;
            }
            else if (type == 20) {
                idx = R.string.w;
            }
            else if (type == 75) {
                idx = R.string.E7;
            }
            else if (type == 40) {
                idx = R.string.og;
            }
            else if (type == 50) {
                idx = R.string.Nb;
            }
            else {
                idx = HandlerProvider.INSTANCE.forType(type).createForSubtype(MEPClient.getAppContext(), provider, variant).getIconRes();
            }
            if (idx != 0) {
                return AppContext.getFormattedString(idx, name, title);
            }
        }
        else if (variant == VARIANT_BRIEF) {
            if (type == 10) {
                idx = R.string.t1;
            }
            else if (type == 20) {
                idx = R.string.u;
            }
            else if (type == 75) {
                idx = R.string.w7;
            }
            else if (type == 40) {
                idx = R.string.mg;
            }
            else if (type == 50) {
                idx = R.string.Lb;
            }
            else {
                idx = HandlerProvider.INSTANCE.forType(type).createForSubtype(MEPClient.getAppContext(), provider, variant).getIconRes();
            }
            if (idx != 0) {
                return AppContext.getFormattedString(idx, name);
            }
        }
        else if (variant == VARIANT_SHORT) {
            if (type == 10) {
                idx = R.string.u1;
            }
            else if (type == 20) {
                idx = R.string.v;
            }
            else if (type == 75) {
                idx = R.string.x7;
            }
            else if (type == 40) {
                idx = R.string.ng;
            }
            else if (type == 50) {
                idx = R.string.Mb;
            }
            else {
                idx = HandlerProvider.INSTANCE.forType(type).createForSubtype(MEPClient.getAppContext(), provider, variant).getIconRes();
            }
            if (idx != 0) {
                return AppContext.getFormattedString(idx, name);
            }
        }
        return "";
    }

    /**
     * Chooses the actor label: the A0 string when the actor is not among the board's users plus
     * its active users, the Gv string when isActorAvailable is true, and otherwise the actor's
     * full name from the feed. A null name becomes "".
     */
    public static String getPrimaryLabel(Context context, Feed feed) {
        // Actor is no longer among the binder's users
        Board b = feed.getUserRef();
        List<BoardCollaborator> users = b.getUsers();
        users.addAll(b.getActiveUsers());
        String label;
        // Membership is decided by List.contains, so it depends on how BoardCollaborator defines
        // equals.
        if (!users.contains(feed.getActor2())) {
            label = context.getString(R.string.A0);
        }
        else {
            if (feed.isActorAvailable()) {
                label = context.getString(R.string.Gv);
            }
            else {
                label = DisplayNames.actorFullNameFromFeed(feed);
            }
        }

        return label != null ? label : "";
    }

    public static String getRecipientText(Context context, Feed feed) {

        // A placeholder user (a role id such as ${role}) gets a field value from the board's last
        // workflow, looked up by that user's id. A null user gives "".
        BoardCollaborator user = feed.getEffectedUser();
        if (user != null) {
            if (user.isPlaceholder()) {
                return WorkflowUtil.getFieldValue(AppContext.getAppContext(), feed.getUserRef().getLastWorkflow(), user.getUserId());
            }
            else {
                // A real user shows as the qI string when it is the signed-in user, and as the
                // feed's subtitle from DisplayNames otherwise.
                return user.isMyself2() ? AppContext.getResourceString(R.string.qI) : DisplayNames.feedSubtitle(feed);
            }
        }
        return "";
    }

    public static int getCountValue(Feed feed) {
        Todo todo;
        FeedEntry flow;
        int count = 0;

        if (feed == null) {
            return count;
        }

        flow = feed.getFlow();
        todo = feed.getTodo();

        if (flow != null) {
            // Pages keep their own comment count
            if (flow.getBaseObject() instanceof BinderPage) {
                // When the flow wraps a page but the feed has no first page, the count stays 0.
                BinderPage page = feed.getFirstPage();
                if (page != null) {
                    count = page.getCommentsCount();
                }
            }
            else {
                count = flow.getTotalComments();
            }
        } else if (todo != null) {
            count = todo.getPriority();
        }

        return count;
    }

    /**
     * Words a transaction feed for the given variant. Types 10, 20, 50, 30 and 79 go to
     * getListMessage. Every other type needs steps, step logs and first-step actions, and without
     * them the result is "". sName is the actor subtitle, or the Gv string when isActorAvailable
     * is true.
     */
    public static String getMultiMessage(Feed feed, int variant) {
        if (feed == null) {
            return "";
        }

        Transaction t = feed.getTransaction();
        int type = t.getType();

        if (type == 10 || type == 20 || type == 50
                || type == 30 || type == 79) {
            return getListMessage(feed, variant);
        }
        // Forward to handler for multi-step
        else {
            List<Transaction.TransactionStep> steps = feed.getTransactionSteps();
            if (CollectionUtils.isEmpty(steps)) {
                return "";
            }

            List<Transaction.FeedActionLog> actionLogs = feed.getTransactionStepLogs();
            if (CollectionUtils.isEmpty(actionLogs)) {
                return "";
            }

            Transaction.TransactionStep firstStep = steps.get(0);
            List<Transaction.Action> actions = firstStep.getActions();
            if (CollectionUtils.isEmpty(actions)) {
                return "";
            }

            String sName = getSubtitle(feed);
            if (feed.isActorAvailable()) {
                sName = AppContext.getResourceString(R.string.Gv);
            }
            String tName = t.getTitle();

            // Return valid message if the actionId matches
            Transaction.FeedActionLog firstAction = actionLogs.get(0);
            // Only actions whose id equals the first action log's id are considered. Types 75 and
            // 77 always return on the first such match, while other types keep looking until a
            // handler gives a non-empty label.
            for (Transaction.Action action : actions) {
                String actionId = action.id;

                if (actionId == null || !actionId.equals(firstAction.getActionId())) {
                    continue;
                }

                if (type == 75) {

                    List<Transaction.TransactionStep> activitySteps = feed.getActivityTransaction().getSteps();
                    Transaction.TransactionStep activityStep;
                    int userRole;
                    // The role comes from the first activity step, and 0 when there are no steps
                    // or the first one is null. Role 20 picks between two string families by
                    // whether the first step's status is 100. Role 30 has its own family, and any
                    // other role returns "".
                    if (!activitySteps.isEmpty() && (activityStep = activitySteps.get(0)) != null) {
                        userRole = activityStep.getRole();
                    }
                    else {
                        userRole = 0;
                    }

                    int msgId;
                    if (userRole == 20) {
                        if (firstStep.getStepStatus() == 100) {
                            if (variant == VARIANT_FULL) {
                                // FULL forms carry both the actor and the title and return at
                                // once. BRIEF and SHORT pick a resource that is filled with the
                                // actor only at the shared return below.
                                return AppContext.getAppContext().getString(R.string.zG, sName, tName);
                            }
                            if (variant == VARIANT_BRIEF) {
                                msgId = R.string.xG;
                            }
                            else if (variant == VARIANT_SHORT) {
                                msgId = R.string.yG;
                            }
                            else {
                                msgId = 0;
                            }
                        }
                        else {
                            if (variant == VARIANT_FULL) {
                                return AppContext.getAppContext().getString(R.string.gG, sName, tName);
                            }
                            if (variant == VARIANT_BRIEF) {
                                msgId = R.string.fG;
                            }
                            else if (variant == VARIANT_SHORT) {
                                msgId = R.string.jG;
                            }
                            else {
                                msgId = 0;
                            }
                        }
                    }
                    else {
                        if (userRole != 30) {
                            return "";
                        }
                        if (variant == VARIANT_FULL) {
                            return AppContext.getAppContext().getString(R.string.kF, sName, tName);
                        }
                        if (variant == VARIANT_BRIEF) {
                            msgId = R.string.jF;
                        }
                        else if (variant == VARIANT_SHORT) {
                            msgId = R.string.mF;
                        }
                        else {
                            msgId = 0;
                        }
                    }
                    return AppContext.getAppContext().getString(msgId, sName);
                }
                if (type == 77) {
                    int msgId = 0;
                    // A matched action of type ACTION_TYPE_LAUNCH uses the AF family. Every other
                    // action type uses the YE family.
                    if ("ACTION_TYPE_LAUNCH".equals(action.actionType)) {
                        if (variant == VARIANT_FULL) {
                            return AppContext.getAppContext().getString(R.string.AF, sName, tName);
                        }
                        if (variant == VARIANT_BRIEF) {
                            msgId = R.string.zF;
                        }
                        else if (variant == VARIANT_SHORT) {
                            msgId = R.string.DF;
                        }
                    }
                    else {
                        if (variant == VARIANT_FULL) {
                            return AppContext.getAppContext().getString(R.string.YE, sName, tName);
                        }
                        if (variant == VARIANT_BRIEF) {
                            msgId = R.string.XE;
                        }
                        else if (variant == VARIANT_SHORT) {
                            msgId = R.string.fF;
                        }
                    }
                    return AppContext.getAppContext().getString(msgId, sName);
                }
                // Other types ask the handler registered for the type to build a view for this
                // exact action. An empty label moves on to the next matching action.
                String msg = HandlerProvider.INSTANCE.forType(type).buildActionView(MEPClient.getAppContext(), feed, action, variant).getLabel();
                if (!TextUtils.isEmpty(msg)) {
                    return msg;
                }
            }

            // Type 77 reaches this point only when no action matched the log's id. It then handles
            // a first log of type MANUAL_COMPLETE_ACTION for the BRIEF and SHORT variants, and
            // VARIANT_FULL ends with "".
            if (type == 77) {

                String actionType = firstAction.getActionType();
                if ("MANUAL_COMPLETE_ACTION".equals(actionType)) {
                    BoardCollaborator u = firstStep.getAssignee();
                    String assigneeName = u.isMyself2() ? AppContext.getResourceString(R.string.Gv) : DisplayNames.preferredNameForBinder(u, feed.getUserRef());
                    BoardCollaborator col = feed.getActor2();
                    if (variant == VARIANT_BRIEF) {
                        // When the first step's assignee is the actor, the assignee is not named a
                        // second time. Otherwise the assignee appears as the Gv string when it is
                        // the signed-in user, or by board-aware name.
                        if (u.equals(col)) {
                            return AppContext.getFormattedString(R.string.FF, sName);
                        }
                        else {
                            return AppContext.getFormattedString(R.string.GF, sName, assigneeName);
                        }
                    }

                    if (variant == VARIANT_SHORT) {
                        if (u.equals(col)) {
                            return AppContext.getFormattedString(R.string.PF, sName);
                        }
                        else {
                            return AppContext.getFormattedString(R.string.QF, sName, assigneeName);
                        }
                    }
                }
            }
            else {
                // Other types whose matching actions gave no label fall back to the handler's
                // feed-item label, and an empty label ends with "".
                String msg = HandlerProvider.INSTANCE.forType(type).buildFeedItem(MEPClient.getAppContext(), feed, variant).getLabel();
                if (!TextUtils.isEmpty(msg)) {
                    return msg;
                }
            }
        }
        return "";
    }

    /**
     * Words a feed by its first flow step. No flow steps gives "". Types 10, 20 and 50 have fixed
     * string families, where FULL carries the title and BRIEF and SHORT carry only the actor name.
     * Types 30 and 79 passed on by getMultiMessage go to the handler registry.
     */
    public static String getListMessage(Feed feed, int variant) {
        List<Transaction.TransactionStep> steps = feed.getFlowTransactionSteps();
        if (CollectionUtils.isEmpty(steps)){
            return "";
        }

        List<Transaction.Action> actions = steps.get(0).getActions();
        // The first action of the first flow step may be null when that step has no actions. It is
        // handed to the handler as is.
        Transaction.Action firstAction = actions != null && !actions.isEmpty() ? actions.get(0) : null;
        Transaction t = feed.getTransaction();
        int type = t.getType();

        String title = t.getTitle();
        String name = getSubtitle(feed);
        if (feed.isActorAvailable()) {
            name = AppContext.getResourceString(R.string.Gv);
        }

        if (type == 10) {
            if (variant == VARIANT_FULL) {
                return AppContext.getAppContext().getString(R.string.HE, name, title);
            }
            int msgId = 0;
            if (variant == VARIANT_BRIEF) {
                msgId = R.string.GE;
            }
            else if (variant == VARIANT_SHORT) {
                msgId = R.string.IE;
            }
            return AppContext.getAppContext().getString(msgId, name);
        }
        if (type == 20) {
            if (variant == VARIANT_FULL) {
                return AppContext.getAppContext().getString(R.string.gE, name, title);
            }
            int msgId = 0;
            if (variant == VARIANT_BRIEF) {
                msgId = R.string.fE;
            }
            else if (variant == VARIANT_SHORT) {
                msgId = R.string.hE;
            }
            return AppContext.getAppContext().getString(msgId, name);
        }
        if (type == 50) {
            if (variant == VARIANT_FULL) {
                return AppContext.getAppContext().getString(R.string.qG, name, title);
            }
            int msgId = 0;
            if (variant == VARIANT_BRIEF) {
                msgId = R.string.pG;
            }
            else if (variant == VARIANT_SHORT) {
                msgId = R.string.rG;
            }
            return AppContext.getAppContext().getString(msgId, name);
        }
        // The handler registered for the type builds a view for the first action, and an empty
        // label becomes "".
        String msg = HandlerProvider.INSTANCE.forType(type).buildActionView(MEPClient.getAppContext(), feed, firstAction, variant).getLabel();
        return !TextUtils.isEmpty(msg) ? msg : "";
    }

    /**
     * Counts the transaction's pending and active folders that were created before the feed and
     * belong to it. When the activity transaction is a single-uploader step, the ownership test is
     * skipped entirely.
     */
    public static int countMatchingEntries(Feed f, Transaction t) {
        int tally = 0;
        long time = f.getCreatedTime();
        boolean skipStep = TransactionStepViews.isSingleUploaderStep(f.getActivityTransaction());

        List<Folder> pending = t.getPendingFolders(null);
        for (Folder folder : pending) {
            boolean flag = true;
            // A folder tied to a step must match the sequence of the feed's first flow step, so
            // flow steps must be non-empty for those folders. A folder without a step must have
            // been created by the feed's actor.
            if (folder.getStep() != null) {
                flag = folder.getStep() == f.getFlowTransactionSteps().get(0).getSequence();
            }
            else {
                flag = f.getActor2().equals(folder.getCreator());
            }
            // Pending folders need only to be older than the feed. Example: feed created at 1000,
            // folder at 900 and matching, so it is counted. A folder created at 1000 is not
            // counted, because the comparison is strict.
            if (folder.getCreatedTime() < time && (flag || skipStep)) {
                ++tally;
            }
        }
        List<Folder> active = t.getActiveFolders(null);
        for (Folder folder : active) {
            boolean flag = true;
            if (folder.getStep() != null) {
                flag = folder.getStep() == f.getFlowTransactionSteps().get(0).getSequence();
            }
            else {
                flag = f.getActor2().equals(folder.getCreator());
            }
            // Active folders must also still be open at the feed's time. Example: created 900, end
            // time 1200 and feed time 1000 are counted, while an end time of 950 is not.
            if (folder.getCreatedTime() < time && time <= folder.getEndTime() && (flag || skipStep)) {
                ++tally;
            }
        }
        return tally;
    }

    /**
     * Words three or more assignees. It names the first one, or the qI string whenever the
     * signed-in user is anywhere in the list, and passes the number of others. Example: 4
     * assignees gives 3. Types 10, 20, 75, 79, 50 and 30 have strings, and anything else gives "".
     * Only FULL adds the title.
     */
    public static String formatGroup(Transaction t, boolean me, List<User> users, int variant) {
        User u0 = users.get(0);
        String name = me ? AppContext.getResourceString(R.string.qI) : DisplayNames.userFullName(u0);
        int type = t.getType();
        String title = t.getTitle();

        if (variant == VARIANT_FULL) {
            int idx = 0;
            // The type checks are separate ifs rather than an else chain. Because a type equals
            // only one value, at most one of them sets idx.
            if (type == 10) {
                idx = R.string.p1;
            }
            if (type == 20) {
                idx = R.string.q;
            }
            if (type == 75) {
                idx = R.string.A7;
            }
            if (type == 79) {
                idx = R.string.Sr;
            }
            if (type == 50) {
                idx = R.string.Hb;
            }
            if (type == 30) {
                idx = R.string.Oa;
            }
            if (idx != 0) {
                return AppContext.getFormattedString(idx, name, users.size() - 1, title);
            }
        }
        else if (variant == VARIANT_BRIEF) {
            int idx = 0;
            if (type == 10) {
                idx = R.string.n1;
            }
            if (type == 20) {
                idx = R.string.o;
            }
            if (type == 75) {
                idx = R.string.y7;
            }
            if (type == 79) {
                idx = R.string.Qr;
            }
            if (type == 50) {
                idx = R.string.Fb;
            }
            if (type == 30) {
                idx = R.string.Ma;
            }
            if (idx != 0) {
                return AppContext.getFormattedString(idx, name, users.size() - 1);
            }
        }
        else if (variant == VARIANT_SHORT) {
            int idx = 0;
            if (type == 10) {
                idx = R.string.o1;
            }
            if (type == 20) {
                idx = R.string.p;
            }
            if (type == 75) {
                idx = R.string.z7;
            }
            if (type == 79) {
                idx = R.string.Rr;
            }
            if (type == 50) {
                idx = R.string.Gb;
            }
            if (type == 30) {
                idx = R.string.Na;
            }
            if (idx != 0) {
                return AppContext.getFormattedString(idx, name, users.size() - 1);
            }
        }
        return "";
    }

    /**
     * Words exactly two assignees. It names the given user, or the qI string when the signed-in
     * user is among the pair, and never passes a count. Only FULL adds the title. The supported
     * types are the same six as in formatGroup, and any other type or variant gives "".
     */
    public static String formatPair(Transaction t, boolean me, User u, int variant) {
        String name = me ? AppContext.getResourceString(R.string.qI) : DisplayNames.userFullName(u);
        int type = t.getType();
        String title = t.getTitle();

        if (variant == VARIANT_FULL) {
            int idx = 0;
            if (type == 10) {
                idx = R.string.s1;
            }
            if (type == 20) {
                idx = R.string.t;
            }
            if (type == 75) {
                idx = R.string.D7;
            }
            if (type == 79) {
                idx = R.string.Vr;
            }
            if (type == 50) {
                idx = R.string.Kb;
            }
            if (type == 30) {
                idx = R.string.Ra;
            }
            if (idx != 0) {
                return AppContext.getFormattedString(idx, name, title);
            }
        }
        else if (variant == VARIANT_BRIEF) {
            int idx = 0;
            if (type == 10) {
                idx = R.string.q1;
            }
            if (type == 20) {
                idx = R.string.r;
            }
            if (type == 75) {
                idx = R.string.B7;
            }
            if (type == 79) {
                idx = R.string.Tr;
            }
            if (type == 50) {
                idx = R.string.Ib;
            }
            if (type == 30) {
                idx = R.string.Pa;
            }
            if (idx != 0) {
                return AppContext.getFormattedString(idx, name);
            }
        }
        else if (variant == VARIANT_SHORT) {
            int idx = 0;
            if (type == 10) {
                idx = R.string.r1;
            }
            if (type == 20) {
                idx = R.string.s;
            }
            if (type == 75) {
                idx = R.string.C7;
            }
            if (type == 79) {
                idx = R.string.Ur;
            }
            if (type == 50) {
                idx = R.string.Jb;
            }
            if (type == 30) {
                idx = R.string.Qa;
            }
            if (idx != 0) {
                return AppContext.getFormattedString(idx, name);
            }
        }
        return "";
    }
}
