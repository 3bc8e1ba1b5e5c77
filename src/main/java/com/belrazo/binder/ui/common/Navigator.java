/*
 * Builds and starts the app's screens: static methods turn a board, page, flow, meet or signature
 * document into an Intent or a fragment-stack launch and start it from the given Context. Activity
 * classes come from a static code-to-class table that can be extended at runtime. Nearly every
 * page-viewer launch goes through launchWith2FA, which asks a per-binder ChatController from
 * ValueCache to verify before starting. Flow and sign-detail launches wait on
 * MyProfileInteractorImpl.observeFlowState and do the work in helpers that return Unit. Meet
 * launches branch on a session or vendor service type, and the Zoom branch authenticates through
 * ZoomAuthHelper before opening its fragments.
 */
package com.belrazo.binder.ui.common;

import app.res.MEPClient;
import notification.NotificationHelper;

import app.meet3.MeetParticipant;

import app.agenda.ui.BinderStateFragment;
import app.agenda.ui.CallNowFragment;

import kotlin.Unit;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseArray;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.LifecycleCoroutineScope;
import androidx.lifecycle.LifecycleOwnerKt;

import tokens.ClientTokens;

import app.meet.flow.MeetFlowEditFragment;

import com.belrazo.binder.ui.action.ActionDetailsFragment;
import com.belrazo.binder.ui.flow.HalfFlowDetailActivity;
import com.belrazo.binder.ui.freemium.ClientProjectActivity;
import com.belrazo.binder.ui.meet.LiveMeetActivity;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.meet.ring.MeetRingActivity;
import com.belrazo.binder.ui.pageview.PagerActivity;
import com.belrazo.binder.ui.util.DialogUtils;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.vo.BinderFeedVO;
import com.belrazo.binder.ui.vo.BinderFileVO;
import com.belrazo.binder.ui.vo.BinderFlowVO;
import com.belrazo.binder.ui.vo.BinderFolderVO;
import com.belrazo.binder.ui.vo.BinderMemberVO;
import com.belrazo.binder.ui.vo.EntityVO;
import com.belrazo.binder.ui.vo.MeetBinderObjectVO;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.binder.ui.webclip.WebClipActivity;
import com.belrazo.binder.ui.webnote.WebNoteActivity;
import com.belrazo.util.Log;

import binder.fileaction.FileActionFragment;

import chatflow.ChatFlowFragment;

import app.meeting.zoomcall.EditZoomMeetFragment;
import zoom.ZoomAuthHelper;
import app.meeting.zoomcall.ZoomCallNowFragment;
import zoom.ZoomMeetFragment;
import zoom.ZoomSchedulerFragment;

import pagecomment.PositionCommentFragment;

import app.esign.SignFlowDetailsFragment;

import app.model2.Board;
import app.model2.BinderPage;
import app.model2.BoardCollaborator;
import app.model2.Entity;
import app.model2.Feed;
import app.model2.FeedEntry;
import app.model2.FileItem;
import app.model2.FolderItem;
import app.model2.MeetingEntity;
import app.model2.SignDocument;
import app.model2.Todo;
import app.model2.Transaction;
import app.model2.UserBinder;

import app.datepicker.TodoDetailsFragment;

import app.interactor.MyProfileInteractorImpl;

import app.chat2.FlowDetailFragment;

import app.binder2.MepCoreManager;

import app.chat3.ChatController;

import app.core.ValueCache;

import sort.PageSort;

import app.meet.call.CallActivity;
import app.meet.call.RingCallManager;

import app.media2.BinderUtil;

import holder.FileHolder;

import com.belrazo.binder.ui.pageview.sign.ActionSummaryFragment;

import org.parceler.Parcels;

import app.callback.BooleanCallback;
import callback.Callback;

import feed.FeedContract;

import call.Call;

import incoming.IncomingCallActivity;

import app.interactor.AppContext;

import java.util.ArrayList;
import java.util.List;

/**
 * A navigator is used to help start the activities of this app.
 *
 */
public class Navigator {
    /**
     * Log tag shared by every log call in this class.
     */
    private static final String TAG = "Navigator";

    /**
     * Integer code to activity class table read by getActivityClass; filled by the static block
     * below and extendable through registerActivity, where a later put for the same code replaces
     * the earlier class.
     */
    private static SparseArray<Class> activityClasses = new SparseArray<>();

    static {
        // map the code to the real class
        activityClasses.put(4, LiveMeetActivity.class);
        // Codes 8 and 25 both resolve to MXStackActivity, so lookups by either code open the same
        // stack activity; code 8 is the one this class itself uses for fragment hosts.
        activityClasses.put(5, MeetRingActivity.class);
        activityClasses.put(7, PagerActivity.class);
        activityClasses.put(8, MXStackActivity.class);
        activityClasses.put(9, WebClipActivity.class);
        activityClasses.put(10, WebNoteActivity.class);
        activityClasses.put(17, IncomingCallActivity.class);
        activityClasses.put(22, com.belrazo.mepsdk.account.MultiMeetRingActivity.class);
        activityClasses.put(25, MXStackActivity.class);
    }

    /**
     * register the class to an activity code.
     *
     * @param actId    the activity code
     * @param classObj the activity class
     */
    public static void registerActivity(int actId, Class classObj) {
        // Overwrites any class already mapped to actId, including the ones set in the static
        // block, so a registration here changes where every later getActivityClass(actId) launch
        // goes.
        activityClasses.put(actId, classObj);
    }

    /**
     * get activity class by code
     *
     * @param actId the code of the expected activity
     * @return activity class
     */
    public static Class getActivityClass(int actId) {
        // SparseArray.get returns null for an unmapped key, which is turned into an exception
        // below instead of being handed to an Intent.
        Class actClass = activityClasses.get(actId);

        if (actClass == null) {
            String errMsg = String.format("Class not found for #%d", actId);
            // Fails fast for an unknown code, for example getActivityClass(3) throws "Class not
            // found for #3", since no activity was registered under it.
            throw new IllegalArgumentException(errMsg);
        }

        return actClass;
    }

    /**
     * The three startLiveMeetMode methods differ only in the last argument (0, 1 or 2) passed to
     * LiveMeetActivity.createIntentWithOrientation; a null context silently does nothing.
     */
    public static void startLiveMeetMode0(Context context, Bundle bundle, int requestCode) {
        if (context != null) {
            Intent intent = LiveMeetActivity.createIntentWithOrientation(context, bundle, requestCode, 0);
            context.startActivity(intent);
        }
    }

    public static void startLiveMeetMode1(Context context, Bundle bundle, int requestCode) {
        if (context != null) {
            Intent intent = LiveMeetActivity.createIntentWithOrientation(context, bundle, requestCode, 1);
            context.startActivity(intent);
        }
    }

    public static void startLiveMeetMode2(Context context, Bundle bundle, int requestCode) {
        if (context != null) {
            Intent intent = LiveMeetActivity.createIntentWithOrientation(context, bundle, requestCode, 2);
            context.startActivity(intent);
        }
    }

