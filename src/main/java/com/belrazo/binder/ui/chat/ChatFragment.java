package com.belrazo.binder.ui.chat;
import app.res.R;

import datetime.DateFormatter;

import app.binder.SelectBinderFragment;
import selectfolder.SelectFolderFragment;

import attachment.AttachmentMenu;
import attachment.AttachmentPicker;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.databinding.Observable;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.talmelor.service.docusign.NewEnvelopeActivity;
import com.belrazo.binder.ui.bbcode.FlexibleRichTextView;
import com.belrazo.binder.ui.common.CommonDialog;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.common.PingUserAlertsManager;
import com.belrazo.binder.ui.vo.BinderFeedVO;
import com.belrazo.binder.ui.widget.CheckableImageButton;
import com.belrazo.binder.ui.widget.EmojiconAutoMentionedTextView;
import com.belrazo.binder.ui.widget.FeedRefresher;
import com.belrazo.binder.ui.util.DialogUtils;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.mepsdk.widget.MXActionBanner;
import com.belrazo.mepsdk.widget.MXBinderArchiveBanner;
import com.belrazo.mepsdk.widget.MXCommonBanner;
import com.belrazo.util.Log;

import app.dialog.AlertDialogBuilder;
import app.model.Payload;
import resource.Resource;
import app.interactor.AppContext;
import core.BroadcastActions;
import eventbus.EventBus;
import app.config.BooleanResourceCache;
import app.meet.flow.SingleChoiceAdapter;
import app.action2.AudioPlayer;
import app.media2.BinderUtil;
import app.media2.CommentUtil;
import helpers.MentionParser;
import app.media2.DisplayNames;

import app.contact.ChatItem;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import app.model2.BinderPage;
import app.model2.BoardCollaborator;
import app.model2.Entity;
import app.model2.FileItem;
import app.model2.Feed;
import app.model2.Folder;
import app.model2.Note;
import app.model2.FileResource;
import app.model2.Transaction;
import app.model2.UserBinder;
import app.model2.User;

import chatsupport.ChatHelper;

import composer.InputAssistant;
import extensions.ChatExtension;
import modules.ModuleController;
import render.RenderControl;

import app.page.BaseFragment2;
import parcel.ParcelUtils;

