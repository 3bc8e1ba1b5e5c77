package com.belrazo.binder.ui.chat;

import app.res.R;

import attach.AttachmentMenu;
import attach.AttachmentPicker;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Menu;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import com.belrazo.binder.ui.bbcode.FlexibleRichTextView;
import com.belrazo.binder.ui.widget.EmojiconAutoMentionedTextView;
import com.belrazo.mepsdk.widget.MXBinderArchiveBanner;
import com.belrazo.mepsdk.widget.MXCommonBanner;
import com.belrazo.util.Log;

import app.action2.AudioPlayer;

import app.media2.BinderActionUtil;
import app.media2.BinderUtil;
import app.media2.ChatPermissions;
import app.media2.CommentUtil;
import app.media2.ItemListUtils;
import app.media2.MediaUtils;
import app.media2.PagePreviewHelper;
import app.media2.StatusMessages;
import helper.UploadManager;
import app.media2.WorkflowUtil;

import app.contact.ChatItem;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import app.model2.BinderPage;
import app.model2.BoardCollaborator;
import app.model2.Entity;
import app.model2.Feed;
import app.model2.FeedEntry;
import app.model2.FileItem;
import app.model2.Folder;
import app.model2.Note;
import app.model2.SignDocument;
import app.model2.Todo;
import app.model2.Transaction;
import app.model2.UserBinder;
import app.interactor.MyProfileInteractorImpl;

import session.ChatHelper;

import addfile.FileImportFragment;

import app.page.BaseFragment2;
import app.meet.flow.SingleChoiceAdapter;
import app.config.BooleanResourceCache;
import app.binder2.MepCoreManager;
import ui.mention.MentionListAdapter;
import com.belrazo.binder.ui.chat.VoiceToTextViewModel;

/**
 * Chat screen fragment. It also acts as the listener for its own views, list adapter, audio
 * player, attachment picker and menu, invitations and routing status, so all these callbacks
 * arrive on this one instance.
 */
public class ChatFragment extends BaseFragment2<DescriptionListener> implements PendingInvitesView, View.OnClickListener, View.OnFocusChangeListener, ChatListViewAdapter.OnItemActionListener, View.OnTouchListener, AudioPlayer.AudioPlayerListener, AttachmentPicker.PickerListener, AttachmentMenu.MenuListener, InvitationController.InvitationListener, ChatStatusView.ChatRoutingController {

    private enum PageType {
        NORMAL_PAGE, COMMENT_PAGE, ANNOTATE_PAGE, RECORDING_PAGE, EDIT_PAGE
    }

    private Handler uiHandler;
    private ChatController chatController;
    private ChatFeedAdapter chatAdapter;
    private ActionReceiver eventReceiver;

    private ProgressBar progressBar;
    private View footerView;

    private Map<BoardCollaborator, Long> feedHeights = new HashMap<>();
    ChatItem feedItem = null;
    FileItem pendingItem = null;
    BinderPage pendingItem2 = null;
    private boolean isEditing = false;
    private float touchStartX;
    private float dragOffset = 0;
    private boolean dragging;
    private boolean headerAdded = false;
    private LinearLayout bottomNotice;
    private View acdContainer;
    private MXCommonBanner commonBanner;
    private TextView callTitleView;
    private TextView callButtonView;
    private TextView statusText2;
    private View bannerContainer;
    private MXBinderArchiveBanner archiveBanner;
    private boolean hasScrolledToBottom = false;
    private boolean recording;
    private boolean hasPendingTransaction;
    private int pendingAction = 0;
    private FileImportFragment attachmentFragment;
    private AlphaAnimation fadeAnimation;
    private VoiceToTextViewModel voiceToTextViewModel;
    private SingleChoiceAdapter choiceAdapter;

    private EmojiconAutoMentionedTextView messageInput;
    private MentionListAdapter mentionAdapter;
    private FlexibleRichTextView richTextView;
    private ImageView closeImage;
    private Button sendButton;
    private UploadManager.UploadInfo lastUploadedInfo;

    private UserBinder binder2;
    private ChatHelper binder;

    private ChatStatusView acdController;
    private Button actionButton;

