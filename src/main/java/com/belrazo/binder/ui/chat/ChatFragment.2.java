package com.belrazo.binder.ui.chat;

import app.res.R;


import selectfolder.SelectFolderFragment;

import attachment.AttachmentPicker;
import attachment.AttachmentMenu;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.fragment.app.FragmentActivity;
import com.belrazo.binder.ui.action.NewActionActivity;
import com.belrazo.binder.ui.bbcode.FlexibleRichTextView;
import com.belrazo.binder.ui.common.ConfirmDialog;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.common.PingUserAlertsManager;
import com.belrazo.binder.ui.pageview.EditableByActivity;
import com.belrazo.binder.ui.pageview.NoteAutoSaveSettingsActivity;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.vo.BinderFileVO;
import com.belrazo.binder.ui.vo.EntityVO;
import com.belrazo.mepsdk.widget.MXActionBanner;
import com.belrazo.mepsdk.widget.MXBinderArchiveBanner;
import com.belrazo.mepsdk.widget.MXCommonBanner;
import com.belrazo.util.Log;

import app.action2.AudioPlayer;
import app.media2.MessageUtils;
import app.media2.CommentUtil;
import app.media2.StatusMessages;
import app.media2.BinderActionUtil;
import app.media2.PagePreviewHelper;
import app.page.BaseFragment2;
import app.page.Presenter;
import app.contact.ChatItem;
import app.binder.ForwardBinderFragment;
import app.config.BooleanResourceCache;
import app.reminder.ReminderDateTimePicker;
import app.binder2.MepCoreManager;
import app.chat3.ChatController;
import registry.ControllerRegistry;
import callback.ApiCallback;
import pending.AccountHelper;
import share.ShareHelper;
import collection.CollectionHelper;
import dialog.MessageDialogBuilder;
import app.interactor.AppContext;
import permission.BinderSource;
import parcel.ParcelHelper;
import app.model2.BinderPage;
import app.model2.SignDocument;
import app.model2.UserBinder;
import app.model2.FileResource;
import app.model2.Feed;
import app.model2.Note;
import app.model2.Todo;
import model.BaseTodo;
import app.model2.Transaction;
import app.model2.Folder;
import app.model2.Entity;
import model.BaseFolderModel;
import app.model2.BoardCollaborator;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import helper.ChatHelper;

/**
 * Chat screen fragment that routes context-menu actions on chat items to the presenter, dialogs
 * and other screens. It also manages scrolling to unread messages and the banners stacked above
 * the list.
 */