public class ChatFragment extends BaseFragment2<DescriptionListener> implements PendingInvitesView, View.OnClickListener, View.OnFocusChangeListener, ChatListViewAdapter.OnItemActionListener,
        View.OnTouchListener, AudioPlayer.AudioPlayerListener, AttachmentMenu.Listener, AttachmentPicker.Listener, InvitationController.Listener, ChatStatusView.ChatRoutingController {
    private static final String TAG = "ChatFragment";

    class ActionReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "onReceive: ");
            String action = intent.getAction();
            // The speech-to-text helper may not exist yet, and only the chat update broadcast
            // cancels it; every other action is ignored.
            if (sttHelper != null && BroadcastActions.CHAT_UPDATE.equals(action)) {
                sttHelper.cancel();
            }
        }
    }

    private enum PageType {
        NORMAL_PAGE,
        COMMENT_PAGE,
        ANNOTATE_PAGE,
        RECORDING_PAGE,
        EDIT_PAGE
    }

    private static int pageSize = 20;
    private MXCommonBanner commonBanner;
    private ProgressBar progressBar;
    private TextView bannerText;
    private SwipeRefreshLayout refreshLayout;
    private Button bannerButton;
    private ChatExtension chatExtension;
    private ModuleController moduleController;
    private RenderControl renderControl;
    private ChatHelper chatHelper;
    private Button footerButton;
    private SingleChoiceAdapter choiceAdapter;
    private ViewGroup contentContainer;
    private View footerView;
    private TextView titleText;
    private LinearLayout emojiPanel;
    private FeedRefresher feedRefresher;
    private TextView subtitleText;
    private ViewGroup bottomContainer;
    private ImageView iconView;
    private AttachmentPicker attachmentPicker;
    private AudioPlayer audioPlayer;
    private RelativeLayout recordingButton;
    private CheckableImageButton emojiToggle;
    private Button inputButton;
    private Button primaryButton;
    private Button secondaryButton;
    private View topDivider;
    private View placeholderView;
    private View bottomDivider;
    private View loadingView;
    private View inputLayout;
    private MentionParser.ParsedMention lastUploadedInfo;
    private MaterialCardView quoteCard;
    private ImageView quoteIcon;
    private FlexibleRichTextView richTextView;
    private View sttView;
    private View replyView;
    private InvitationController invitationController;
    private Button actionButton;
    private ChatActionsHelper chatActions;
    private MaterialButton sendButton;
    private ChatComposer composer;
    private LinearLayout actionPanel;
    private STTViewHelper sttHelper;
    private EmojiconAutoMentionedTextView messageInput;
    private View headerView;
    private InputAssistant inputAssistant;
    private ListView messageList;
    private ChatStatusView statusView;
    private UserBinder userBinder;
    private LinearLayout bottomNotice;
    private TextView dateHeaderText;
    private PingUserAlertsManager currentItem;
    private LinearLayout forwardBar;
    private Handler uiHandler;
    private TextView hintText;
    private TextView countText;
    private ChatOptionsHelper optionsHelper;
    private String pendingText;
    private View anchorView;
    private View emptyView;
    private ContextThemeWrapper themedContext;
    private View recordingView;
    private MaterialButton jumpButton;
    private FlexibleRichTextView pinnedText;
    private ActionReceiver actionReceiver;
    private CommonDialog activeDialog;
    private ChatItem selectedChatItem;
    private boolean recording;
    private float touchStartX;
    private float touchStartY;
    private boolean dragging;
    private TextView noticeText;
    private AlphaAnimation fadeAnimation;
    private LinearLayout noticeLayout;
    private TextView statusText;
    private LinearLayout statusLayout;
    private ImageView attachmentButton;
    private LinearLayout toolbarLayout;
    private RelativeLayout rootLayout;
    private TextView countdownText;
    private ChatFeedAdapter chatAdapter;
    private View loadIndicator;
    private MXActionBanner actionBanner;
    private boolean hasPendingTransaction;
    private MXBinderArchiveBanner archiveBanner;
    private int viewMode = 2;
    private boolean initialized = false;
    private Map<BoardCollaborator, Long> feedHeights = new HashMap<>();
    private long lastLoadTime = 0L;
    ChatItem feedItem = null;
    FileItem pendingItem = null;
    BinderPage pendingItem2 = null;
    private Feed editingFeed = null;
    private String draftText = null;
    private boolean isEditingItem = false;
    private float sendButtonStartX = 0.0F;
    private float recordingButtonStartX = 0.0F;
    /**
     * Reused buffer for on-screen view coordinates, avoiding a new array on each lookup.
     */
    private int[] locationBuffer = new int[2];
    private int headerPosition = 0;
    private int lastPadding = 0;
    private boolean headerAdded = false;
    /**
     * True at start, so the first content to load scrolls to the bottom.
     */
    private boolean pendingScrollToBottom = true;
    private boolean isPaused = false;
    private Observable.OnPropertyChangedCallback officeStatusCallback = new Observable.OnPropertyChangedCallback() {
        @Override
        public void onPropertyChanged(Observable sender, int propertyId) {
            // Only changes to the app-wide office status are acted on; property changes from any
            // other observable are ignored.
            if (sender == AppContext.getInstance().getOfficeStatus()) {
                if (statusView != null) {
                    statusView.refresh();
                }
                Log.d(TAG, "Office status changed");
                if (presenter != null) {
                    ((DescriptionListener) presenter).onOfficeStatusChanged();
                }
            }
        }
    };
    private boolean doubleTapLocked = false;
    private boolean hasPendingMenu = false;
    private boolean isViewCreated = false;
    private Feed pendingFeed = null;
    private long lastRecordTimestamp = 0L;
    private boolean waitingPing = false;
    private int pendingAction = 0;
    private boolean isDiscarding = false;
    private int unreadCount = 0;
    // 0: recording timer tick, 2: show loading, 3 and 4: back to text mode, 5: parse the typed text
    private Handler timerHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    long currentTimeMs = System.currentTimeMillis();
                    // A zero start time marks the first tick of a recording, so that tick fixes
                    // the start and reports 0 ms elapsed.
                    if (lastRecordTimestamp == 0) {
                        lastRecordTimestamp = currentTimeMs;
                    }
                    long elapsedMs = currentTimeMs - lastRecordTimestamp;
                    // Recording stops just before one minute
                    if (elapsedMs >= 59800) {
                        if (!isDefaultStyle()) {
                            feedRefresher.stop();
                        }
                        stopRecording();
                    } else if (recording) {
                        if (isDefaultStyle() && subtitleText != null) {
                            // Elapsed time is shown as minutes and seconds, so 12,400 ms reads
                            // "0:12".
                            subtitleText.setText(DateFormatter.format(elapsedMs, "m:ss"));
                        }
                        // The timer re-arms itself every 200 ms only while recording is set, so
                        // clearing that flag ends the ticking after at most one more message.
                        sendMessageDelayed(obtainMessage(0), 200);
                    }
                    break;
                case 2:
                    ((DescriptionListener) presenter).setLoading(true);
                    break;
                case 3:
                    // Queued duplicates of this message are dropped so a burst of requests resets
                    // the mode only once.
                    timerHandler.removeMessages(3);
                    hasPendingTransaction = false;
                    doubleTapLocked = false;
                    hasPendingMenu = false;
                    // All three flags were cleared just above, so this branch always runs and text
                    // mode is always restored.
                    if (!hasPendingTransaction && !doubleTapLocked) {
                        setTextOrVoiceMode(false);
                    }
                    break;
                case 4:
                    // Queued duplicates are dropped first, so even a request ignored under the
                    // double-tap lock is not retried later.
                    timerHandler.removeMessages(4);
                    // While the double-tap lock is held, the flags and the current mode are left
                    // exactly as they are.
                    if (doubleTapLocked) {
                        break;
                    }
                    // An active recording is stopped before the input switches back to text mode.
                    if (recording) {
                        stopRecording();
                    }
                    hasPendingTransaction = false;
                    doubleTapLocked = false;
                    hasPendingMenu = false;
                    setTextOrVoiceMode(false);
                    break;
                case 5:
                    String text = messageInput.getText().toString();
                    text = MentionParser.normalize(text);
                    // Empty input is not parsed, so the last parse result stays in place; a parse
                    // error is only logged and also keeps it.
                    if (!TextUtils.isEmpty(text)) {
                        MentionParser.parse(text, new MentionParser.ParseCallback() {
                            @Override
                            public void onParseError() {
                                Log.e(TAG, "onParseError");
                            }

                            @Override
                            public void onParsed(MentionParser.ParsedMention parsedResult) {
                                // The result arrives through a callback, and it overwrites
                                // whatever the previous parse produced.
                                lastUploadedInfo = parsedResult;
                            }
                        });
                    }
                    break;
                default:
            }
        }
    };

    private void focusInputAndShowKeyboard() {
        messageInput.requestFocus();
        UiUtils.showKeyboard(messageInput.getContext(), messageInput);
    }

    private void postRefreshEvent() {
        Payload payload = new Payload(215);
        EventBus.getInstance().post(payload);
    }

    private void scrollToBottom() {
        if (chatAdapter != null) {
            // The last adapter position; header views are not counted in this index.
            int index = chatAdapter.getCount() - 1;
            messageList.setSelection(index);
        }
    }

    private void showRecordingPage(Feed feed) {
        if (feed == null) return;
        openTargetItem(feed, PageType.RECORDING_PAGE);
    }

    private void scrollToPosition(int position) {
        // The position is used as a raw list position with a fixed 50 px offset; header views are
        // not added here.
        messageList.setSelectionFromTop(position, 50);
    }


    private static final String FRAGMENT_DELETEPOSITIONCOMMENT = "tag_delete_position_comment";
    private static final String FRAGMENT_DELETEMSG = "delete_chat_message_dlg";

    private void showCancelUploadingDialog(Feed feed) {
        if (feed == null) return;
        Context context = requireContext();
        CommonDialog.Builder builder = new CommonDialog.Builder(context);
        String confirmText = AppContext.getResourceString(R.string.cancel_uploading_message);
        builder.setMessage(confirmText);
        builder.setPositiveButton(R.string.confirm, this);
        builder.setNegativeButton(R.string.cancel, this);

        // Object and item ids travel with the dialog so the click handler can find the feed the
        // choice applies to; the tag tells the dialogs apart.
        Bundle params = new Bundle();
        params.putString("objectId", feed.getObjectId());
        params.putString("itemId", feed.getId());
        builder.setExtras(params);

        CommonDialog dialog = builder.build();
        // Kept as the active dialog, unlike the other confirmation dialogs shown here.
        activeDialog = dialog;
        super.showDialog(dialog, "cancel_uploading_dlg");
    }

    private void handleUploadState(Resource resource) {
        // Statuses other than requesting, completed and failed leave the progress display
        // unchanged.
        Resource.Status status = resource.getStatus();
        if (status == Resource.Status.REQUESTING) {
            showProgress();
        } else if (status == Resource.Status.COMPLETED) {
            hideProgress();
        } else if (status == Resource.Status.FAILED) {
            // Progress is hidden before the error dialog so the two never show together.
            hideProgress();
            DialogUtils.showErrorDialog(getHostActivity(), null);
        }
    }

    private void handleFeedItems(Folder entity) {
        List<FileItem> picks = new ArrayList<>();
        List<BinderPage> pageItems = new ArrayList<>();
        // References are split by type; entities that are neither files nor pages are skipped.
        for (Entity item : entity.getReferenceFiles()) {
            if (item instanceof FileItem) {
                picks.add((FileItem) item);
            } else if (item instanceof BinderPage) {
                pageItems.add((BinderPage) item);
            }
        }
        // Only the first file is kept, and a page is taken only when there are no files at all.
        if (!picks.isEmpty()) {
            pendingItem = picks.get(0);
        } else if (!pageItems.isEmpty()) {
            pendingItem2 = pageItems.get(0);
        }
        // The chat item is cleared before the picker opens so the picked files are not tied to it.
        feedItem = null;
        openFilePicker();
    }

    private void showDeleteMessageDialog(Feed content) {
        if (content == null) return;
        Context dialogContext = requireContext();
        CommonDialog.Builder dialogBuilder = new CommonDialog.Builder(dialogContext);
        String deleteTitle = AppContext.getResourceString(R.string.delete_message_title);
        String deleteMessage = AppContext.getResourceString(R.string.delete_message_confirm);
        dialogBuilder.setTitle(deleteTitle);
        dialogBuilder.setMessage(deleteMessage);
        dialogBuilder.setPositiveButton(R.string.delete, this);
        dialogBuilder.setNegativeButton(R.string.cancel, this);
        Bundle dialogArgs = new Bundle();
        dialogArgs.putString("objectId", content.getObjectId());
        dialogArgs.putString("itemId", content.getId());
        dialogBuilder.setExtras(dialogArgs);
        CommonDialog deleteDialog = dialogBuilder.build();
        super.showDialog(deleteDialog, "delete_chat_message_dlg");
    }

    private void setHeaderVisible(boolean show) {
        if (show) {
            // The header is inflated once and reused, so hiding and showing again re-adds the same
            // view.
            if (headerView == null) {
                LayoutInflater inflater = LayoutInflater.from(requireContext());
                headerView = inflater.inflate(R.layout.chat_list_header, null);
            }
            // The flag keeps the header from being added to the list twice.
            if (!headerAdded) {
                messageList.addHeaderView(headerView);
                headerAdded = true;
            }
        } else {
            if (headerView != null) {
                messageList.removeHeaderView(headerView);
                // Resetting the flag lets a later show call add the header back.
                headerAdded = false;
            }
        }
    }

    private void onMembersRemoved(List<User> users) {
        if (currentItem != null) {
            User backupUser = currentItem.getBackupUser();
            if (backupUser != null) {
                // The ping alert is dismissed only when its backup user is among the removed
                // members; with no alert or no backup user nothing happens.
                if (BinderUtil.containsMember(users, backupUser)) {
                    currentItem.dismiss();
                }
            }
        }
    }

    private void openPage(Feed item, PageType pageType) {
        if (item == null) return;
        Folder folder = item.getSignatureReference();
        openMessageItem(item, folder, pageType);
    }

    private void showDeleteChatMessageDialog(Feed feedItem) {
        if (feedItem == null) return;
        Context feedContext = requireContext();
        CommonDialog.Builder deleteBuilder = new CommonDialog.Builder(feedContext);
        String deleteMsg = AppContext.getResourceString(R.string.delete_chat_message_title);
        String deleteVerify = AppContext.getResourceString(R.string.delete_chat_message_confirm);
        deleteBuilder.setTitle(deleteMsg);
        deleteBuilder.setMessage(deleteVerify);
        deleteBuilder.setPositiveButton(AppContext.getResourceString(R.string.delete), this);
        deleteBuilder.setNegativeButton(AppContext.getResourceString(R.string.cancel), this);

        Bundle deleteArgs = new Bundle();
        deleteArgs.putString("objectId", feedItem.getObjectId());
        deleteArgs.putString("itemId", feedItem.getId());
        deleteBuilder.setExtras(deleteArgs);

        CommonDialog deleteDialog = deleteBuilder.build();
        super.showDialog(deleteDialog, FRAGMENT_DELETEMSG);
    }

    private void animateSendButtonReset() {
        // Buttons move back by their offset from the positions recorded before the move.
        animateButtons(sendButton.getX() - sendButtonStartX, recordingButton.getX() - recordingButtonStartX);
        ObjectAnimator scaleX = ObjectAnimator.ofFloat(sendButton, "scaleX", 1f, 1f);
        ObjectAnimator scaleY = ObjectAnimator.ofFloat(sendButton, "scaleY", 1f, 1f);
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(scaleX, scaleY);
        animatorSet.setDuration(500);
        animatorSet.start();

        positionFloatingIcon();
        // The attachment button stays hidden after the reset.
        attachmentButton.setVisibility(View.GONE);
    }

    private void onMoreClick(View view) {
        handleSttIconClick(view);
    }

    private void onFeedSelected(ChatItem checkVO, Note checkItem) {
        // Any edit already in progress is discarded before the newly selected feed becomes the one
        // being edited.
        clearDraft();
        editingFeed = checkVO.getFeed();
        Feed selectedFeed = editingFeed;

        // In view mode 0 paging starts over before editing begins.
        if (viewMode == 0) resetPaging();

        if (sttHelper != null) {
            sttHelper.reset();
        }
        setComposeMode(true);
        if (selectedFeed != null && messageInput != null && checkItem != null) {
            String text = CommentUtil.getTitle(checkItem);
            draftText = text;
            updateInputVisibility(true);

            messageInput.setText(text);
            // The cursor goes to the end of the loaded text.
            messageInput.setSelection(text.length());
            // Focus and the keyboard wait 200 ms so they apply after the new text and input
            // visibility have taken effect.
            messageInput.postDelayed(this::focusInputAndShowKeyboard, 200);
        }
    }

    private void showRemoveItemDialog(Feed entity, String TYPE) {
        if (entity == null) return;
        Context ctx = requireContext();
        CommonDialog.Builder builder = new CommonDialog.Builder(ctx);
        String text = AppContext.getResourceString(R.string.remove_item_title);
        String label = AppContext.getResourceString(R.string.remove_item_confirm);
        builder.setTitle(text);
        builder.setMessage(label);
        builder.setPositiveButton(AppContext.getResourceString(R.string.delete), this);
        builder.setNegativeButton(AppContext.getResourceString(R.string.cancel), this);

        Bundle bundle = new Bundle();
        bundle.putString("objectId", entity.getObjectId());
        bundle.putString("itemId", entity.getId());
        builder.setExtras(bundle);

        CommonDialog dialog = builder.build();
        super.showDialog(dialog, TYPE);
    }

    private void onEmojiToggleClick(View v) {
        toggleEmojiPanel();
    }

    private void showDeletePositionCommentDialog(Feed feed) {
        CommonDialog.Builder builder = new CommonDialog.Builder(requireContext());
        String title = getResources().getString(R.string.delete_position_comment_title);
        String message = getResources().getString(R.string.delete_message_confirm);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(R.string.delete, this);
        // No listener is given for cancel, so declining only closes the dialog.
        builder.setNegativeButton(R.string.cancel);
        Bundle bundle = new Bundle();
        BinderFeedVO vo = new BinderFeedVO();
        vo.copyFrom(feed);
        // This dialog carries a copy of the whole feed as a parcel rather than just its ids.
        bundle.putParcelable("BinderFeedVO", ParcelUtils.wrap(vo));
        builder.setExtras(bundle);
        super.showDialog(builder.build(), FRAGMENT_DELETEPOSITIONCOMMENT);
    }

    private void onCheckboxChanged(CheckBox cb, View root) {
        // Checked selects chat mode; unchecked selects none.
        if (cb.isChecked()) {
            setChatMode();
        } else {
            setNoneMode();
        }
    }

    private void openResourceViewer(Feed feed, Integer position) {
        FileResource res = getFileAt(feed, position);
        // A position that yields no resource is logged and skipped; a resource without a file
        // opens nothing.
        if (res == null) {
            Log.e(TAG, "No resource");
            return;
        }
        FileItem fileItem = res.getResourceFile();
        if (fileItem != null) {
            Navigator.navigateToPageViewSimple(getHostActivity(), feed.getUserRef(), fileItem);
        }
    }

    private void showRecallMessageDialog(Feed entity, String TYPE) {
        if (entity == null) return;
        Context ctx = requireContext();
        CommonDialog.Builder dialogBuilder = new CommonDialog.Builder(ctx);
        String recallTitle = AppContext.getResourceString(R.string.delete_chat_message_title);
        String recallTip = AppContext.getResourceString(R.string.recall_message_confirm);
        dialogBuilder.setTitle(recallTitle);
        dialogBuilder.setMessage(recallTip);
        dialogBuilder.setPositiveButton(AppContext.getResourceString(R.string.delete), this);
        dialogBuilder.setNegativeButton(AppContext.getResourceString(R.string.cancel), this);
        Bundle recallArgs = new Bundle();
        recallArgs.putString("objectId", entity.getObjectId());
        recallArgs.putString("itemId", entity.getId());
        dialogBuilder.setExtras(recallArgs);
        CommonDialog recallDialog = dialogBuilder.build();
        super.showDialog(recallDialog, TYPE);
    }

    private void scheduleRefresh() {
        // Posts to the main-looper handler, so the presenter is told to show loading on the main
        // thread whichever thread calls this.
        timerHandler.sendEmptyMessage(2);
    }

    private void shareResourceByEmail(Feed feed, int index) {
        if (feed == null) {
            Log.e(TAG, "onEmailResourceShareClick(), feed is null");
            return;
        }

        // Feeds without email attachments are ignored without logging.
        if (feed.getEmailAttachments() == null) {
            return;
        }
        final FileResource resource = getFileAt(feed, index);
        onItemAction(feed, resource);
    }

    private void showMissedCallDialog(BoardCollaborator collaborator) {
        if (collaborator == null) return;
        // External accounts get no call-back dialog.
        if (collaborator.isExternalAccount()) {
            return;
        }
        Context context = requireContext();
        CommonDialog.Builder builder = new CommonDialog.Builder(context);
        String title = AppContext.getResourceString(R.string.missed_call_title);
        String userName = DisplayNames.contactDisplayName(collaborator);
        String content = AppContext.getFormattedString(R.string.missed_call_message, userName);
        builder.setTitle(title).setMessage(content);

        Bundle bundle = new Bundle();
        bundle.putString("objectId", collaborator.getObjectId());
        bundle.putString("itemId", collaborator.getId());
        builder.setExtras(bundle);
        // Dial and cancel both report back to this fragment together with the extras set above.
        builder.setPositiveButton(R.string.dial, this);
        builder.setNegativeButton(R.string.cancel, this);
        super.showDialog(builder.build(), "dial_missed_call_dlg");
    }

    /**
     * Without a presenter the binder is treated as not current.
     */
    private boolean isCurrentBinder() {
        if (presenter != null) {
            return ((DescriptionListener) presenter).isCurrent();
        }
        return false;
    }

    private void onClearClick(View view) {
        sendMessage(null, false);
    }

    private void toggleEmojiPanel() {
        if (emojiPanel == null || emojiToggle == null) return;
        // When the emoji panel opens, the keyboard is hidden but the input keeps focus, so chosen
        // emoji still go into it.
        if (emojiToggle.isChecked()) {
            UiUtils.hideKeyboard(messageInput.getContext(), messageInput);
            messageInput.requestFocus();
            emojiPanel.setVisibility(View.VISIBLE);
            // An open action panel is closed so it and the emoji panel never show at the same
            // time.
            if (actionPanel != null && actionButton != null && actionButton.isSelected()) {
                updateSendButtonState(false);
                actionPanel.setVisibility(View.GONE);
            }
        } else {
            UiUtils.showKeyboard(messageInput.getContext(), messageInput);
            emojiPanel.setVisibility(View.GONE);
        }
    }

    private void onEnvelopeClick(int position, Feed feed) {
        Transaction transaction = feed.getTransaction();
        // Transactions of type 75 open in the envelope screen unless cancelled; anything else
        // offers to retry the message.
        if (null != transaction && transaction.getTransactionType() == 75) {
            if (transaction.isCancelled()) //don't allow open cancelled envelope.
            {
                return;
            }
            Intent intent = NewEnvelopeActivity.createIntent(requireContext(), transaction.getObjectId(), transaction);
            startActivity(intent);
        } else {
            new AlertDialogBuilder(requireContext()).setTitle(R.string.retry_title)
                    .setMessage(R.string.retry_message)
                    .setPositiveButton(R.string.retry, (dialog, which) -> retryMessage(position, feed, dialog, which))
                    .setNegativeButton(R.string.cancel, null)
                    .show();
        }
    }

    private void clearDraft() {
        // With no feed being edited there is no draft, so nothing is reset and the keyboard is
        // left alone.
        if (editingFeed == null) {
            return;
        }

        editingFeed = null;
        draftText = null;
        setComposeMode(false);
        updateInputVisibility(false);
        if (messageInput != null) {
            messageInput.setText("");
        }
        final InputMethodManager imm = (InputMethodManager) getHostActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard is hidden through the window token of the activity content root, so it
        // works whichever view holds focus.
        imm.hideSoftInputFromWindow(getHostActivity().findViewById(android.R.id.content).getWindowToken(), 0);
    }

    private void scrollToPositionWithHeader(int position, int shift) {
        // List view positions include header views, so they are added here: item 3 with one header
        // selects row 4, shifted that many pixels below the top.
        int startItemPosition = position + messageList.getHeaderViewsCount();
        messageList.setSelectionFromTop(startItemPosition, shift);
    }

    private void copyFeedResources(Feed feed, List<FileItem> resources, List<BinderPage> biFiles) {
        if (feed == null) return;
        Bundle arg = new Bundle();
        arg.putString("sourceBoardId", getBinderId());
        arg.putInt("action_module", 2);
        // Copy action details and the resources to copy are set only when there are resources;
        // otherwise only the common picker options go out.
        if (resources != null && !resources.isEmpty()) {
            arg.putString("action_type", "action_copy_feed_resource");
            arg.putInt("action_id", 124);
            if (presenter != null) {
                ((DescriptionListener) presenter).setCopiedResources(resources);
            }
        }
        arg.putBoolean("only_show_folders", true);
        arg.putBoolean("show_create_binder", BooleanResourceCache.getInstance().isEnabled(R.bool.create_binder_enabled));
        arg.putBoolean("show_current_binder", this.isCurrentBinder());
        arg.putParcelable("UserBinderVO", super.getArguments().getParcelable("UserBinderVO"));
        // Inside a binder the user picks a binder first; elsewhere the folder picker opens
        // directly.
        if (this.presenter != null && ((DescriptionListener) this.presenter).isInBinder()) {
            UiUtils.startStackActivity(getHostActivity(), Navigator.getActivityClass(8), SelectBinderFragment.class.getName(), arg, "select_binder_fragment");
        } else {
            arg.putBoolean("arg_jump_to_select_folder_fragment", true);
            UiUtils.startStackActivity(getHostActivity(), Navigator.getActivityClass(8), SelectFolderFragment.class.getName(), arg, "SelectFolderFragment");
        }
    }

    private void showEditRecurringMeetDialog(Feed feed) {
        Context context = requireContext();
        CommonDialog.Builder builder = new CommonDialog.Builder(context);
        String title = AppContext.getResourceString(R.string.edit_recurring_meet_title);
        builder.setTitle(title);
        builder.setCallback(this);
        builder.setPositiveButton(AppContext.getResourceString(R.string.confirm), this);
        builder.setNegativeButton(AppContext.getResourceString(R.string.cancel), this);
        Bundle bundle = new Bundle();
        bundle.putString("objectId", feed.getObjectId());
        bundle.putString("itemId", feed.getId());
        builder.setExtras(bundle);
        CommonDialog dialog = builder.build();
        super.showDialog(dialog, "edit_recurring_meet_confirm_dlg");
    }
}
