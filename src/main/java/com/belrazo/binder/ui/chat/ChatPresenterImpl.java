/*
 * Drives a binder's chat screen: it keeps a window of the binder's feeds, turns interactor and
 * EventBus events into view calls, and passes the screen's commands (send, edit, delete, copy,
 * move, share, pin, read state) to interactors. initialize must run first; it builds the Board
 * model and the interactors. attachView then registers for sticky EventBus events and board
 * listeners, and the board-load callback onOnlineChanged starts feed paging, tag, member and bot
 * loading and relation tracking. release undoes these registrations and timers. Results from other
 * screens, such as a picked target binder or email contacts, arrive as Payload codes in
 * onSubscribeEvent and use the pending* fields set earlier. buildItemText renders system feeds as
 * text and shortens long name lists behind a clickable "more" span.
 */
package com.belrazo.binder.ui.chat;

import app.page.BasePresenter;
import page.MoreNamesSpan;

import app.text.TextReplacements;

import app.res.R;
import app.res.MEPClient;

import app.action.ActionEntity;
import app.action.ActionsInteractor;
import app.action.BinderActionsInteractor;

import app.model.ActionRequest;
import app.model.Payload;

import app.annotation.AnnotationStore;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Patterns;
import android.view.View;

import com.google.gson.Gson;
import com.belrazo.binder.ui.vo.BinderFileVO;
import com.belrazo.binder.ui.vo.BinderFolderVO;
import com.belrazo.binder.ui.vo.EntityVO;
import com.belrazo.util.Log;

import app.media2.BinderUtil;
import app.media2.ChatPermissions;
import app.media2.DateTimeUtils;
import app.media2.DisplayNames;
import app.media2.MediaUtils;
import app.media2.ItemListUtils;
import app.media2.MepChannelUtil;
import app.media2.RelativeDateFormatter;
import app.media2.StatusMessages;
import app.media2.PostActivityUtil;
import util.UrlPreviewHelper;
import app.media2.UrlUtils;

import app.contact.ChatItem;
import app.contact.ContactInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicReference;

import app.model2.SignDocument;
import app.model2.BinderEntity;
import app.model2.BinderPage;
import app.model2.Board;
import app.model2.BoardCollaborator;
import app.model2.Entity;
import app.model2.Feed;
import app.model2.FeedEntry;
import app.model2.FeedTag;
import app.model2.FileItem;
import app.model2.FileResource;
import app.model2.Folder;
import app.model2.FolderItem;
import app.model2.KeyValue;
import app.model2.Note;
import app.model2.SignatureElement;
import app.model2.Todo;
import app.model2.Transaction;
import app.model2.User;
import app.model2.UserBinder;
import app.model2.UserRelation;

import app.interactor.SignatureInteractorImpl;
import app.interactor.BinderFeedsInteractor;
import app.interactor.BinderFileFolderInteractorImpl;
import app.interactor.BinderFlowInteractor;
import app.interactor.BinderInteractor;
import app.interactor.BoardCreator;
import app.interactor.BoardFlowApi;
import app.interactor.BoardInteractor;
import app.interactor.BoardMemberInteractor;
import app.interactor.ContentInteractor;
import interactor.FeedActionInteractor;
import app.interactor.FileImportInteractorImpl;
import app.interactor.Listener;
import app.interactor.PageInteractorImpl;
import app.interactor.ResultCallback;
import app.interactor.SessionInteractor;
import app.interactor.BoardService;
import app.interactor.TodoProfileInteractor;
import app.interactor.TransactionInteractor;
import app.interactor.TransactionListInteractor;
import app.interactor.UserRelationInteractorImpl;
import app.session.UserSession;

import parcel.ParcelUtils;

import app.binder2.MepCoreManager;
import app.binder2.ObjectListener;
import app.binder2.PinManager;
import app.binder2.RelationManager;

import org.greenrobot.eventbus.ThreadMode;

import app.binder.share.ItemsListener;
import app.binder.share.AccountInfo;

import app.chat3.ChatController;
import app.chat3.ChatImpl;

import app.core.InteractorFactory;
import app.core.UserModel;
import app.core.ValueCache;

import app.config.BooleanResourceCache;
import upload.PresenterProvider;
import app.livechat.MEPClientDelegate;
import app.workflow.ServiceLocator;
import target.LinkTarget;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import app.interactor.AppContext;
import app.interactor.MyProfileInteractorImpl;

import unread.UnreadCounter;

import app.board.LocalBoardManager;

import app.meet.MeetRoleChecker;
import meet.MeetDialogHelper;
import com.belrazo.binder.ui.common.ActionMenuButton;

import theme.ColorUtils;

/**
 * This is an implementation of {@link ChatPresenter}.
 */