    /**
     * Navigates to supplied page in the page viewer.
     *
     * @param context Context to use to open activity
     * @param binder  binder
     * @param page    page to show
     */
    public static void navigateToPageView(Context context, Board binder, Entity page,
                                          PageSort.SortType sortType, PageSort.SortOrdering sortOrdering, boolean refresh, Bundle bundle) {
        // The page type check runs before the context check, so an unsupported entity is logged
        // and dropped even with a valid context; binder must be non-null because its object id is
        // read for the 2FA check.
        Log.i(TAG, "navigateToPageView()");

        if (!((page instanceof BinderPage) || (page instanceof FileItem))) {
            Log.w(TAG, "openedPage need instanceof BinderPage or BinderFile");
            return;
        }

        if (context != null) {
            Intent intent = PagerActivity.createPageIntent(context, binder, page);
            if (sortType != null) {
                // With a sortType present, sortOrdering falls back to 0 when none is given; with
                // no sortType, -1 is written and no sortOrdering extra is set at all.
                intent.putExtra("sortType", sortType.getValue());
                if (sortOrdering != null)
                    intent.putExtra("sortOrdering", sortOrdering.getValue());
                else
                    intent.putExtra("sortOrdering", 0);
            } else {
                intent.putExtra("sortType", -1);
            }
            if (refresh) {
                intent.putExtra("@pageview_refresh@", true);
            }
            // The caller's bundle is merged last, so any of its keys that match sortType,
            // sortOrdering or the refresh flag replace the values written above.
            if (bundle != null) {
                intent.putExtras(bundle);
            }
            // Started through launchWith2FA, so the page viewer opens at once when no check is
            // cached for this binder, or only after verification succeeds.
            launchWith2FA(context, binder.getObjectId(), intent);
        }
    }

    /**
     * Same as navigateToPageView without the sort extras and caller bundle; the refresh extra is
     * written only when refresh is true, never as false.
     */
    public static void navigateToPageViewRefresh(Context context, Board binder, Entity page, boolean refresh) {
        Log.i(TAG, "navigateToPageView()");

        if (!((page instanceof BinderPage) || (page instanceof FileItem))) {
            Log.w(TAG, "openedPage need instanceof BinderPage or BinderFile");
            return;
        }

        if (context != null) {
            Intent intent = PagerActivity.createPageIntent(context, binder, page);
            if (refresh) {
                intent.putExtra("@pageview_refresh@", true);
            }
            launchWith2FA(context, binder.getObjectId(), intent);
        }
    }

    /**
     * Opens the page inside a folder context using the given item id, passing no clip id and false
     * for the flag that navigateToPageViewWithFolder sets to true.
     */
    public static void navigateToFolderPageView(Context context, Board binder, Entity page, boolean refresh, long itemId, BinderFolderVO folder) {
        Log.i(TAG, "navigateToPageView()");

        if (!((page instanceof BinderPage) || (page instanceof FileItem))) {
            Log.w(TAG, "openedPage need instanceof BinderPage or BinderFile");
            return;
        }

        if (context != null) {
            Intent intent = PagerActivity.createFolderPageIntent(context, binder, page, itemId, null, false, folder, null);
            if (refresh) {
                intent.putExtra("@pageview_refresh@", true);
            }
            launchWith2FA(context, binder.getObjectId(), intent);
        }
    }

    /**
     * Folder variant keyed by folderClipId instead of an item id: the item id is fixed at -1, the
     * boolean flag is true and the caller's args go into the factory rather than being merged
     * afterwards.
     */
    public static void navigateToPageViewWithFolder(Context context, Board binder, Entity page, boolean refresh, String folderClipId, BinderFolderVO folder, Bundle args) {
        Log.i(TAG, "navigateToPageView()");

        if (!((page instanceof BinderPage) || (page instanceof FileItem))) {
            Log.w(TAG, "openedPage need instanceof BinderPage or BinderFile");
            return;
        }

        if (context != null) {
            Intent intent = PagerActivity.createFolderPageIntent(context, binder, page, -1L, folderClipId, true, folder, args);
            if (refresh) {
                intent.putExtra("@pageview_refresh@", true);
            }
            launchWith2FA(context, binder.getObjectId(), intent);
        }
    }

    /** Opens the page in the page viewer, without a refresh. */
    public static void navigateToPageViewSimple(Context context, Board binder, Entity page) {
        navigateToPageViewRefresh(context, binder, page, false);
    }

    /**
     * Passes no sort type, so the intent gets sortType -1, and asks for a refresh.
     */
    public static void navigateToPageViewFull(Context context, Board binder, Entity page) {
        navigateToPageView(context, binder, page, null, null, true, null);
    }

    /**
     * The three display flags go straight to PagerActivity.createPageIntentWithFlags; no refresh
     * or sort extras are added here.
     */
    public static void navigateToPageViewWithFlags(Context context, Board binder, Entity page, boolean showComment, boolean showRefresh, boolean showAnnotation) {
        Log.i(TAG, "navigateToPageView()");

        if (!((page instanceof BinderPage) || (page instanceof FileItem))) {
            Log.w(TAG, "openedPage need instanceof BinderPage or BinderFile");
            return;
        }

        if (context != null) {
            Intent intent = PagerActivity.createPageIntentWithFlags(context, binder, page, showComment, showRefresh, showAnnotation);
            launchWith2FA(context, binder.getObjectId(), intent);
        }
    }

    /**
     * Unlike the other page-viewer launches this starts the activity directly, with no 2FA check
     * and no entity type check on the clip.
     */
    public static void navigateToBinderClipAtPageView(Context context, UserBinder binder, FolderItem clip) {
        Log.i(TAG, "navigateToBinderClipAtPageView()");
        if (context != null) {
            Intent intent = PagerActivity.createBinderClipIntent(context, binder, clip);
            context.startActivity(intent);
        }
    }

    public static void navigateToCommentAtPageView(Context context, Board binder, FolderItem clip, Entity page) {
        navigateToCommentAtPageViewWithBundle(context, binder, clip, page, null);
    }

    /**
     * Used both by callers and by openFlowInternal for flows it opens as page comments; args may
     * be null and is handed to createCommentIntent unchanged.
     */
    public static void navigateToCommentAtPageViewWithBundle(Context context, Board binder, FolderItem clip, Entity page, Bundle args) {
        Log.i(TAG, "navigateToCommentAtPageView()");

        if (!((page instanceof BinderPage) || (page instanceof FileItem))) {
            Log.w(TAG, "entity need instanceof BinderPage or BinderFile");
            return;
        }

        if (context != null) {
            Intent intent = PagerActivity.createCommentIntent(context, binder, clip, page, args);
            launchWith2FA(context, binder.getObjectId(), intent);
        }
    }

    public static void navigateToAnnotationAtPageView(Context context, Board binder, Entity page, boolean needCheckFileSharing) {
        Log.i(TAG, "navigateToAnnotationAtPageView()");

        if (!((page instanceof BinderPage) || (page instanceof FileItem))) {
            Log.w(TAG, "entity need instanceof BinderPage or BinderFile");
            return;
        }

        if (context != null) {
            Intent intent = PagerActivity.createAnnotationAtPageIntent(context, binder, page, needCheckFileSharing);
            launchWith2FA(context, binder.getObjectId(), intent);
        }
    }

