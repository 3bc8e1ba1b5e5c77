package com.belrazo.binder.ui.chat;

import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.Selection;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import androidx.lifecycle.ViewModelProvider;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.interactor.AppContext;
import appcore.BroadcastActions;
import attachment.AttachmentMenu;
import attachment.AttachmentPicker;
import app.action2.AudioPlayer;
import broadcast.BroadcastSender;
import chatconfig.ChatHelper;
import com.belrazo.binder.ui.action.ActionDetailsFragment;
import com.belrazo.binder.ui.action.NewActionActivity;
import com.belrazo.binder.ui.common.DraftStore;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.pageview.sign.ESignActivity;
import com.belrazo.binder.ui.util.DialogUtils;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.vo.BinderFileVO;
import com.belrazo.binder.ui.vo.BinderMemberVO;
import com.belrazo.binder.ui.vo.BinderSigneeVO;
import com.belrazo.binder.ui.vo.BinderTodoVO;
import com.belrazo.binder.ui.vo.BinderTransactionVO;
import com.belrazo.binder.ui.widget.EmojiconAutoMentionedTextView;
import com.belrazo.util.Log;
import app.config.BooleanResourceCache;
import app.chat3.ChatController;
import docusign.DocusignHelper;
import app.media2.BinderUtil;
import app.media2.StatusMessages;
import app.media2.WorkflowUtil;
import app.meet.MeetRoleChecker;
import ui.mention.MentionListAdapter;
import app.binder2.MepCoreManager;
import app.contact.ChatItem;
import app.contact.PlaybackMode;
import app.model2.BinderPage;
import app.model2.Board;
import app.model2.BoardCollaborator;
import app.model2.Entity;
import app.model2.Feed;
import app.model2.FileItem;
import app.model2.Note;
import app.model2.SignDocument;
import app.model2.Submission;
import app.model2.Todo;
import app.model2.Transaction;
import app.model2.UserBinder;
import app.model2.WorkflowStep;
import app.page.BaseFragment2;
import parcel.ParcelUtils;
import app.res.R;
import app.esign.SignFlowDetailsFragment;
import app.datepicker.TodoDetailsFragment;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Chat screen fragment. Every cast of presenter to DescriptionListener assumes the presenter
 * supplied through BaseFragment2 implements that interface.
 */