public class ChatPresenterImpl extends BasePresenter<PendingInvitesView, UserBinder>
        implements ChatPresenter, ChatItemRenderer, BoardFlowApi.FlowChangeListener, AnnotationStore, SessionInteractor.SessionListener, BoardFlowApi.FlowMoveListener, ActionsInteractor.ActionsCallback, SessionInteractor.SessionMarker {
    private static final String TAG = "ChatPresenterImpl";

    /**
     * The binder entry passed to initialize. Its board id builds the Board model and is the key
     * for the ChatController lookup, the unread counter and the source check on forwarded
     * messages.
     */
    private UserBinder currentBinder;
    /**
     * Members plus teams from the last successful loadMembers. It starts empty, so
     * view.showCandidates gets an empty list until the first load succeeds.
     */
    private List<BoardCollaborator> members = new ArrayList<>();
    /**
     * Action entities from the last onTurnActionsLoaded; the daily timer task walks this list to
     * find items due today.
     */
    private List<ActionEntity> feedItems;

    /**
     * Feed-level interactor from createFeedService. release sets it to null, which is why the
     * feed-sending methods check it before doing anything.
     */
    private SessionInteractor feedService;
    /**
     * Board-level interactor from createBoardService; release sets it to null, and most board
     * operations here skip their work when it is null.
     */
    private BoardFlowApi boardService;
    /**
     * File/folder interactor from createFileOperator; attachView binds it to the board, and event
     * 124 copies files with it.
     */
    private BoardInteractor fileOperator;
    /**
     * Tracker for binder actions. initialize creates it only for non-delegated binders in groups
     * that don't hide action entries, so it can stay null.
     */
    private ActionsInteractor chatStateTracker;
    /**
     * To-do chosen for copying through setPendingTodo; event 115 copies it to the picked binder
     * and clears it on either result.
     */
    private Todo pendingTodo = null;
    /**
     * File whose public link requestFilePublicUrl exported; event 112 with email type 1 mails it
     * and clears it.
     */
    private FileItem pendingEmailFile = null;
    /**
     * Feed whose resource event 119 copies to the picked binder; it is cleared after the copy ends
     * or when no target is given.
     */
    private Feed pendingCopyFeed = null;
    /**
     * Resource that sharePublicFile uploaded; event 112 with email type 2 mails its public view
     * URL and clears it.
     */
    private FileResource pendingPublicFile = null;

    /**
     * Files from setPendingCopyFiles; event 124 copies them and clears the list on success, on
     * failure, or when the payload has no target.
     */
    private List<FileItem> pendingCopyFiles = null;
    /**
     * Callback that switchToNewBinder stores for channel rooms; onOnlineChanged runs
     * switchToNewBinder again with it and then clears it.
     */
    private ResultCallback<Void> pendingCallback;
    /**
     * Relation store from MepCoreManager's status; onOnlineChanged reads this binder's relation
     * from it and registers chatSessionListener there.
     */
    private RelationManager chatSessionManager;
    /**
     * This binder's relation as read in onOnlineChanged. For chat type 0, requestRelation sends
     * only when this is set and carries a user id, and release removes its listener.
     */
    private UserRelation chatSession;

    /**
     * Guard for syncBoardFromServer: a sync starts only while this is false, and it is set right
     * after the call is issued. resyncBoard and release clear it.
     */
    private boolean boardSyncing;
    /**
     * Board model created in initialize with only its object id; feedService.attachBoard fills it.
     * The read-only, role, live-chat and tag checks all read it.
     */
    private Board binderModel;
    /**
     * Host callbacks read from ValueCache in attachView. It may be null, so every use checks both
     * it and the action it needs.
     */
    private ChatController chatController;

    /**
     * Relation interactor used for invitations and sender lookups; release unsubscribes it and
     * sets it to null, after which resolveCurrentSender returns null.
     */
    private UserRelationInteractorImpl messageSender;
    /**
     * Value of has_board_owner_delegate from fetchOwnerCap; false until that answer arrives. It
     * widens who sees the pending-delegate count and the chat permissions.
     */
    private boolean hasBoardOwnerDelegate;
    /**
     * True while the API_BELRAZO_SOCIAL_SUSPENDED tag has value "1"; updateInputEnabled and
     * updateToolbar read it.
     */
    private boolean socialSuspended;
    /**
     * Forwards member-list sizes to view.setTitleRes. It is created in initialize and released in
     * release without a null check, so release needs initialize to have run.
     */
    private AccountInfo feedCountTracker;

    /**
     * Elements stored by getPageElements' callback and returned by that or a later call; release
     * sets it to null.
     */
    private AtomicReference<List<SignatureElement>> subscribedElements = new AtomicReference<>();
    /**
     * Sequence that reloadFeeds centres on, loading 30 feeds on each side of it; null means
     * reloadFeeds resolves a pending feed or loads the latest.
     */
    private Long baseFeedSequence = null;
    /**
     * Binder id of a feed to jump to that reloadFeeds must look up first. setBaseFeed sets either
     * this pair or baseFeedSequence, and clears the other.
     */
    private String pendingBinderId = null;
    /**
     * Sequence that goes with pendingBinderId; both are cleared once the lookup succeeds.
     */
    private Long pendingFeedSequence = null;
    /**
     * Tag map from fetchOwnerCap. While it is null, canCopyMoveToAnotherBinder and canAddFile do
     * not restrict anything on its account.
     */
    private Map<String, String> tags;
    /**
     * Daily timer that onTurnActionsLoaded reschedules; it is cancelled both there and in release.
     */
    private Timer dailyTimer;

    /**
     * Pin store for this board, created in initialize; setPinned reads it and release resets it.
     */
    private PinManager pinManager;

    /**
     * The loaded window of feeds in list order. Backward pages go in at the front and forward
     * pages at the back, and onFeedsAdded appends only while allFeedsLoaded is true.
     */
    private final LinkedList<Feed> feedList = new LinkedList<>();

    /**
     * True once the window reaches the newest end: reloadFeeds without a base sets it, and so does
     * an empty forward page. A reload around a base sets it to false.
     */
    private boolean allFeedsLoaded = false;

    /**
     * Three states: null before the first load result, then the up-to-date flag from
     * onOnlineChanged or onLoadStarted. isFeedRequestPending and isEditable branch on null.
     */
    private Boolean binderUpToDate = null;
    /**
     * Starts true. While false, refreshReadState does not mark the binder read but still clears
     * its unread counter.
     */
    private boolean chatVisible = true;
    /**
     * First-unread timestamp from the last updateFirstUnread, used to report only changes.
     */
    private long lastFirstUnreadTime = 0;

    /**
     * Due time per action-entity id from the last onTurnActionsLoaded, with 0 for other kinds. The
     * map is replaced whole under this object's lock, and the timer task takes the same lock to
     * copy its keys.
     */
    private HashMap<String, Long> feedTimestamps = new HashMap<>();

    /**
     * Set by event 219 when its data is Boolean.TRUE. For delegated binders, updateBinderReadState
     * marks the binder read only while this is set.
     */
    private boolean delegateFlagPending = false;

    /**
     * Value from the last setSelectionMode, also broadcast as Payload 162.
     */
    private boolean selectionMode = false;

    /** The feed and text the screen edits, as it last set them. */
    private Feed editingFeed;
    /**
     * Text that goes with editingFeed; setEditingTarget sets both and cancel clears both.
     */
    private String editingText;
    /**
     * Value from setAutoLoad; loadMoreFeeds passes its own autoLoad argument to the view instead.
     */
    private boolean autoLoad;
    /**
     * Last value passed to onComposingChanged.
     */
    private boolean composing;
    /**
     * Last value passed to setVoiceButtonPressed.
     */
    private boolean voiceButtonPressed;
    /** Set while a relation request or invitation is on its way (requestRelation, requestRelationByUrl). */
    private boolean sendingInvitation;

    /**
     * Handler() with no Looper binds to the Looper of the thread that builds this presenter, so
     * the daily timer's messages reach the view on that thread rather than the timer thread.
     */
    private Handler feedRefreshHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (view != null) {
                // The timer task in onTurnActionsLoaded is the only sender here, and it always
                // puts an ArrayList of entity ids in obj; true asks the view to refresh those
                // items.
                view.showEmailGroup((List<String>) msg.obj, true);
            }
        }
    };

    /**
     * Re-checks the input bar and the toolbar whenever this binder's relation changes or is
     * deleted. onOnlineChanged registers it and release removes it.
     */
    private final RelationManager.RelationListener chatSessionListener = new RelationManager.RelationListener() {
        @Override
        public void onRelationUpdated(UserRelation userRelation) {
            updateInputEnabled();
            updateToolbar();
        }

        @Override
        public void onRelationDeleted(UserRelation userRelation) {
            updateInputEnabled();
            updateToolbar();
        }
    };

    /**
     * Registered in initialize on every user-binder change. Only the entry whose board id matches
     * renames the chat, and a delegated entry does not rename it.
     */
    private ObjectListener<UserBinder> binderListener = new ObjectListener<UserBinder>() {
        @Override
        public void onCreated(Collection<UserBinder> userBinders) {
            // Nothing can match until a binder is set.
            if (currentBinder == null) {
                return;
            }
            for (UserBinder binder : userBinders) {
                // Entries are matched by board id, and the first match ends the loop whether or
                // not it renames.
                if (binder.getBoardId().equals(currentBinder.getBoardId())) {
                    if (!binder.isDelegated()) {
                        view.onBinderNameChanged(binder.getDisplayName());
                    }
                    break;
                }
            }
        }

        @Override
        public void onDeleted(Collection<UserBinder> userBinders) {

        }

        // Same renaming rule as onCreated, for updated entries.
        @Override
        public void onUpdated(Collection<UserBinder> userBinders) {
            if (currentBinder == null) {
                return;
            }
            for (UserBinder binder : userBinders) {
                if (binder.getBoardId().equals(currentBinder.getBoardId())) {
                    if (!binder.isDelegated()) {
                        view.onBinderNameChanged(binder.getDisplayName());
                    }
                    break;
                }
            }
        }

        @Override
        public void onLoaded(Collection<UserBinder> userBinders) {

        }
    };

    /**
     * Handles event 126: moves one file picked in the file module (action_module 2) into the
     * target binder and folder. It returns without doing anything when extras are missing, the
     * module differs, or the entity is not a BinderFileVO.
     */
    private void moveFilesToBinder(Payload payload) {
        Bundle data = payload.getExtras();
        if (data == null) {
            return;
        }
        int module = data.getInt("action_module");
        if (module != 2) {
            return;
        }
        Object object = ParcelUtils.unwrap(data.getParcelable("entity"));
        if (!(object instanceof BinderFileVO)) {
            return;
        }

        // Only the item and object ids are copied from the value object into a new FileItem.
        FileItem file = new FileItem();
        EntityVO fVo = (BinderFileVO) object;
        file.setItemId(fVo.getItemId());
        file.setObjectId(fVo.getObjectId());
        final List<FileItem> files = new ArrayList<>();
        files.add(file);
        // The folder is optional; with no BinderFolderVO, removeMembers gets a null folder.
        BinderFolderVO fold = (BinderFolderVO) ParcelUtils.unwrap(payload.getExtras().getParcelable("BinderFolderVO"));
        final FolderItem folderOperate = fold != null ? fold.toBinderFolder() : null;
        // The payload's data is taken to be the target UserBinder.
        final UserBinder target = (UserBinder) payload.getData();

        // A new interactor for each move, bound to the current board. Both callbacks clear its
        // cache once the move ends.
        final BoardInteractor operator = new BinderFileFolderInteractorImpl();
        operator.subscribeEvents(boardService.getBoardInfo(), null, null);
        // The moved files' names are made unique against the names in arg_file_list.
        List<String> pages = MediaUtils.getUniqueNames(files, data.getStringArrayList("arg_file_list"));
        // removeMembers carries out the move; on success the view opens the target binder, and on
        // failure it shows the move error.
        operator.removeMembers(files, target, folderOperate, pages, new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                if (view != null) {
                    view.showBinder(target);
                }
                operator.clearCache();
            }

            @Override
            public void onError2(int errorCode, String message) {
                if (view != null) {
                    view.onFilesMoveFailed();
                }
                operator.clearCache();
                Log.e(TAG, "Error when moveFiles: errorCode = {}, message = {}",
                        errorCode, message);
            }
        });
    }

    /**
     * Subscribes to pending invite feeds, and each delivery refreshes the pending-delegate count
     * through updateUnreadCount. It does nothing after release, when feedService is null.
     */
    private void subscribePendingInvites() {
        if (feedService != null) {
            feedService.subscribePendingInvites(new ResultCallback<Collection<Feed>>() {
                @Override
                public void onSuccess(Collection<Feed> feeds) {
                    Log.i(TAG, "subscribePendingInvites(), completed");
                    updateUnreadCount();
                }

                @Override
                public void onError2(int errorCode, String message) {
                    Log.e(TAG, "subscribePendingInvites(), errorCode={}, message={}",
                            errorCode, message);
                }
            });
        }
    }

    /**
     * True for the same instance or when BinderUtil.isSameBinder matches; a null binder never
     * matches. The copy events use it to tell the view whether the copy landed in this chat.
     */
    private boolean isSameBinder(UserBinder another) {
        return another != null && (another == currentBinder || BinderUtil.isSameBinder(currentBinder, another));
    }

    /**
     * Check the binder is read-only or not
     */
    private boolean isBoardReadOnly() {
        // Read-only status comes from the loaded board model, not from the binder entry.
        return BinderUtil.isReadOnly(binderModel);
    }

    @Override
    public boolean isReadOnly() {
        return isBoardReadOnly();
    }

    /** The selection mode last set through setSelectionMode. */
    @Override
    public boolean isSelectable() {
        return selectionMode;
    }

    /**
     * Only live chats whose add-on type is not an office service look at the app-wide office
     * status, and they count as closed exactly when that status equals 60. Any other board returns
     * false.
     */
    static boolean isOfficeClosed(Board binderModel) {
        if (binderModel != null && binderModel.isLiveChat()) {
            int addOnService = (int) binderModel.getAddOnType();
            boolean hasOfficeAccount = MEPClient.isOfficeService(addOnService);
            if (!hasOfficeAccount) {
                // The cast unboxes the status, so the office-status value must hold an Integer.
                int officeStatus = (Integer) AppContext.getInstance().getOfficeStatus().getValue();
                Log.d(TAG, "isOfficeClosed: office status={}", officeStatus);
                return officeStatus == 60;
            }
        }
        return false;
    }

    /**
     * For an editable board where the user is not the inviter, any user with a pending action
     * gives true. Failing that, the first team with a pending action decides by its active flag.
     * Otherwise the result is true when the board is editable and the role is 20 or 10.
     */
    private boolean hasPendingActions() {
        if (BinderUtil.isBoardEditable(binderModel) && !isInviter()) {
            for (BoardCollaborator member : binderModel.getUsers()) {
                if (member.hasPendingAction()) {
                    return true;
                }
            }

            for (User team : binderModel.getTeams()) {
                if (team.hasPendingAction()) {
                    return team.isActive();
                }
            }
        }
        // This fallback does not depend on pending actions: an editable board with role 10, for
        // example, returns true even when no one has one.
        return BinderUtil.isBoardEditable(binderModel) &&
                (BinderUtil.getRole(binderModel) == 20 ||
                        BinderUtil.getRole(binderModel) == 10);
    }

    /**
     * Span click for added members (type 500): it only flags the item as expanded, so the full
     * name list appears when buildItemText runs again for it. It then calls view.finishLoading.
     */
    private void onMoreMembersClicked(ChatItem chatItem, View widget, MoreNamesSpan span) {
        chatItem.setExpanded(true);
        if (view != null) {
            view.finishLoading();
        }
    }

    /**
     * Same as onMoreMembersClicked, for the name list of type 502 feeds.
     */
    private void onMoreTeamMembersClicked(ChatItem chatItem, View widget, MoreNamesSpan span) {
        chatItem.setExpanded(true);
        if (view != null) {
            view.finishLoading();
        }
    }

    /**
     * Same as onMoreMembersClicked, for the name list of type 505 feeds.
     */
    private void onMoreUsersClicked(ChatItem chatItem, View widget, MoreNamesSpan span) {
        chatItem.setExpanded(true);
        if (view != null) {
            view.finishLoading();
        }
    }

    /**
     * Replaces the whole window with one page. reloadFeeds calls it with 30 after and 30 before a
     * base sequence, or with (null, 30, null) for the latest feeds.
     */
    private void loadFeedsBy(final Long baseFeedSequence, final Integer after, final Integer before) {
        Log.i(TAG, "loadFeedsBy, mBaseFeedSequence = {}", baseFeedSequence);
        feedService.getFeedsByPagination(baseFeedSequence, after, before, new ResultCallback<Collection<Feed>>() {
            @Override
            public void onSuccess(Collection<Feed> feeds) {
                // A null result or a detached view leaves the current window as it is.
                if (feeds == null) {
                    return;
                }
                Log.i(TAG, "loadFeedsBy, baseFeedSequence={}, count={}", baseFeedSequence, feeds.size());

                if (view == null) {
                    return;
                }

                feedList.clear();
                feedList.addAll(feeds);
                // The view gets a copy, so later changes to feedList do not change the view's
                // list.
                view.setListItems(new ArrayList<Feed>(feedList));
            }

            @Override
            public void onError2(int errorCode, String message) {
                Log.d(TAG, "loadFeedsBy, baseFeedSequence={}, error={}, message={}", baseFeedSequence, errorCode, message);
            }
        });
    }

    /**
     * Marks the binder read with fullCount and a null timestamp. A delegated binder is marked only
     * while delegateFlagPending is set, and without a binder nothing happens.
     */
    private void updateBinderReadState(boolean fullCount) {
        if (currentBinder != null) {
            if (currentBinder.isDelegated()) {
                if (delegateFlagPending) {
                    currentBinder.markAsReadWithTimestamp(fullCount, null);
                }
            } else {
                currentBinder.markAsReadWithTimestamp(fullCount, null);
            }
        }
    }

    /**
     * Only live chats that are not channel rooms and have add-on type 40, 0 or 50 are handled. The
     * first feed in the batch that someone else created and whose type is not 104, 250, 1550, 500
     * or 505 sets room status 10, once per batch.
     */
    private void sendUpdateIfNeeded(List<Feed> feeds) {
        if (binderModel == null || BinderUtil.isChannelRoom(binderModel) || !binderModel.isLiveChat()) {
            return;
        }
        if (binderModel.getAddOnType() == 40L
                || binderModel.getAddOnType() == 0L
                || binderModel.getAddOnType() == 50L) {
            if (feeds != null && !feeds.isEmpty()) {
                for (Feed feed : feeds) {
                    // Example: in a batch of [my comment, another user's comment], the second feed
                    // sets status 10; a batch made only of type 500 feeds sets nothing.
                    if (!feed.isCreatedByMe() && feed.getType() != 104 && feed.getType() != 250 && feed.getType() != 1550 && feed.getType() != 500 && feed.getType() != 505) {
                        updateRoomStatus(10L);
                        return;
                    }
                }
            }
        }
    }

    /**
     * Inbox boards only. The per-user tag MXInboxTipShownFlag_<userId> decides, and value "0"
     * shows the tip; setShowInboxTip writes "0" when showTip is true. Without the tag, the default
     * below applies.
     */
    private void handleInboxTipTags(List<KeyValue> feedTags) {
        if (!binderModel.isInbox()) {
            return;
        }

        if (feedTags == null) {
            return;
        }

        for (KeyValue tag : feedTags) {
            if (tag.getKey().equals("MXInboxTipShownFlag_" + MyProfileInteractorImpl.getInstance().getCurrentUser().getUserId())) {
                if (view != null) {
                    view.setRefreshing("0".equals(tag.getValue()));
                }
                return;
            }
        }

        // not found the dedicated tag
        boolean shown = true;
        // Only internal users are limited by chat permissions, and they see the tip when they can
        // start or manage chats. Everyone else keeps shown = true.
        if (MyProfileInteractorImpl.getInstance().getCurrentUser().isInternalUser()) {
            ChatPermissions per = new ChatPermissions(binderModel, hasBoardOwnerDelegate());
            shown = per.canStartChat() || per.canManageChat();
        }
        if (view != null) {
            view.setRefreshing(shown);
        }
    }

    /**
     * Only the first API_BELRAZO_SOCIAL_SUSPENDED tag counts: value "1" suspends and any other
     * value lifts the suspension. Without the tag the flag keeps its last value and nothing is
     * refreshed.
     */
    private void handleSocialSuspendedTag(List<KeyValue> feedTags) {
        if (feedTags != null) {
            for (KeyValue tag : feedTags) {
                if (tag.getKey().equals("API_BELRAZO_SOCIAL_SUSPENDED")) {
                    socialSuspended = "1".equals(tag.getValue());
                    if (view != null) {
                        view.setSocialSuspended(socialSuspended);
                    }
                    updateInputEnabled();
                    updateToolbar();
                    break;
                }
            }
        }
    }

    /**
     * The board's routing channel must be known (otherwise false) and must have sharing enabled.
     * The board must also have add-on type 40 or 60 or be a channel room.
     */
    static boolean canShareBoard(Board binderDetail) {
        BinderEntity gr = MepChannelUtil.findById(binderDetail.getRoutingChannel());
        if (gr == null) return false;
        boolean groupEnabled = gr.isShareEnabled();
        final long origType = binderDetail.getAddOnType();
        return groupEnabled && (origType == 40L || origType == 60L || BinderUtil.isChannelRoom(binderDetail));
    }

    /**
     * Called after members are removed: when the current user is no longer among the board's
     * users, it asks the host to clear the chat. It does nothing after release.
     */
    private void maybeClearChatAction() {
        if (boardService == null) {
            return;
        }

        for (BoardCollaborator user : boardService.getBoardInfo().getUsers()) {
            if (user.isMyself2()) {
                return;
            }
        }

        clearChatAction();
    }

    /**
     * Channel-room sync: it syncs the local board, then queries the user binder with the sync
     * response, posts a FEED_CREATED ActionRequest on EventBus and passes the binder to callback.
     * Sync errors also reach view.setItemCount; query errors reach only callback.
     */
    private void syncBoardFromServer(final ResultCallback<UserBinder> callback) {
        if (!boardSyncing) {
            LocalBoardManager.syncBoard(binderModel.getObjectId(), new ResultCallback<String>() {
                @Override
                public void onSuccess(final String response) {
                    Log.i(TAG, "syncLocalBoard: response={}", response);

                    // The sync's response string is passed directly to queryUserBinders.
                    InteractorFactory.getInstance().createBinderInteractor().queryUserBinders(response, new ResultCallback<UserBinder>() {
                        @Override
                        public void onSuccess(UserBinder binder) {
                            Log.i(TAG, "queryBinder: success");
                            ActionRequest request = new ActionRequest(ActionRequest.ActionKind.FEED_CREATED, binderModel.getObjectId(), binder);
                            EventBus.getDefault().post(request);
                            if (callback != null) {
                                callback.onSuccess(binder);
                            }
                        }

                        @Override
                        public void onError2(int errorCode, String message) {
                            Log.e(TAG, "queryBinder: errorCode={}, message={}", errorCode, message);
                            if (callback != null) {
                                callback.onError2(errorCode, message);
                            }
                        }
                    });
                }

                @Override
                public void onError2(int errorCode, String message) {
                    Log.e(TAG, "syncLocalBoard: errorCode={}, message={}", errorCode, message);
                    if (view != null) {
                        view.setItemCount(errorCode);
                    }
                    if (callback != null) {
                        callback.onError2(errorCode, message);
                    }
                }
            });
            // Set only after the sync is issued, and nothing here clears it when the sync ends.
            // Later calls do nothing until resyncBoard or release clears it.
            this.boardSyncing = true;
        }
    }

    private void refreshBoardView() {
        if (view != null) {
            // false is the second argument; updateRoomStatus passes true for the same view call
            // after a failed status update.
            view.updateChat(binderModel, false);
        }
    }

    /**
     * Tells the view the first-unread time only when it changed and is not 0. The stored value is
     * updated even to 0, so 500 → 0 → 500 reports 500 a second time, while 500 → 500 reports
     * nothing.
     */
    private void updateFirstUnread(BoardCollaborator member) {
        if (member != null) {
            long firstunreadTime = member.getFirstUnreadTimestamp();
            if (firstunreadTime != lastFirstUnreadTime && firstunreadTime != 0) {
                if (view != null) {
                    view.setDeadline(firstunreadTime);
                }
            }
            lastFirstUnreadTime = firstunreadTime;
        }
    }

    /**
     * Shows the pending-delegate feed count only to board admins who are org admins, to owners
     * with owner delegate, or in admin view; every other user sees 0. Without a board or a view
     * nothing happens.
     */
    private void updateUnreadCount() {
        if (binderModel != null) {
            BoardCollaborator usrRel = binderModel.getSelfBoardUser();
            if (view != null) {
                if (usrRel != null
                        && ((usrRel.isAdminUser() && MyProfileInteractorImpl.getInstance().getCurrentUser().isOrgAdmin()) || (usrRel.isOwner() && hasBoardOwnerDelegate()) || binderModel.isAdminView())) {
                    view.setSortOrder(binderModel.getPendingDelegateFeedCount());
                    return;
                }
                view.setSortOrder(0);
            }
        }
    }

    /**
     * Only for boards with an input bar. The expression groups as !channelRoom && (role 10 || role
     * 20 || (socialSuspended && !ignoresSuspension)), so a role-30 member is enabled only while
     * suspended on a board that does not ignore suspension.
     */
    private void updateInputEnabled() {
        if (view != null) {
            if (binderModel != null && binderModel.hasInputBar()) {
                int role = BinderUtil.getRole(binderModel);
                boolean inputFlag = !BinderUtil.isChannelRoom(binderModel) && (role == 10 || role == 20 || socialSuspended && !binderModel.ignoresSuspension());
                view.updateInputState(inputFlag);
            }
        }
    }

    /**
     * Unlike markRead, the binder is marked read only while the chat is visible; the unread
     * counter is cleared either way.
     */
    private void refreshReadState(boolean fullCount) {
        if (chatVisible) {
            updateBinderReadState(fullCount);
        }
        if (currentBinder != null) {
            UnreadCounter.getInstance().clear(currentBinder.getBoardId());
        }
    }

    /**
     * Runs the host's clear action with null, but only while a view is attached and the action
     * exists.
     */
    private void clearChatAction() {
        if (view != null) {
            if (chatController != null && chatController.getClearAction() != null) {
                chatController.getClearAction().onValue(null);
            }
        }
    }

    /**
     * Collects the folder's referenced files, taking files that pages reference through the page;
     * other entity kinds are skipped. An interactor made for this call, bound to the board,
     * deletes them. A null folder or one without references does nothing.
     */
    private void deleteFeedFiles(Folder folder) {
        if (folder != null && !folder.getReferenceFiles().isEmpty()) {
            final List<Entity> entities = folder.getReferenceFiles();
            final List<FileItem> files = new ArrayList<>();
            for (Entity obj : entities) {
                if (obj instanceof FileItem) {
                    files.add((FileItem) obj);
                } else if (obj instanceof BinderPage) {
                    FileItem fi = ((BinderPage) obj).getFile();
                    if (fi != null) {
                        files.add(fi);
                    }
                }
            }

            final BoardInteractor operator = new BinderFileFolderInteractorImpl();
            // Reads boardService without a null check, so this must run before release.
            operator.subscribeEvents(boardService.getBoardInfo(), null, null);
            operator.deleteBinders(files, new ResultCallback<Void>() {
                @Override
                public void onSuccess(Void aVoid) {
                    operator.clearCache();
                }

                @Override
                public void onError2(int errorCode, String message) {
                    Log.e(TAG, "deleteFiles(), errorCode={}, message={}", errorCode, message);
                    operator.clearCache();
                }
            });
        }
    }

    /**
     * Chat type 0 takes the board relation from the status store, and other chat types take the
     * primary relation for the board. Both need messageSender, so the result is null after
     * release.
     */
    private User resolveCurrentSender() {
        if (messageSender != null && currentBinder != null) {
            if (currentBinder.getChatType() == 0) {
                return MepCoreManager.getInstance().getStatus().getBoardRelation(currentBinder);
            }
            return RelationManager.findPrimaryRelationForBoard(currentBinder);
        }
        return null;
    }

    /**
     * Looks up the feed by key and passes it, possibly null, to view.removeInvite.
     */
    @Override
    public void showFeed(String key) {
        if (feedService != null) {
            Feed feed = feedService.findFeed(key);
            if (view != null) {
                view.removeInvite(feed);
            }
        }
    }

    /**
     * Binder reported up to date: the flag is set, the view is readied and its title refreshed,
     * and then the binder is marked read without full count, even when no view is attached.
     */
    @Override
    public void onLoadStarted() {
        Log.d(TAG, "onBinderUpToDate");
        binderUpToDate = Boolean.TRUE;
        if (view != null) {
            view.onUpToDate();
            view.clearSelection();
            view.onBinderReady();
            onRefreshed();
        }
        markRead(false);
    }

    /**
     * When the window already reaches the newest end, only the empty state is hidden; otherwise
     * the window is loaded again through reloadFeeds.
     */
    @Override
    public void loadLatestFeeds() {
        if (allFeedsLoaded) {
            if (view != null) {
                view.hideEmptyState();
            }
        } else {
            reloadFeeds();
        }
    }

    @Override
    public void initialize(UserBinder binder) {
        this.currentBinder = binder;
        this.feedService = createFeedService();
        this.binderModel = new Board();
        // Only the object id is set here; attachBoard fills in the rest of the model.
        binderModel.setObjectId(currentBinder.getBoardId());
        this.feedService.attachBoard(binderModel, this);
        feedService.setInterceptor(MEPClientDelegate.getCustomContentHandler());
        MEPClientDelegate.getChatCallbackListener();
        feedService.setAttachmentProcessor(null);

        boardService = createBoardService();
        fileOperator = createFileOperator();
        fileOperator.setListener(MEPClientDelegate.getCustomContentHandler());

        chatSessionManager = MepCoreManager.getInstance().getStatus();
        messageSender = new UserRelationInteractorImpl();
        messageSender.sendRequest(ServiceLocator.getSdkClient(), null);

        pinManager = new PinManager(ServiceLocator.getSdkClient(), binderModel.getObjectId());
        // Actions load only for non-delegated binders in groups that don't hide action entries;
        // otherwise onTurnActionsLoaded is never called by a tracker made here.
        if (!currentBinder.isDelegated() && !MepCoreManager.getInstance().getSessionManager().getCurrentGroup().isActionEntriesHidden()) {
            chatStateTracker = new BinderActionsInteractor(false);
            chatStateTracker.loadBinderActions(binderModel, this);
        }
        // Each member-list delivery sets the title from the list's size.
        feedCountTracker = new AccountInfo(boardService, new ItemsListener() {
            @Override
            public void onItemsAdded(List<? extends BoardCollaborator> data) {
                if (view != null) {
                    view.setTitleRes(data.size());
                }
            }
        });

        MepCoreManager.getInstance().getMessageManager().addRelationListener(binderListener);
    }

    /**
     * Editable binders only: reactivates the social connection using the given url.
     * sendingInvitation stays true until either callback arrives, and a failure shows the error
     * together with the url.
     */
    @Override
    public void requestRelationByUrl(View imageView, String url) {
        if (messageSender != null && BinderUtil.isBinderEditable(currentBinder)) {
            sendingInvitation = true;
            messageSender.reactivateSocialConnection(currentBinder.getBoardId(), currentBinder.getChatType(), url, new ResultCallback<Void>() {
                @Override
                public void onSuccess(Void aVoid) {
                    sendingInvitation = false;
                    if (view != null) {
                        view.updateBinderState(currentBinder, true);
                    }
                }

                @Override
                public void onError2(int errorCode, String message) {
                    sendingInvitation = false;
                    if (view != null) {
                        view.updateBinderState(currentBinder, false);
                        view.showResult(errorCode, false, url);
                    }
                }
            });
        }
    }

    /**
     * Three cases, checked in order. With a base sequence, 30 feeds on each side are loaded and
     * the window is marked incomplete. With a pending binder id and sequence, the feed is looked
     * up first and reloadFeeds runs again. Otherwise the latest 30 feeds are loaded and the window
     * is marked complete.
     */
    @Override
    public void reloadFeeds() {
        Log.i(TAG, "reloadFeeds, mBaseFeedSequence = {}", this.baseFeedSequence);
        if (baseFeedSequence != null) {
            allFeedsLoaded = false;
            loadFeedsBy(baseFeedSequence, 30, 30);
        } else if (pendingFeedSequence != null && pendingBinderId != null) {
            if (boardService != null) {
                boardService.fetchEntityBySequence(pendingBinderId, pendingFeedSequence, new ResultCallback<Entity>() {
                    @Override
                    public void onSuccess(final Entity entity) {
                        if (entity == null) {
                            return;
                        }
                        Feed feed = null;
                        // A to-do resolves to its feed. Any other entity kind leaves the base
                        // unset, so the recursive call loads the latest feeds.
                        if (entity instanceof Feed) {
                            feed = (Feed) entity;
                        } else if (entity instanceof Todo) {
                            feed = ((Todo) entity).getFeed();
                        }
                        if (feed != null) {
                            baseFeedSequence = feed.getFeedSequence();
                        }
                        if (view != null) {
                            view.highlightFeed(feed);
                        }
                        // Cleared before the recursive call, so that call cannot land in this
                        // branch again.
                        pendingBinderId = null;
                        pendingFeedSequence = null;
                        reloadFeeds();
                    }

                    @Override
                    public void onError2(final int errorCode, final String message) {
                        Log.e(TAG, "fetchEntityBySequence errorCode={}  ,message= {}", errorCode, message);
                    }
                });
            }
        } else {
            allFeedsLoaded = true;
            loadFeedsBy(null, 30, null);
        }
    }

    @Override
    public void onMoved(List<KeyValue> feedTags) {
        handleSocialSuspendedTag(feedTags);
        handleInboxTipTags(feedTags);
    }

    @Override
    public void onSessionEnded() {
        Log.d(TAG, "onSessionEnded()");
        if (isAllFeedsLoaded()) {
            reloadFeeds();
        }
    }

    /**
     * Works on the feed's flow entry through updateFeedEntry; a feed without a flow entry is
     * ignored.
     */
    @Override
    public void deletePureTodo(Feed feed) {
        FeedEntry feedRef = feed.getFlow();
        if (feedRef == null) {
            return;
        }

        if (boardService != null) {
            boardService.updateFeedEntry(feedRef, new ResultCallback<Void>() {
                @Override
                public void onSuccess(Void aVoid) {

                }

                @Override
                public void onError2(int errorCode, String message) {
                    Log.e(TAG, "deletePureTodo errorCode = {}, message = {}", errorCode, message);
                }
            });
        }
    }

    @Override
    public void onRefreshed() {
        if (boardService != null) {
            String title = boardService.getTitle();
            if (view != null) {
                view.showTitle(title);
            }
        }
    }

    @Override
    public void sendComment(Note comment) {
        if (feedService != null) {
            feedService.sendComment(comment, new ResultCallback<Void>() {
                @Override
                public void onSuccess(Void aVoid) {
                    if (view != null) {
                        view.dismissDialog();
                    }
                }

                @Override
                public void onError2(int errorCode, String message) {
                    if (view != null) {
                        view.showRequest(comment);
                    }
                }
            });
        }
    }

    @Override
    public void resyncBoard() {
        if (binderModel != null && BinderUtil.isChannelRoom(binderModel)) {
            boardSyncing = false;
            syncBoardFromServer(null);
        }
    }

    @Override
    public void onMoveStarted(List<KeyValue> feedTags) {
        handleSocialSuspendedTag(feedTags);
        handleInboxTipTags(feedTags);
    }

    @Override
    public void onFeedsAdded(List<Feed> feeds) {
        Integer size = feeds.size();
        Log.i(TAG, "onFeedsAdded() feeds.size() {}", size);
        if (binderModel != null && BinderUtil.isChannelRoom(binderModel)) {
            syncBoardFromServer(null);
        } else if (binderUpToDate) {
            sendUpdateIfNeeded(feeds);
        }

        if (view != null) {
            // While the window is away from the newest end and no pending invites show, the view
            // gets setButtonsEnabled(true, count) for the new feeds.
            if (!allFeedsLoaded && !view.hasPendingInvites()) {
                view.setButtonsEnabled(true, feeds.size());
            }
            view.notifyItemsChanged(feeds, allFeedsLoaded);
            if (allFeedsLoaded) {
                feedList.addAll(feeds);
            }
            updateUnreadCount();
        }

        // Marks read only when auto mark-read is on and at least one new feed is unread; fullCount
        // is true while the binder still has a first-unread time.
        if (AppContext.getInstance().isAutoMarkRead() && !feeds.isEmpty()) {
            boolean unreadFeed = false;
            for (Feed feed : feeds) {
                if (feed.isUnread()) {
                    unreadFeed = true;
                    break;
                }
            }
            if (unreadFeed) {
                refreshReadState(currentBinder.getFirstUnreadFeedTimestamp() > 0);
            }
        }

        // Every batch is also broadcast on EventBus as Payload code 218.
        EventBus.getDefault().post(new Payload(feeds, 218));
    }

    @Override
    public void loadMore(boolean backward) {
        if (!backward && allFeedsLoaded) {
            return;
        }
        loadMoreFeeds(backward, null, false);
    }

    @Override
    public void deleteTodoComment(final Feed feed) {
        if (feed == null) {
            return;
        }
        Todo todo = feed.getTodo();
        if (todo == null || todo.isDeleted()) {
            return;
        }
        final BoardService todoCommentOperator = new TodoProfileInteractor();
        todoCommentOperator.openBoard(todo, null);
        todoCommentOperator.addEntry(feed.getTodoComment(), new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                Log.i(TAG, "Todo deleteComment(), completed.");
                if (todoCommentOperator != null) {
                    todoCommentOperator.release();
                }
            }

            @Override
            public void onError2(int errorCode, String message) {
                Log.e(TAG, "Todo deleteComment(), errorCode={}, message={}", errorCode, message);
                if (todoCommentOperator != null) {
                    todoCommentOperator.release();
                }
            }
        });
    }

    @Override
    public void sendTextMessage(String content, String richContent, long duration, String order, List<String> attachments, String urlPreview) {
        if (feedService != null) {
            String filteredContent = content;
            String filteredRichContent = null;
            Map<String, String> filterList = TextReplacements.getReplacements();
            Iterator iterator = filterList.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry pair = (Map.Entry) iterator.next();
                // Keys are regular expressions and values are replacement strings here, so "$" and
                // "\\" in either have special meaning.
                filteredContent = filteredContent.replaceAll(pair.getKey().toString(), pair.getValue().toString());
            }
            if (!filteredContent.equals(content)) {
                filteredRichContent = content;
            }
            feedService.sendComment(filteredContent, filteredRichContent, attachments, urlPreview, new ResultCallback<Feed>() {
                @Override
                public void onSuccess(Feed feed) {
                    // After the send, a preview JSON with neither a title nor an image is
                    // completed: its URL is fetched, and the parsed preview is written back to the
                    // sent feed. Parse and fetch errors are only logged.
                    if (!TextUtils.isEmpty(urlPreview)) {
                        try {
                            UrlPreviewHelper.UrlPreview readFromGson = new Gson().fromJson(urlPreview, UrlPreviewHelper.UrlPreview.class);
                            if (readFromGson != null && TextUtils.isEmpty(readFromGson.getTitle()) && TextUtils.isEmpty(readFromGson.getImageUrl())) {
                                UrlPreviewHelper.fetchPreview(readFromGson.getUrl(), new UrlPreviewHelper.PreviewListener() {
                                    @Override
                                    public void onParseError() {
                                        Log.e(TAG, "onParseError");
                                    }

                                    @Override
                                    public void onParsed(UrlPreviewHelper.UrlPreview urlPreviewEntity) {
                                        try {
                                            feedService.updateUrlPreview(feed, new Gson().toJson(urlPreviewEntity), null, null);
                                        } catch (Exception e) {
                                            Log.e(TAG, "parse url preview error");
                                        }
                                    }
                                });
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void onError2(int errorCode, String message) {
                    Log.e(TAG, "sendTextMessage errorCode = {}, message = {}", errorCode, message);
                }
            });
            // The view gets the attachments and the last loaded members as soon as the send
            // starts, not when it finishes.
            if (view != null) {
                view.showCandidates(attachments, members);
            }
        }
    }

    @Override
    public void onCollaboratorUpdated(BoardCollaborator user, long timeInMillis) {
        Log.d(TAG, "ChatPresenter onBinderMemberTyping");
        if (view != null) {
            view.updateMember(user, timeInMillis);
        }
    }

    @Override
    public void refreshInputState() {
        if (view != null) {
            updateInputEnabled();
            updateToolbar();
        }
    }

    @Override
    public void setBookmark(final FeedEntry feedRef, final boolean pined) {
        if (feedRef == null) {
            return;
        }
        final BoardMemberInteractor pageOperator = new BinderFlowInteractor();
        pageOperator.observeMembers(feedRef, null, null);
        pageOperator.setAutoJoin(pined, new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                pageOperator.clear();
            }

            @Override
            public void onError2(int errorCode, String message) {
                Log.e(TAG, "setBookmark errorCode = {}, message = {}", errorCode, message);
                pageOperator.clear();
            }
        });
    }

    @Override
    public boolean isAllFeedsLoaded() {
        return this.allFeedsLoaded;
    }

    @Override
    public void onFlowChanged(BoardFlowApi.FlowHolder event) {
        if (view != null) {
            view.onResultSelected(event);
        }
    }

    @Override
    public boolean openRelation() {
        if (chatController == null || chatController.getRelationAction() == null) {
            return false;
        }

        User sender = resolveCurrentSender();
        if (sender == null) {
            return false;
        }

        return chatController.getRelationAction().open(new ChatImpl(currentBinder), sender);
    }

    @Override
    public void setShowInboxTip(boolean showTip) {
        Map<String, String> inboxTipMap = new HashMap<>();
        inboxTipMap.put("MXInboxTipShownFlag_" + MyProfileInteractorImpl.getInstance().getCurrentUser().getUserId(), showTip ? "0" : "1");
        if (boardService != null) {
            boardService.createUniqueTags(inboxTipMap, new ResultCallback<Void>() {
                @Override
                public void onSuccess(Void aVoid) {

                }

                @Override
                public void onError2(int errorCode, String message) {
                    Log.e(TAG, "createUniqueTags errorCode={}, message={}", errorCode, message);
                }
            });
        }
    }

    @Override
    public void onError(int errorCode, String message) {

    }

    /**
     * Package-private factory called from initialize, so a subclass in this package can supply
     * another file interactor; createBoardService and createFeedService work the same way.
     */
    BoardInteractor createFileOperator() {
        return new BinderFileFolderInteractorImpl();
    }

    @Override
    public void switchToNewBinder(ResultCallback<Void> callback) {
        if (binderModel != null && BinderUtil.isChannelRoom(binderModel)) {
            // Kept so that onOnlineChanged can run the switch again once the binder has loaded.
            pendingCallback = callback;
            syncBoardFromServer(new ResultCallback<UserBinder>() {
                @Override
                public void onSuccess(UserBinder binder) {
                    BoardFlowApi flowApi = new BoardCreator();
                    flowApi.addFlowChangeListener(null);
                    flowApi.loadMeetResult(binder.getBoardId(), null);
                    flowApi.switchToNewBinder(new ResultCallback<Void>() {
                        @Override
                        public void onSuccess(Void aVoid) {
                            flowApi.release();
                            if (callback != null) {
                                callback.onSuccess(aVoid);
                            }
                        }

                        @Override
                        public void onError2(int errorCode, String message) {
                            flowApi.release();
                            if (callback != null) {
                                callback.onError2(errorCode, message);
                            }
                        }
                    });
                }

                @Override
                public void onError2(int errorCode, String message) {
                    Log.e(TAG, "switchToNewBinder errorCode={}  ,message= {}", errorCode, message);
                    if (callback != null) {
                        callback.onError2(errorCode, message);
                    }
                }
            });
        } else if (boardService != null) {
            boardService.switchToNewBinder(callback);
        }
    }

    /**
     * An interactor made for this call sets the signature document's due date, and the result is
     * not reported (null callback).
     */
    public void setDueDate(SignDocument item, long dueDate) {
        SignatureInteractorImpl interactor = new SignatureInteractorImpl();
        interactor.init(item, null);
        interactor.setDueDate(dueDate, null);
    }

    /**
     * Saves the text from the description editor as the binder's description.
     */
    @Override
    public void onDescriptionChanged(String description) {
        if (boardService != null) {
            boardService.setDescription(description, null);
        }
    }

    BoardFlowApi createBoardService() {
        return new BoardCreator();
    }

    SessionInteractor createFeedService() {
        return new BinderFeedsInteractor();
    }

    @Override
    public void updateCommentOffline(Feed feed, String content, List<String> attachments, boolean force, String urlPreview) {
        if (feedService != null) {
            String filteredContent = content;
            String richContent = content;
            if (!TextUtils.isEmpty(content)) {
                Map<String, String> f = TextReplacements.getReplacements();
                for (Iterator iterator = f.entrySet().iterator(); iterator.hasNext(); ) {
                    Map.Entry pair = (Map.Entry) iterator.next();
                    filteredContent = filteredContent.replaceAll(pair.getKey().toString(), pair.getValue().toString());
                }
                if (filteredContent.equals(content)) {
                    richContent = "";
                }
            }
            feedService.updateTextMessage(feed, filteredContent, richContent, attachments, force, urlPreview, null, null, new ResultCallback<Void>() {
                @Override
                public void onSuccess(Void aVoid) {
                    // After the update, the same preview completion as in sendTextMessage runs for
                    // the edited feed.
                    if (!TextUtils.isEmpty(urlPreview)) {
                        try {
                            UrlPreviewHelper.UrlPreview readFromGson = new Gson().fromJson(urlPreview, UrlPreviewHelper.UrlPreview.class);
                            if (readFromGson != null && TextUtils.isEmpty(readFromGson.getTitle()) && TextUtils.isEmpty(readFromGson.getImageUrl())) {
                                UrlPreviewHelper.fetchPreview(readFromGson.getUrl(), new UrlPreviewHelper.PreviewListener() {
                                    @Override
                                    public void onParseError() {
                                        Log.e(TAG, "onParseError");
                                    }

                                    @Override
                                    public void onParsed(UrlPreviewHelper.UrlPreview urlPreviewEntity) {
                                        try {
                                            feedService.updateUrlPreview(feed, new Gson().toJson(urlPreviewEntity), null, null);
                                        } catch (Exception e) {
                                            Log.e(TAG, "parse url preview error");
                                        }
                                    }
                                });
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void onError2(int errorCode, String message) {
                    Log.e(TAG, "updateCommentOffline errorCode = {}, message = {}", errorCode, message);
                }
            });
        }
    }

    @Override
    public void updateToolbar() {
        if (view != null && binderModel != null) {
            boolean isInviter = isInviter();
            view.setPermissions(isInviter, isBoardReadOnly(), hasPendingActions() ||
                    socialSuspended ||
                    isOfficeClosed(binderModel) || BinderUtil.isRestricted(binderModel) || canShareBoard(binderModel), binderModel.isLiveChat());
            view.finishLoading();
        }
    }

    /**
     * For chat type 0, an existing relation is accepted only when relation creation is allowed and
     * the peer id is known; otherwise the options are shown, also while chatSession from
     * onBinderLoadSuccess is missing.
     */
    @Override
    public void requestRelation(View anchor) {
        if (messageSender != null && currentBinder != null) {
            if (currentBinder.getChatType() == 0) {
                if (!isRelationCreationDisabled() && chatSession != null && !TextUtils.isEmpty(chatSession.getUserId())) {
                    sendingInvitation = true;
                    // sendingInvitation stays true until a callback arrives; isSendingInvitation
                    // reports it to the screen.
                    messageSender.updateFlagById(MepCoreManager.getInstance().getStatus().getBoardRelation(currentBinder), true, new ResultCallback<String>() {
                        @Override
                        public void onSuccess(String result) {
                            sendingInvitation = false;
                            if (view != null) {
                                view.updateBinderState(currentBinder, true);
                            }
                        }

                        @Override
                        public void onError2(int errorCode, String message) {
                            sendingInvitation = false;
                            if (view != null) {
                                view.updateBinderState(currentBinder, false);
                                view.showResult(errorCode, true, null);
                            }
                        }
                    });
                } else {
                    if (view != null) {
                        view.showMenu(anchor);
                    }
                }
            } else {
                // Other chat types resend the invitation to the primary relation's id, email and
                // phone. Without a primary relation, the view shows the failed state at once.
                BoardCollaborator peer = RelationManager.findPrimaryRelationForBoard(currentBinder);
                if (peer == null) {
                    if (view != null) {
                        view.updateBinderState(currentBinder, false);
                    }
                    return;
                }
                sendingInvitation = true;
                messageSender.resendSocialInvitation(peer.getUserId(), peer.getEmail(), peer.getPhoneNumber(), currentBinder.getChatType(), new ResultCallback<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        sendingInvitation = false;
                        if (view != null) {
                            view.updateBinderState(currentBinder, true);
                        }
                    }

                    @Override
                    public void onError2(int errorCode, String message) {
                        sendingInvitation = false;
                        if (view != null) {
                            view.updateBinderState(currentBinder, false);
                            view.showResult(errorCode, true, null);
                        }
                    }
                });
            }
        }
    }

    @Override
    public boolean openLink(String from, String uniqueId, String name) {
        if (currentBinder != null && chatController != null && (chatController.getLinkAction() != null)) {
            chatController.getLinkAction().onEvent(null, new LinkTarget(from, name));
            return true;
        }
        return false;
    }

    @Override
    public void addTodo(String content, List<String> attachments) {
        createTodo(content, null, attachments);
    }

    @Override
    public void requestFeedLink(Feed feed) {
        showProgress();
        if (feedService != null) {
            feedService.createWebappToken(feed, new ResultCallback<String>() {
                @Override
                public void onSuccess(String longUrl) {
                    hideProgress();
                    if (view != null) {
                        view.showMessage(longUrl);
                    }
                }

                @Override
                public void onError2(int errorCode, String message) {
                    hideProgress();
                }
            });
        }
    }

    @Override
    public void attachView(PendingInvitesView view) {
        super.attachView(view);
        EventBus.getDefault().register(this);
        showProgress();
        // Looked up by board id and the key "ChatController"; when there is no entry the field
        // stays null and the host actions are skipped.
        chatController = (ChatController) ValueCache.getInstance().get(currentBinder.getBoardId(), "ChatController");
        boardService.addListeners(this, this);
        fileOperator.subscribeEvents(binderModel, null, null);
        boardService.getMeetInfo(currentBinder, null);
    }

    @Override
    public boolean handleError(int errorCode, String message) {
        ActionMenuButton.reset();
        return false;
    }

    @Override
    public String formatItemTitle(Feed feed) {
        String inviterName = null;
        if (binderModel.getInviter() != null) {
            inviterName = DisplayNames.contactDisplayName(binderModel.getInviter());
        }
        String time = DateUtils.formatDateTime(AppContext.getAppContext(), feed.getCreatedTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR);
        return AppContext.getFormattedString(R.string.invited_by_on, TextUtils.isEmpty(inviterName) ? "" : inviterName, time);
    }

    @Override
    public void loadMoreFeeds(boolean backward, Integer currentFeedCount, boolean autoLoad) {
        Log.d(TAG, "loadMoreFeeds, isBackward={}", backward);
        Feed refFeed = null;
        if (!feedList.isEmpty()) {
            if (backward) {
                refFeed = feedList.get(0);
            } else {
                refFeed = feedList.get(feedList.size() - 1);
            }
        }

        Integer beforeCount = null;
        Integer afterCount = null;

        if (currentFeedCount == null) {
            // Example: backward with count 45 gives after = 75; with count 10 it gives after = 30.
            currentFeedCount = 30;
        } else if (currentFeedCount < 30) {
            currentFeedCount = Integer.valueOf(30);
        } else {
            currentFeedCount = Integer.valueOf(currentFeedCount + 30);
        }

        if (backward) {
            afterCount = currentFeedCount;
        } else {
            beforeCount = 30;
        }

        Long baseSequence = refFeed == null ? null : Long.valueOf(refFeed.getFeedSequence());
        final boolean isLoadBackward = backward;
        feedService.getFeedsByPagination(baseSequence, afterCount, beforeCount, new ResultCallback<Collection<Feed>>() {
            @Override
            public void onSuccess(Collection<Feed> feeds) {
                if (feeds == null) {
                    return;
                }
                Log.d(TAG, "loadMoreFeeds, isBackward={}, count={}", isLoadBackward, feeds.size());
                int startPosition = 0;
                // A backward page is inserted at the front in the order received, so it keeps its
                // own order ahead of the old window; a forward page is appended.
                for (Feed feed : feeds) {
                    if (isLoadBackward) {
                        feedList.add(startPosition, feed);
                        startPosition++;
                    } else {
                        feedList.addLast(feed);
                    }
                }

                // An empty forward page means the newest end has been reached.
                if (!isLoadBackward && feeds.isEmpty()) {
                    allFeedsLoaded = true;
                }

                if (view != null) {
                    // The view gets only the new page, along with the direction and the caller's
                    // autoLoad flag.
                    view.showInviteList(new ArrayList<Feed>(feeds), isLoadBackward, autoLoad);
                }
            }

            @Override
            public void onError2(int errorCode, String message) {
                Log.d(TAG, "loadMoreFeeds, isBackward={}, error={}, message={}", isLoadBackward, errorCode, message);
            }
        });
    }

    @Override
    public void setRemindMe(Todo todo, long timeInMills) {
        Log.i(TAG, "setRemindMe: timeInMillis={}", timeInMills);
        final BoardService todoCommentOperator = new TodoProfileInteractor();
        todoCommentOperator.openBoard(todo, null);
        todoCommentOperator.markRead(timeInMills, true, new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                Log.i(TAG, "setRemindMe: success");
                if (todoCommentOperator != null) {
                    todoCommentOperator.release();
                }
            }

            @Override
            public void onError2(int errorCode, String message) {
                Log.e(TAG, "setRemindMe: errorCode={}, message={}", errorCode, message);
                if (todoCommentOperator != null) {
                    todoCommentOperator.release();
                }
            }
        });
    }

    @Override
    public void onRequestFailed(int errorCode, String message) {

    }

    /** Makes the voice feed of the recording at the path and has the view record into it. */
    @Override
    public void startRecording(String path) {
        if (feedService != null) {
            Feed feed = feedService.createVoiceMessageFeed(path);
            if (view != null) {
                view.showInviteItem(feed);
            }
        }
    }

    @Override
    public void performFeedAction(final Feed feed) {
        FeedActionInteractor feedOperator = new FeedActionInteractor();
        feedOperator.init(feed.getActionBoardId());
        feedOperator.perform(feed.getActionId(), null);
    }

    @Override
    public void deleteTodoFiles(Feed feed) {
        if (feed == null) {
            return;
        }

        Todo todo = feed.getTodo();
        if (todo == null || todo.isDeleted()) {
            return;
        }

        deleteFeedFiles(feed.getTodoReference());
    }

    @Override
    public void onOnlineChanged(final boolean upToDate) {
        Log.i(TAG, "onBinderLoadSuccess, upToData={}", upToDate);
        hideProgress();
        binderUpToDate = upToDate;
        if (view != null && shouldShowBanner()) {
            view.showChat(binderModel);
        }
        // Without an up-to-date binder the view also shows the no-invites state.
        if (!upToDate && view != null) {
            view.showNoInvites();
        }
        if (feedService != null) {
            // The feed subscription starts before the first window is loaded.
            feedService.subscribeAllFeeds(null);
            reloadFeeds();
        }
        if (boardService != null) {
            boardService.loadKeyValues(new ResultCallback<List<KeyValue>>() {
                @Override
                public void onSuccess(List<KeyValue> feedTags) {
                    handleSocialSuspendedTag(feedTags);
                    handleInboxTipTags(feedTags);
                }

                @Override
                public void onError2(int errorCode, String message) {
                    Log.e(TAG, "subscribeTags errorCode={}, message={}", errorCode, message);
                }
            });
        }
        subscribePendingInvites();
        if (boardService != null) {
            boardService.fetchOwnerCap(new ResultCallback<Map<String, Object>>() {
                @Override
                public void onSuccess(Map<String, Object> response) {
                    // Missing keys keep the earlier values; the tags drive
                    // canCopyMoveToAnotherBinder and canAddFile.
                    if (response.containsKey("has_board_owner_delegate")) {
                        hasBoardOwnerDelegate = (Boolean) response.get("has_board_owner_delegate");
                    }
                    if (response.containsKey("tags")) {
                        tags = (Map<String, String>) response.get("tags");
                    }
                }

                @Override
                public void onError2(int errorCode, String message) {
                    Log.e(TAG, "fetchOwnerCap errorCode={}, message={}", errorCode, message);
                }
            });
            boardService.subscribeMembers(new ResultCallback<List<BoardCollaborator>>() {
                @Override
                public void onSuccess(final List<BoardCollaborator> members) {
                    // Teams are fetched only after members and appended to that member list before
                    // the view shows it. The members field is set only by loadMembers.
                    boardService.subscribeTeams(new ResultCallback<List<BoardCollaborator>>() {
                        @Override
                        public void onSuccess(List<BoardCollaborator> collaborators) {
                            members.addAll(collaborators);
                            if (view != null) {
                                view.showUsers(members);
                            }
                        }

                        @Override
                        public void onError2(int errorCode, String message) {
                            Log.e(TAG, "subscribeTeams errorCode={}, message={}", errorCode, message);
                        }
                    });
                }

                @Override
                public void onError2(int errorCode, String message) {
                    Log.e(TAG, "subscribeMembers errorCode={}, message={}", errorCode, message);
                }
            });
            boardService.fetchBots(new ResultCallback<List<FeedTag>>() {
                @Override
                public void onSuccess(List<FeedTag> chatBots) {
                    if (view != null) {
                        view.showContacts(chatBots);
                    }
                }

                @Override
                public void onError2(int errorCode, String message) {
                    Log.e(TAG, "fetchBots errorCode={}, message={}", errorCode, message);
                }
            });

            updateToolbar();
        }
        if (chatStateTracker != null) {
            chatStateTracker.resume();
        }
        // The relation is read here, not in initialize, so requestRelation for chat type 0 shows
        // options until this has run.
        chatSession = chatSessionManager.getBoardRelation(currentBinder);
        if (chatSession != null) {
            chatSessionManager.addListener(chatSession, chatSessionListener);
        }
        // A switch that was asked for before the load ended runs now, and the stored callback is
        // dropped.
        if (pendingCallback != null) {
            switchToNewBinder(pendingCallback);
            pendingCallback = null;
        }
        updateInputEnabled();
        refreshBoardView();
        // Only an up-to-date load readies the view and marks the binder read here; onLoadStarted
        // does the same when the binder catches up later.
        if (upToDate) {
            if (view != null) {
                view.onBinderReady();
            }
            onRefreshed();
            markRead(false);
        }
    }

    @Override
    public void deletePostback(Feed feed) {
        if (feed == null) {
            return;
        }

        if (feed.isPostback()) {
            feedService.deletePostback(StatusMessages.getPostback(feed), new ResultCallback<Void>() {
                @Override
                public void onSuccess(Void aVoid) {

                }

                @Override
                public void onError2(int errorCode, String message) {
                    Log.e(TAG, "deleteComment errorCode = {}, message = {}", errorCode, message);
                }
            });
        }
    }

    @Override
    public void onTurnActionsLoaded(List<ActionEntity> actionEntities, List<ActionEntity> summeriseList, boolean added, boolean refreshed, boolean loaded) {

        feedItems = actionEntities;
        HashMap<String, Long> timeList = new HashMap<>();
        boolean needRefresh = false;

        for (ActionEntity chatStates : actionEntities) {
            Entity entity = chatStates.getEntity();
            if (feedTimestamps.containsKey(entity.getId())) {
                if (entity instanceof SignDocument) {
                    long timestamp = ((SignDocument) entity).getDueDate();
                    long oldTimestamp = feedTimestamps.get(entity.getId());
                    timeList.put(entity.getId(), timestamp);
                    // Example: a due date moves from last week to tomorrow and
                    // isNearFuture(tomorrow) is true, so the view refreshes. A newly seen entity
                    // never triggers a refresh.
                    if (oldTimestamp != timestamp && RelativeDateFormatter.isNearFuture(timestamp) && !needRefresh) {
                        needRefresh = true;
                    }
                } else if (entity instanceof Todo) {
                    long timestamp = ((Todo) entity).getDueTime();
                    long oldTimestamp = feedTimestamps.get(entity.getId());
                    if (oldTimestamp != timestamp && RelativeDateFormatter.isNearFuture(timestamp) && !needRefresh) {
                        needRefresh = true;
                    }
                    timeList.put(entity.getId(), timestamp);
                } else {
                    timeList.put(entity.getId(), (long) 0);
                }
            } else {
                if (entity instanceof SignDocument) {
                    timeList.put(entity.getId(), ((SignDocument) entity).getDueDate());
                } else if (entity instanceof Todo) {
                    timeList.put(entity.getId(), ((Todo) entity).getDueTime());
                } else {
                    timeList.put(entity.getId(), (long) 0);
                }
            }
        }
        // Replaced under the same lock that the timer task takes when it copies the key set.
        synchronized (this) {
            feedTimestamps.clear();
            feedTimestamps = timeList;
        }
        if (view != null) {
            view.showEmailGroup(new ArrayList<>(feedTimestamps.keySet()), needRefresh);
        }

        // set up daily timer
        if (dailyTimer != null) {
            // The earlier timer is cancelled, so only one daily task runs at a time.
            dailyTimer.cancel();
            dailyTimer.purge();
            dailyTimer = null;
        }
        // Timer(true) runs as a daemon thread, so it does not keep the process alive.
        dailyTimer = new Timer(true);
        // The first run is today at 00:00:10, or the next day's if that time has passed, and then
        // every 24 hours. Example: at 09:00 today's 00:00:10 has passed, so the first run is
        // tomorrow at 00:00:10.
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.set(Calendar.HOUR_OF_DAY, 0);
        tomorrow.set(Calendar.MINUTE, 0);
        tomorrow.set(Calendar.SECOND, 10);
        Date firstTime = tomorrow.getTime();
        if (firstTime.before(new Date())) {
            Calendar newFirst = Calendar.getInstance();
            newFirst.setTime(firstTime);
            // Calendar is lenient, so a day past the month's end rolls into the next month, for
            // example the 31st + 1 becomes the 1st.
            newFirst.set(Calendar.DAY_OF_MONTH, tomorrow.get(Calendar.DAY_OF_MONTH) + 1);
            firstTime = newFirst.getTime();
        }
        dailyTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // On each run, the first signature document or to-do that is due today sends all
                // current ids to the handler once and ends the run.
                for (ActionEntity actionEntity : feedItems) {
                    Entity entity = actionEntity.getEntity();
                    if (entity instanceof SignDocument) {
                        if (DateTimeUtils.isToday(((SignDocument) entity).getDueDate())) {
                            Message message = new Message();
                            synchronized (ChatPresenterImpl.this) {
                                message.obj = new ArrayList<>(feedTimestamps.keySet());
                            }
                            feedRefreshHandler.sendMessage(message);
                            break;
                        }
                    } else if (entity instanceof Todo) {
                        if (DateTimeUtils.isToday(((Todo) entity).getDueTime())) {
                            Message message = new Message();
                            synchronized (ChatPresenterImpl.this) {
                                message.obj = new ArrayList<>(feedTimestamps.keySet());
                            }
                            feedRefreshHandler.sendMessage(message);
                            break;
                        }
                    }
                }

            }
        }, firstTime, DateUtils.DAY_IN_MILLIS);
    }

    @Override
    public void onMemberSelected(BoardCollaborator member) {
        EventBus.getDefault().post(new Payload(member, 198));
    }

    @Override
    public void deleteFileFeedFiles(Feed feed) {
        if (feed == null) {
            return;
        }

        Folder fileFolder = feed.getFileFolder();
        deleteFeedFiles(fileFolder);
    }

    @Override
    public void requestDownloadUrl(String publicUrl, final FileResource fileRes) {
        Log.d(TAG, "requestDownloadUrl(), url={}", publicUrl);
        if (fileRes == null) {
            return;
        }

        final String name = fileRes.getName();
        if (boardService != null) {
            showProgress();
            boardService.uploadResource(fileRes, new Listener() {
                @Override
                public void onDone(String viewUrl, String pictureUrl, String downloadUrl) {
                    Log.d(TAG, "fetchPublicViewUrlForShare viewUrl {} pictureUrl {} downloadUrl {}", viewUrl, pictureUrl, downloadUrl);
                    final String url = AppContext.getInstance().getBaseUrl() + "/board/" + currentBinder.getBoardId() + publicUrl;
                    final String viewUrl2 = url + downloadUrl.substring(downloadUrl.lastIndexOf("&t="), downloadUrl.length());
                    if (view != null) {
                        view.showInviteResult(viewUrl2, name, fileRes.getResourceFile());
                    }
                    hideProgress();
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "fetchPublicViewUrlForShare errorCode = {}, message = {}", errorCode, message);
                    if (view != null) {
                        view.showFailure(errorCode, message);
                    }
                    hideProgress();
                }
            });
        }
    }

    @Override
    public void deleteFeed(Feed feed) {
        if (feed != null) {
            // get feed content
            String content = feed.getContent();
            removeFeed(feed, content != null && content.length() > 0);
        }
    }

    @Override
    public void setSelectionMode(boolean selectionMode) {
        this.selectionMode = selectionMode;
        Payload p = new Payload(Boolean.valueOf(selectionMode), 162);
        EventBus.getDefault().post(p);
    }

    @Override
    public void sendTypingIndication() {
        if (boardService != null) {
            boardService.clearCache(new ResultCallback<Void>() {
                @Override
                public void onSuccess(Void aVoid) {

                }

                @Override
                public void onError2(int errorCode, String message) {
                    Log.e(TAG, "sendTypingIndication errorCode={}, message={}", errorCode, message);
                }
            });
        }
    }

    @Override
    public void onCompletedActionsLoaded(List<ActionEntity> entities, boolean hasMoreItems) {

    }

    @Override
    public void release() {
        super.cleanup();
        if (chatSession != null) {
            chatSessionManager.removeListener(chatSession, chatSessionListener);
        }
        if (feedService != null) {
            feedService.release();
            feedService = null;
        }
        MepCoreManager.getInstance().getMessageManager().removeRelationListener(binderListener);
        // Released without a null check, so release needs initialize to have run.
        feedCountTracker.release();
        if (boardService != null) {
            boardService.release();
            boardService = null;
        }
        if (fileOperator != null) {
            fileOperator.clearCache();
            fileOperator = null;
        }
        if (chatStateTracker != null) {
            chatStateTracker.stop();
            chatStateTracker = null;
        }
        pendingCopyFeed = null;
        pendingCopyFiles = null;
        pendingPublicFile = null;
        pendingEmailFile = null;
        subscribedElements.set(null);
        boardSyncing = false;
        if (messageSender != null) {
            messageSender.unsubscribe();
            messageSender = null;
        }
        if (pinManager != null) {
            pinManager.reset();
        }
        if (dailyTimer != null) {
            dailyTimer.cancel();
            dailyTimer.purge();
            dailyTimer = null;
        }

        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onFailure(int errorCode, String s) {
        if (view != null) {
            view.setSortOrder(0);
        }
    }

    /**
     * Passes the paths to the current upload presenter as Payload 123 marked REQUEST_FROM=CHAT. An
     * event 120 with the same mark later tells the view that the upload started; an empty list or
     * no presenter does nothing.
     */
    public void sendLocalFilePaths(List<String> paths) {
        if (paths != null && !paths.isEmpty()) {
            Payload p = new Payload(null, 123);
            Bundle b = new Bundle();
            b.putString("REQUEST_FROM", "CHAT");
            p.setExtras(b);
            p.setData(paths);
            if (PresenterProvider.getCurrent() != null) {
                PresenterProvider.getCurrent().onUploadRequest(p);
            }
        }
    }

    @Override
    public void setStatus(long status) {
        updateRoomStatus(status);
    }

    @Override
    public void updateRoomStatus(final long status) {
        if (boardService != null) {
            boardService.updateRole((int) status, null, null, true, new ResultCallback<Void>() {
                @Override
                public void onSuccess(Void aVoid) {
                    Log.i(TAG, "response==status=" + status);
                }

                @Override
                public void onError2(int errorCode, String message) {
                    Log.e(TAG, "errorCode= {} ,message={}", errorCode, message);
                    if (view != null) {
                        if (status == 10L || status == 12L) {
                            view.updateChat(binderModel, true);
                        }
                    }
                }
            });
        }
    }

    @Override
    public void onStarted() {
    }

    @Override
    public void sendVoiceMessage(Feed audioFeed, String newAudioPath, long audioCurrentDuration, String source) {
        if (feedService != null) {
            feedService.sendVoiceComment(audioFeed, newAudioPath, audioCurrentDuration, source, new ResultCallback<Void>() {
                @Override
                public void onSuccess(Void aVoid) {
                    Log.d(TAG, "sendVoiceMessage success");
                }

                @Override
                public void onError2(int errorCode, String message) {
                    Log.e(TAG, "sendVoiceMessage errorCode = {}, message = {}", errorCode, message);
                }
            });
            if (view != null) {
                view.showCandidates(null, members);
            }
        }
    }

    public void sendUriFiles(List<Uri> files) {
        // URIs go to the current upload presenter's uploadUris; an empty list or no presenter does
        // nothing.
        if (files == null || files.isEmpty() || PresenterProvider.getCurrent() == null) {
            return;
        }
        PresenterProvider.getCurrent().uploadUris(files, null);
    }

    @Override
    public void onCancelled() {
    }

    @Override
    public void setBaseFeed(String binderId, Long feedSequence) {
        if (binderId == null) {
            this.baseFeedSequence = feedSequence;
            this.pendingBinderId = null;
            this.pendingFeedSequence = null;
        } else {
            this.baseFeedSequence = null;
            this.pendingBinderId = binderId;
            this.pendingFeedSequence = feedSequence;
        }
    }

    @Override
    public void onFeedsRemoved(List<Feed> feeds) {
        Log.d(TAG, "onFeedsRemoved()");
        if (view != null) {
            feedList.removeAll(feeds);
            view.appendListItems(feeds);
        }
    }

    @Override
    public void removeFeed(Feed feed, boolean force) {
        if (feedService == null) {
            return;
        }

        feedService.removeFeed(feed, force, new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void aVoid) {

            }

            @Override
            public void onError2(int errorCode, String message) {
                Log.e(TAG, "deleteFeed errorCode = {}, message = {}", errorCode, message);
            }
        });
    }

    @Override
    public void shareFileToBinder(Feed sourceFeed, final UserBinder targetBinder, long fileRefSeq) {
        new FeedShareHelper(sourceFeed, fileRefSeq).shareToBinder(targetBinder);
    }

    public void createUrlFile(String fromUrl, FolderItem targetFolder, String shortcutFileName) {
        // Imports the URL into this board as a shortcut file in targetFolder (null for none); only
        // errors are reported.
        ContentInteractor importOperator = new FileImportInteractorImpl();
        importOperator.setBoard(binderModel);
        importOperator.init2(null, MEPClientDelegate.getCustomContentHandler());
        importOperator.createUrlFile3(null, targetFolder, fromUrl, shortcutFileName, false, null, new ResultCallback<FileItem>() {
            @Override
            public void onSuccess(FileItem fileItem) {

            }

            @Override
            public void onError2(int i, String s) {
                Log.e(TAG, "createUrlFile errorCode = {}, message = {}", i, s);
            }
        });
    }

    @Override
    public void sendBotPostback(Feed feed, String label, String value, String iconUrl, String image) {
        showProgress();
        new BotPostbackTask(feed, label, value, iconUrl, image, view).execute();
    }

    @Override
    public void setUnfollow(boolean isUnFoLlow) {
        if (boardService != null) {
            boardService.setUnfollow(isUnFoLlow);
        }
    }

    @Override
    public void onPaused() {
        refreshBoardView();
    }

    @Override
    public void onCollaboratorsAdded(List<BoardCollaborator> created) {
        loadMembers();
    }

    @Override
    public void requestPageDownloadUrl(String binderId, List<BinderPage> pages, final boolean isVideo) {
        Log.d(TAG, "requestDownloadUrl(), url={}", binderId);
        if (pages == null || pages.isEmpty()) {
            return;
        }

        final BinderPage binderPage = pages.get(0);
        final FileItem fileItem = binderPage.getFile();
        String name = "";
        if (fileItem != null) {
            name = fileItem.getName();
        }
        if (TextUtils.isEmpty(name)) {
            name = String.valueOf(binderPage.getPageNumber());
        }
        if (binderPage.getPageType() == 70) {
            name = name + ".mp4";
        }
        if (binderPage.getPageType() == 20) {
            name = name + ".html";
        }
        if (!isVideo) {
            if (name.contains(".")) {
                name = name.substring(0, name.indexOf("."));
            }
            name = name + ".pdf";
        }

        if (view != null) {
            view.showProgress();
        }

        // Exports the pages through an interactor bound to the current board, which needs
        // boardService, so this must run before release.
        BoardInteractor annotationOperator = new BinderFileFolderInteractorImpl();
        annotationOperator.subscribeEvents(boardService.getBoardInfo(), null, null);
        final String finalName = name;
        annotationOperator.exportBinders(null, pages,
                new Listener() {
                    @Override
                    public void onDone(String
                                               viewFormat, String mobileFormat, String downloadFormat) {
                        Log.d(TAG, "requestPublicViewUrl viewUrl {} pictureUrl {} downloadUrl {}", viewFormat,
                                mobileFormat, downloadFormat);
                        // Builds the URL like requestDownloadUrl, with binderId in place of
                        // publicUrl.
                        final String url = AppContext.getInstance().getBaseUrl() + "/board/" +
                                currentBinder.getBoardId() + binderId;
                        final String viewUrl = url + downloadFormat.substring(downloadFormat.
                                lastIndexOf("&t="), downloadFormat.length());
                        if (view != null) {
                            view.hideProgress();
                            view.showInviteResult(viewUrl, finalName, fileItem);
                        }
                    }

                    @Override
                    public void onError(int errorCode, String errorMessage) {
                        Log.e(TAG, "requestPublicViewUrl(), code={}, message={}", errorCode, errorMessage);
                        if (view != null) {
                            view.hideProgress();
                            view.showFailure(errorCode, errorMessage);
                        }
                    }
                });
    }

    @Override
    public boolean isInputAllowed() {
        if (chatController != null && chatController.getInputAction() != null && !chatController.getInputAction().isEnabled()) {
            return false;
        }

        if (binderModel != null) {
            return !BinderUtil.isReadOnly(binderModel);
        } else if (currentBinder != null) {
            return !BinderUtil.isBinderReadOnly(currentBinder);
        }

        return true;
    }

    @Override
    public void setChatVisible(boolean chatVisible_) {
        if (chatVisible != chatVisible_ && chatVisible_) {
            refreshReadState(currentBinder.getFirstUnreadFeedTimestamp() > 0);
        }
        chatVisible = chatVisible_;
    }

    @Override
    public void onCountChanged(final int permission) {
    }

    @Override
    public boolean isInviter() {
        return BinderUtil.isInviter(binderModel);
    }

    public boolean isRelationCreationDisabled() {
        // Read from the current group's settings each time.
        return MepCoreManager.getInstance().getSessionManager().getCurrentGroup().isCreateCollaboratorConversationDisabled();
    }

    @Override
    public void sharePublicFile(Feed feed, final FileResource resource) {
        if (boardService != null) {
            pendingPublicFile = resource;
            showProgress();
            boardService.uploadResource(resource, new Listener() {
                @Override
                public void onDone(String viewUrl, String pictureUrl, String downloadUrl) {
                    Log.d(TAG, "fetchPublicViewUrlForShare viewUrl {} pictureUrl {} downloadUrl {}", viewUrl, pictureUrl, downloadUrl);
                    if (view != null) {
                        view.showInviteDetail(feed, viewUrl, pictureUrl, downloadUrl);
                    }
                    hideProgress();
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "fetchPublicViewUrlForShare errorCode = {}, message = {}", errorCode, message);
                    if (view != null) {
                        view.onShareUrlFailed(errorCode, message);
                    }
                    hideProgress();
                }
            });
        }
    }

    @Override
    public String getLabel() {
        return currentBinder != null ? currentBinder.getBoardId() : null;
    }

    @Override
    public boolean hasBoardOwnerDelegate() {
        return hasBoardOwnerDelegate;
    }

    @Override
    public void cancelUploading(Feed chatItem) {
        if (feedService != null) {
            feedService.deleteFeedResource(chatItem, new ResultCallback<Void>() {
                @Override
                public void onSuccess(Void aVoid) {
                    Log.d(TAG, "cancelUploading(), success!");
                }

                @Override
                public void onError2(int errorCode, String message) {
                    Log.e(TAG, "cancelUploading(), errorCode={}, message={}", errorCode, message);
                }
            });
        }
    }

    @Override
    public boolean isBinderUpToDate() {
        return binderUpToDate != null && binderUpToDate.booleanValue();
    }

    @Override
    public void updatePageComment(Feed feed, String content, List<String> attachments) {
        if (feed == null) {
            return;
        }

        Note audioNote;
        BinderPage audioPage;
        if (feed.isPositionCommentReply()) {
            audioNote = feed.getPagePositionComment();
            audioPage = audioNote.getPage();
        } else {
            audioNote = feed.getBoardComment();
            audioPage = feed.getFirstPage();
        }
        if (audioNote == null || audioPage == null) {
            return;
        }

        String filteredContent = content;
        String richContent = content;
        if (!TextUtils.isEmpty(content)) {
            Map<String, String> f = TextReplacements.getReplacements();
            for (Iterator iterator = f.entrySet().iterator(); iterator.hasNext(); ) {
                Map.Entry pair = (Map.Entry) iterator.next();
                filteredContent = filteredContent.replaceAll(pair.getKey().toString(), pair.getValue().toString());
            }
            if (filteredContent.equals(content)) {
                richContent = "";
            }
        }

        final BinderInteractor audioNoteOperator = new PageInteractorImpl();
        audioNoteOperator.attachPage(audioPage, null);
        audioNoteOperator.setMessageSender(MEPClientDelegate.getCustomContentHandler());
        audioNoteOperator.updateCommentSimple(audioNote, filteredContent, richContent, attachments, new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                Log.i(TAG, "PAGE updateComment(), completed.");
                if (audioNoteOperator != null) {
                    audioNoteOperator.release();
                }
            }

            @Override
            public void onError2(int errorCode, String message) {
                Log.e(TAG, "PAGE updateComment(), errorCode={}, message={}", errorCode, message);
                if (audioNoteOperator != null) {
                    audioNoteOperator.release();
                }
            }
        });
    }

    @Override
    public void setPendingCopyFiles(List<FileItem> files) {
        pendingCopyFiles = files;
    }

    @Override
    public void requestFilePublicUrl(FileItem file, List<BinderPage> pages) {
        if (file == null) {
            return;
        }

        if (view != null) {
            view.showProgress();
        }
        this.pendingEmailFile = file;
        BoardInteractor operator = new BinderFileFolderInteractorImpl();
        operator.subscribeEvents(boardService.getBoardInfo(), null, null);
        final FileItem favirote = file;
        final List<BinderPage> favicon = pages;
        operator.exportBinders(Arrays.asList(new FileItem[]{file}), pages,
                new Listener() {
                    @Override
                    public void onDone(String
                                               viewUrl, String pictureUrl, String downloadUrl) {
                        if (view != null) {
                            view.hideProgress();
                            view.showInviteDialog(favirote, favicon, viewUrl, pictureUrl, downloadUrl);
                        }
                    }

                    @Override
                    public void onError(int errorCode, String message) {
                        Log.e(TAG, "requestPublicViewUrl(), code={}, message={}", errorCode, message);
                        if (view != null) {
                            view.hideProgress();
                            view.onPublicUrlFailed(errorCode, message);
                        }
                    }
                });
    }

    @Override
    public void setPendingTodo(Todo todo) {
        this.pendingTodo = todo;
    }

    @Override
    public boolean shouldShowBanner() {
        return binderModel == null || binderModel.isPreview() ? false : binderModel != null && !binderModel.isConversation() && !binderModel.isPersonalRoom() && !TextUtils.isEmpty(binderModel.getDescription());
    }

    /**
     * Sticky main-thread subscriber that acts on the Payload code. Only code 128 removes its
     * sticky event here.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onSubscribeEvent(final Payload p) {

        switch (p.getCode()) {
            case 112: {
                // 112: mails a public link to the picked contacts' emails. Type 2 sends
                // pendingPublicFile's view URL, and type 1 sends pendingEmailFile through
                // updateMembers; each clears its pending item after either result.
                int emailType = p.getExtras().getInt("email_public_link_type");
                List<ContactInfo> contactList = (List<ContactInfo>) p.getData();
                List<String> emails = new ArrayList<>();
                if (contactList != null) {
                    for (ContactInfo contactInfo : contactList) {
                        emails.add(contactInfo.getEmail2());
                    }
                }
                if (emailType == 2) {
                    if (boardService != null && pendingPublicFile != null) {
                        boardService.emailPublicViewUrl(pendingPublicFile, emails, null, new ResultCallback<Void>() {
                            @Override
                            public void onSuccess(Void aVoid) {
                                Log.d(TAG, "emailPublicViewUrl onCompleted");
                                pendingPublicFile = null;
                            }

                            @Override
                            public void onError2(int errorCode, String message) {
                                Log.e(TAG, "emailPublicViewUrl errorCode = {}, message = {}", errorCode, message);
                                pendingPublicFile = null;
                            }
                        });
                    }
                } else if (emailType == 1) {
                    if (pendingEmailFile == null) {
                        return;
                    }

                    BoardInteractor operator = new BinderFileFolderInteractorImpl();
                    operator.subscribeEvents(binderModel, null, null);
                    List<FileItem> files = new ArrayList<>();
                    files.add(pendingEmailFile);
                    operator.updateMembers(null, files, null, emails, null, new ResultCallback<Void>() {
                        @Override
                        public void onSuccess(Void aVoid) {
                            Log.d(TAG, "emailPublicViewUrl onCompleted");
                            pendingEmailFile = null;
                        }

                        @Override
                        public void onError2(int errorCode, String message) {
                            Log.e(TAG, "emailPublicViewUrl errorCode = {}, message = {}", errorCode, message);
                            pendingEmailFile = null;
                        }
                    });
                }
            }
            break;
            // 124: copies pendingCopyFiles into the picked binder and folder, for the file module
            // (2) only. A payload without a target drops the pending files.
            case 124: {
                final Bundle data2 = p.getExtras();
                if (data2.getInt("action_module") == 2) {
                    BinderFolderVO fd = (BinderFolderVO) ParcelUtils.unwrap(p.getExtras().getParcelable("BinderFolderVO"));
                    final FolderItem folderTarget = fd != null ? fd.toBinderFolder() : null;
                    final UserBinder target = (UserBinder) p.getTarget();
                    if (target == null) {
                        pendingCopyFiles = null;
                        return;
                    }

                    if (fileOperator != null && pendingCopyFiles != null) {
                        // The copy option comes from the feature flag; names are made unique against
                        // arg_file_list.
                        final boolean copyOption = BooleanResourceCache.getInstance().isEnabled(R.bool.feature_copy_option);
                        List<String> pages = MediaUtils.getUniqueNames(pendingCopyFiles, data2.getStringArrayList("arg_file_list"));
                        fileOperator.createBinder(pendingCopyFiles, target.getBoardId(), folderTarget, pages, copyOption,
                                false, null, new ResultCallback<List<FileItem>>() {
                                    @Override
                                    public void onSuccess(List<FileItem> fileItems) {
                                        if (view != null) {
                                            // The view is told whether the copy landed in this
                                            // same chat.
                                            view.updateBinder(target, isSameBinder(target));
                                        }
                                        pendingCopyFiles = null;
                                    }

                                    @Override
                                    public void onError2(int errorCode, String message) {
                                        Log.e(TAG, "copyFeedResource errorCode = {}, message = {}", errorCode, message);
                                        if (view != null) {
                                            view.onCopyFailed();
                                        }

                                        pendingCopyFiles = null;
                                    }
                                });
                    }
                }
            }
            break;
            // 126: moving one file is handled in moveFilesToBinder.
            case 126: {
                moveFilesToBinder(p);
            }
            break;
            // 128: tells the view the feed's status, then removes the sticky event so it is not
            // delivered again on a later register.
            case 128: {
                final Feed feed = (Feed) p.getTarget();
                if (feed != null) {
                    if (view != null) {
                        view.updateStatus(feed, true);
                    }
                }
                EventBus.getDefault().removeStickyEvent(p);
            }
            break;
            // 219: only the Boolean.TRUE instance turns delegated marking on and marks the binder
            // read right away; any other data turns it off.
            case 219: {
                if (p.getData() == Boolean.TRUE) {
                    delegateFlagPending = true;
                    updateBinderReadState(false);
                } else {
                    delegateFlagPending = false;
                }
            }
            break;
            case 114: {
                // 114: forwards a text message, with its URL preview and custom info, into the
                // picked binder through a feed interactor made for this event.
                UserBinder binder = (UserBinder) p.getData();
                Bundle data4 = (Bundle) p.getExtras();
                String message;
                String urlPreviewEntity;
                String oldCustomInfo;
                if (data4 != null) {
                    message = data4.getString("data");
                    urlPreviewEntity = data4.getString("url_preview");
                    oldCustomInfo = data4.getString("old_custom_info", "");
                } else {
                    // With a null extras bundle, message stays null, so the empty check below
                    // returns before data4 is read again.
                    message = null;
                    urlPreviewEntity = "";
                    oldCustomInfo = "";
                }
                if (TextUtils.isEmpty(message)) {
                    return;
                }
                // Only the chat that the message is forwarded from posts it.
                if (!TextUtils.equals(data4.getString("sourceBoardId"), currentBinder.getBoardId())) {
                    return;
                }

                Log.d(TAG, "chat copy \"{}\" to binder {}:", message, binder.getDisplayName());
                Board board = new Board();
                board.setObjectId(binder.getBoardId());
                // This BoardCreator loads the target and is released as soon as the comment has
                // been sent, not when it completes.
                final BoardFlowApi boardSvc = new BoardCreator();
                boardSvc.addFlowChangeListener(null);
                boardSvc.loadMeetResult(binder.getBoardId(), null);
                final SessionInteractor feedSvr = new BinderFeedsInteractor();
                feedSvr.attachBoard(board, null);
                feedSvr.setInterceptor(MEPClientDelegate.getCustomContentHandler());

                showProgress();
                // The feed interactor is released and the progress hidden after either result.
                feedSvr.createInstantComment(message, null, urlPreviewEntity, oldCustomInfo, null, new ResultCallback<Void>() {
                    @Override
                    public void onSuccess(final Void aVoid) {
                        hideProgress();
                        feedSvr.release();
                    }

                    @Override
                    public void onError2(final int errorCode, final String message) {
                        Log.e(TAG, "forwardTextMessage errorCode = {}, message = {}", errorCode, message);
                        hideProgress();
                        feedSvr.release();
                    }
                });

                boardSvc.release();
            }
            break;
            case 115: {
                // 115: copies pendingTodo into the picked binder, logs the copy on success, and
                // clears the to-do after either result.
                final UserBinder target = (UserBinder) p.getData();
                if (pendingTodo == null || target == null) {
                    return;
                }
                Log.d(TAG, "todo copy to binder: {}", target.getDisplayName());
                showProgress();
                final BoardService todoCopyOperator = new TodoProfileInteractor();
                todoCopyOperator.openBoard(pendingTodo, null);
                todoCopyOperator.fetchUserBoard(target, new ResultCallback<Todo>() {
                    @Override
                    public void onSuccess(Todo newTodo) {
                        PostActivityUtil.logTodoCopied(currentBinder, target, pendingTodo);
                        pendingTodo = null;
                        hideProgress();
                        todoCopyOperator.release();
                    }

                    @Override
                    public void onError2(int errorCode, String message) {
                        Log.e(TAG, "copyTodo errorCode = {}, message = {}", errorCode, message);
                        pendingTodo = null;
                        hideProgress();
                        todoCopyOperator.release();
                    }
                });
            }
            break;
            case 119: {
                // 119: copies pendingCopyFeed's resource into the picked binder and folder, for
                // the file module (2) only.
                final Bundle data3 = p.getExtras();
                if (data3.getInt("action_module") == 2 && feedService != null && pendingCopyFeed != null) {
                    BinderFolderVO fd1 = (BinderFolderVO) ParcelUtils
                            .unwrap(p.getExtras().getParcelable("BinderFolderVO"));
                    final FolderItem folderTarget = fd1 != null ? fd1.toBinderFolder() : null;
                    final UserBinder target = (UserBinder) p.getData();
                    if (target == null) {
                        pendingCopyFeed = null;
                        return;
                    }
                    // The single file name is made unique against arg_file_list.
                    String pages = MediaUtils.getUniqueName(pendingCopyFeed.getFileName(),
                            data3.getStringArrayList("arg_file_list"));
                    feedService.copyFeedResource(pendingCopyFeed, target, folderTarget, pages, new ResultCallback<Void>() {
                        @Override
                        public void onSuccess(Void aVoid) {
                            if (view != null) {
                                view.updateBinder(target, isSameBinder(target));
                            }

                            pendingCopyFeed = null;
                        }

                        @Override
                        public void onError2(int errorCode, String message) {
                            Log.e(TAG, "copyFeedResource errorCode = {}, message = {}", errorCode, message);
                            if (view != null) {
                                view.onCopyFailed();
                            }

                            pendingCopyFeed = null;
                        }
                    });
                }
            }
            break;
            case 120: {
                // 120: an upload marked REQUEST_FROM=CHAT (as sendLocalFilePaths sets) tells the
                // view that uploading started.
                Bundle data = p.getExtras();
                if (data != null && "CHAT".equals(data.getString("REQUEST_FROM"))) {
                    if (view != null) {
                        view.onUploadStarted();
                    }
                }
            }
            break;
        }
    }

    @Override
    public boolean canCopyMoveToAnotherBinder() {
        return tags == null || !tags.containsKey("Allow_CopyMove_AnotherBinder")
                || tags.get("Allow_CopyMove_AnotherBinder").equals("1");
    }

    @Override
    public void onSynced() {
    }

    @Override
    public int getChatType() {
        return currentBinder != null ? currentBinder.getChatType() : 0;
    }

    @Override
    public void onFeedsUpdated(List<Feed> feeds) {
        Log.d(TAG, "onFeedsUpdated()");
        if (view != null) {
            view.updateListItems(feeds);
            // update unread count
            updateUnreadCount();
        }
        if (AppContext.getInstance().isAutoMarkRead() && feeds != null && !feeds.isEmpty()) {
            boolean unreadFeed = false;
            for (Feed feed : feeds) {
                if (feed.isUnread()) {
                    unreadFeed = true;
                    break;
                }
            }
            if (unreadFeed) {
                refreshReadState(currentBinder.getFirstUnreadFeedTimestamp() > 0);
            }
        }
    }

    @Override
    public void onMoveFailed(List<KeyValue> feedTags) {
        handleSocialSuspendedTag(feedTags);
        handleInboxTipTags(feedTags);
    }

    @Override
    public void setPinned(String uniqueId, String name, boolean selected) {
        PinManager pm = pinManager;
        if (pm != null) {
            if (selected) {
                pm.createPin(uniqueId, name, new ResultCallback<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        if (view != null) {
                            view.onPinChanged(true);
                        }
                    }

                    @Override
                    public void onError2(int errorCode, String message) {
                        Log.e(TAG, "create pin errorCode=" + errorCode + " ,message=" + message);
                    }
                });

            } else {
                pm.deletePin(uniqueId, name, new ResultCallback<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        if (view != null) {
                            view.onPinChanged(false);
                        }
                    }

                    @Override
                    public void onError2(int errorCode, String message) {
                        Log.e(TAG, "delete pin errorCode=" + errorCode + " ,message=" + message);
                    }
                });
            }
        }
    }

    @Override
    public List<SignatureElement> getPageElements(BinderPage page) {
        final BinderInteractor interactor = new PageInteractorImpl();
        interactor.attachPage(page, null);
        interactor.retrieveElements(new ResultCallback<List<SignatureElement>>() {
            @Override
            public void onSuccess(List<SignatureElement> elements) {
                subscribedElements.set(elements);
                interactor.release();
            }

            @Override
            public void onError2(int errorCode, String message) {
                Log.e(TAG, "getPageElements(), errorCode={}, message={}", errorCode, message);
                interactor.release();
            }
        });
        return subscribedElements.get();
    }

    @Override
    public void onCompleted() {
    }

    @Override
    public void setFavorite(Feed feed, boolean favorite) {
        if (feedService != null) {
            showProgress();
            feedService.setFavorite(feed, favorite, new ResultCallback<Void>() {
                @Override
                public void onSuccess(Void aVoid) {
                    hideProgress();
                }

                @Override
                public void onError2(int errorCode, String message) {
                    Log.e(TAG, "setFavorite errorCode = {}, message = {}", errorCode, message);
                    hideProgress();
                }
            });
        }
    }

    @Override
    public boolean isDirectChat() {
        if (currentBinder != null) {
            return currentBinder.isConversation();
        }
        return false;
    }

    @Override
    public boolean canAddFile() {
        if (binderModel != null && binderModel.isLiveChat()) {
            if (!MepCoreManager.getInstance().getSessionManager().getCurrentGroup().isApiAcdAddFileShown() || !MeetRoleChecker.isUploadAllowed())
                return false;
        }

        if (tags != null && tags.containsKey("Show_Add_File") && !tags.get("Show_Add_File").equals("1")) {
            return false;
        }

        return MepCoreManager.getInstance().getNotificationManager() != null ? MepCoreManager.getInstance().getNotificationManager().canEdit() : true;
    }

    @Override
    public boolean isEditable() {
        if (binderUpToDate != null) {
            return BinderUtil.isBoardEditable(binderModel);
        }
        return BinderUtil.isBinderEditable(currentBinder);
    }

    @Override
    public void onCollaboratorsUpdated(List<BoardCollaborator> connected) {
        if (connected != null) {
            for (BoardCollaborator member : connected) {
                if (!member.isMyself2()) {
                    continue;
                }

                Payload payload = new Payload(153);
                payload.setData(member);
                EventBus.getDefault().post(payload);
                updateToolbar();
                updateUnreadCount();
                updateFirstUnread(member);
                break;
            }
            if (view != null) {
                view.finishLoading();
                updateInputEnabled();
            }
        }
        loadMembers();
    }

    @Override
    public void uploadOpenInFiles(UserBinder binderModel) {
        Log.d(TAG, "uploadOpenInFiles()");
        if (binderModel == null) {
            return;
        }
        UserBinder fromBinder = AppContext.getInstance().getOpenInBinder();
        List<Uri> openInFiles = AppContext.getInstance().getOpenInFiles();
        if (openInFiles != null && !openInFiles.isEmpty() && fromBinder != null && BinderUtil.isSameBinder(binderModel, fromBinder)) {
            List<String> paths = new ArrayList<>();
            for (Uri file : openInFiles) {
                if (UrlUtils.isShortcutUrl(file.toString())) {
                    createUrlFile(file.toString(), null, file.toString());
                } else if (Patterns.WEB_URL.matcher(file.toString()).matches()) {
                    sendTextMessage(file.toString(), null, 0L, null, null, null);
                } else if (ContentResolver.SCHEME_FILE.equals(file.getScheme())) {
                    String path = file.getPath();
                    if (!TextUtils.isEmpty(path)) {
                        paths.add(path);
                    }
                }
            }
            if (!paths.isEmpty()) {
                sendLocalFilePaths(paths);
            } else {
                sendUriFiles(openInFiles);
            }
            AppContext.getInstance().setOpenInFiles(null);
        }
    }

    @Override
    public void deleteSignatureFile(Feed feed) {
        if (feed == null) {
            return;
        }

        SignDocument signature = feed.getFeedSignatureFile();
        if (boardService != null && signature != null) {
            boardService.deleteSignatureFile(signature, new ResultCallback<Void>() {
                @Override
                public void onSuccess(Void aVoid) {
                    Log.i(TAG, "deleteSignatureFile(), completed.");
                }

                @Override
                public void onError2(int errorCode, String message) {
                    Log.e(TAG, "deleteSignatureFile(), errorCode={}, message={}", errorCode, message);

                }
            });
        }
    }

    @Override
    public void markAsUnarchived(final boolean unArchive) {
        if (currentBinder != null) {
            Log.d(TAG, "markAsUnarchived: ");
            InteractorFactory.getInstance().createBinderInteractor().markBindersAsArchived(Collections.singletonList(currentBinder.getId()), false, unArchive, new ResultCallback<List<String>>() {
                @Override
                public void onSuccess(final List<String> notEntitled) {
                    if (view != null) {
                        view.setProgressVisible(false);
                        view.showEmptyList();
                    }
                }

                @Override
                public void onError2(final int errorCode, final String errorMessage) {
                    if (view != null) {
                        view.showAlert(errorCode, errorMessage, unArchive);
                    }
                }
            });
        } else {
            Log.w(TAG, "markAsUnarchived: invalid user binder!");
        }
    }

    @Override
    public void updateTodoComment(Feed sourceFeed, String content, List<String> attachments) {
        if (sourceFeed == null) {
            return;
        }

        Todo todo = sourceFeed.getTodo();
        if (todo == null || todo.isDeleted()) {
            return;
        }

        String filteredContent = content;
        String richContent = content;
        if (!TextUtils.isEmpty(content)) {
            Map<String, String> f = TextReplacements.getReplacements();
            for (Iterator iterator = f.entrySet().iterator(); iterator.hasNext(); ) {
                Map.Entry pair = (Map.Entry) iterator.next();
                filteredContent = filteredContent.replaceAll(pair.getKey().toString(), pair.getValue().toString());
            }
            if (filteredContent.equals(content)) {
                richContent = "";
            }
        }

        final BoardService todoCommentOperator = new TodoProfileInteractor();
        todoCommentOperator.openBoard(todo, null);
        todoCommentOperator.bindListener(MEPClientDelegate.getCustomContentHandler());
        MEPClientDelegate.getChatCallbackListener();
        todoCommentOperator.setProgressListener(null);
        todoCommentOperator.createEntry(sourceFeed.getTodoComment(), filteredContent, richContent, attachments, null, null, new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                Log.i(TAG, "Todo updateTodoComment(), completed.");
                if (todoCommentOperator != null) {
                    todoCommentOperator.release();
                }
            }

            @Override
            public void onError2(int errorCode, String message) {
                Log.e(TAG, "Todo updateTodoComment(), errorCode={}, message={}", errorCode, message);
                if (todoCommentOperator != null) {
                    todoCommentOperator.release();
                }
            }
        });
    }

    @Override
    public void removeMember(String memberId) {
        if (boardService != null) {
            boardService.removeMember(memberId, null);
        }
    }

    @Override
    public boolean startMeet() {
        if (currentBinder != null && chatController != null && (chatController.getMeetAction() != null)) {
            MeetDialogHelper.startMeet(binderModel, null);
            return true;
        }
        return false;
    }

    @Override
    public void deleteSignatureFiles(Feed feed) {
        if (feed == null) {
            return;
        }

        Folder signatureFolder = feed.getSignatureReference();
        deleteFeedFiles(signatureFolder);
    }

    @Override
    public void markRead(boolean fullCount) {
        updateBinderReadState(fullCount);
        if (currentBinder != null) {
            UnreadCounter.getInstance().clear(currentBinder.getBoardId());
        }
    }

    @Override
    public SpannableStringBuilder buildItemText(Context context, ChatItem chatItem) {
        int spanColor = ColorUtils.getThemeColor(context, R.attr.link_color, 0);
        final Feed feed = chatItem.getFeed();
        String actor = StatusMessages.getSubtitle(feed);
        if (binderModel.isInbox() && feed.getActor2() != null && feed.getActor2().isInboxOwner()) {
            actor = MepCoreManager.getInstance().getSessionManager().getCurrentUser().getDisplayName();
        }

        int feedType = feed.getType();
        String ret;
        if (feedType == 200 || feedType == 201) {
            // Types 200/201 have text only for state code 6, which names the signer when there is
            // one.
            if (StatusMessages.getStateCode(feed) == 6) {
                FileResource resource = feed.getResource();
                ret = resource != null && !TextUtils.isEmpty(resource.getSignerName()) ? AppContext.getFormattedString(R.string.feed_signer_6_named, resource.getSignerName()) : AppContext.getResourceString(R.string.feed_signer_6);
            } else {
                ret = null;
            }
        } else if (feedType == 500) {
            List<BoardCollaborator> addedMembers = feed.getEffectedUsers();
            List<String> addedMembersNameList = StatusMessages.getNameList(feed);
            boolean allExternal = true;
            for (BoardCollaborator member : addedMembers) {
                if (!member.isExternalAccount()) {
                    allExternal = false;
                    break;
                }
            }
            // Additions made only of external accounts with no internal members use the external
            // strings: one form for a single name, the many form otherwise.
            if (!feed.hasInternalMembers() && allExternal) {
                String mNames = String.join(", ", addedMembersNameList);
                ret = addedMembersNameList.size() == 1 ? AppContext.getFormattedString(R.string.feed_500_external_one, mNames) : AppContext.getFormattedString(R.string.feed_500_external_many, mNames);
            } else {
                BoardCollaborator actorUser = feed.getActor2();
                BoardCollaborator targetUser = feed.getEffectedUser();
                // An actor adding someone else: team targets (user type 100) use the team strings,
                // and anyone else gets the members list.
                if (actorUser != null && targetUser != null && !Objects.equals(actorUser.getUserId(), targetUser.getUserId())) {
                    if (targetUser.getUserType() == 100) {
                        if (addedMembersNameList.size() > 1) {
                            String mNames = String.join(", ", addedMembersNameList);
                            ret = AppContext.getFormattedString(R.string.feed_team_many, actor, mNames);
                        } else {
                            ret = AppContext.getFormattedString(R.string.feed_team_one, actor, StatusMessages.getSourceName(feed));
                        }
                    } else if (chatItem.isExpanded()) {
                        String mNames = String.join(", ", addedMembersNameList);
                        ret = AppContext.getFormattedString(R.string.feed_members, actor, mNames);
                    } else {
                        // Example: seven names become the first five plus the more_count plural
                        // for 2, and the span covers only that label.
                        if (addedMembersNameList.size() > 5) {
                            int moreCount = addedMembersNameList.size() - 5;
                            List<String> left5 = addedMembersNameList.subList(0, 5);
                            String more = AppContext.getQuantityString(R.plurals.more_count, moreCount, (Object) moreCount);
                            left5.add(more);
                            String mNames = String.join(", ", left5);
                            String text = AppContext.getFormattedString(R.string.feed_members, actor, mNames);
                            SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(text);
                            // The span starts where the names begin in the formatted text plus the
                            // label's offset inside the joined names.
                            int startIndex = text.indexOf(mNames) + mNames.indexOf(more);
                            spannableStringBuilder.setSpan(new MoreNamesSpan(spanColor, (view, span) -> onMoreMembersClicked(chatItem, view, span)), startIndex,
                                    more.length() + startIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            return spannableStringBuilder;
                        }
                        String mNames = String.join(", ", addedMembersNameList);
                        ret = AppContext.getFormattedString(R.string.feed_members, actor, mNames);
                    }
                } else {
                    // The actor adding themselves, or a missing actor or target, gives the self
                    // text.
                    ret = AppContext.getFormattedString(R.string.feed_500_self, actor);
                }
            }
        } else if (feedType == 1550) {
            ret = AppContext.getFormattedString(R.string.feed_1550, actor);
        } else if (feedType == 1551) {
            ret = AppContext.getResourceString(R.string.feed_1551);
        } else if (feedType == 1502) {
            ret = AppContext.getFormattedString(R.string.feed_1502, actor);
        } else if (feedType == 501) {
            User target = feed.getEffectedUser();
            // A removed team (user type 100) is named by its source name; anyone else by the
            // actor.
            ret = target != null && target.getUserType() == 100 ? AppContext.getFormattedString(R.string.feed_501, StatusMessages.getSourceName(feed)) : AppContext.getFormattedString(R.string.feed_501, actor);
        } else if (feedType == 502) {
            // 502: team targets use the team strings, and an empty name list falls back to a
            // placeholder members string. Otherwise the same five-name shortening applies, with
            // onMoreTeamMembersClicked.
            List<String> addedMembersNameList = StatusMessages.getNameList(feed);
            String mNames = String.join(", ", addedMembersNameList);
            User targetUser = feed.getEffectedUser();
            if (targetUser != null && targetUser.getUserType() == 100) {
                ret = addedMembersNameList.size() > 1 ? AppContext.getFormattedString(R.string.feed_team_many, actor, mNames) :
                        AppContext.getFormattedString(R.string.feed_team_one, actor, mNames);
            } else if (TextUtils.isEmpty(mNames)) {
                String members = AppContext.getResourceString(R.string.members_placeholder);
                ret = AppContext.getFormattedString(R.string.feed_members, actor, members);
            } else if (chatItem.isExpanded()) {
                ret = AppContext.getFormattedString(R.string.feed_members, actor, mNames);
            } else {
                if (addedMembersNameList.size() > 5) {
                    int moreCount = addedMembersNameList.size() - 5;
                    List<String> left5 = addedMembersNameList.subList(0, 5);
                    String more = AppContext.getQuantityString(R.plurals.more_count, moreCount, (Object) moreCount);
                    left5.add(more);
                    String members = String.join(", ", left5);
                    String text = AppContext.getFormattedString(R.string.feed_members, actor, members);
                    SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(text);
                    int startIndex = text.indexOf(members) + members.indexOf(more);
                    spannableStringBuilder.setSpan(new MoreNamesSpan(spanColor, (view, span) -> onMoreTeamMembersClicked(chatItem, view, span)), startIndex,
                            more.length() + startIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    return spannableStringBuilder;
                }
                ret = AppContext.getFormattedString(R.string.feed_members, actor, mNames);
            }
        } else if (feedType == 503) {
            ret = AppContext.getFormattedString(R.string.feed_503, actor);
        } else if (feedType == 504 || feedType == 505) {
            // 504/505: removals of external accounts only use the external strings. Team targets
            // use the removed-team text, and 504 names the single source. 505 lists names with the
            // same five-name shortening.
            List<BoardCollaborator> targetUsers = feed.getEffectedUsers();
            List<String> userNames = StatusMessages.getNameList(feed);
            boolean allExternal = true;
            for (BoardCollaborator member : targetUsers) {
                if (!member.isExternalAccount()) {
                    allExternal = false;
                    break;
                }
            }
            if (!feed.hasInternalMembers() && allExternal) {
                String mNames = String.join(", ", userNames);
                ret = userNames.size() == 1 ? AppContext.getFormattedString(R.string.feed_504_external_one, mNames) : AppContext.getFormattedString(R.string.feed_504_external_many, mNames);
            } else {
                User user = feed.getEffectedUser();
                if (user != null && user.getUserType() == 100) {
                    ret = AppContext.getFormattedString(R.string.feed_team_removed, actor, StatusMessages.getSourceName(feed));
                } else if (feedType == 504) {
                    ret = AppContext.getFormattedString(R.string.feed_504, actor, StatusMessages.getSourceName(feed));
                } else {
                    if (chatItem.isExpanded()) {
                        String mNames = String.join(", ", userNames);
                        ret = AppContext.getFormattedString(R.string.feed_505, actor, mNames);
                    } else {
                        if (userNames.size() > 5) {
                            int moreCount = userNames.size() - 5;
                            List<String> left5 = userNames.subList(0, 5);
                            String more = AppContext.getQuantityString(R.plurals.more_count, moreCount, (Object) moreCount);
                            left5.add(more);
                            String mNames = String.join(", ", left5);
                            String text = AppContext.getFormattedString(R.string.feed_505, actor, mNames);
                            SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(text);
                            int startIndex = text.indexOf(mNames) + mNames.indexOf(more);
                            spannableStringBuilder.setSpan(new MoreNamesSpan(spanColor, (view, span) -> onMoreUsersClicked(chatItem, view, span)), startIndex,
                                    more.length() + startIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            return spannableStringBuilder;
                        }
                        String mNames = String.join(", ", userNames);
                        ret = AppContext.getFormattedString(R.string.feed_505, actor, mNames);
                    }
                }
            }
        } else if (feedType == 506) {
            // 506: bots, client users and others each have their own string, and client owners
            // have their own variant.
            BoardCollaborator member = feed.getEffectedUser();
            if (member != null) {
                if (member.isBot()) {
                    ret = AppContext.getFormattedString(R.string.feed_506_bot, actor, StatusMessages.getSourceName(feed));
                } else if (member.isClientUser()) {
                    ret = AppContext.getFormattedString(member.isOwner() ? R.string.feed_506_client_owner : R.string.feed_506_client, actor, StatusMessages.getSourceName(feed));
                } else {
                    ret = AppContext.getFormattedString(R.string.feed_506, actor, StatusMessages.getSourceName(feed));
                }
            } else {
                ret = AppContext.getFormattedString(R.string.feed_506, actor, StatusMessages.getSourceName(feed));
            }
        } else if (feedType == 250) {
            // More than one file uses the counted form; otherwise the single form.
            int itemCount = feed.getFilesCount();
            ret = itemCount > 1 ? AppContext.getFormattedString(R.string.feed_250_many, actor, Integer.valueOf(itemCount)) : AppContext.getFormattedString(R.string.feed_250_one, actor);
        } else if (feedType == 101) {
            ret = AppContext.getFormattedString(R.string.feed_101, actor, feed.getBoardName());
        } else if (feedType == 100) {
            ret = AppContext.getFormattedString(R.string.feed_100, actor);
        } else if (feedType == 240) {
            // More than one field uses the counted form.
            ret = feed.getFieldCount() > 1 ? AppContext.getFormattedString(R.string.feed_240_many, Integer.valueOf(feed.getFieldCount())) : AppContext.getResourceString(R.string.feed_240_one);
        } else if (feedType == 700) {
            String fileName = feed.getFileName();
            ret = AppContext.getFormattedString(R.string.feed_700, actor, fileName);
        } else if (feedType == 701) {
            String fileName = feed.getFileName();
            ret = AppContext.getFormattedString(R.string.feed_701, actor, fileName);
        } else if (feedType == 703) {
            String fileName = feed.getFileName();
            ret = AppContext.getFormattedString(R.string.feed_703, actor, fileName);
        } else if (feedType == 270) {
            String oldName = feed.getFileNameRaw();
            ret = AppContext.getFormattedString(R.string.feed_270, actor, oldName);
        } else if (feedType == 272) {
            String name = feed.getFileName();
            ret = !TextUtils.isEmpty(name) ? AppContext.getFormattedString(R.string.feed_272_named, name) : AppContext.getResourceString(R.string.feed_272);
        } else if (feedType == 1110) {
            String mNames = String.join(", ", StatusMessages.getNameList(feed));
            BoardCollaborator team = feed.getSubscribedUser();
            String teamName = null;
            if (team != null) {
                teamName = DisplayNames.contactDisplayName(team);
            }
            if (TextUtils.isEmpty(teamName)) {
                teamName = "";
            }
            // Subscription actions 10, 20 and 30 pick their strings, with the team's name for 20
            // and 30 ("" when missing); any other value gives empty text.
            int role = feed.getSubscriptionAction();
            if (role == 10) {
                ret = AppContext.getFormattedString(R.string.feed_1110_role_10, actor, mNames, BinderUtil.getBinderTypeName(currentBinder));
            } else if (role == 20) {
                ret = AppContext.getFormattedString(R.string.feed_1110_role_20, actor, mNames, BinderUtil.getBinderTypeName(currentBinder), teamName);
            } else if (role == 30) {
                ret = AppContext.getFormattedString(R.string.feed_1110_role_30, actor, mNames, BinderUtil.getBinderTypeName(currentBinder), teamName);
            } else {
                ret = "";
            }
        } else if (feedType == 1100) {
            String mNames = String.join(", ", StatusMessages.getNameList(feed));
            BoardCollaborator team = feed.getSubscribedUser();
            String teamName = null;
            if (team != null) {
                teamName = DisplayNames.contactDisplayName(team);
            }
            if (TextUtils.isEmpty(teamName)) {
                teamName = "";
            }
            int role = feed.getSubscriptionAction();
            // Same role mapping as type 1110, with the 1100 strings.
            if (role == 10) {
                ret = AppContext.getFormattedString(R.string.feed_1100_role_10, actor, mNames, BinderUtil.getBinderTypeName(currentBinder));
            } else if (role == 20) {
                ret = AppContext.getFormattedString(R.string.feed_1100_role_20, actor, mNames, BinderUtil.getBinderTypeName(currentBinder), teamName);
            } else if (role == 30) {
                ret = AppContext.getFormattedString(R.string.feed_1100_role_30, actor, mNames, BinderUtil.getBinderTypeName(currentBinder), teamName);
            } else {
                ret = "";
            }
        } else if (feedType == 1210) {
            User user = feed.getEffectedUser();
            // Team targets (user type 100) use the team variant.
            ret = user != null && user.getUserType() == 100 ? AppContext.getFormattedString(R.string.feed_1210_team, actor) : AppContext.getFormattedString(R.string.feed_1210, actor);
        } else if (feedType == 1211) {
            User user = feed.getEffectedUser();
            ret = user != null && user.getUserType() == 100 ? AppContext.getFormattedString(R.string.feed_1211_team, actor) : AppContext.getFormattedString(R.string.feed_1211, actor);
        } else if (feedType == 1201) {
            ret = AppContext.getFormattedString(R.string.feed_250_one, actor);
        } else if (feedType == 1202) {
            String pageName = feed.getFileNameRaw();
            ret = AppContext.getFormattedString(R.string.feed_1202, actor, pageName);
        } else if (feedType == 104) {
            ret = BooleanResourceCache.getInstance().isEnabled(R.bool.feature_file_label) ? AppContext.getFormattedString(R.string.feed_104_alt, actor) : AppContext.getFormattedString(R.string.feed_104, actor);
        } else if (feedType == 606) {
            String folderName = ItemListUtils.getFirstItemTitle(feed.getTodoReference());
            ret = AppContext.getFormattedString(R.string.feed_606, actor, folderName);
        } else if (feedType == 1121 || feedType == 1122) {
            // The contact is the email, or the phone number when the email is empty.
            // Requesting-user states 10 and 30 pick a string with or without the contact; other
            // states and a missing user give empty text.
            final BoardCollaborator user = feed.getEffectedUser();
            if (user != null) {
                String name = DisplayNames.userFullName(user);
                String email = user.getEmail();
                if (TextUtils.isEmpty(email)) {
                    email = user.getPhoneNumber();
                }
                final int hrState = feed.getRequestingUserStatus();
                if (hrState == 10) {
                    ret = TextUtils.isEmpty(email) ? context.getString(R.string.feed_hr_10, name)
                            : context.getString(R.string.feed_hr_10_email, name, email);
                } else if (hrState == 30) {
                    ret = TextUtils.isEmpty(email) ? context.getString(R.string.feed_hr_30, actor, name)
                            : context.getString(R.string.feed_hr_30_email, actor, name, email);
                } else {
                    ret = "";
                }
            } else {
                ret = "";
            }
        } else {
            ret = "";
        }

        return new SpannableStringBuilder(ret);
    }

    @Override
    public void setFeedUnread(Feed feed) {
        if (feed.getCreatedTime() > currentBinder.getFirstUnreadFeedTimestamp() && currentBinder.getFirstUnreadFeedTimestamp() != 0L) {
            Log.d(TAG, "setFeedUnread: the feed create time is > first unread time, skip");
            return;
        }
        if (boardService != null) {
            Log.d(TAG, "setFeedUnread feed = {}", feed);
            boardService.deleteFeed(feed, new ResultCallback<Void>() {
                @Override
                public void onSuccess(Void aVoid) {
                    Log.d(TAG, "setFeedUnread onCompleted");
                }

                @Override
                public void onError2(int errorCode, String message) {
                    Log.e(TAG, "errorCode={} ,message={}", errorCode, message);
                }
            });
        }
    }

    public void createTodo(String content, String richContent, List<String> attachments) {
        // Creates a to-do from the title with rich content and attachments; only errors are
        // reported.
        if (feedService != null) {
            feedService.createTodoFromTitle(content, richContent, attachments, new ResultCallback<Todo>() {
                @Override
                public void onSuccess(Todo todo) {

                }

                @Override
                public void onError2(int errorCode, String message) {
                    Log.e(TAG, "createTodo errorCode = {}, message = {}", errorCode, message);
                }
            });
        }
    }

    @Override
    public void deletePageComment(Feed feed) {
        if (feed == null) {
            return;
        }

        Note usrNote = null;
        BinderPage page = null;
        if (feed.isPositionCommentReply()) {
            usrNote = feed.getPagePositionComment();
            page = usrNote.getPage();
        } else {
            usrNote = feed.getBoardComment();
            page = feed.getFirstPage();
        }
        if (usrNote == null || page == null) {
            return;
        }

        final BinderInteractor interactor = new PageInteractorImpl();
        interactor.attachPage(page, null);
        interactor.deleteComment(usrNote, new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                Log.i(TAG, "PAGE deleteComment(), completed.");
                if (interactor != null) {
                    interactor.release();
                }
            }

            @Override
            public void onError2(int errorCode, String message) {
                Log.e(TAG, "PAGE deleteComment(), errorCode={}, message={}", errorCode, message);
                if (interactor != null) {
                    interactor.release();
                }
            }
        });
    }

    @Override
    public boolean showMemberDetail(BoardCollaborator user) {
        if (user != null && currentBinder != null && chatController != null && (chatController.getMemberAction() != null)) {
            chatController.getMemberAction().onEvent(null, new UserModel(user));
            return true;
        }
        return false;
    }

    @Override
    public void loadMembers() {
        if (boardService != null) {
            boardService.loadMembersFiltered(false, new ResultCallback<List<BoardCollaborator>>() {
                @Override
                public void onSuccess(final List<BoardCollaborator> mems) {
                    boardService.subscribeTeams(new ResultCallback<List<BoardCollaborator>>() {
                        @Override
                        public void onSuccess(List<BoardCollaborator> collaborators) {
                            mems.addAll(collaborators);
                            members = mems;
                            if (view != null) {
                                view.showUsers(mems);
                            }
                        }

                        @Override
                        public void onError2(int errorCode, String message) {
                            Log.e(TAG, "subscribeTeams errorCode={},message={}", errorCode, message);
                        }
                    });
                }

                @Override
                public void onError2(int errorCode, String message) {
                    Log.e(TAG, "retrieveMembers errorCode={},message={}", errorCode, message);
                }
            });
        }
    }

    @Override
    public void onCollaboratorsRemoved(List<BoardCollaborator> deleted) {
        maybeClearChatAction();
        loadMembers();
    }

    // The calls of the chat screen (ChatFragment), each under the name it calls; most go to the
    // method above that does the work under its written name.

    @Override
    public void sendQuickText(String content, List<String> mentions) {
        // mentions go into sendTextMessage's attachments slot.
        sendTextMessage(content, null, 0L, null, mentions, null);
    }

    /** Bookmark (true) or unbookmark (false) menu item: sets the feed's bookmark. */
    @Override
    public void sendEmail(FeedEntry entry, boolean toBinder) {
        setBookmark(entry, toBinder);
    }

    @Override
    public void shareMeetRecording(Feed feed, UserBinder meet, long recordingSequence) {
        shareFileToBinder(feed, meet, recordingSequence);
    }

    @Override
    public void deleteChatReply(Feed feed) {
        deleteFeed(feed);
    }

    @Override
    public void scrollToFeed(Feed feed) {
        showFeed(feed.getId());
    }

    /** The pin menu item: pins (unedited, i.e. not yet pinned) or unpins the object of the type. */
    @Override
    public void openEditHistory(String type, String objectId, boolean unedited) {
        setPinned(type, objectId, unedited);
    }

    /** The message menu's item 144: the comment's link preview is taken away (sendComment). */
    @Override
    public void appendDocument(Note comment) {
        sendComment(comment);
    }

    /** The edit the screen cancels: its target is dropped. */
    @Override
    public void cancel() {
        editingFeed = null;
        editingText = null;
    }

    @Override
    public void setEditingTarget(Feed feed, String text) {
        editingFeed = feed;
        editingText = text;
    }

    @Override
    public void setAutoLoad(boolean autoLoad) {
        this.autoLoad = autoLoad;
    }

    /** A reason picked in the invitation popup: the relation is asked for with it. */
    @Override
    public void submitPopupAction(View anchor, String text) {
        requestRelationByUrl(anchor, text);
    }

    /** "Send anyway": the relation is asked for again. */
    @Override
    public void confirmPopupAction(View anchor) {
        requestRelation(anchor);
    }

    @Override
    public void onInviteClicked(View anchor) {
        requestRelation(anchor);
    }

    @Override
    public void deleteTransactionFeed(Feed feed) {
        deleteTransaction(feed);
    }

    /** Deletes the feed's transaction from this binder. */
    @Override
    public void deleteTransaction(Feed feed) {
        // A feed without a transaction is ignored.
        Transaction transaction = feed.getTransaction();
        if (transaction == null) {
            return;
        }
        // A new Board carrying only the board id gives the transaction interactor its scope.
        Board board = new Board();
        board.setBoardId(currentBinder.getBoardId());
        TransactionListInteractor interactor = new TransactionListInteractor();
        interactor.setBoard(board);
        interactor.deleteTransaction(transaction, new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                Log.i(TAG, "deleteTransaction(), completed.");
            }

            @Override
            public void onError2(int errorCode, String message) {
                Log.e(TAG, "deleteTransaction(), errorCode={}, message={}", errorCode, message);
            }
        });
    }

    /** As setRemindMe for a to-do: the transaction's reminder time (0 for none). */
    @Override
    public void setTransactionReminder(Transaction transaction, long time) {
        Log.i(TAG, "setTransactionReminder: timeInMillis={}", time);
        // removeEntry with the time sets the reminder; the interactor is released after either
        // result.
        final TransactionInteractor interactor = new TransactionInteractor();
        interactor.fetchTransaction(transaction, null);
        interactor.removeEntry(time, new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                interactor.release();
            }

            @Override
            public void onError2(int errorCode, String message) {
                Log.e(TAG, "setTransactionReminder: errorCode={}, message={}", errorCode, message);
                interactor.release();
            }
        });
    }

    /** Deletes the comment for everyone. */
    @Override
    public void deleteComment(Note comment) {
        if (feedService != null) {
            // Removes the comment through feedService; it does nothing after release, and errors
            // are only logged.
            feedService.deleteComment(comment, new ResultCallback<Void>() {
                @Override
                public void onSuccess(Void aVoid) {
                }

                @Override
                public void onError2(int errorCode, String message) {
                    Log.e(TAG, "deleteComment errorCode = {}, message = {}", errorCode, message);
                }
            });
        }
    }

    @Override
    public boolean isAttachDisabled() {
        return !canAddFile();
    }

    /** Confirming the board sync's failure (3000) syncs the board again. */
    @Override
    public void cancelPendingAction() {
        resyncBoard();
    }

    @Override
    public void confirmAction(boolean confirmed) {
        if (confirmed) {
            resyncBoard();
        }
    }

    /** Only the app's own chats (type 0) mention members; chats over another channel don't. */
    @Override
    public boolean isMentionUnsupported() {
        return getChatType() != 0;
    }

    /** A call with the binder goes to the host's meet action. */
    @Override
    public void openBinder(UserBinder binder) {
        if (chatController != null && chatController.getMeetAction() != null) {
            chatController.getMeetAction().onEvent(null, binder);
        }
    }

    @Override
    public void onComposingChanged(boolean composing) {
        this.composing = composing;
    }

    @Override
    public void setVoiceButtonPressed(boolean pressed) {
        this.voiceButtonPressed = pressed;
    }

    /** The pending-relation bar shows only where relations may be created. */
    @Override
    public boolean unsubscribeWorkflows() {
        return !isRelationCreationDisabled();
    }

    /** The routing panel's timeout: the bot takes the chat over. */
    @Override
    public void requestTimeout(ResultCallback<Void> callback) {
        switchToNewBinder(callback);
    }

    /** Paused while the chat is not visible (setChatVisible). */
    @Override
    public boolean isPaused() {
        return !chatVisible;
    }

    @Override
    public boolean isPageVisible() {
        return chatVisible;
    }

    @Override
    public void setInputEnabled(boolean enabled) {
        if (view != null) {
            view.updateInputState(enabled);
        }
    }

    /** Read to the end (false): the binder is marked read. */
    @Override
    public void setHasUnread(boolean hasUnread) {
        markRead(hasUnread);
    }

    /** As when feeds arrive: marked read while visible, counting all when unread feeds remain. */
    @Override
    public void setHasUnreadFeeds(boolean hasUnread) {
        refreshReadState(hasUnread);
    }

    @Override
    public UserBinder getUserBinder() {
        return currentBinder;
    }

    /** The screen attaches itself as this presenter's view. */
    @Override
    public void setInvitationView(PendingInvitesView view) {
        attachView(view);
    }

    @Override
    public void deleteEsignAttachment(Feed feed) {
        deleteSignatureFiles(feed);
    }

    /** Deletes the files attached to the feed's transaction, as deleteTodoFiles does for a to-do. */
    @Override
    public void deleteActionAttachment(Feed feed) {
        if (feed == null) {
            return;
        }
        deleteFeedFiles(feed.getTransactionReference());
    }

    @Override
    public boolean hasDescriptionHeader() {
        return shouldShowBanner();
    }

    /** The screen's list is cleared while this presenter holds no feeds (a new binder). */
    @Override
    public boolean needsReset() {
        return feedList.isEmpty();
    }

    @Override
    public void dialMissedCall(BoardCollaborator member) {
        startMeet();
    }

    /** Shares the public link of the feed's file resource. */
    @Override
    public void handleItemAction(Feed feed, FileResource resource) {
        sharePublicFile(feed, resource);
    }

    @Override
    public boolean handleMemberClick(BoardCollaborator member) {
        return showMemberDetail(member);
    }

    @Override
    public boolean hasMoreFeeds() {
        return !isAllFeedsLoaded();
    }

    /** The current binder takes the user's edits (to-do reminders, copies into it). */
    @Override
    public boolean isCurrent() {
        return isEditable();
    }

    /** Until the binder's first load result, its feeds are still being requested. */
    @Override
    public boolean isFeedRequestPending() {
        return binderUpToDate == null;
    }

    /** Copying picks a binder first only where copies may go to another binder. */
    @Override
    public boolean isInBinder() {
        return canCopyMoveToAnotherBinder();
    }

    /** An invitation (or relation request) is on its way: no second one goes out meanwhile. */
    @Override
    public boolean isSendingInvitation() {
        return sendingInvitation;
    }

    @Override
    public void onBinderUpdated() {
        refreshInputState();
    }

    @Override
    public void onOfficeStatusChanged() {
        updateToolbar();
    }

    /** Shares the public link of the file (and the page, if one is given). */
    @Override
    public void openFile(FileItem file, BinderPage page) {
        requestFilePublicUrl(file, page == null ? null : Collections.singletonList(page));
    }

    @Override
    public void setCopiedResources(List<FileItem> resources) {
        setPendingCopyFiles(resources);
    }

    /** The bot's account-link button: the feed's link opens. */
    @Override
    public void linkBotAccount(Feed feed) {
        requestFeedLink(feed);
    }

    /** Opens an email, addressed to the binder's own email address, in the user's mail app. */
    @Override
    public void emailToBinder() {
        // The board key is used as the address; without one, nothing opens.
        String address = boardService != null ? boardService.getBoardKey() : null;
        if (TextUtils.isEmpty(address)) {
            return;
        }
        android.content.Intent intent = new android.content.Intent(android.content.Intent.ACTION_SENDTO, Uri.parse("mailto:" + address));
        // NEW_TASK is needed because the activity starts from the application context, not from an
        // activity.
        intent.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
        // When no app handles mailto, nothing happens.
        if (intent.resolveActivity(AppContext.getAppContext().getPackageManager()) != null) {
            AppContext.getAppContext().startActivity(intent);
        }
    }

    /** The pull at the chat's top (ChatFragment's refresh) pages in the older feeds; onMoreItemsLoaded stops its spinner. */
    @Override
    public void setLoading(boolean loading) {
        if (loading) {
            loadMore(true);
        }
    }

    /**
     * Loads a target binder in its own BoardCreator and, once either load callback arrives,
     * fetches the file resource at the sequence and shows its public URLs. It releases its
     * BoardCreator whenever the share ends or the resource is missing.
     */
    private class FeedShareHelper {
        private final Feed feed;
        private final long sequence;
        private final BoardFlowApi boardService;

        FeedShareHelper(Feed feed, long sequence) {
            this.feed = feed;
            this.sequence = sequence;
            this.boardService = new BoardCreator();
            this.boardService.addFlowChangeListener(new BoardFlowApi.FlowChangeAdapter() {
                @Override
                public void onLoadStarted() {
                    // Either load signal starts the fetch.
                    fetchAndShare();
                }

                @Override
                public void onOnlineChanged(boolean b) {
                    fetchAndShare();
                }
            });
        }

        private void release() {
            boardService.release();
        }

        private void fetchAndShare() {
            // Without a resource at this sequence, the helper releases and shows nothing.
            final FileResource fileRes = boardService.getFileResource(sequence);
            if (fileRes == null) {
                release();
                return;
            }
            showProgress();
            // The progress and view calls go to the enclosing presenter; the helper releases
            // itself after either result.
            boardService.uploadResource(fileRes, new Listener() {
                @Override
                public void onDone(String viewUrl, String picUrl, String downLoadUrl) {
                    Log.d(TAG, "fetchPublicViewUrlForShare viewUrl {} pictureUrl {} downloadUrl {}", viewUrl, picUrl, downLoadUrl);
                    if (view != null) {
                        view.showInviteDetail(feed, viewUrl, picUrl, downLoadUrl);
                    }
                    hideProgress();
                    FeedShareHelper.this.release();
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "fetchPublicViewUrlForShare errorCode = {}, message = {}", errorCode, message);
                    if (view != null) {
                        view.onShareUrlFailed(errorCode, message);
                    }
                    hideProgress();
                    FeedShareHelper.this.release();
                }
            });

        }

        private void shareToBinder(UserBinder binder) {
            // Loading the binder here leads to the listener above, which performs the share.
            boardService.getMeetInfo(binder, null);
        }
    }
}