    /**
     * Same guard and 2FA path as the other page-viewer launches, building its intent with
     * createAutoRecordingIntent.
     */
    public static void navigateToAutoRecordingAtPageView(Context context, Board binder, Entity page) {
        Log.i(TAG, "navigateToAutoRecordingAtPageView()");

        if (!((page instanceof BinderPage) || (page instanceof FileItem))) {
            Log.w(TAG, "entity need instanceof BinderPage or BinderFile");
            return;
        }

        if (context != null) {
            Intent intent = PagerActivity.createAutoRecordingIntent(context, binder, page);
            launchWith2FA(context, binder.getObjectId(), intent);
        }
    }

    /**
     * Shortcut that fixes the six display flags of navigateToAttachmentsPageViewFull to false,
     * false, false, false, true, true.
     */
    public static void navigateToAttachments(Context context, Board binder, Todo flow, Entity page) {
        navigateToAttachmentsPageViewFull(context, binder, flow, page, false, false, false, false, true, true);
    }

    /**
     * needFileSharing is passed through to createEditIntent; the rest mirrors the annotation
     * launch.
     */
    public static void navigateToEditAtPageView(Context context, Board binder, Entity page, boolean needFileSharing) {
        Log.i(TAG, "navigateToEditAtPageView()");

        if (!((page instanceof BinderPage) || (page instanceof FileItem))) {
            Log.w(TAG, "entity need instanceof BinderPage or BinderFile");
            return;
        }

        if (context != null) {
            Intent intent = PagerActivity.createEditIntent(context, binder, page, needFileSharing);
            launchWith2FA(context, binder.getObjectId(), intent);
        }
    }

    /**
     * Adapter for the observeFlowState callback: the lambda must return a Kotlin Unit, so null is
     * returned after openFlowInternal is called with opening allowed.
     */
    private static Unit openFlowAsync(Context context, FeedEntry flow, Bundle args, Boolean canBeOpen) {
        openFlowInternal(context, flow, args, true);
        return null;
    }

    /**
     * The flow is opened only from inside the observeFlowState callback, so nothing starts until
     * the interactor reports the state.
     */
    public static void navigateToFlowDetail(Context context, FeedEntry flow, Bundle args) {
        MyProfileInteractorImpl.getInstance().observeFlowState(res -> openFlowAsync(context, flow, args, res));
    }

    public static void navigateToFlowFromFeed(Context context, Feed feed, boolean aotuShowKeyboard) {
        Bundle argument = new Bundle();
        FeedEntry flow = feed.getFlow();
        // Only feeds of type 102 also carry a BinderFeedVO copy; every feed gets the keyboard
        // flag.
        if (feed.getType() == 102) {
            BinderFeedVO feedVO = new BinderFeedVO();
            feedVO.copyFrom(feed);
            argument.putParcelable("BinderFeedVO", Parcels.wrap(feedVO));
        }
        argument.putBoolean("arg_flow_detail_show_keyboard", aotuShowKeyboard);
        // The bundle built here is later mutated by openFlowInternal, which adds the flow VO and
        // the clear-focus flag.
        MyProfileInteractorImpl.getInstance().observeFlowState(res -> openFlow(context, flow, argument, res));
    }

    /**
     * Same adapter shape as openFlowAsync: ignores the reported Boolean, opens with opening
     * allowed and returns null for Unit.
     */
    private static Unit openFlow(Context context, FeedEntry flow, Bundle args, Boolean ret) {
        openFlowInternal(context, flow, args, true);
        return null;
    }

    /**
     * Like navigateToFlowFromFeed but without the feed VO, so only the keyboard flag travels with
     * the flow.
     */
    public static void navigateToFlowKeyboard(Context context, FeedEntry flow, boolean autoShowKeyborad) {
        Bundle argument = new Bundle();
        argument.putBoolean("arg_flow_detail_show_keyboard", autoShowKeyborad);
        MyProfileInteractorImpl.getInstance().observeFlowState(res -> openFlowLater(context, flow, argument, res));
    }

    private static Unit openFlowLater(Context context, FeedEntry flow, Bundle args, Boolean ret) {
        openFlowInternal(context, flow, args, true);
        return null;
    }

    /**
     * The one adapter that forwards the caller's own flag as openFlowInternal's canBeOpen, so
     * canEditFlow false routes flow types 20 and 70 through the fragment switch instead of the
     * page viewer.
     */
    private static Unit openFlowWithKeyboard(Context context, FeedEntry flow, Bundle bundle, boolean canEditFlow, Boolean canBeOpen) {
        openFlowInternal(context, flow, bundle, canEditFlow);
        return null;
    }

    /**
     * Adds the binder-name flag on top of the keyboard flag before waiting on observeFlowState.
     */
    public static void navigateToFlowWithOptions(Context context, FeedEntry flow, boolean aotuShowKeyboard, boolean canEditFlow, boolean showBinderName) {
        Bundle argument = new Bundle();
        argument.putBoolean("arg_flow_detail_show_keyboard", aotuShowKeyboard);
        argument.putBoolean("arg_flow_detail_show_binder_name", showBinderName);
        MyProfileInteractorImpl.getInstance().observeFlowState(res -> openFlowWithKeyboard(context, flow, argument, canEditFlow, res));
    }

    /**
     * Re-enters navigateToFlowWithOptions, so this path registers a second observeFlowState
     * callback before the flow actually opens; showBinderName is fixed to false.
     */
    private static Unit openFlowWithOptionsAsync(Context context, FeedEntry flow, boolean autoShowKeyboard, boolean canEditFlow, Boolean canBeOpen) {
        navigateToFlowWithOptions(context, flow, autoShowKeyboard, canEditFlow, false);
        return null;
    }

    public static void navigateToFlowWithFlags(Context context, FeedEntry flow, boolean autoShowKeyboard, boolean canEditFlow) {
        // Two-step path: this observeFlowState callback calls navigateToFlowWithOptions, whose own
        // callback finally calls openFlowInternal.
        MyProfileInteractorImpl.getInstance().observeFlowState(res -> openFlowWithOptionsAsync(context, flow, autoShowKeyboard, canEditFlow, res));
    }