public class ChatFragment extends BaseFragment2<DescriptionListener> implements PendingInvitesView, View.OnClickListener,
        View.OnFocusChangeListener, ChatListViewAdapter.OnItemActionListener, View.OnTouchListener,
        AudioPlayer.AudioPlayerListener, AttachmentPicker.Listener, AttachmentMenu.MenuListener,
        InvitationController.InvitationListener, ChatStatusView.ChatRoutingController {

    /**
     * Selects which Navigator screen openPageForMode opens for a page or file.
     */
    private enum PageType {
        NORMAL_PAGE,
        COMMENT_PAGE,
        ANNOTATE_PAGE,
        RECORDING_PAGE,
        EDIT_PAGE
    }

    private SwipeRefreshLayout refreshLayout;
    private MentionListAdapter adapter;
    private ChatController chatController;
    private ChatHelper binder;
    private View dividerView;
    private AudioPlayer attachmentHelper;
    private View primaryContent;
    private Button actionButton2;
    private VoiceToTextViewModel adapter2;
    private STTViewHelper sttHelper;
    private EmojiconAutoMentionedTextView messageInput;
    private ListView messageList;
    private UserBinder binder2;
    private TextView messageText;
    private TextView bannerText;
    private String initMessage;
    private View anchorView;
    private View bannerContainer;
    private ChatItem pendingRecording;
    private boolean recording;
    private TextView durationText;
    private LinearLayout actionBar;
    private TextView headerText;
    private ChatFeedAdapter chatAdapter;

    // input hint mode, see updateInputHint()
    private int viewMode = 2;

    /**
     * Non-null while an existing feed is being edited. While set, saveDraft stores nothing and the
     * empty-input hint is not shown.
     */
    private Feed editingFeed = null;

    private int unreadCount = 0;

    /**
     * isInputEnabled also requires this flag, so input is disabled whenever it is false.
     */
    private boolean autoScroll = true;
    /**
     * Once true, the unread bar stays hidden even when unreadCount is above zero.
     */
    private boolean hasScrolledToBottom = false;

    private boolean expanded = false;
    private boolean viewReady = false;

    /**
     * Update draw state of action bar
     */
    private void updateUnreadIndicator2() {
        // Do nothing while the presenter reports the page as not visible. A null presenter does
        // not block the update.
        if (presenter != null
                && !((DescriptionListener) presenter).isPageVisible()) {
            return;
        }
        if (messageList == null || actionBar == null || chatAdapter == null) {
            Log.e("ChatFragment", "updateUnreadIndicator(), no instances");
            return;
        }

        final int position = chatAdapter.getFirstUnreadPosition();
        // Hide the bar when the first unread row is on screen or the list is scrolled to the top.
        // For example, with rows 10..20 visible, an unread row at 15 hides the bar and one at 5
        // shows it.
        if ((messageList.getFirstVisiblePosition() <= position
                && position <= messageList.getLastVisiblePosition())
                || (messageList.getFirstVisiblePosition() == 0)) {
            actionBar.setVisibility(View.GONE);
        } else {
            if (unreadCount > 0 && !hasScrolledToBottom) {
                actionBar.setVisibility(View.VISIBLE);
                final int num = unreadCount;
                durationText.setText(getResources().getQuantityString(
                        R.plurals.chat_unread_count, num, num));
                // The tag keeps the number currently shown, so it can be read back without parsing
                // the text.
                durationText.setTag(num);
            } else {
                actionBar.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The empty hint needs input enabled, no feed being edited, and empty text. A missing input
     * view counts as empty.
     */
    private boolean canShowEmptyInputHint() {
        return isInputEnabled() && editingFeed == null && (messageInput == null || TextUtils.isEmpty(messageInput.getText()));
    }

    /**
     * Returns false so the touch still reaches the view's normal handling after the keyboard is
     * shown.
     */
    private boolean showKeyboardOnTouch(View v) {
        UiUtils.showKeyboard(messageInput.getContext(), messageInput);
        return false;
    }

    private static boolean disallowParentIntercept(View v, MotionEvent event) {
        // keep the parent from intercepting touches on this view
        v.getParent().requestDisallowInterceptTouchEvent(true);
        // Returns false so the view still receives the event itself.
        return false;
    }

    /**
     * Message types 200, 201 and 606 count as failed. Any other type is not failed.
     */
    private boolean isFailedMessage(final ChatItem chatItem) {
        int msgType = chatItem.getMessageType();
        return msgType == 200
                || msgType == 201
                || msgType == 606;
    }

    /**
     * Only object types 200 and 260 can be pending. For 200, one pending page is enough. For 260,
     * the note must be pending and larger than zero bytes. A null feed returns false.
     */
    private boolean hasPendingContent(Feed feed) {
        if (feed == null) {
            return false;
        }
        int objectType = feed.getObjectType();
        if (objectType == 200) {
            List<BinderPage> pages = feed.getPages();
            if (pages != null) {
                for (BinderPage page : pages) {
                    if (page != null && page.isPending()) {
                        return true;
                    }
                }
            }
        } else if (objectType == 260) {
            Note note = feed.getNote();
            return note.isPending() && note.getSize() > 0L;
        }
        return false;
    }

    private void openPageForMode(final Feed feed, final PageType pageType, final Entity page) {
        if (feed == null || pageType == null || page == null) {
            return;
        }
        // Only BinderPage and FileItem entities open anything. Other entities, or a feed without a
        // binder, are ignored without feedback.
        if (page instanceof BinderPage || page instanceof FileItem) {
            Board binder = feed.getBinder();
            if (binder == null) {
                return;
            }
            // Stops audio playback and hides the progress indicator before leaving for another
            // screen.
            dismissAttachmentPopup2();
            switch (pageType) {
                case NORMAL_PAGE:
                    Navigator.openPage(getActivityContext(), binder, page);
                    break;
                case COMMENT_PAGE:
                    Navigator.openPageComments(getActivityContext(), binder, null, page);
                    break;
                case ANNOTATE_PAGE:
                    Navigator.openPageAnnotation(getActivityContext(), binder, page, false);
                    break;
                case EDIT_PAGE:
                    Navigator.openPageEditor(getActivityContext(), binder, page, false);
                    break;
                case RECORDING_PAGE:
                    Navigator.openPageRecording(getActivityContext(), binder, page);
                    break;
                default:
                    break;
            }
        }
    }

    private void hideKeyboard() {
        messageInput.clearFocus();
        UiUtils.hideKeyboardFromView(getActivityContext(), messageInput);
    }

    private void focusInputAndShowKeyboard2() {
        messageInput.requestFocus();
        UiUtils.showKeyboard(messageInput.getContext(), messageInput);
    }

    private void scrollToLatestMessage() {
        if (chatAdapter != null) {
            messageList.setSelection(chatAdapter.getCount() - 1);
        }
    }

    private void scrollToPositionCentered(final int position) {
        if (position < 0) {
            return;
        }
        // The position is counted from the end of the list. With 50 items and position 5, the
        // target row is 45.
        final int target = getItemCount() - position;
        // The scroll waits for the next layout pass, which the notifyDataSetChanged call at the
        // end of this method triggers. The listener must be registered before that call.
        messageList.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // The 600 ms delay lets the rebuilt rows settle before scrolling. The
                        // listener removes itself, so it runs only once.
                        ChatFragment.this.messageList.postDelayed(() -> {
                            scrollTo(target);
                        }, 600L);
                        ChatFragment.this.messageList.getViewTreeObserver()
                                .removeOnGlobalLayoutListener(this);
                    }

                    private void scrollTo(final int position2) {
                        if (ChatFragment.this.chatAdapter != null) {
                            int itemViewHeight = 0;
                            // Row 0 is not measured and is simply selected at the top.
                            if (position2 > 0) {
                                // avoid reusing the reference
                                View itemView = ChatFragment.this.messageList.getAdapter().
                                        getView(position2, null, ChatFragment.this.messageList);
                                if (itemView != null) {
                                    // The row may be as wide as the list, and its height is left
                                    // free so it reports its natural height.
                                    int w = View.MeasureSpec.makeMeasureSpec(
                                            ChatFragment.this.messageList.getWidth(),
                                            View.MeasureSpec.AT_MOST);
                                    int h = View.MeasureSpec.makeMeasureSpec(0,
                                            View.MeasureSpec.UNSPECIFIED);
                                    itemView.measure(w, h);
                                    // This offset centers the row. With a 1000 px list and a 200
                                    // px row, the row is placed 400 px from the top.
                                    itemViewHeight = (ChatFragment.this.messageList
                                            .getHeight() - itemView.getMeasuredHeight()) / 2;
                                }
                            }
                            // A row as tall as the list or taller gives an offset of zero or less,
                            // so it is aligned to the top instead.
                            if (itemViewHeight > 0) {
                                ChatFragment.this.messageList.setSelectionFromTop(position2,
                                        itemViewHeight);
                            } else {
                                ChatFragment.this.messageList.setSelection(position2);
                            }
                        }
                    }
                });
        chatAdapter.notifyDataSetChanged();
    }

    private void refreshUnreadIndicator() {
        updateUnreadIndicator2();
    }

    private void handleEmptyInput() {
        // Paging resets on empty text only in hint mode 0.
        if (viewMode == 0) {
            String input = messageInput.getText().toString();
            if (TextUtils.isEmpty(input)) {
                resetPaging();
            }
        }
    }

    private boolean isDefaultStyle() {
        return ChatHelper.Style.STYLE_DEFAULT == getStyle();
    }

    private void confirmDeleteTodo(final Feed feed, final DialogInterface dialog, final int which) {
        final Todo todo = feed.getTodo();
        if (todo != null && !todo.isDeleted()) {
            Transaction transaction = feed.getTransaction();
            // A transaction of type 75 has its envelope cancelled before the feed is deleted. If
            // the to-do is missing or already deleted, nothing is deleted and a warning is logged.
            if (transaction != null && transaction.getType() == 75) {
                DocusignHelper.cancelEnvelope(null, transaction);
            }
            presenter.deleteFeed(feed, false);
        } else {
            Log.w("ChatFragment", "MENU_ID_TODO_DELETE: click positive button, " +
                    "invalid to-do object!");
        }
    }

    private void startSttInput() {
        sttHelper.startListening();
    }

    private void startSttListening() {
        Log.d("ChatFragment", "handleSttListening: ");
        if (dividerView != null) {
            dividerView.setVisibility(View.GONE);
        }
        DialogUtils.clearFocus(messageInput);
    }

    private void startSttRecognizing() {
        Log.d("ChatFragment", "handleSttRecognizing: ");
    }

    /**
     * Mode 2 shows the disabled hint with no icon and no padding. Mode 1 shows push-to-talk with a
     * voice icon but leaves the previous padding in place. Mode 0 shows the meet-chat hint with a
     * text icon and 4 dp padding. Other values change nothing.
     */
    private void updateInputHint() {
        switch (viewMode) {
            case 2:
                if (messageInput != null) {
                    messageInput.setHint(R.string.input_hint_disabled);
                    messageInput.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                    messageInput.setCompoundDrawablePadding(0);
                }
                break;
            case 1:
                if (messageInput != null) {
                    messageInput.setHint(R.string.input_hint_push_to_talk);
                    messageInput.setCompoundDrawablesWithIntrinsicBounds(AppContext.getDrawable(R.drawable.ic_input_voice_normal), null, null, null);
                }
                break;
            case 0:
                if (messageInput != null) {
                    messageInput.setHint(R.string.input_hint_meet_chat);
                    messageInput.setCompoundDrawablesWithIntrinsicBounds(AppContext.getDrawable(R.drawable.ic_text_normal), null, null, null);
                    messageInput.setCompoundDrawablePadding(UiUtils.dpToPx(getActivityContext(), 4.0F));
                }
                break;
            default:
                break;
        }
    }

    /**
     * Data counts as enabled when there is no notification manager, and a null binder counts as
     * allowing recording. The MeetRoleChecker check applies in every case.
     */
    private boolean isRecordingAllowed() {
        boolean isDataEnabled = true;
        if (MepCoreManager.getInstance().getNotificationManager() != null) {
            isDataEnabled = MepCoreManager.getInstance().getNotificationManager().isEnabled();
        }
        return (binder == null || binder.isRecordingEnabled()) && isDataEnabled && MeetRoleChecker.canUseMeet();
    }

    private boolean isInputEnabled() {
        boolean isEnabled = true;
        if (binder != null) {
            isEnabled = binder.isEnabled();
        }
        // A null presenter always disables input. With no binder, only the presenter state and
        // autoScroll decide.
        return presenter != null && ((DescriptionListener) presenter).isInputReady() && isEnabled && autoScroll;
    }

    private void ensureAttachmentHelper() {
        // Created lazily, so later calls reuse a single player.
        if (attachmentHelper == null) {
            attachmentHelper = new AudioPlayer(this);
        }
    }

    private boolean onContextMenuItem(ChatItem chatItem, MenuItem item) {
        chatMenuHandler(item, chatItem);
        return true;
    }

    private void dismissAttachmentPopup2() {
        if (attachmentHelper != null) {
            attachmentHelper.stop();
        }
        DialogUtils.setProgressVisible(false, getActivityContext());
    }

    private void checkTwoFactorThenAddFile(final View view) {
        // The bar toggles directly when there is no controller or guard, or when the button is
        // already selected. Otherwise the guard runs first and TwoFactorListener continues.
        if (chatController == null || chatController.getAddFileGuard() == null || actionButton2.isSelected()) {
            Log.i("ChatFragment", "ChatFragment add file 2FA: no 2FA required");
            toggleBinderBar();
            updateAttachmentVisibility();
        } else {
            chatController.getAddFileGuard().handle(actionButton2, new TwoFactorListener(this));
        }
    }

    private void preStartRecording() {
        Log.d("ChatFragment", "preStartRecording");
        // The output file must be prepared before its path is read. A null path is only logged,
        // and recording still starts with it.
        VoiceRecorder.getInstance().prepareOutputFile();
        String abPath = VoiceRecorder.getInstance().getOutputPath();
        if (abPath == null) {
            Log.e("ChatFragment", "getRecordAbsPath() returns null");
        }

        setRecordingUi(true);

        if (presenter != null) {
            ((DescriptionListener) presenter).startRecording(abPath);
        }
    }

    private void uploadRecording2() {
        final String path = VoiceRecorder.getInstance().getOutputPath();
        if (TextUtils.isEmpty(path)) {
            return;
        }
        // Needs a pending recording and an attached context. Otherwise the file is left untouched.
        if (pendingRecording != null && getActivityContext() != null) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            long duration = 0;
            // If reading the duration fails, the method returns without sending or discarding, and
            // the item's status is left as it was.
            try (FileInputStream inputStream = new FileInputStream(path)) {
                retriever.setDataSource(inputStream.getFD());
                String value = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                if (!TextUtils.isEmpty(value)) {
                    duration = Long.parseLong(value);
                }
            } catch (Throwable t) {
                Log.e("ChatFragment", "uploadRecording()", t);
                return;
            } finally {
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        retriever.release();
                    } else {
                        retriever.release();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // The duration is in milliseconds. 800 ms gives 0.8, which is not above the limit, so
            // it is discarded; 801 ms is sent. Missing metadata leaves 0, which is also discarded.
            if (duration / 1000.0 > 0.8) {
                if (presenter != null) {
                    final String title = getActivityContext().getString(R.string.voice_message_title);
                    ((DescriptionListener) presenter).sendVoiceMessage(pendingRecording.getFeed(), path, duration, title);
                }
                updateMessageStatus(pendingRecording, PlaybackMode.NORMAL);
            } else {
                discardRecording();
            }
        }
    }

    private void handleSttIconClick(View view) {
        Log.d("ChatFragment", "performSttIconClick: ");
        // Listening starts only from STT_IDLE and only after the audio permission callback runs.
        // Other states are logged and ignored.
        switch (adapter2.getStatus()) {
            case STT_IDLE:
                requestAudioPermission(() -> {
                    startSttInput();
                });
                break;
            default:
                Log.w("ChatFragment", "performSttIconClick: status ignored!");
                break;
        }
    }

    private void restoreDraft() {
        String binderId = getBinderId();
        if (TextUtils.isEmpty(binderId)) {
            return;
        }
        // Drafts are keyed per binder, so binder id "abc" uses "C_abc".
        String cacheKey = String.format("C_%s", binderId);
        String message = DraftStore.getString(cacheKey, null);
        if (messageInput != null && !TextUtils.isEmpty(message)) {
            Editable editable = messageInput.getText();
            editable.replace(0, editable.length(), message);
        }
        // The draft is removed even when nothing was restored, so it is restored at most once.
        DraftStore.remove(cacheKey);
    }

    private void saveDraft() {
        String binderId = getBinderId();
        if (TextUtils.isEmpty(binderId)) {
            return;
        }
        // An empty input, or a feed being edited, leaves any earlier draft as it was.
        if (messageInput == null || TextUtils.isEmpty(messageInput.getText()) || editingFeed != null) {
            return;
        }
        String cacheKey = String.format("C_%s", binderId);
        DraftStore.putString(cacheKey, messageInput.getText().toString());
    }

    private void triggerInputClick(View v) {
        if (chatController != null && chatController.getInputClickHandler() != null) {
            chatController.getInputClickHandler().handle(v, null);
        }
    }

    /**
     * Each pair of object types goes to one editor. Without isReopen, completed items are skipped.
     * With isReopen, documents and transactions must allow reopening, and a to-do must already be
     * completed.
     */
    private void launchObjectAction(int objectType, Feed feed, boolean isReopen) {
        switch (objectType) {
            case 163:
            case 168:
                SignDocument document = feed.getSignDocument();
                if (document == null || (!isReopen && document.isCompleted()) || (isReopen && !document.canReopen())) {
                    break;
                }
                Bundle args = new Bundle();
                args.putBoolean("esign_action_reopen", isReopen);
                startActivity(ESignActivity
                        .createEditIntent(requireContext(), document.getBoardId(), document, null, null, 4, true, args));
                break;
            case 162:
            case 166:
                Transaction transaction = feed.getTransaction();
                if (transaction == null || (!isReopen && transaction.isCompleted()) || (isReopen && !transaction.canReopen())) {
                    break;
                }
                startActivity(NewActionActivity.createTransactionActionIntent(requireContext(), transaction.getBoardId(), transaction, isReopen));
                break;
            case 151:
            case 167:
                Todo todo = feed.getTodo();
                if (todo == null || (!isReopen && todo.isCompleted()) || (isReopen && !todo.isCompleted())) {
                    break;
                }
                startActivity(NewActionActivity.createTodoActionIntent(requireContext(), todo.getBoardId(), todo, isReopen));
                break;
            default:
                break;
        }
    }

    private void handleMessageSelected(final ChatItem chatItem) {
        // The adapter's own item is used, and only when its sequence id matches the given item. On
        // a mismatch the progress indicator is hidden unless a recording is running.
        ChatItem dest = chatAdapter.findItem(chatItem);
        if (dest == null || chatItem == null
                || !TextUtils.equals(dest.getFeed().getSequenceId(), chatItem.getFeed().getSequenceId())) {
            if (!recording) {
                DialogUtils.setProgressVisible(false, getActivityContext());
            }
        } else {
            bindHistoryItem(dest);
        }
    }

    private void openMemberProfile2(final ChatItem chatItem) {
        if (chatItem == null) {
            return;
        }
        final BoardCollaborator member = chatItem.getFeed().getActor();
        // Disabled, team and bot members have no profile. Client users in a meet channel and
        // external users in a binder that hides external profiles are also excluded.
        if (member == null || member.isDisabled()
                || member.isTeam()
                || member.isBot()
                || (member.isClientUser() && BinderUtil.isChannelMeet(binder2))
                || (member.isExternalUser() && binder2.isExternalProfileHidden())) {
            Log.w("ChatFragment", "openMemberProfile: invalid member!");
            return;
        }
        if (!BooleanResourceCache.getInstance().isEnabled(R.bool.member_profile_enabled)) {
            return;
        }
        // The presenter may consume the click. Otherwise a profile broadcast is sent.
        if (presenter != null && ((DescriptionListener) presenter).handleMemberClick(member)) {
            return;
        }
        final Intent intent = new Intent(BroadcastActions.ACTION_SHOW_MEMBER_PROFILE);
        final BinderMemberVO vo = new BinderMemberVO();
        vo.copyFrom(member);
        intent.putExtra("BinderMemberVO", ParcelUtils.wrap(vo));
        BroadcastSender.getInstance(getContext()).send(intent);
    }

    private void insertMentionText(final Feed feed) {
        if (messageInput == null || feed == null || TextUtils.isEmpty(StatusMessages.getStatusText(feed))) {
            return;
        }

        clearDraft();

        boolean useOwnName = feed.getActor() != null && binder2.usesDisplayNameForSelf() && feed.getActor().isMyself();
        // The own display name replaces the status text only when the actor is the current user
        // and the binder uses display names for self.
        String insertedText = useOwnName ? MepCoreManager.getInstance().getSessionManager().
                getConnectionManager().getDisplayName() : StatusMessages.getStatusText(feed).trim();
        insertedText = String.format("@%s", insertedText);
        int itemStart = this.messageInput.getSelectionStart();
        Editable editable = this.messageInput.getText();
        // A leading space separates the mention from earlier text. With the cursor at 5, " @Name "
        // is inserted; at 0, "@Name " is inserted.
        if (itemStart > 0) {
            editable.insert(itemStart, String.format(" %s ", insertedText));
        } else {
            editable.insert(itemStart, String.format("%s ", insertedText));
        }

        if (!TextUtils.isEmpty(editable)) {
            // The cursor moves to the end of the text, not to the end of the inserted mention.
            Selection.setSelection(editable, editable.length());
        }
        // Focus and the keyboard are requested after 200 ms instead of immediately.
        this.messageInput.postDelayed(() -> {
            focusInputAndShowKeyboard2();
        }, 200L);

    }

    private void openMentionSelector(View v) {
        // The view model is scoped to the activity, so the dialog shown below gets the same
        // instance with these callbacks.
        SttEditingViewModel helper = new ViewModelProvider(requireActivity()).get(SttEditingViewModel.class);
        helper.setMentionAdapter(this.adapter);
        helper.setInitialText(messageInput.getText().toString());
        helper.setOnTextUpdated(text -> setInputText(text));
        helper.setOnSelectionUpdated(text -> restoreSelection(text));
        helper.setOnSend(text -> clickSendButton(text));

        SttEditingDialog.Companion.show(getParentFragmentManager(), null, Selection.getSelectionStart(messageInput.getText()));
    }

    private void updateMessageStatus(final ChatItem chatItem, PlaybackMode playbackMode) {
        // Items without a playback state are ignored.
        if (chatItem == null || chatItem.getPlaybackState() == null) {
            return;
        }
        chatItem.getPlaybackState().setStatus(playbackMode);
        if (chatAdapter != null) {
            chatAdapter.notifyDataSetChanged();
        }
    }

    private void hideTopBanner() {
        if (bannerContainer != null) {
            bannerContainer.setVisibility(View.GONE);
        }
    }

    private void openTodoDetails(final WorkflowStep workflowStep, final Todo todo) {
        Bundle args = new Bundle();
        BinderTodoVO vo = new BinderTodoVO();
        vo.copyFrom(todo);
        args.putParcelable("BinderTodoVO", ParcelUtils.wrap(vo));
        args.putBoolean("extra_need_clear_focus_for_edittext", true);
        args.putBoolean("workflow_step_object_mock", true);
        args.putString("workflow_step_temp_binder_view_token", workflowStep.getViewToken());
        args.putInt("workflow_preview_type", 102);
        Board board = new Board();
        board.setBinderId(binder2.getBoardId());
        // When the last workflow is deleted, step position 0 is used.
        int stepIndex = board.getLastWorkflow().isDeleted() ? 0 : WorkflowUtil.getStepIndex(board, todo);
        args.putInt("workflow_step_position", stepIndex);
        UiUtils.startStackActivity(getActivityContext(), MXStackActivity.class, TodoDetailsFragment.class.getName(), args, "TodoDetailsFragment");
    }

    private void openTransactionDetails(final WorkflowStep workflowStep, final Transaction transaction) {
        if (transaction == null) {
            return;
        }
        Bundle args = new Bundle();
        BinderTransactionVO vo = new BinderTransactionVO();
        vo.copyFrom(transaction);
        args.putParcelable("BinderTransactionVO", ParcelUtils.wrap(vo));
        args.putString("binderId", transaction.getBinderId());
        args.putBoolean("show_toolbar", true);
        args.putBoolean("extra_need_clear_focus_for_edittext", true);
        args.putBoolean("workflow_step_object_mock", true);
        args.putString("workflow_step_temp_binder_view_token", workflowStep.getViewToken());
        args.putInt("workflow_preview_type", 102);
        Board board = new Board();
        board.setBinderId(binder2.getBoardId());
        int stepIndex = board.getLastWorkflow().isDeleted() ? 0 : WorkflowUtil.getStepIndex(board, transaction);
        args.putInt("workflow_step_position", stepIndex);
        UiUtils.startStackActivity(getActivityContext(), MXStackActivity.class, ActionDetailsFragment.class.getName(), args, "ActionDetailsFragment");
    }

    private void openSignFlowDetails(final WorkflowStep workflowStep, final SignDocument signDocument) {
        Bundle args = new Bundle();
        BinderFileVO vo = new BinderFileVO();
        vo.copyFrom(signDocument);
        args.putParcelable("BinderFileVO", ParcelUtils.wrap(vo));
        args.putString("binderId", binder2.getBoardId());
        args.putString("workflow_binder_id", binder2.getBoardId());
        args.putString("workflow_not_started_step_item_id", signDocument.getId());
        args.putString("workflow_step_id", workflowStep.getId());
        args.putBoolean("extra_need_clear_focus_for_edittext", true);
        args.putBoolean("workflow_step_object_mock", true);
        args.putString("workflow_step_temp_binder_view_token", workflowStep.getViewToken());
        args.putInt("workflow_preview_type", 102);
        Board board = new Board();
        board.setBinderId(binder2.getBoardId());
        int stepIndex = board.getLastWorkflow().isDeleted() ? 0 : WorkflowUtil.getStepIndex(board, signDocument);
        args.putInt("workflow_step_position", stepIndex);

        List<BinderSigneeVO> signeeVOS = new ArrayList<>();
        // Each signee is copied into its own VO, so the details screen receives the full signee
        // list.
        for (Submission submission : signDocument.getSignees()) {
            BinderSigneeVO signeeVO = new BinderSigneeVO();
            signeeVO.copyFrom(submission);
            signeeVOS.add(signeeVO);
        }
        args.putParcelable("workflow_esign_real_signees", ParcelUtils.wrap(signeeVOS));

        UiUtils.startStackActivity(getActivityContext(), MXStackActivity.class, SignFlowDetailsFragment.class.getName(), args, "SignFlowDetailsFragment");
    }

    private void toggleFeedMark(Feed feed) {
        if (presenter != null) {
            ((DescriptionListener) presenter).markFeed(feed, !feed.isMarked());
        }
    }

    private void toggleExpanded(View view) {
        setExpanded(!expanded);
    }

}