    /**
     * Builds and shows a popup menu for a chat item, chosen by item.getType(). Every entry uses
     * group 1 and an id that onContextMenuItem acts on. Some ids mean the same action for every
     * type (102 copy, 110 star, 112/116 bookmark, 141 report). Others differ by type for the same
     * label, such as delete as 111, 121, 122, 123 or 125, so an id must not be reused for another
     * action. Any early return skips popup.show(), and no menu appears.
     */
    private void showContextMenu(View view, final ChatItem item) {
        // No menu opens while a drag is in progress.
        if (dragging) return;
        PopupMenu popup = new PopupMenu(requireContext(), view);
        popup.setOnMenuItemClickListener(menuItem -> ChatFragment.this.onContextMenuItem(item, menuItem));
        Menu menu = popup.getMenu();

        // Runs before any early return, so the draft is cleared even when no menu ends up being
        // shown.
        clearDraft();

        int itemType = item.getType();
        // This local shadows the feedItem field, and the field is neither read nor changed here.
        final Feed feedItem = item.getFeed();
        int feedType = feedItem.getFeedType();
        FeedEntry entry = feedItem.getEntry();
        // With no entry, the item counts as not bookmarked.
        boolean isBookmarked = entry != null ? entry.isBookmarked() : false;
        boolean isStarred = feedItem.isStarred();
        ChatPermissions chatPermissions = new ChatPermissions(feedItem.getBoard(), presenter.getBinder());
        // Each flag is true when the item comes after the matching cutoff from the session. Delete
        // and archive entries below also require these flags.
        boolean isDeleteEnabled = StatusMessages.isAfter(feedItem, BinderUtil.getDeleteCutoff(binder));
        boolean isArchiveEnabled = StatusMessages.isAfter(feedItem, BinderUtil.getArchiveCutoff(binder));
        boolean isChannelArchived = StatusMessages.isAfter(feedItem, BinderUtil.getChannelArchivedAt(binder));

        // The global feature flag is only the default. When a chat session exists, its own setting
        // replaces it.
        boolean chatEnabled = BooleanResourceCache.getInstance().getBoolean(R.bool.chatEnabled);
        if (binder != null) {
            // for a chat session
            chatEnabled = binder.isChatEnabled();
        }
        boolean isCurrentBinder = isCurrentBinder();

        // Plain chat types (1 and 0) show nothing when chat is disabled.
        if (itemType == 1) {
            if (!chatEnabled) return;
            if (entry != null) {
                if (chatPermissions.canCopy()) {
                    menu.add(1, 102, Menu.NONE, getString(R.string.copy));
                }
                if (chatPermissions.canBookmark()) {
                    if (isBookmarked) {
                        menu.add(1, 116, Menu.NONE, getString(R.string.unbookmark));
                    } else {
                        menu.add(1, 112, Menu.NONE, getString(R.string.bookmark));
                    }
                }
            }
            if (chatPermissions.canStar()) {
                // Starring reuses the bookmark strings. The label flips on isStarred while the id
                // stays 110.
                menu.add(1, 110, Menu.NONE, getString(isStarred ? R.string.unbookmark : R.string.bookmark) );
            }
            if (chatPermissions.canShareMessage()) {
                menu.add(1, 103, Menu.NONE, getString(R.string.more));
            }
            if (chatPermissions.canAdd()) {
                menu.add(1, 100, Menu.NONE, getString(R.string.add));
            }
            if (isDeleteEnabled && StatusMessages.isDeletable(feedItem) && chatPermissions.canDelete()) {
                menu.add(1, 111, Menu.NONE, getString(R.string.delete));
            }
            if (chatPermissions.canFileTo()) {
                menu.add(1, 104, Menu.NONE, getString(R.string.fileTo));
            }
            if (chatPermissions.canSaveTo()) {
                menu.add(1, 147, Menu.NONE, getString(R.string.saveTo));
            }
            if (chatPermissions.canExportTo()) {
                menu.add(1, 148, Menu.NONE, getString(R.string.exportTo));
            }
            if (chatPermissions.canEditSubject()) {
                // The label depends on whether a subject is set. The id stays 143 either way.
                menu.add(1, 143, Menu.NONE, getString(!TextUtils.isEmpty(feedItem.getComment().getSubject()) ? R.string.unbookmark : R.string.bookmark) );
            }
            if (chatPermissions.canQuote(feedItem.getComment())) {
                menu.add(1, 144, Menu.NONE, getString(R.string.quote));
            }
            if (isArchiveEnabled && StatusMessages.isArchivable(feedItem) && chatPermissions.canArchive()) {
                // The hideInsteadOfArchive feature only swaps the label. The id (101, or 105 for
                // type 0) stays the same.
                menu.add(1, 101, Menu.NONE, getString(BooleanResourceCache.getInstance().getBoolean(R.bool.hideInsteadOfArchive) ? R.string.altArchive : R.string.archive));
            }

            // Add Report
            if (!feedItem.isReported()) {
                menu.add(1, 141, Menu.NONE, getString(R.string.report));
            }
        } else if (itemType == 0) {
            if (!chatEnabled) return;
            if (entry != null) {
                if (chatPermissions.canCopy()) {
                    menu.add(1, 102, Menu.NONE, getString(R.string.copy));
                }
                if (chatPermissions.canBookmark()) {
                    if (isBookmarked) {
                        menu.add(1, 116, Menu.NONE, getString(R.string.unbookmark));
                    } else {
                        menu.add(1, 112, Menu.NONE, getString(R.string.bookmark));
                    }
                }
            }
            if (chatPermissions.canStar()) {
                menu.add(1, 110, Menu.NONE, getString(isStarred ? R.string.unbookmark : R.string.bookmark) );
            }
            if (isArchiveEnabled && StatusMessages.isArchivable(feedItem) && chatPermissions.canArchive()) {
                menu.add(1, 105, Menu.NONE, getString(BooleanResourceCache.getInstance().getBoolean(R.bool.hideInsteadOfArchive) ? R.string.altArchive : R.string.archive));
            }

            // Add Report
            if (!feedItem.isReported()) {
                menu.add(1, 141, Menu.NONE, getString(R.string.report));
            }
        }
        else if(itemType == 8 || itemType == 5 || itemType == 10 || itemType == 7 || itemType == 12 || itemType == 28) {
            // Items that are not ready return here, before any entry is added.
            if (!feedItem.isReady()) {
                // file not ready will have no context menu
                return;
            }
            boolean isWeblink = PagePreviewHelper.isWebLink(feedItem.getPage());
            boolean isWhiteboard = PagePreviewHelper.isWhiteboard(feedItem.getPage());

            // Compact mode drops reload, merge, copy and bookmark. Star and the entries below
            // still apply.
            if (!item.isCompactMode()) {
                BinderPage binderPage = feedItem.getPage();
                if (isCurrentBinder && isWeblink && PagePreviewHelper.canReload(binderPage)) {
                    menu.add(1, 164, Menu.NONE, getString(R.string.reload));
                }
                if (isCurrentBinder && isWeblink && MyProfileInteractorImpl.getInstance().getCurrentUser().canMergeWebLinks()) {
                    menu.add(1, 142, Menu.NONE, getString(R.string.merge));
                }
                if (entry != null) {
                    // A file with no page counts as non-preview. Copy is then offered only when
                    // the shareNonPreviewFile feature is on.
                    boolean isNonPreviewFile = feedItem.getPage() == null;
                    Log.d("ChatFragment", "onCreateContextMenu: feedType={}, isNonPreviewFile={}", itemType, isNonPreviewFile);
                    if ((BooleanResourceCache.getInstance().getBoolean(R.bool.shareNonPreviewFile) || !isNonPreviewFile) && chatPermissions.canCopyItem()) {
                        menu.add(1, 102, Menu.NONE, getString(R.string.copy));
                    }
                    if (chatPermissions.canBookmark()) {
                        if (isBookmarked) {
                            menu.add(1, 116, Menu.NONE, getString(R.string.unbookmark));
                        } else {
                            menu.add(1, 112, Menu.NONE, getString(R.string.bookmark));
                        }
                    }
                }
            }
            if (chatPermissions.canStar()) {
                menu.add(1, 110, Menu.NONE, getString(isStarred ? R.string.unbookmark : R.string.bookmark) );
            }

            // Download and export test only the first page. An empty page list passes null to
            // isExternalFile.
            BinderPage p = feedItem.getPages().size() > 0 ? (BinderPage) feedItem.getPages().get(0) : null;
            // Download (115) applies to external files and export (114) to the rest, so the two
            // never appear together.
            if (PagePreviewHelper.isExternalFile(p) && chatPermissions.canDownload()) {
                menu.add(1, 115, Menu.NONE, getString(R.string.download));
            }

            // Add (100) is offered only for item type 7 among the file types.
            if (itemType == 7 && chatPermissions.canAdd()) {
                menu.add(1, 100, Menu.NONE, getString(R.string.add));
            }
            if (chatPermissions.canOpenIn()) {
                menu.add(1, 140, Menu.NONE, getString(R.string.openIn));
            }
            if (chatPermissions.canShowMore()) {
                menu.add(1, 117, Menu.NONE, getString(R.string.more));
            }
            if (chatPermissions.canShareTo()) {
                menu.add(1, 113, Menu.NONE, getString(R.string.share));
            }
            // Weblinks and whiteboards never get file-to, save-to or export-to.
            if (chatPermissions.canFileTo() && !isWeblink && !isWhiteboard) {
                menu.add(1, 139, Menu.NONE, getString(R.string.fileTo));
            }
            if (chatPermissions.canSaveTo() && !isWeblink && !isWhiteboard) {
                menu.add(1, 149, Menu.NONE, getString(R.string.saveTo));
            }
            if (chatPermissions.canExportTo() && !isWeblink && !isWhiteboard) {
                menu.add(1, 150, Menu.NONE, getString(R.string.exportTo));
            }
            if (!PagePreviewHelper.isExternalFile(p) && chatPermissions.canExport()) {
                menu.add(1, 114, Menu.NONE, getString(R.string.export));
            }
            if (chatPermissions.canEditSubject()) {
                menu.add(1, 143, Menu.NONE, getString(!TextUtils.isEmpty(feedItem.getFile().getSubject()) ? R.string.unbookmark : R.string.bookmark) );
            }
            // Archive for files is gated on isChannelArchived, not on the archive cutoff that
            // other types use.
            if (isChannelArchived && MediaUtils.canDeleteFile(feedItem.getFile()) && chatPermissions.canDeleteFile()) {
                menu.add(1, 136, Menu.NONE, getString(R.string.archive));
            }

            // Add Report
            if (!feedItem.isReported()) {
                menu.add(1, 141, Menu.NONE, getString(R.string.report));
            }
        } else if (itemType == 24) {
            boolean isRecordLink = CommentUtil.isRecordLink(StatusMessages.getNote(feedItem));

            if (feedType == 102) {
                // Entries of type 80 cannot be starred.
                if (chatPermissions.canStar() && entry.getType() != 80) {
                    menu.add(1, 110, Menu.NONE, getString(isStarred ? R.string.unbookmark : R.string.bookmark) );
                }
                if (!isRecordLink && chatPermissions.canAdd()) {
                    menu.add(1, 100, Menu.NONE, getString(R.string.add));
                }

                if (!isRecordLink && isDeleteEnabled && StatusMessages.isDeletable(feedItem) && chatPermissions.canDelete()) {
                    menu.add(1, 121, Menu.NONE, getString(R.string.delete));
                }
                if (isArchiveEnabled && StatusMessages.isArchivable(feedItem) && chatPermissions.canArchive()) {
                    menu.add(1, 119, Menu.NONE, getString(R.string.archive));
                }
            } else if (feedType == 260) {
                // A disabled item gets none of these actions, but the report entry after the
                // feedType branches is still added.
                if (!item.isDisabled()) {
                    if (chatPermissions.canStar()) {
                        menu.add(1, 110, Menu.NONE, getString(isStarred ? R.string.unbookmark : R.string.bookmark) );
                    }
                    if (!isRecordLink && chatPermissions.canAdd()) {
                        menu.add(1, 100, Menu.NONE, getString(R.string.add));
                    }

                    if (!isRecordLink && isDeleteEnabled && StatusMessages.isDeletable(feedItem) && chatPermissions.canDelete()) {
                        menu.add(1, 121, Menu.NONE, getString(R.string.delete));
                    }
                    if (isArchiveEnabled && StatusMessages.isArchivable(feedItem) && chatPermissions.canArchive()) {
                        menu.add(1, 124, Menu.NONE, getString(R.string.archive));
                    }
                }
            } else if (feedType == 1206) {
                Folder folder = feedItem.getFolder();
                // A deleted folder gives no menu at all, not even report, because this returns
                // before the report step.
                if (folder.isDeleted()) {
                    return;
                }

                if (chatPermissions.canShowMore()) {
                    menu.add(1, 154, Menu.NONE, getString(R.string.more));
                }
                if (chatPermissions.canShareTo()) {
                    menu.add(1, 155, Menu.NONE, getString(R.string.share));
                }
                if (ItemListUtils.canExport(folder) && chatPermissions.canExport()) {
                    menu.add(1, 156, Menu.NONE, getString(R.string.export));
                }
                // Delete is offered only if every entry passes MediaUtils.isDeletable. A null
                // entry list counts as deletable. An entry that is neither FileItem nor BinderPage
                // is checked as null.
                boolean isDeletable = true;
                List<Entity> files = folder.getEntries();
                final long channelArchivedAt = BinderUtil.getChannelArchivedAt(binder);
                if (files != null) {
                    for (Entity file : files) {
                        // any entry that can't be deleted disables delete
                        FileItem p = file instanceof FileItem ? (FileItem) file
                                : (file instanceof BinderPage ? ((BinderPage) file).getFile()
                                        : null);
                        if (!MediaUtils.isDeletable(
                                p, channelArchivedAt)) {
                            isDeletable = false;
                            break;
                        }
                    }
                }
                if (isDeletable && ItemListUtils.canDelete(folder) &&
                        chatPermissions.canArchive()) {
                    menu.add(1, 157, Menu.NONE, getString(R.string.archive));
                }
            } else if (feedType == 1231) {
                Folder folder = feedItem.getFormResultFolder();
                if (folder.isDeleted()) {
                    return;
                }

                if (chatPermissions.canShowMore()) {
                    menu.add(1, 158, Menu.NONE, getString(R.string.more));
                }
                if (chatPermissions.canShareTo()) {
                    menu.add(1, 159, Menu.NONE, getString(R.string.share));
                }
                if (ItemListUtils.canExport(folder) && chatPermissions.canExport()) {
                    menu.add(1, 160, Menu.NONE, getString(R.string.export));
                }
                boolean isDeletable = true;
                List<Entity> files = folder.getEntries();
                final long channelArchivedAt = BinderUtil.getChannelArchivedAt(binder);
                if (files != null) {
                    for (Entity file : files) {
                        // any entry that can't be deleted disables delete
                        FileItem p = file instanceof FileItem ? (FileItem) file
                                : (file instanceof BinderPage ? ((BinderPage) file).getFile()
                                        : null);
                        if (!MediaUtils.isDeletable(
                                p, channelArchivedAt)) {
                            isDeletable = false;
                            break;
                        }
                    }
                }
                if (isDeletable && ItemListUtils.canDelete(folder) &&
                        chatPermissions.canArchive()) {
                    menu.add(1, 161, Menu.NONE, getString(R.string.archive));
                }
            }

            // Add Report
            if (!feedItem.isReported()) {
                menu.add(1, 141, Menu.NONE, getString(R.string.report));
            }
        } else if (itemType == 11) {
            if (!item.isDisabled()) {
                Todo todo = feedItem.getTodo();
                if (todo != null) {
                    if (chatPermissions.canCopyItem()) {
                        menu.add(1, 138, Menu.NONE, getString(R.string.copy));
                    }
                    boolean isSigned = todo.getLinkedDocument() != null;
                    if (canCompleteTodo(todo) && !isSigned) {
                        // These entries pass the string resource id straight to Menu.add rather
                        // than a resolved string. Both forms give the same title.
                        menu.add(1, 167, Menu.NONE, R.string.complete);
                    }
                    boolean hasEditOption = false;
                    // At most one of 151 (edit) and 152 (reminder) appears. The reminder item is
                    // added only when edit was not.
                    if (canEditTodo2(todo) && !isSigned) {
                        menu.add(1, 151, Menu.NONE, R.string.edit);
                        hasEditOption = true;
                    }
                    if (canEditTodoRemind2(todo) && !isSigned) {
                        if (!hasEditOption) {
                            // A reminder time above zero means one is already set, so the label
                            // offers to change it rather than set it.
                            if (todo.getReminderTime() > 0) {
                                menu.add(1, 152, Menu.NONE, R.string.changeReminder);
                            } else {
                                menu.add(1, 152, Menu.NONE, R.string.setReminder);
                            }
                        }
                    }
                    if ((feedType == 600 || feedType == 601 || feedType == 604) && chatPermissions.canStar()) {
                        menu.add(1, 110, Menu.NONE, getString(isStarred ? R.string.unbookmark : R.string.bookmark) );
                    }

                    if (!todo.isLocked() && chatPermissions.canShowMore()) {
                        menu.add(1, 107, Menu.NONE, getString(R.string.more));
                    }
                    if (chatPermissions.canEditSubject() && (feedType == 600 || feedType == 604)) {
                        menu.add(1, 143, Menu.NONE, getString(!TextUtils.isEmpty(todo.getSubject()) ? R.string.unbookmark : R.string.bookmark) );
                    }
                    if ((!todo.isLocked() || chatPermissions.canArchive())
                            && BooleanResourceCache.getInstance().getBoolean(R.bool.todoDelete)
                            && chatPermissions.canDeleteTodo(todo)) {
                        menu.add(1, 108, Menu.NONE, getString(R.string.archive));
                    }
                    // Add Report
                    if ((feedType == 600 || feedType == 601 || feedType == 604) && !feedItem.isReported()) {
                        menu.add(1, 141, Menu.NONE, getString(R.string.report));
                    }
                }
            }
        } else if (itemType == 9) {
            // A recalled item gets no menu.
            if (feedItem.isRecalled()) return;

            if (entry != null && chatPermissions.canCopyItem()) {
                menu.add(1, 102, Menu.NONE, getString(R.string.copy));
            }

            // Feed type 804 is never shared, and it is the only type in this branch that can be
            // reported.
            if (feedItem.getFeedType() == 804) {
                Log.w("ChatFragment", "onCreateContextMenu: ignore to share meet record resource!");
            } else if (chatPermissions.canShareNote()) {
                menu.add(1, 113, Menu.NONE, getString(R.string.share));
            }

            // This local UserBinder shadows the ChatHelper field binder, so in this branch binder
            // is the feed's own binder, and the closed-room and delete checks use it, not the
            // session.
            UserBinder binder = feedItem.getUserBinder();
            boolean isClosedRoom = BinderUtil.isClosedRoom(binder);
            boolean isOnline = MepCoreManager.getInstance().getSessionManager().getConnection().isOnline();
            // Delete needs a closed room and a live connection, besides the binder and user
            // permissions.
            if (BinderUtil.canDeleteMessages(binder)
                    && chatPermissions.canDelete() && isClosedRoom && isOnline) {
                menu.add(1, 118, Menu.NONE, getString(R.string.delete));
            }
            // Add Report
            if (!feedItem.isReported() && feedType == 804) {
                menu.add(1, 141, Menu.NONE, getString(R.string.report));
            }
        } else if (itemType == 22) {
            SignDocument pad = feedItem.getSignDocument();
            // With no sign document, no menu is shown.
            if (pad == null) return;

            int status = pad.getStatus();

            if (status == 40 && entry != null && chatPermissions.canCopySignDocument()) {
                menu.add(1, 102, Menu.NONE, getString(R.string.copy));
            }

            // Statuses 0 and 20 always get these actions. Status 30 gets them only for the
            // creator. Status 40 was handled above, so copy (102) is added at most once.
            if (status == 0
                    || status == 20
                    || (status == 30 && feedItem.isCreatedByMe())) {
                if (entry != null) {
                    if (chatPermissions.canCopySignDocument()) {
                        menu.add(1, 102, Menu.NONE, getString(R.string.copy));
                    }
                    if (chatPermissions.canBookmark()) {
                        if (isBookmarked) {
                            menu.add(1, 116, Menu.NONE, getString(R.string.unbookmark));
                        } else {
                            menu.add(1, 112, Menu.NONE, getString(R.string.bookmark));
                        }
                    }
                }
                // Status 0 never gets a star entry.
                if (status != 0 &&
                        chatPermissions.canStar()) {
                    menu.add(1, 110, Menu.NONE, getString(isStarred ? R.string.unbookmark : R.string.bookmark) );
                }

                SignDocument signDocument = feedItem.getSourceSignDocument();
                // This dereferences binder2 and signDocument without a null check, so both must be
                // set for sign documents in these statuses.
                final boolean isBinderManager = binder2.getMyRole().isManager();
                if (WorkflowUtil.canComplete(signDocument) && isCurrentBinder() &&
                        (MepCoreManager.getInstance().getUserSettings().isNotificationsEnabled() || binder2.isOwner())) {
                    menu.add(1, 168, Menu.NONE, R.string.complete);
                }
                if (!binder2.isArchived() && isCurrentBinder() && !signDocument.isLocked() && BinderActionUtil.canRecall(isBinderManager, signDocument) && (binder2.isOwner() || MepCoreManager.getInstance().getUserSettings().isNotificationsEnabled())) {
                    menu.add(1, 163, Menu.NONE, R.string.edit);
                }

                if (chatPermissions.canEditSubject() && (feedItem.isCreatedByMe() || status == 20)) {
                    menu.add(1, 143, Menu.NONE, getString(!TextUtils.isEmpty(signDocument.getSubject()) ? R.string.unbookmark : R.string.bookmark) );
                }
                // Status 20 may be archived outside the current binder. Other statuses need
                // isCurrentBinder.
                if (!binder2.isArchived() && MediaUtils.canDeleteSignDocument(signDocument) && chatPermissions.canRecallSignDocument() && (status == 20 || isCurrentBinder)) {
                    menu.add(1, 135, Menu.NONE, getString(R.string.archive));
                }
            }

            // Add Report
            if ((status == 20 || status == 30) && !feedItem.isReported()) {
                menu.add(1, 141, Menu.NONE, getString(R.string.report));
            }
        } else if (itemType == 15) {
            if (chatPermissions.canCopyItem()) {
                menu.add(1, 102, Menu.NONE, getString(R.string.copy));
            }
            if (chatPermissions.canStar()) {
                menu.add(1, 110, Menu.NONE, getString(isStarred ? R.string.unbookmark : R.string.bookmark) );
            }
            if (entry != null && !CommentUtil.isRecordLink((Note) entry.getTarget()) && StatusMessages.isDeletable(feedItem) && chatPermissions.canDelete() && isDeleteEnabled) {
                menu.add(1, 122, Menu.NONE, getString(R.string.delete));
            }
            if (StatusMessages.isArchivable(feedItem) && chatPermissions.canArchive() && isArchiveEnabled) {
                menu.add(1, 134, Menu.NONE, getString(R.string.archive));
            }
            // Add Report
            if (!feedItem.isReported()) {
                menu.add(1, 141, Menu.NONE, getString(R.string.report));
            }
        } else if (itemType == 2) {
            if (!item.isDisabled()) {
                final boolean isRecordLink = CommentUtil.isRecordLink(StatusMessages.getNote(feedItem));
                if (chatPermissions.canStar()) {
                    menu.add(1, 110, Menu.NONE, getString(isStarred ? R.string.unbookmark : R.string.bookmark) );
                }
                if (!isRecordLink && chatPermissions.canAdd()) {
                    menu.add(1, 100, Menu.NONE, getString(R.string.add));
                }
                if (!isRecordLink && StatusMessages.isDeletable(feedItem) && chatPermissions.canDelete() && isDeleteEnabled) {
                    menu.add(1, 123, Menu.NONE, getString(R.string.delete));
                }
                if (StatusMessages.isArchivable(feedItem) && chatPermissions.canArchive() && isArchiveEnabled) {
                    menu.add(1, 124, Menu.NONE, getString(R.string.archive));
                }
                // Add Report
                if (!feedItem.isReported()) {
                    menu.add(1, 141, Menu.NONE, getString(R.string.report));
                }
            }
        } else if (itemType == 25) {
            if (!item.isDisabled()) {
                if (chatPermissions.canStar()) {
                    menu.add(1, 110, Menu.NONE, getString(item.getFeed().isStarred() ? R.string.unbookmark : R.string.bookmark) );
                }
                if (feedItem.getFeedType() == 605) {
                    final boolean isRecordLink = CommentUtil.isRecordLink(StatusMessages.getNote(feedItem));
                    if (!isRecordLink && chatPermissions.canAdd()) {
                        menu.add(1, 100, Menu.NONE, getString(R.string.add));
                    }
                    if (!isRecordLink && StatusMessages.isDeletable(feedItem) && chatPermissions.canDelete() && isDeleteEnabled) {
                        menu.add(1, 125, Menu.NONE, getString(R.string.delete));
                    }
                    if (StatusMessages.isArchivable(feedItem) && chatPermissions.canArchive() && isArchiveEnabled) {
                        menu.add(1, 126, Menu.NONE, getString(R.string.archive));
                    }
                    if (!feedItem.isReported()) {
                        menu.add(1, 141, Menu.NONE, getString(R.string.report));
                    }
                } else {
                    Folder folder = feedItem.getEventFolder();
                    if (folder.isDeleted()) {
                        return;
                    }
                    if (chatPermissions.canShowMore()) {
                        menu.add(1, 128, Menu.NONE, getString(R.string.more));
                    }
                    if (chatPermissions.canShareTo()) {
                        menu.add(1, 130, Menu.NONE, getString(R.string.share));
                    }
                    if (ItemListUtils.canExport(folder) && chatPermissions.canExport()) {
                        menu.add(1, 132, Menu.NONE, getString(R.string.export));
                    }
                    List<Entity> files = folder.getEntries();
                    final long channelArchivedAt = BinderUtil.getChannelArchivedAt(binder);
                    boolean isDeletable = true;
                    if (files != null) {
                        for (Entity file : files) {
                            FileItem p = file instanceof FileItem ? (FileItem) file
                                    : (file instanceof BinderPage ? ((BinderPage) file).getFile()
                                            : null);
                            // any entry that can't be deleted disables delete
                            if (!MediaUtils.isDeletable(
                                    p, channelArchivedAt)) {
                                isDeletable = false;
                                break;
                            }
                        }
                    }
                    boolean isNonPreviewFile = feedItem.getTodo().isLocked();

                    if (!isNonPreviewFile && isDeletable && ItemListUtils.canDelete(folder)) {
                        if (chatPermissions.canArchive()) {
                            menu.add(1, 127, Menu.NONE, getString(R.string.archive));
                        }
                    }
                    // Add Report
                    if (!feedItem.isReported()) {
                        menu.add(1, 141, Menu.NONE, getString(R.string.report));
                    }
                }
            }
        } else if (itemType == 29 || itemType == 32) {
            Transaction transaction = feedItem.getTransaction();

            if (chatPermissions.canCopyItem()) {
                menu.add(1, 102, Menu.NONE, R.string.copy);
            }

            if (chatPermissions.canRemind(transaction)) {
                if (transaction.getReminderTime() > 0L) {
                    menu.add(1, 165, Menu.NONE, R.string.changeReminder);
                } else {
                    menu.add(1, 165, Menu.NONE, R.string.setReminder);
                }
            }
            // Status 0 takes the else branch, which offers only report and subject editing.
            // Complete, reminder and recall need a non-zero status.
            if (transaction != null && transaction.getStatus() != 0) {
                final boolean isBinderManager = binder2.getMyRole().isManager();
                if (isCurrentBinder() && WorkflowUtil.canComplete(transaction)) {
                    menu.add(1, 166, Menu.NONE, R.string.complete);
                }
                if (isCurrentBinder() && WorkflowUtil.canSendReminder(transaction)) {
                    menu.add(1, 162, Menu.NONE, R.string.edit);
                }
                if (chatPermissions.canEditSubject()) {
                    menu.add(1, 143, Menu.NONE, !TextUtils.isEmpty(feedItem.getTransaction().getSubject()) ? R.string.unbookmark : R.string.bookmark);
                }
                // Recall is offered only when no recall has been recorded yet, and the transaction
                // is either still open or belongs to the current binder.
                if (transaction.getRecallInfo() == null && (!transaction.isCompleted() || isCurrentBinder)) {
                    if (BinderActionUtil.canRecall(isBinderManager, transaction)) {
                        if (transaction.isRecallable()) {
                            menu.add(1, 146, Menu.NONE, R.string.archive);
                        }
                    }
                }
                // For transactions, report appears only for feed type 1220, in both branches.
                if (feedItem.getFeedType() == 1220 && !feedItem.isReported()) {
                    menu.add(1, 141, Menu.NONE, R.string.report);
                }
            } else {
                if (feedItem.getFeedType() == 1220 && !feedItem.isReported()) {
                    menu.add(1, 141, Menu.NONE, R.string.report);
                }

                if (chatPermissions.canEditSubject()) {
                    menu.add(1, 143, Menu.NONE, !TextUtils.isEmpty(feedItem.getTransaction().getSubject()) ? R.string.unbookmark : R.string.bookmark);
                }
            }
        } else if (itemType == 6) {
            // Add Report
            if (!feedItem.isReported()) {
                menu.add(1, 141, Menu.NONE, getString(R.string.report));
            }
        }

        // Reached only when no branch returned early. It may show a menu with no entries.
        popup.show();
    }
}