    /**
     * Central flow opener. A null flow is logged and ignored. Flow types 20 and 70 with canBeOpen
     * true open in the page viewer at the comment view; every other case maps the flow type to a
     * fragment class hosted by activity code 8, except type 60, which goes to a meet listener or
     * the interactor's navigation callback.
     */
    private static void openFlowInternal(Context context, FeedEntry flow, Bundle bundle, boolean canBeOpen) {
        Log.i(TAG, "navigateToFlow");
        if (flow == null) {
            Log.w(TAG, "navigateToFlow: no binder flow object!");
            return;
        }

        int type = flow.getBaseObjectType();

        FolderItem clip = null;
        // The adapters above all pass true, so along those paths types 20 and 70 always take this
        // page-viewer branch and never reach their switch cases below.
        if (canBeOpen && (type == 20 || type == 70)) {
            Board binder = new Board();
            // A bare Board is made just to carry the id taken from flow.getStatus(); the same
            // value is stamped onto the page and, when found, its parent folder.
            binder.setObjectId(flow.getStatus());
            Entity page = flow.getBaseObject();
            FileItem file = null;
            // A BinderPage reaches its folder through its file resource, while a FileItem is its
            // own file; any other entity leaves clip null.
            if (page instanceof BinderPage) {
                file = ((BinderPage) page).getFileResource();
            } else if (page instanceof FileItem) {
                file = (FileItem) page;
            }
            if (file != null) {
                clip = file.getParentFolder();
                if (clip != null) {
                    clip.setObjectId(flow.getStatus());
                }
            }
            page.setObjectId(flow.getStatus());
            // With a page that is neither BinderPage nor FileItem,
            // navigateToCommentAtPageViewWithBundle logs and returns, so nothing opens.
            navigateToCommentAtPageViewWithBundle(context, binder, clip, page, bundle);
            return;
        }

        Board binder = new Board();
        binder.setObjectId(flow.getStatus());
        // Checked only on the fragment path; the page-viewer branch above returns before this
        // check runs.
        if (BinderUtil.isOpenBlocked(binder)) {
            return;
        }

        String actionName = null;

        // Flow types with no case here, such as 60, leave actionName null.
        switch (type) {
            case 10:
                actionName = ActionSummaryFragment.class.getName();
                break;
            case 20:
                actionName = ChatFlowFragment.class.getName();
                break;
            case 30:
                actionName = PositionCommentFragment.class.getName();
                break;
            case 40:
                actionName = TodoDetailsFragment.class.getName();
                break;
            case 50:
                actionName = SignFlowDetailsFragment.class.getName();
                break;
            case 70:
                actionName = FileActionFragment.class.getName();
                break;
            case 80: {
                Entity baseObjectTransaction = flow.getBaseObject();
                // A Transaction with a non-zero sub type opens ActionDetailsFragment; a zero sub
                // type or any other base object falls back to FlowDetailFragment.
                if (baseObjectTransaction instanceof Transaction && ((Transaction) baseObjectTransaction).getSubType() != 0) {
                    actionName = ActionDetailsFragment.class.getName();
                } else {
                    actionName = FlowDetailFragment.class.getName();
                }
                break;
            }
        }

        // Overrides the switch result: a flow with an empty id whose bundle holds an "x" key
        // always opens PositionCommentFragment.
        if (TextUtils.isEmpty(flow.getId()) && bundle != null && bundle.containsKey("x")) {
            actionName = PositionCommentFragment.class.getName();
        }

        BinderFlowVO flowVO = new BinderFlowVO();
        flowVO.copyFrom(flow);
        // The caller's bundle is reused and written into, so any bundle passed in comes back
        // holding BinderFlowVO and the clear-focus flag.
        if (bundle == null) {
            bundle = new Bundle();
        }
        bundle.putParcelable("BinderFlowVO", Parcels.wrap(flowVO));
        bundle.putBoolean("extra_need_clear_focus_for_edittext", true);
        // Type 60 is handled before actionName is looked at, so even a PositionCommentFragment
        // override is ignored for it.
        if (type == 60) {
            Entity page = flow.getBaseObject();
            // A listener cached under "MeetViewListener" in ValueCache takes priority, but only
            // when the base object is a UserBinder; it then gets a MeetParticipant built from that
            // binder and nothing else runs.
            Callback meetViewCb = (Callback) ValueCache.getInstance().get(null, "MeetViewListener");
            if (meetViewCb != null && (page instanceof UserBinder)) {
                // show the meet detail view
                Log.i(TAG, "Show meet detail: notify callback");
                meetViewCb.onResult(null, new MeetParticipant((UserBinder) page));
                return;
            }
            // With no listener, the interactor's navigation callback, when one is set, receives
            // the prepared bundle; with neither, type 60 opens nothing.
            if (MyProfileInteractorImpl.getInstance().getNavigationCallback() != null) {
                MyProfileInteractorImpl.getInstance().getNavigationCallback().navigate(context, bundle);
            }
        } else if (actionName != null) {
            // Opens the stack activity registered under code 8 and names the fragment it should
            // host through the primary_fragment_clazz extra.
            Intent intent = new Intent(context, getActivityClass(8));
            if (!TextUtils.isEmpty(actionName)) {
                intent.putExtra("primary_fragment_clazz", actionName);
            }
            intent.putExtra("primary_fragment_args", bundle);
            // Starting an activity from an Application context needs FLAG_ACTIVITY_NEW_TASK
            // because there is no calling task to join.
            if (context instanceof Application) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }

            // Only flow types 20, 70 and 30 are gated by the 2FA check keyed by the flow's status
            // id; all other fragment flows start right away.
            if (type != 20 && type != 70 && type != 30) {
                context.startActivity(intent);
            } else {
                launchWith2FA(context, flow.getStatus(), intent);
            }
        }
    }

    /**
     * Half-height variant of openFlowInternal: it copies the caller's bundle into a new one, so
     * the caller's bundle is left unchanged, and adds flags that hide the base info and mark the
     * screen as half.
     */
    public static void navigateToHalfFlow(Context context, FeedEntry flow, Bundle bundle) {
        Log.i(TAG, "navigateToHalfFlow");
        if (flow == null) {
            Log.w(TAG, "navigateToHalfFlow: no binder flow object!");
            return;
        }

        Bundle bundle2 = new Bundle();
        if (bundle != null) bundle2.putAll(bundle);
        BinderFlowVO flowVO = new BinderFlowVO();
        flowVO.copyFrom(flow);
        bundle2.putParcelable("BinderFlowVO", Parcels.wrap(flowVO));
        bundle2.putBoolean("arg_flow_show_base_info", false);
        bundle2.putBoolean("extra_need_clear_focus_for_edittext", true);
        bundle2.putBoolean("arg_flow_show_is_half", true);
        // The launch is deferred into the observeFlowState callback; context and flow are captured
        // by the lambda until it fires.
        MyProfileInteractorImpl.getInstance().observeFlowState(
                ret -> openHalfFlowDetail(flow, bundle2, context, ret)
        );
    }

    /**
     * The Boolean from observeFlowState is not consulted. Only flow types 20, 50 and 70 map to a
     * fragment and a back-stack tag; any other type opens nothing unless the "x" override applies.
     */
    private static Unit openHalfFlowDetail(FeedEntry flow, Bundle bundle, Context context, Boolean canBeOpen) {
        int type = flow.getBaseObjectType();
        String actionName = null;
        String tag = "AbsFlowDetailsFragment";
        switch (type) {
            case 20:
                actionName = ChatFlowFragment.class.getName();
                tag = ChatFlowFragment.TAG;
                break;
            case 50:
                actionName = SignFlowDetailsFragment.class.getName();
                tag = "SignFlowDetailsFragment";
                break;
            case 70:
                actionName = FileActionFragment.class.getName();
                tag = FileActionFragment.TAG;
                break;
        }

        // bundle is the copy built in navigateToHalfFlow, so it is never null here and containsKey
        // is called directly.
        if (TextUtils.isEmpty(flow.getId()) && bundle.containsKey("x")) {
            actionName = PositionCommentFragment.class.getName();
            tag = PositionCommentFragment.TAG;
        }

        if (actionName != null) {
            // Hosts the chosen fragment in HalfFlowDetailActivity rather than the full stack
            // activity, and no 2FA check is made on this path.
            UiUtils.startStackActivity(context, HalfFlowDetailActivity.class, actionName, bundle, tag);
        }
        return null;
    }

    public static void navigateToIncomingCall(Context context, Call call, Bundle args) {
        // An incoming call screen is suppressed while a live meet runs or another ring is already
        // showing, so at most one of these call screens is started from here.
        if (LiveMeetManager.isMeetInProgress() || LiveMeetManager.isAlreadyRinging()) {
            Log.w(TAG, "navigateToIncomingCall: meet existing");
            return;
        }
        Log.i(TAG, "navigateToIncomingCall");
        if (context != null) {
            Intent intent = IncomingCallActivity.createIntent(context, call);
            if (args != null) {
                // Caller extras are merged after the call is packed, so a matching key in args
                // replaces what createIntent set.
                intent.putExtras(args);
            }
            context.startActivity(intent);
        }
    }

    /**
     * navigateToLiveMeet, navigateToLiveMeetWithItem and startDefaultAudioCall all use
     * LiveMeetActivity.createIntent and differ in its last argument: 2, 1 and 0.
     */
    public static void navigateToLiveMeet(Context context, Bundle bundle) {
        if (context != null) {
            Intent intent = LiveMeetActivity.createIntent(context, bundle, 2);
            context.startActivity(intent);
        }
    }

    public static void navigateToLiveMeetWithItem(Context context, Call call, Bundle bundle) {
        if (context != null) {
            Intent intent = LiveMeetActivity.createIntent(context, bundle, 1);
            if (call != null) {
                // The call is attached under call_item only when present; a null call still opens
                // the live meet.
                intent.putExtra("call_item", call);
            }
            context.startActivity(intent);
        }
    }

    /**
     * Opens the document in VIEW mode with comments off and no extras, through the options variant
     * below.
     */
    public static void navigateToSignAtFile(Context context, Board binderObject, SignDocument signatureFile, boolean callFromAnnotationSDK) {
        navigateToSignAtFileWithOptions(context, binderObject, signatureFile, callFromAnnotationSDK, false, null);
    }

    public static void navigateToSignAtFileSign(Context context, Board binderObject, SignDocument signatureFile, boolean callFromAnnotationSDK, long feedSequence) {
        Log.i(TAG, "navigateToSignAtFile() called with: context = {}, binderObject = {}, signatureFile = {}, callFromAnnotationSDK = {}", context, binderObject, signatureFile, callFromAnnotationSDK);
        if (context != null) {
            // The only signature launch in SIGN mode; it also carries the feed sequence and passes
            // false and null for the comment flag and extras.
            Intent intent = PagerActivity.createFileIntentWithSequence(context, binderObject, signatureFile, PagerActivity.Mode.SIGN, callFromAnnotationSDK, false, null, feedSequence);
            launchWith2FA(context, binderObject.getObjectId(), intent);
        }
    }

    public static void navigateToSignAtFileWithOptions(Context context, Board binderObject, SignDocument signatureFile, boolean callFromAnnotationSDK, boolean autoEnableComment, Bundle extras) {
        Log.i(TAG, "navigateToSignAtFile() called with: context = {}, binderObject = {}, signatureFile = {}, callFromAnnotationSDK = {}, autoEnableComment = {}", context, binderObject, signatureFile, callFromAnnotationSDK, autoEnableComment);
        if (context != null) {
            // VIEW mode without a feed sequence; autoEnableComment and extras are handed to
            // createFileIntent.
            Intent intent = PagerActivity.createFileIntent(context, binderObject, signatureFile, PagerActivity.Mode.VIEW, callFromAnnotationSDK, autoEnableComment, extras);
            launchWith2FA(context, binderObject.getObjectId(), intent);
        }
    }

    /**
     * Same as navigateToSignAtFileSign except for VIEW mode, so the document opens for viewing at
     * the given feed sequence.
     */
    public static void navigateToFileView(Context context, Board binderObject, SignDocument signatureFile, boolean callFromAnnotationSDK, long feedSequence) {
        if (context != null) {
            Intent intent = PagerActivity.createFileIntentWithSequence(context, binderObject, signatureFile, PagerActivity.Mode.VIEW, callFromAnnotationSDK, false, null, feedSequence);
            launchWith2FA(context, binderObject.getObjectId(), intent);
        }
    }

    public static void navigateToAttachmentsPageViewFull(Context context, Board binder, Todo todo, Entity page,
                                                         boolean showTable, boolean showThumbnail, boolean singleView, boolean bottombar,
                                                         boolean enableRadionButton, boolean enableCheckBox) {
        Log.i(TAG, "navigateToAttachmentsPageView()");

        if (!((page instanceof BinderPage) || (page instanceof FileItem))) {
            Log.w(TAG, "navigateToAttachmentsPageView: the openedAttachment is invalid!");
            return;
        }

        if (context != null) {
            Intent intent = PagerActivity.createAttachmentsIntent(context, binder, todo, page, showTable, showThumbnail, singleView, bottombar, enableRadionButton, enableCheckBox);
            launchWith2FA(context, binder.getObjectId(), intent);
        }
    }

    public static void navigateToTransactionAttachments(Context context, Board binder, Transaction transaction, Entity page) {
        Log.i(TAG, "navigateToAttachmentsPageView()");

        if (!((page instanceof BinderPage) || (page instanceof FileItem))) {
            Log.w(TAG, "navigateToAttachmentsPageView: the openedAttachment is invalid!");
            return;
        }

        if (context != null) {
            // Transaction variant with no FileHolder and the same false, false, false, false,
            // true, true flags as navigateToAttachments.
            Intent intent = PagerActivity.createAttachmentsHolderIntent(context, binder, transaction, page, null, false, false, false, false, true, true);
            launchWith2FA(context, binder.getObjectId(), intent);
        }
    }

    public static void navigateToAttachmentsPageViewWithFlags(Context context, Board binder, Transaction transaction, Entity page,
                                                              FileHolder fileHolder, boolean showTable, boolean showThumbnail, boolean singleView,
                                                              boolean bottombar, boolean saveAsVisible, boolean displayFlag) {
        Log.i(TAG, "navigateToAttachmentsPageView()");

        if (!((page instanceof BinderPage) || (page instanceof FileItem))) {
            Log.w(TAG, "navigateToAttachmentsPageView: the openedAttachment is invalid!");
            return;
        }

        if (context != null) {
            // Every flag, including saveAsVisible, comes from the caller;
            // navigateToAttachmentsPageViewWithHolder is the same call with saveAsVisible fixed to
            // true.
            Intent intent = PagerActivity.createAttachmentsHolderIntent(context, binder, transaction, page, fileHolder, showTable, showThumbnail, singleView, bottombar, saveAsVisible, displayFlag);
            launchWith2FA(context, binder.getObjectId(), intent);
        }
    }

    public static void navigateToAttachmentsPageViewWithHolder(Context context, Board binder,
                                                               Transaction transaction, Entity page,
                                                               FileHolder fileHolder,
                                                               boolean showTable, boolean showThumbnail,
                                                               boolean singleView, boolean bottombar,
                                                               boolean displayFlag) {
        Log.i(TAG, "navigateToAttachmentsPageView()");

        if (!((page instanceof BinderPage) || (page instanceof FileItem))) {
            Log.w(TAG, "navigateToAttachmentsPageView: the openedAttachment is invalid!");
            return;
        }

        if (context != null) {
            Intent intent = PagerActivity.createAttachmentsHolderIntent(context, binder, transaction, page, fileHolder, showTable, showThumbnail, singleView, bottombar, true, displayFlag);
            launchWith2FA(context, binder.getObjectId(), intent);
        }
    }

    public static void navigateToAttachmentsPageViewFile(Context context, Board binder, SignDocument sign, Entity page) {
        Log.i(TAG, "navigateToAttachmentsPageView()");

        if (!((page instanceof BinderPage) || (page instanceof FileItem))) {
            Log.w(TAG, "navigateToAttachmentsPageView: the openedAttachment is invalid!");
            return;
        }

        if (context != null) {
            // Signature-document variant using createFileAttachmentsIntent with the default flag
            // set false, false, false, false, true, true.
            Intent intent = PagerActivity.createFileAttachmentsIntent(context, binder, sign, page, false, false, false, false, true, true);
            launchWith2FA(context, binder.getObjectId(), intent);
        }
    }

    /**
     * check need 2FA before open the intent
     *
     * @param context the activity context to launch with
     * @param binderId id of binder to check 2FA
     * @param intent  the intent to open if it needed
     */
    private static void launchWith2FA(Context context, String binderId, Intent intent) {
        // The context is used without a null check, so callers must supply a non-null one; the
        // public callers here check it before calling.
        Log.i(TAG, "check2FA() called with: context = {}, binderId = {}, intent = {}", context, binderId, intent);

        // The ChatController cached for this binder id decides whether a check is needed; when
        // none is cached, or it has no typing status object, the intent starts immediately.
        ChatController controller = (ChatController) ValueCache.getInstance().get(binderId, "ChatController");

        if (controller == null || controller.getTypingStatus() == null) {
            Log.i(TAG, "check2FA: No 2FA required");
            context.startActivity(intent);
            return;
        }

        // The verifier gets the activity's root content view when the context is an Activity and
        // null otherwise; the intent is started only from the success callback.
        controller.getTypingStatus().verify(context != null && context instanceof Activity ? ((Activity) context).findViewById(android.R.id.content) : null, new BooleanCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean result) {
                Log.i(TAG, "check2FA: onCompleted() called with: result = {}", result);
                // A false result starts nothing, and onError only logs, so a failed or declined
                // check leaves the user on the current screen.
                if (result) {
                    context.startActivity(intent);
                }
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                Log.e(TAG, "check2FA: onError() called with: errorCode = {}, errorMsg = {}", errorCode, errorMsg);
            }
        });
    }

    /**
     * A null context is logged and ignored before any service type is read.
     */
    public static void navigateToAudioCall(Context context, FeedContract user, Bundle args) {
        if (context == null) {
            Log.w(TAG, "navigateToAudioCall: invalid context!");
            return;
        }

        String meetServiceType;
        if (user == null) {
            // With no callee the current group's session service type decides; with a callee it
            // must be a MeetParticipant, since it is cast without a check, and its type 1 selects
            // the Zoom path.
            meetServiceType = MepCoreManager.getInstance().getSessionManager().getCurrentGroup().getSessionServiceType();
        } else if (((MeetParticipant) user).getType() == 1) {
            meetServiceType = "SERVICE_ZOOM";
        } else {
            meetServiceType = "SERVICE_DEFAULT";
        }
        Log.d(TAG, "navigateToAudioCall: meetServiceType={}", meetServiceType);
        // With user null, the current group's session service type decides (SERVICE_DEFAULT when
        // the group sets none). Unknown values fall through to the default audio call.
        switch (meetServiceType) {
            case "SERVICE_ZOOM":
                navigateToZoomInstantMeet(context, args);
                break;
            case "SERVICE_DEFAULT":
            default:
                // Both SERVICE_DEFAULT and any unrecognised type land here.
                startDefaultAudioCall(context, user, args);
                break;
        }
    }

    /**
     * Packs the callee as call_item when present and opens LiveMeetActivity with createIntent
     * argument 0.
     */
    private static void startDefaultAudioCall(Context context, FeedContract callee, Bundle args) {
        if (context == null) {
            Log.w(TAG, "startDefaultAudioCall: invalid context!");
            return;
        }

        Intent intent = LiveMeetActivity.createIntent(context, args, 0);
        if (callee != null) {
            intent.putExtra("call_item", callee);
        }

        context.startActivity(intent);
    }

    public static void navigateToRing(Context context, Entity user, String toUserId,
                                      RingCallManager.CallType type, boolean accepted) {
        // Convenience form with no account id and fromNormalMIA false.
        navigateToRingWithAccount(context, user, toUserId, null, type, accepted, false);
    }

    public static void navigateToRingWithAccount(Context context, Entity user, String toUserId, String accountId,
                                                 RingCallManager.CallType type, boolean accepted, boolean fromNormalMIA) {
        // Check Null
        boolean isUserBinder = user instanceof UserBinder;
        // The meet key comes from a UserBinder session key or a MeetingEntity meet key; any other
        // entity, or a null key, ends the call here with a warning.
        String key = null;
        if (isUserBinder) {
            key = ((UserBinder) user).getMeetSessionKey();
        } else if (user instanceof MeetingEntity) {
            key = ((MeetingEntity) user).getMeetKey();
        }

        if (key == null) {
            Log.w(TAG, "navigateToRing: invalid meet object!");
            return;
        }

        Log.i(TAG, "navigateToRing: accountId={}, type={}, autoAccept={}, isFromNormalMIA={}", accountId, type, accepted, fromNormalMIA);

        if (context != null) {
            Intent intent = CallActivity.createIntent(context, toUserId, accountId);
            // setFlags replaces any flags the factory set with FLAG_ACTIVITY_NEW_TASK alone, which
            // allows the launch from a non-activity context.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (isUserBinder) {
                UserBinderVO userBinderVO = new UserBinderVO();
                userBinderVO.copyFrom((UserBinder) user);
                // The entity is passed as a parcel-wrapped VO under a key matching its kind, so
                // the ring screen receives either UserBinderVO or MeetBinderObjectVO, never both.
                intent.putExtra("UserBinderVO", Parcels.wrap(userBinderVO));
            } else if (user instanceof MeetingEntity) {
                intent.putExtra("MeetBinderObjectVO", Parcels.wrap(MeetBinderObjectVO.copyFrom((MeetingEntity) user)));
            }
            // account_id is added only for a non-empty id; ring_type, auto_accept and
            // fromNormalMIA are always written.
            if (!TextUtils.isEmpty(accountId)) {
                intent.putExtra("account_id", accountId);
            }
            intent.putExtra("ring_type", type);
            intent.putExtra("auto_accept", accepted);
            intent.putExtra("fromNormalMIA", fromNormalMIA);
            context.startActivity(intent);
            // The ring is reported to NotificationHelper with the meet key only after the activity
            // is started, and not at all when context is null.
            NotificationHelper.getInstance().meetRingStarted(key);
        }
    }

    public static void navigateToMeetScheduler(Context context, long scheduleTime) {
        Log.d(TAG, "navigateToMeetScheduler: ");
        // Schedules with no source binder and no invitees; a scheduleTime of 0 adds no
        // schedule_time extra.
        navigateToMeetSchedulerWithBinder(context, null, null, scheduleTime);
    }

    public static void navigateToMeetSchedulerWithBinder(Context context, UserBinder originalBinder, List<BoardCollaborator> participants, long scheduleTime) {
        Log.d(TAG, "navigateToMeetScheduler: originalBinder={}", originalBinder);
        Bundle args = new Bundle();
        // 0 means no preset time, so the key is left out rather than stored as 0.
        if (scheduleTime != 0) {
            args.putLong("schedule_time", scheduleTime);
        }
        if (originalBinder != null) {
            // A source binder marks the schedule as type 1 and sends its VO copy along.
            args.putInt("schedule_type", 1);
            UserBinderVO userBinderVO = new UserBinderVO();
            userBinderVO.copyFrom(originalBinder);
            args.putParcelable("UserBinderVO", Parcels.wrap(userBinderVO));
        }
        if (participants != null) {
            List<EntityVO> list = new ArrayList<>();
            for (BoardCollaborator info : participants) {
                // Deleted board users are skipped; each kept collaborator becomes a BinderMemberVO
                // holding its object id and item id, and an empty result is still stored under
                // invitees.
                if (!info.isBoardUserDeleted()) {
                    BinderMemberVO memberVO = new BinderMemberVO();
                    memberVO.setObjectId(info.getObjectId());
                    memberVO.setItemId(info.getId());
                    list.add(memberVO);
                }
            }
            args.putParcelable("invitees", Parcels.wrap(list));
        }

        // The service type is read from the current group on every call; SERVICE_ZOOM needs an
        // auth round-trip, while anything else opens BinderStateFragment at once.
        String meetServiceType = MepCoreManager.getInstance().getSessionManager().getCurrentGroup().getSessionServiceType();
        Log.d(TAG, "navigateToMeetScheduler: meetServiceType={}", meetServiceType);
        switch (meetServiceType) {
            case "SERVICE_ZOOM": {
                // The Zoom path needs an AppCompatActivity context for its lifecycle scope;
                // ActionMenuButton.init here is matched by reset in both the success and error
                // callbacks.
                ActionMenuButton.init(context);
                LifecycleCoroutineScope lifecycleScope = LifecycleOwnerKt.getLifecycleScope((AppCompatActivity) context);
                ZoomAuthHelper.helper.authenticate(lifecycleScope, "zoom",
                        token -> showZoomScheduler(args, context, token),
                        (error, message) -> showZoomSchedulerError(context, error, message)
                );
                break;
            }
            case "SERVICE_DEFAULT":
            default: {
                // Default scheduler: BinderStateFragment in MXStackActivity with the args built
                // above.
                UiUtils.startStackWithFragmentClass(context, MXStackActivity.class, BinderStateFragment.class, args);
                break;
            }
        }
    }

    /**
     * Auth success handler: the token, when non-null, is added to the same args before
     * ZoomSchedulerFragment opens; returns null to satisfy the Unit callback type.
     */
    private static Unit showZoomScheduler(Bundle args, Context context, ClientTokens.Token token) {
        ActionMenuButton.reset();

        // add clientToken to arguments
        if (token != null) {
            args.putParcelable("client_token", token);
        }

        UiUtils.startStackWithFragmentClass(context, MXStackActivity.class, ZoomSchedulerFragment.class, args);
        return null;
    }

    /**
     * On auth failure the scheduler does not open; an error dialog is shown instead.
     */
    private static Unit showZoomSchedulerError(Context context, Integer errorCode, String errorMsg) {
        ActionMenuButton.reset();
        DialogUtils.showErrorDialog(context);
        return null;
    }

    /**
     * Always takes the Zoom path, so the context must be an AppCompatActivity; both outcomes reset
     * ActionMenuButton and open ZoomMeetFragment.
     */
    public static void navigateToZoomInstantMeet(Context context, Bundle args) {
        Log.d(TAG, "navigateToZoomInstantMeet: ");
        ActionMenuButton.init(context);
        LifecycleCoroutineScope lifecycleScope = LifecycleOwnerKt.getLifecycleScope((AppCompatActivity) context);
        ZoomAuthHelper.helper.authenticate(lifecycleScope, "zoom",
                token -> showZoomMeetFragment(args, context, token),
                (error, message) -> showZoomMeetError(context, args, error, message)
        );
    }

    private static Unit showZoomMeetFragment(Bundle args, Context context, ClientTokens.Token token) {
        ActionMenuButton.reset();

        // add clientToken to arguments
        if (token != null) {
            args.putParcelable("client_token", token);
        }

        UiUtils.startStackWithFragmentClass(context, MXStackActivity.class, ZoomMeetFragment.class, args);
        return null;
    }

    /**
     * Unlike the scheduler's error handler, a failed authentication still opens ZoomMeetFragment,
     * just without a client_token in its args.
     */
    private static Unit showZoomMeetError(Context context, Bundle args, Integer errorCode, String errorMsg) {
        ActionMenuButton.reset();
        UiUtils.startStackWithFragmentClass(context, MXStackActivity.class, ZoomMeetFragment.class, args);
        return null;
    }

    /**
     * Chooses the instant-meet screen by the current group's service type: Zoom after
     * authentication, otherwise CallNowFragment in the code-8 stack activity.
     */
    public static void navigateToMeetCreate(Context context, Bundle args) {
        Log.d(TAG, "navigateToMeetEdit: ");
        String meetServiceType = MepCoreManager.getInstance().getSessionManager().getCurrentGroup().getSessionServiceType();
        Log.d(TAG, "navigateToCallNow: meetServiceType={}", meetServiceType);
        switch (meetServiceType) {
            // create zoom meet
            case "SERVICE_ZOOM": {
                ActionMenuButton.init(context);
                LifecycleCoroutineScope lifecycleScope = LifecycleOwnerKt.getLifecycleScope((AppCompatActivity) context);
                ZoomAuthHelper.helper.authenticate(lifecycleScope, "zoom",
                        token -> showZoomCallNow(args, context, token),
                        (error, message) -> showZoomCallNowError(context, error, message)
                );
                break;
            }
            case "SERVICE_DEFAULT":
            default: {
                UiUtils.startStackActivity(context, getActivityClass(8), CallNowFragment.class.getName(), args, CallNowFragment.TAG);
                break;
            }
        }
    }

    /**
     * Auth success: puts the token, when present, into the caller's args and opens
     * ZoomCallNowFragment with back-stack tag ZMCallNow.
     */
    private static Unit showZoomCallNow(Bundle args, Context context, ClientTokens.Token token) {
        ActionMenuButton.reset();

        if (token != null) {
            args.putParcelable("client_token", token);
        }
        UiUtils.startStackActivity(context, getActivityClass(8), ZoomCallNowFragment.class.getName(), args, "ZMCallNow");
        return null;
    }

    /**
     * Auth failure shows an error dialog and does not open the call-now screen.
     */
    private static Unit showZoomCallNowError(Context context, Integer errorCode, String errorMsg) {
        ActionMenuButton.reset();
        DialogUtils.showErrorDialog(context);
        return null;
    }

    /**
     * originalBinder must be non-null: it is copied into a VO and its vendor service type picks
     * the editor, with 1 selecting the Zoom editor and any other value MeetFlowEditFragment.
     */
    public static void navigateToMeetEditRecurring(Context context, UserBinder originalBinder, int saveType) {
        Log.d(TAG, "navigateToMeetEdit: ");
        UserBinderVO userBinderVO = new UserBinderVO();
        userBinderVO.copyFrom(originalBinder);

        Bundle args = new Bundle();
        args.putParcelable("UserBinderVO", Parcels.wrap(userBinderVO));
        // saveType travels to the editor as RecurringMeetSaveType alongside the binder VO.
        args.putInt("RecurringMeetSaveType", saveType);

        int meetServiceType = originalBinder.getVendorServiceType();
        Log.d(TAG, "navigateToMeetEdit: meetServiceType={}", meetServiceType);
        switch (meetServiceType) {
            // edit zoom meet
            case 1: {
                ActionMenuButton.init(context);
                LifecycleCoroutineScope lifecycleScope = LifecycleOwnerKt.getLifecycleScope((AppCompatActivity) context);
                ZoomAuthHelper.helper.authenticate(lifecycleScope, "zoom",
                        token -> showZoomEditMeet(args, context, token),
                        (error, message) -> showZoomEditMeetError(context, args, error, message)
                );
                break;
            }
            default: {
                UiUtils.startStackActivity(context, getActivityClass(8),
                        MeetFlowEditFragment.class.getName(), args, "MeetFlowEditFragment");
                break;
            }
        }
    }

    /**
     * Auth success puts the token, when present, into args before EditZoomMeetFragment opens with
     * tag ZMEditMeetFragment.
     */
    private static Unit showZoomEditMeet(Bundle args, Context context, ClientTokens.Token token) {
        ActionMenuButton.reset();

        if (token != null) {
            args.putParcelable("client_token", token);
        }
        UiUtils.startStackActivity(context, getActivityClass(8), EditZoomMeetFragment.class.getName(), args, "ZMEditMeetFragment");
        return null;
    }

    /**
     * Failed authentication still opens the Zoom editor with the same args, only without a
     * client_token.
     */
    private static Unit showZoomEditMeetError(Context context, Bundle args, Integer errorCode, String errorMsg) {
        ActionMenuButton.reset();
        UiUtils.startStackActivity(context, getActivityClass(8), EditZoomMeetFragment.class.getName(), args, "ZMEditMeetFragment");
        return null;
    }

    /**
     * observeFlowState adapter that ignores the reported flag and opens SignFlowDetailsFragment
     * for the document, keyed by binderId; returns null for Unit.
     */
    private static Unit openSignDetailFragmentSimple(String binderId, SignDocument sign, Context context, Boolean canBeOpen) {
        Bundle argument = new Bundle();
        argument.putString("binderId", binderId);

        BinderFileVO agreementVO = new BinderFileVO();
        agreementVO.copyFrom(sign);
        argument.putParcelable("BinderFileVO", Parcels.wrap(agreementVO));
        UiUtils.startStackActivity(context, MXStackActivity.class, SignFlowDetailsFragment.class.getName(), argument, "SignFlowDetailsFragment");
        return null;
    }

    public static void navigateToSignDetail(Context context, String binderId, SignDocument sign) {
        Log.d(TAG, "navigateToSignDetail: ");
        MyProfileInteractorImpl.getInstance().observeFlowState(ret -> openSignDetailFragmentSimple(binderId, sign, context, ret));
    }

    /**
     * Same as navigateToSignDetail but also forwards startFromTag and feedSequence to the detail
     * fragment.
     */
    public static void navigateToSignDetailWithFeed(Context context, String binderId, SignDocument sign, int startFromTag, long feedSequence) {
        Log.d(TAG, "navigateToSignDetail: isFrom={}, feedSequence={}", startFromTag, feedSequence);
        MyProfileInteractorImpl.getInstance().observeFlowState(ret -> openSignDetailFragment(binderId, startFromTag, feedSequence, sign, context, ret));
    }

    /**
     * Builds a fresh bundle each call holding the binder id, start tag, feed sequence and a
     * BinderFileVO copy of the document.
     */
    private static Unit openSignDetailFragment(String binderId, int startFromTag, long feedSequence, SignDocument sign, Context context, Boolean canBeOpen) {
        Bundle argument = new Bundle();
        argument.putString("binderId", binderId);
        argument.putInt("arg_start_from_tag", startFromTag);
        argument.putLong("feed_sequence", feedSequence);

        BinderFileVO agreementVO = new BinderFileVO();
        agreementVO.copyFrom(sign);
        argument.putParcelable("BinderFileVO", Parcels.wrap(agreementVO));
        UiUtils.startStackActivity(context, MXStackActivity.class, SignFlowDetailsFragment.class.getName(), argument, "SignFlowDetailsFragment");
        return null;
    }

    /**
     * Hosts any fragment class in the code-8 stack activity with force_fullscreen set;
     * fragmentClass must be non-null, and a null args bundle is left out instead of being sent as
     * an empty extra.
     */
    public static void navigateToFragmentFullscreen(Context context, Class<? extends Fragment> fragmentClass, Bundle args) {
        Intent intent = new Intent(context, getActivityClass(8));
        intent.putExtra("force_fullscreen", true);
        String fragmentName = fragmentClass.getName();
        if (!TextUtils.isEmpty(fragmentName)) {
            intent.putExtra("primary_fragment_clazz", fragmentName);
        }
        if (args != null) {
            intent.putExtra("primary_fragment_args", args);
        }
        // As in openFlowInternal, an Application context needs a new task to start an activity.
        if (context instanceof Application) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    public static void returnToLiveMeet() {
        // Uses the application context, so FLAG_ACTIVITY_NEW_TASK is needed;
        // FLAG_ACTIVITY_CLEAR_TOP clears activities above an existing LiveMeetActivity in that
        // task instead of stacking another copy.
        Intent intent = new Intent(AppContext.getAppContext(), LiveMeetActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        AppContext.getAppContext().startActivity(intent);
    }

    public static Class<? extends Activity> resolveActivityClass(Class<? extends Activity> classObj) {
        // Returns ClientProjectActivity whenever MEPClient.isOfficeHourOnline() is true, and the
        // given class otherwise.
        return MEPClient.isOfficeHourOnline() ? ClientProjectActivity.class : classObj;
    }

    /**
     * Hands app exit entirely to ExitActivity.start.
     */
    public static void exitApp(Context context) {
        ExitActivity.start(context);
    }

    /**
     * Same guard and 2FA path as navigateToAnnotationAtPageView, but builds its intent with
     * createAnnotationIntent, which takes only the binder and page.
     */
    public static void navigateToAnnotationView(Context context, Board binder, Entity page, boolean needCheckFileSharing) {
        Log.i(TAG, "navigateToAnnotationAtPageView()");

        if (!((page instanceof BinderPage) || (page instanceof FileItem))) {
            Log.w(TAG, "entity need instanceof BinderPage or BinderFile");
            return;
        }

        if (context != null) {
            Intent intent = PagerActivity.createAnnotationIntent(context, binder, page);
            launchWith2FA(context, binder.getObjectId(), intent);
        }
    }

    /**
     * Contract for the callback that openFlowInternal calls for type-60 flows when no meet view
     * listener is cached: it receives the context and the bundle holding the BinderFlowVO.
     */
    public interface NavigationCallback extends app.interactor.BoardFlowService.NavigationCallback {
        void navigate(Context context, Bundle args);
    }
}