public class ChatFragment extends BaseFragment2<DescriptionListener> implements
        PendingInvitesView,
        View.OnClickListener,
        View.OnFocusChangeListener,
        ChatListViewAdapter.OnItemActionListener,
        View.OnTouchListener,
        AudioPlayer.AudioPlayerListener,
        AttachmentPicker.Listener,
        AttachmentMenu.Listener,
        InvitationController.Listener,
        ChatStatusView.ChatRoutingController {
    private static final String TAG = "ChatFragment";
    private static final String TAG_DATE_PICKER = "REMIND_DATE_PICKER";

    /**
     * Pixel gap kept above the row that a scroll brings to the top of the list.
     */
    private static final int SCROLL_TO_FEED_TOP_MARGIN = 50;

    /**
     * Public so the permission result can be matched to this request wherever the result is
     * delivered.
     */
    public static final int REQUEST_CODE_GRANT_AUDIO_PERMISSION = 20190;

    private MXCommonBanner commonBanner;
    private ProgressBar progressBar;
    private Button actionButton;
    private ChatController chatController;
    private ChatHelper chatHelper;
    private Button confirmButton;
    private AudioPlayer attachmentHelper;
    private Button joinButton;
    private View pinnedView;
    private View rootView;
    private View noticeView;
    private ListView messageList;
    private ChatStatusView chatStatusView;
    private UserBinder userBinder;
    private PingUserAlertsManager alertsManager;
    private LinearLayout callContainer;
    private Handler handler;
    private TextView titleView;
    private TextView subtitleView;
    private View emptyView;
    private View topBannerView;
    private FlexibleRichTextView richTextView;
    private ChatPanel chatPanel;
    private boolean loading;
    private AlphaAnimation fadeAnimation;
    private LinearLayout newMessageBanner;
    private TextView noticeText;
    private LinearLayout attachmentContainer;
    private ImageView iconView;
    private LinearLayout bottomNotice;
    private ChatFeedAdapter feedAdapter;
    private MXActionBanner actionBanner;
    private boolean paused;
    private MXBinderArchiveBanner archiveBanner;
    private boolean editing = false;
    private Map<BoardCollaborator, Long> contactsToLastMessageTimes = new HashMap<>();
    private long lastLoadTimestamp = 0L;
    /**
     * Case 114 sets this and clears the two fields below, so one pick target is set per pick.
     */
    ChatItem feedItem2Pick = null; // keep selected feed for item picking
    BaseFolderModel fileItem2Pick = null;
    BinderPage pageItem2Pick = null;
    private boolean dragging = false;
    private float lastTouchY = 0.0F;
    private int unreadCount = 0;
    private boolean initialized = false;
    private boolean needScrollToBottom = true;
    /**
     * Once set, records that the user closed the new-message banner, by jumping to unread or to a
     * feed.
     */
    private boolean newMessageBannerDismissed = false;
    /**
     * Set when a jump to the first unread message is asked for before that message is in the
     * adapter.
     */
    private boolean jumpToUnreadPending = false;

    /**
     * Runs the action picked from a chat item's context menu, chosen by the menu item id. A null
     * chat item is only logged. Several cases read the feed without a null check, so those ids
     * expect the chat item to carry a feed.
     */
    private void chatMenuHandler(MenuItem item, ChatItem chatItem) {
        if (chatItem == null) {
            Log.w(TAG, "chatMenuHandler: invalid feed!");
            return;
        }
        Feed feed = chatItem.getFeed();
        int id = item.getItemId();
        boolean isUnedited = true;
        switch (id) {
            case 100: {
                // Type 7 items show the failure detail instead of the message description.
                if (chatItem.getType() == 7) {
                    // Copy failure message to clipboard
                    String msg = StatusMessages.getFailureDetail(feed);
                    MessageUtils.show(t2(), msg);
                    break;
                }
                String text = CommentUtil.getDescription(StatusMessages.getPrimaryItem(feed));
                MessageUtils.show(t2(), text);
                break;
            }
            case 101: {
                // With recall enabled, the recall dialog always wins. Without it, a feed with a
                // positive count asks first, and a feed with none is deleted at once.
                if (BooleanResourceCache.getInstance().isEnabled(R.bool.enable_recall_message)) {
                    showDeleteChatMessageDialog(feed);
                    break;
                }
                if (StatusMessages.getCountValue(feed) > 0) {
                    showDeleteMessageDialog(feed);
                    break;
                }
                if (presenter != null)
                    presenter.deleteFeed(feed, false);
                break;
            }
            case 102: {
                openItemDetail(chatItem, true);
                break;
            }
            case 103: {
                Note note = feed.getBoardComment();
                if (note == null) {
                    break;
                }
                // Rich text is forwarded when present, otherwise the plain text.
                String data = !TextUtils.isEmpty(note.getRichText()) ? note.getRichText() : note.getText();
                Bundle bundle = new Bundle();
                bundle.putBoolean("show_create_binder",
                        BooleanResourceCache.getInstance().isEnabled(R.bool.enable_create_binder));
                bundle.putBoolean("show_current_binder", false);
                bundle.putString("data", data);
                // The URL preview is forwarded only when the current org's chat settings enable
                // it.
                if (MepCoreManager.getInstance().getCurrentOrg().getChatSettings().isUrlPreviewEnabled()) {
                    bundle.putString("url_preview", note.getUrlPreview());
                }
                bundle.putInt("action_id", 114);
                bundle.putString("old_custom_info", note.getCustomInfo());
                UiUtils.showFragment(t2(), Navigator.getActivityClass(8), ForwardBinderFragment.class.getName(), bundle,
                        "forward_binder_fragment");
                break;
            }
            // Ids 104 and 139 open the same new-action screen, action 79.
            case 104:
            case 139: {
                startActivity(NewActionActivity.createFeedIntent(requireContext(), userBinder.getBoardId(), 79, feed));
                break;
            }
            case 105: {
                if (BooleanResourceCache.getInstance().isEnabled(R.bool.enable_recall_message)) {
                    showDeleteChatMessageDialog(feed);
                } else {
                    if (feed != null) {
                        if (presenter != null)
                            presenter.deleteFeed(feed, false);
                    }
                    // If the deleted item is the one playing, its attachment popup is dismissed.
                    if (attachmentHelper != null) {
                        if (attachmentHelper.isPlaying(chatItem)) {
                            dismissAttachmentPopup();
                        }
                    }
                }
                break;
            }
            case 106: {
                if (feed == null) {
                    break;
                }
                BaseTodo todo = feed.getTodo();
                if (todo == null) {
                    break;
                }
                MessageUtils.show(t2(), todo.getTitle());
                break;
            }
            case 107: {
                if (feed == null) {
                    break;
                }
                Todo todo = feed.getTodo();
                if (todo == null) {
                    break;
                }
                openForwardBinder(todo);
                break;
            }
            case 108: { // to-do delete
                Todo todo = feed.getTodo();
                // A confirm dialog is shown only for a to-do that exists and is not already
                // deleted.
                if (todo != null && !todo.isDeleted()) {
                    BinderActionUtil.showConfirmRemoveDialog(requireContext(), todo.getTitle(),
                            (d, w) -> confirmDeleteTodo(feed, d, w));
                } else {
                    Log.w(TAG, "chatMenuHandler: MENU_ID_TODO_DELETE, invalid to-do object!");
                }
                break;
            }
            case 110: {
                if (feed == null) {
                    break;
                }
                showMessageItem(feed);
                break;
            }
            case 111: {
                onFeedSelected(chatItem, feed.getBoardComment());
                break;
            }
            case 112: {
                if (presenter != null)
                    presenter.sendEmail(feed.getFlow(), true);
                break;
            }
            case 113: {
                // Type 9 items are meets. Feed type 804 shares the recording; others share the
                // meet link if the meet and a non-empty link exist.
                if (chatItem.getType() == 9) {
                    UserBinder meet = feed.getMeet();
                    if (chatItem.getFeed().getType() == 804) {
                        presenter.shareMeetRecording(chatItem.getFeed(), meet, feed.getSessionRecordingSequence());
                    } else if (meet != null) {
                        boolean useWebUrl = MepCoreManager.getInstance().getCurrentOrg().getMeetSettings().useWebUrl();
                        String url = AccountHelper.getMeetLink(meet.getMeetSessionKey(), useWebUrl);
                        if (!TextUtils.isEmpty(url)) {
                            ShareHelper.share(url);
                        }
                    }
                    break;
                }
                // Other items open their file resource if they have one, otherwise the feed's file
                // as a page.
                if (chatItem.hasFileResource()) {
                    onItemAction(feed, feed.getResource());
                } else {
                    BaseFolderModel file = feed.getFile();
                    openPage(file);
                }
                break;
            }
            case 114: {
                // Only the chat item is kept as the pick target; the file and page targets are
                // cleared.
                feedItem2Pick = chatItem;
                fileItem2Pick = null;
                pageItem2Pick = null;
                openFilePicker();
                break;
            }
            case 115: {
                PagePreviewHelper.copyGeoAddress(feed.getFirstPage());
                break;
            }
            case 116: {
                if (presenter != null)
                    presenter.sendEmail(feed.getFlow(), false);
                break;
            }
            case 117: {
                List<BaseFolderModel> files = new ArrayList<>();
                List<BinderPage> pages = feed.getPages();
                // The first page's file is used when pages exist, and other pages add no file.
                // Without pages the feed resource's file is used, or failing that all feed files.
                if (CollectionHelper.isEmpty(pages)) {
                    FileResource fileResource = feed.getResource();
                    if (fileResource != null) {
                        files.add(fileResource.getResourceFile());
                    } else {
                        files.addAll(feed.getFiles());
                    }
                } else {
                    files.add(pages.get(0).getFileResource());
                }
                copyFeedResources(feed, files, pages);
                break;
            }
            case 118: {
                UserBinder userBinder = feed.getMeet();
                // External meets get their own dialog. A non-recurring meet with no original
                // session key goes straight to setRecordingPosition with 10. Others get the
                // recurring-meet dialog.
                if (userBinder.isExternalMeet()) {
                    showEditExternalMeetDialog(feed);
                } else {
                    if (!userBinder.isRecurringMeet() && TextUtils.isEmpty(userBinder.getOriginalSessionKey())) {
                        setRecordingPosition(feed, 10);
                    } else {
                        showEditRecurringMeetDialog(feed);
                    }
                }
                break;
            }
            case 119: {
                if (BooleanResourceCache.getInstance().isEnabled(R.bool.enable_recall_message)) {
                    showRecallMessageDialog(feed, "delete_chat_reply_dlg");
                } else {
                    if (feed != null)
                        if (presenter != null)
                            presenter.deleteChatReply(feed);
                }
                break;
            }
            case 121: {
                onFeedSelected(chatItem, StatusMessages.getPrimaryItem(feed));
                break;
            }
            case 122: {
                onFeedSelected(chatItem, feed.getPageComment());
                break;
            }
            case 123: {
                onFeedSelected(chatItem, feed.getPositionComment());
                break;
            }
            case 124: {
                if (BooleanResourceCache.getInstance().isEnabled(R.bool.enable_recall_message)) {
                    showRecallMessageDialog(feed, "delete_page_reply_dlg");
                } else {
                    if (feed != null)
                        if (presenter != null)
                            presenter.deletePageReply(feed);
                }
                break;
            }
            case 125: {
                onFeedSelected(chatItem, feed.getTodoComment());
                break;
            }
            case 126: {
                if (BooleanResourceCache.getInstance().isEnabled(R.bool.enable_recall_message)) {
                    showRecallMessageDialog(feed, "delete_todo_reply_dlg");
                } else {
                    if (feed != null)
                        if (presenter != null)
                            presenter.deleteTodoReply(feed);
                }
                break;
            }
            case 127: {
                showRemoveItemDialog(feed, "delete_todo_attachment_dlg");
                break;
            }
            case 128: {
                addMentionedUsers(feed, feed.getTodoReference());
                break;
            }
            case 130: {
                openFirstItem(feed.getTodoReference());
                break;
            }
            case 132: {
                handleFeedItems(feed.getTodoReference());
                break;
            }
            case 134: {
                showDeletePositionCommentDialog(feed);
                break;
            }
            case 135: { // signature file delete
                SignDocument signDoc = feed.getFeedOriginalSignatureFile();
                // Returns instead of breaking; nothing follows the switch, so the effect is the
                // same.
                if (signDoc == null || signDoc.isDeleted()) {
                    Log.d(TAG, "chatMenuHandler: MENU_ID_SIGNATURE_FILE_DELETE, invalid e-sign object!");
                    return;
                }
                // The not-allowed alert is titled with the feed title, not the document title.
                if (!signDoc.canDelete()) {
                    String docTitle = StatusMessages.getTitle(feed);
                    BinderActionUtil.showNotAllowedAlert(requireContext(), docTitle);
                    return;
                }
                String title = signDoc.getTitle();
                BinderActionUtil.showConfirmRemoveDialog(requireContext(), title,
                        (d, w) -> confirmSignatureDelete(feed, signDoc, d, w));
                break;
            }
            case 136: {
                showRemoveItemDialog(feed, "delete_pages_dlg");
                break;
            }
            case 138: {
                onAttachmentSelected(feed.getTodo());
                break;
            }
            case 140: {
                List<BinderPage> list = feed.getPages();
                BaseFolderModel file;
                // Picks the file the same way as case 117, but takes only the first of the feed's
                // files.
                if (CollectionHelper.isEmpty(list)) {
                    FileResource fileResource = feed.getResource();
                    file = fileResource != null ? fileResource.getResourceFile() : feed.getFiles().get(0);
                } else {
                    file = list.get(0).getFileResource();
                }
                showMoveFolderPicker(file);
                break;
            }
            case 141: {
                if (feed == null) {
                    break;
                }
                // The banner is hidden and marked dismissed before the scroll is asked for.
                if (newMessageBanner != null) {
                    newMessageBanner.setVisibility(View.GONE);
                    newMessageBannerDismissed = true;
                }
                if (presenter != null)
                    presenter.scrollToFeed(feed);
                break;
            }
            case 142: { // editable by
                if (feed == null) {
                    break;
                }
                BinderPage page = feed.getFirstPage();
                if (page != null) {
                    Log.d(TAG, "MENU_ID_EDITABLE_BY: open editable by page");
                    startActivity(EditableByActivity.createIntentForPage(getContext(), page));
                } else {
                    Log.w(TAG, "MENU_ID_EDITABLE_BY: invalid page!");
                }
                break;
            }
            case 143: {
                // Maps the chat item type to the object type and id for edit history. isUnedited
                // is true when the object has no editor name. Unmatched types send empty strings
                // with isUnedited left true.
                String objectId;
                String type;
                if (chatItem.getType() == 1) {
                    isUnedited = TextUtils.isEmpty(feed.getBoardComment().getEditorName());
                    objectId = feed.getBoardComment().getId();
                    type = "comment";
                } else if (chatItem.getType() == 8
                        || chatItem.getType() == 5
                        || chatItem.getType() == 10
                        || chatItem.getType() == 7
                        || chatItem.getType() == 12
                        || chatItem.getType() == 28) {
                    isUnedited = TextUtils.isEmpty(feed.getFile().getEditorName());
                    objectId = feed.getFile().getId();
                    type = "file";
                } else if (chatItem.getType() == 11) {
                    isUnedited = TextUtils.isEmpty(feed.getTodo().getEditorName());
                    objectId = feed.getTodo().getId();
                    type = "todo";
                } else if (chatItem.getType() == 29 || chatItem.getType() == 32) {
                    isUnedited = TextUtils.isEmpty(feed.getTransaction().getEditorName());
                    objectId = feed.getTransaction().getId();
                    type = "transaction";
                } else if (chatItem.getType() == 22 || chatItem.getType() == 35) {
                    isUnedited = TextUtils.isEmpty(feed.getFeedOriginalSignatureFile().getEditorName());
                    objectId = feed.getFeedOriginalSignatureFile().getId();
                    type = "signature";
                } else {
                    objectId = "";
                    type = "";
                }
                presenter.openEditHistory(type, objectId, isUnedited);
                break;
            }
            case 144: {
                presenter.appendDocument(feed.getBoardComment());
                break;
            }
            case 146: { // transaction delete
                final Transaction transaction = feed.getTransaction();
                if (transaction == null || transaction.isDeleted()) {
                    Log.w(TAG, "chatMenuHandler: MENU_ID_TRANSACTION_DELETE, invalid transaction object!");
                    return;
                }
                if (!transaction.canDelete()) {
                    String title = StatusMessages.getTitle(feed);
                    BinderActionUtil.showNotAllowedAlert(requireContext(), title);
                    return;
                }
                String title = transaction.getTitle();
                BinderActionUtil.showConfirmRemoveDialog(requireContext(), title,
                        (d, w) -> confirmTransactionDelete(feed, transaction, d, w));
                break;
            }
            case 147:
            case 148:
            case 149:
            case 150: {
                // Ids 147 and 149 open action 10; ids 148 and 150 open action 20.
                startActivity(id != 147 && id != 149 ?
                        NewActionActivity.createFeedIntent(requireContext(), userBinder.getBoardId(), 20, feed) :
                        NewActionActivity.createFeedIntent(requireContext(), userBinder.getBoardId(), 10, feed));
                break;
            }
            case 151: {
                if (feed == null || feed.getTodo() == null) {
                    break;
                }
                onEnvelopeClick(151, feed);
                break;
            }
            case 152: {
                if (feed == null) {
                    break;
                }
                Todo todo = feed.getTodo();
                // Completed to-dos get no reminder picker; otherwise the picker starts from the
                // to-do's due date.
                if (todo == null || todo.isCompleted()) {
                    break;
                }
                ReminderDateTimePicker.showReminderPicker(getContext(), this,
                        todo.getDueDate(), TAG_DATE_PICKER, (text, view) -> onTaskRemindPicked(todo, text, view),
                        time -> setTaskRemindTime(todo, time));
                break;
            }
            case 154: {
                addMentionedUsers(feed, feed.getSignatureReference());
                break;
            }
            case 155: {
                openFirstItem(feed.getSignatureReference());
                break;
            }
            case 156: {
                handleFeedItems(feed.getSignatureReference());
                break;
            }
            case 157: {
                showRemoveItemDialog(feed, "delete_esign_attachment_dlg");
                break;
            }
            case 158: {
                addMentionedUsers(feed, feed.getTransactionReference());
                break;
            }
            case 159: {
                openFirstItem(feed.getTransactionReference());
                break;
            }
            case 160: {
                handleFeedItems(feed.getTransactionReference());
                break;
            }
            case 161: {
                showRemoveItemDialog(feed, "delete_action_attachment_dlg");
                break;
            }
            case 162: {
                final Transaction transaction = feed.getTransaction();
                if (transaction != null && !transaction.isFinished()) {
                    onEnvelopeClick(162, feed);
                }
                break;
            }
            case 163: {
                SignDocument signDoc = feed.getFeedOriginalSignatureFile();
                if (signDoc != null && !signDoc.isFinished()) {
                    onEnvelopeClick(163, feed);
                }
                break;
            }
            case 164: { // auto save
                if (feed == null) {
                    break;
                }
                BinderPage page = feed.getFirstPage();
                if (page != null) {
                    startActivity(NoteAutoSaveSettingsActivity.newPageIntent(getContext(), page));
                } else {
                    Log.w(TAG, "MENU_ID_AUTO_SAVE: invalid page!");
                }
                break;
            }
            case 165: {
                if (feed == null) {
                    break;
                }
                final Transaction transaction = feed.getTransaction();
                // A transaction with status 30 gets no reminder picker.
                if (transaction == null || transaction.getStatus() == 30) {
                    break;
                }
                ReminderDateTimePicker.showReminderPicker(getContext(), this,
                        transaction.getDueDate(), TAG_DATE_PICKER,
                        (text, view) -> onTransactionRemindPicked(transaction, text, view),
                        time -> setRemindTime(transaction, time));
                break;
            }
            case 166: {
                final Transaction transaction = feed.getTransaction();
                // Cases 166 to 168 offer removal only for completed items.
                if (transaction != null && transaction.isCompleted()) {
                    showConfirmRemoveDialog(166, feed);
                }
                break;
            }
            case 167: {
                if (feed == null) {
                    break;
                }
                BaseTodo todo = feed.getTodo();
                if (todo != null && todo.isCompleted()) {
                    showConfirmRemoveDialog(167, feed);
                }
                break;
            }
            case 168: {
                SignDocument signDoc = feed.getFeedOriginalSignatureFile();
                if (signDoc != null && signDoc.isCompleted()) {
                    showConfirmRemoveDialog(168, feed);
                }
                break;
            }
            default:
                break;
        }
    }

    private void scrollToFirstItem() {
        // Puts row 0 at the top with the standard top margin, instead of at the very edge.
        messageList.setSelectionFromTop(0, SCROLL_TO_FEED_TOP_MARGIN);
    }

    /**
     * Collects the files behind a folder's reference entries. A page adds its file resource and
     * other entity types are skipped. The pages list passed on stays empty.
     */
    private void addMentionedUsers(Feed feed, Folder folder) {
        List<BaseFolderModel> files = new ArrayList<>();
        ArrayList<BinderPage> pages = new ArrayList<>();
        for (Entity ref : folder.getReferenceFiles()) {
            if (ref instanceof BaseFolderModel) {
                files.add((BaseFolderModel) ref);
            } else {
                if (ref instanceof BinderPage) {
                    files.add(((BinderPage) ref).getFileResource());
                }
            }
        }
        copyFeedResources(feed, files, pages);
    }

    private void showSendConfirmDialog(int code, boolean checked, String text) {
        MessageDialogBuilder builder = new MessageDialogBuilder(requireContext());
        // Code 3000 uses the primary title and message; any other code uses the alternate pair.
        if (code == 3000) {
            builder.setTitle(R.string.send_confirm_title).setMessage(R.string.send_confirm_message);
        } else {
            builder.setTitle(R.string.send_confirm_alt_title).setMessage(R.string.send_confirm_alt_message);
        }
        builder.setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.confirm, (dialog, which) -> sendSelectedItem(checked, text, dialog, which))
                .show();
    }

    /**
     * Shows the context menu, first asking the chat's controller for two-factor verification when
     * the item is a failed message and a verifier exists. The controller is looked up by the
     * feed's binder id.
     */
    private void check2FABeforeShowContextMenu(ChatItem chatItem, View view) {
        Log.i(TAG, "check2FABeforeShowContextMenu() called with: feed = {}, view = {}", chatItem, view);
        if (chatItem == null) {
            Log.w(TAG, "check2FABeforeShowContextMenu: invalid feed!");
            return;
        }
        String binderId = chatItem.getFeed().getBoardId();
        ChatController controller = (ChatController) ControllerRegistry.getInstance().get(binderId, "ChatController");
        if (controller != null && controller.getTwoFactorVerifier() != null && isFailedMessage(chatItem)) {
            controller.getTwoFactorVerifier().verify(view, new ApiCallback<Boolean>() {
                @Override
                public void onCompleted(Boolean result) {
                    Log.i(TAG, "check2FABeforeShowContextMenu: onCompleted() called with: result = {}", result);
                    // The menu opens only on a true result. An error is only logged and no menu
                    // opens.
                    if (result) {
                        ChatFragment.this.showContextMenu(view, chatItem);
                    }
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                    Log.e(TAG,
                            "check2FABeforeShowContextMenu: onError() called with: errorCode = {}, errorMsg = {}",
                            errorCode, errorMsg);
                }
            });
        } else {
            Log.i(TAG, "check2FABeforeShowContextMenu: No 2FA required");
            showContextMenu(view, chatItem);
        }
    }

    /**
     * Scrolls the first unread message into view below every visible overlay. The offset is 16dp
     * plus the height of each shown banner. For example, 16dp at density 2 is 32px, and a shown
     * 120px top banner makes it 152px.
     */
    private void jumpToFirstUnread(View view) {
        int offset = UiUtils.dipToPixels(t2(), 16.0F);
        if (topBannerView.isShown()) {
            offset += topBannerView.getHeight();
        }
        if (pinnedView.isShown()) {
            offset += pinnedView.getHeight();
        }
        if (actionBanner.isShown()) {
            offset += actionBanner.getHeight();
        }
        if (callContainer.isShown()) {
            offset += callContainer.getHeight();
        }
        if (noticeView.isShown()) {
            offset += noticeView.getHeight();
        }
        ChatFeedAdapter adapter = this.feedAdapter;
        if (adapter != null) {
            int position = adapter.getFirstUnreadPosition();
            if (position != -1) {
                // Copied into an effectively final local because the lambda cannot capture offset,
                // which is reassigned above.
                int top = offset;
                // Posted so the scroll runs on the list's message queue, after pending layout.
                messageList.post(() -> scrollToPositionWithHeader(position, top));
            } else {
                // The first unread message is not in the adapter. When there are fewer unread
                // messages than items, the list goes to the top; otherwise more feeds are loaded.
                jumpToUnreadPending = true;
                if (unreadCount - getItemCount() < 0) {
                    messageList.post(() -> scrollToFirstItem());
                } else {
                    if (presenter != null) {
                        presenter.loadFeeds(true, null, false);
                    }
                }
            }
        }
        // The banner is hidden and marked dismissed in every path, even when no adapter is set.
        newMessageBanner.setVisibility(View.GONE);
        newMessageBannerDismissed = true;
    }

    /**
     * Opens the folder picker to move the given file out of this binder. A null file opens
     * nothing.
     */
    private void showMoveFolderPicker(BaseFolderModel file) {
        if (file == null) {
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putString("sourceBoardId", getBinderId());
        bundle.putBoolean("only_show_folders", true);
        bundle.putInt("action_module", 2);
        bundle.putString("action_type", "action_move_files");
        // Forwards this fragment's own binder argument unchanged to the picker.
        bundle.putParcelable("UserBinderVO", super.getArguments().getParcelable("UserBinderVO"));
        EntityVO vo = new BinderFileVO();
        vo.setItemId(file.getId());
        vo.setObjectId(file.getObjectId());
        bundle.putParcelable("entity", ParcelHelper.wrap(vo));
        bundle.putInt("action_id", 126);
        bundle.putBoolean("arg_jump_to_select_folder_fragment", true);
        UiUtils.showFragment(t2(), Navigator.getActivityClass(8), SelectFolderFragment.class.getName(), bundle,
                "SelectFolderFragment");
    }

    private void showEditExternalMeetDialog(Feed feed) {
        ConfirmDialog.Builder builder = new ConfirmDialog.Builder(requireContext());
        builder.setTitle(AppContext.getResourceString(R.string.edit_external_meet_title));
        builder.setMessage(AppContext.getResourceString(R.string.edit_external_meet_message));
        builder.setListener(this);
        builder.setPositiveButton(AppContext.getResourceString(R.string.proceed), this);
        builder.setNegativeButton(AppContext.getResourceString(R.string.dialog_cancel), this);
        // The extras carry the feed's object and item ids, so this fragment, as listener, can tell
        // which feed the dialog was for.
        Bundle args = new Bundle();
        args.putString("objectId", feed.getObjectId());
        args.putString("itemId", feed.getId());
        builder.setExtras(args);
        super.showDialog(builder.build(), "edit_external_meet_confirm_dlg");
    }

    /**
     * Asks for audio recording permission and runs the callback with the result when it arrives.
     * The return value is whether the permission is held at the moment of the call, not the
     * request's outcome. With no activity, nothing is requested and false is returned.
     */
    private boolean requestAudioPermission(Runnable callback) {
        FragmentActivity activity = t2();
        if (activity == null) {
            return false;
        }
        BinderSource.PermissionResultCallback permissionCallback = (r) -> {
            runSafely(callback, r);
        };
        permissionRequester.request(activity, REQUEST_CODE_GRANT_AUDIO_PERMISSION, permissionCallback);
        return BinderSource.hasPermission(activity, "android.permission.RECORD_AUDIO");
    }
}
