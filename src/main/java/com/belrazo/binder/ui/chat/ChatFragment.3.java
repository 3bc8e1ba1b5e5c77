package com.belrazo.binder.ui.chat;

import app.res.R;

import app.attachment.AttachmentMenu;
import app.attachment.AttachmentPicker;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.DialogInterface;
import android.net.Uri;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.lifecycle.ViewModelProvider;

import com.bumptech.glide.Glide;
import com.google.android.material.button.MaterialButton;
import com.google.gson.Gson;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.common.PingUserAlertsManager;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.util.DialogUtils;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.binder.ui.widget.CheckableImageButton;
import com.belrazo.binder.ui.widget.EmojiconAutoMentionedTextView;
import com.belrazo.binder.ui.widget.RecordingOverlay;
import com.belrazo.mepsdk.domain.OpenChatSetting;
import com.belrazo.mepsdk.widget.MXBinderArchiveBanner;
import com.belrazo.util.Log;

import app.page.BaseFragment2;

import app.action2.AudioPlayer;
import app.media2.BinderActionUtil;
import app.media2.FileUriHelper;
import app.media2.MediaUtils;
import app.media2.MepChannelUtil;
import app.media2.PreferenceStore;
import app.media2.ViewModelFactory;

import app.contact.ChatItem;

import app.binder2.MepCoreManager;

import app.binder.presenter.ChatDelegate;
import app.chat3.ChatController;
import app.helper.ChatHelper;
import app.core.ValueCache;
import app.interactor.AppContext;
import app.meet.MeetRoleChecker;
import app.dialog.AlertDialogBuilder;
import util.ParcelUtils;
import util.Resource;
import util.UnitResult;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.model2.BinderEntity;
import app.model2.Board;
import app.model2.BinderPage;
import app.model2.Entity;
import app.model2.Feed;
import app.model2.FeedEntry;
import app.model2.FileItem;
import app.model2.FileResource;
import app.model2.Folder;
import app.model2.Note;
import app.model2.SignDocument;
import app.model2.CommentPositionBinder;
import app.model2.TaskEntity;
import app.model2.UserBinder;
import app.model2.WorkflowStep;

public class ChatFragment extends BaseFragment2<ChatPresenter>
        implements PendingInvitesView, View.OnClickListener, View.OnFocusChangeListener,
        ChatListViewAdapter.OnItemActionListener, View.OnTouchListener, AudioPlayer.AudioPlayerListener, AttachmentPicker.PickerListener,
        AttachmentMenu.MenuListener, InvitationController.InvitationListener, ChatStatusView.ChatRoutingController {

    private ChatController chatController;
    private ChatDelegate delegate;
    private ChatHelper binder;
    private Button sendButton;
    private View dividerView;
    private TextView anchorView;
    private LinearLayout emojiPanel;
    private RecordingOverlay feedRefresher;
    private ViewGroup bottomContainer;
    private ImageView avatarView;
    private AudioPlayer attachmentHelper;
    private RelativeLayout actionBarLayout;
    private CheckableImageButton emojiToggle;
    private MediaUtils.MediaInfo lastUploadedInfo;
    private ActionMenuButton attachmentPanel;
    private MaterialButton fabButton;
    private EmojiconAutoMentionedTextView messageInput;
    private ListView messageList;
    private UserBinder binder2;
    private PingUserAlertsManager currentItem;
    private BinderViewModel binderViewModel;
    private View actionBar;
    private MaterialButton attachButton;
    private ChatItem pendingRecording;
    private boolean recording;
    private AlphaAnimation fadeAnimation;
    private TextView headerText;
    private ImageView avatarImageView;
    private LinearLayout attachmentContainer;
    private ChatFeedAdapter chatAdapter;
    private boolean hasPendingTransaction;
    private MXBinderArchiveBanner archiveBanner;
    private int lastPadding = 0;
    private boolean doubleTapLocked = false;
    private boolean hasPendingMenu = false;
    private boolean editModeOn = false;
    private boolean isDiscarding = false;

    private enum PageType {
        NORMAL_PAGE,
        COMMENT_PAGE,
        ANNOTATE_PAGE,
        RECORDING_PAGE,
        EDIT_PAGE
    }

    private void onCancelClick(View v) {
        // isDiscarding is set before cancel() runs, and the editing target is cleared first.
        isDiscarding = true;
        if (presenter != null) {
            ((ChatPresenter) presenter).setEditingTarget(null, null);
            presenter.cancel();
        }
        setButtonsEnabled(false, 0);
    }

    private void openPage(FileItem fileItem) {
        if (presenter != null) {
            ((ChatPresenter) presenter).openFile(fileItem, null);
        }
    }

    private void openSettingsPage() {
        Class<?> clazz = Navigator.getActivityClass(8);
        UiUtils.startStackWithFragmentClass(getContext(), clazz, AttachmentSettingsFragment.class, super.getArguments());
    }

    private void updateExpandButton() {
        // The expand button appears once the input reaches 4 lines.
        if (messageInput.getLineCount() >= 4) {
            attachButton.setVisibility(View.VISIBLE);
        } else {
            attachButton.setVisibility(View.GONE);
        }
    }

    private void refreshMessages() {
        if (chatAdapter != null) {
            chatAdapter.notifyDataSetChanged();
        }
    }

    private void openFirstItem(Folder folder) {
        List<FileItem> list = new ArrayList<>();
        List<Entity> files = folder.getReferenceFiles();
        for (Entity obj : files) {
            if (obj instanceof FileItem) {
                list.add((FileItem) obj);
            } else if (obj instanceof BinderPage) {
                list.add(((BinderPage) obj).getFileResource());
            }
        }
        // The folder must hold at least one FileItem or BinderPage. Otherwise get(0) throws
        // IndexOutOfBoundsException.
        openPage(list.get(0));
    }

    private void showConfirmDialog() {
        String title = AppContext.getResourceString(binder2.isWorkspace() ? R.string.dialog_title_workspace : R.string.dialog_title_chat);
        String message = AppContext.getResourceString(binder2.isWorkspace() ? R.string.dialog_message_workspace : R.string.dialog_message_chat);
        new AlertDialogBuilder(requireContext())
                .setTitle(title).setMessage(message).setNegativeButton(R.string.ok, null)
                .show();
    }

    private void updateInputVisibility(boolean isWorkspace) {
        // A workspace always shows the input and leaves the voice button untouched. In the other
        // branch nothing changes while presenter is null.
        if (isWorkspace) {
            if (messageInput != null) {
                messageInput.setVisibility(View.VISIBLE);
            }
            if (bottomContainer != null) {
                bottomContainer.setVisibility(View.VISIBLE);
            }
        } else if (presenter != null) {
            // A null notification manager counts as allowed. Voice also requires
            // MeetRoleChecker.canRecordVoice().
            boolean isChatMsgAllowed = MepCoreManager.getInstance().getNotificationManager() == null || MepCoreManager.getInstance().getNotificationManager().isChatMessageAllowed();
            if (messageInput != null) {
                messageInput.setVisibility(isChatMsgAllowed ? View.VISIBLE : View.GONE);
            }
            if (dividerView != null) {
                dividerView.setVisibility(isChatMsgAllowed ? View.VISIBLE : View.GONE);
            }
            if (bottomContainer != null) {
                bottomContainer.setVisibility(isChatMsgAllowed ? View.VISIBLE : View.GONE);
            }
            boolean isVoiceMsgAllowed = MepCoreManager.getInstance().getNotificationManager() == null
                    || (MepCoreManager.getInstance().getNotificationManager().isVoiceMessageAllowed() && MeetRoleChecker.canRecordVoice());
            if (fabButton != null) {
                fabButton.setVisibility(isVoiceMsgAllowed ? View.VISIBLE : View.GONE);
            }
        }
    }

    private void focusInput() {
        // The cursor moves to the end before focus is taken and the keyboard is shown.
        messageInput.setSelection(messageInput.getText().length());
        messageInput.requestFocus();
        UiUtils.showKeyboard(requireContext(), messageInput);
    }

    private void setChatMode() {
        if (chatAdapter != null) {
            chatAdapter.setViewMode(ChatListViewAdapter.ChatMode.CHAT);
            chatAdapter.notifyDataSetChanged();
        }
    }

    private void updateSendButtonIcon(int senBtnType) {
        if (fabButton == null) {
            return;
        }
        // Codes other than these leave the icon unchanged. 101 and 102 also clear the background.
        switch (senBtnType) {
            case 101:
            case 102:
                fabButton.setBackgroundResource(0);
                fabButton.setIconResource(R.drawable.ic_mic);
                break;
            case 103:
                fabButton.setIconResource(R.drawable.ic_mic);
                break;
            case 104:
                fabButton.setIconResource(R.drawable.ic_mic_off);
                break;
        }
    }

    // Adds side padding to the message list on wide layouts.
    private void onLayoutChanged(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // Side padding is 10% of the width on each side, only once the view is wider than 600dp.
        // For example, a 1600px width at density 2 (600dp = 1200px) gives 1600 * 10 / 100 = 160px
        // on each side. Integer math truncates the result.
        int width = right - left;
        int padding = 0;
        if (width > UiUtils.dpToPx(getBaseContext(), 600.0F)) {
            padding = width * 10 / 100;
        }
        // Padding is only reapplied when the value changes. setPadding requests a new layout, so
        // comparing with lastPadding stops each layout pass from starting another.
        if (lastPadding != padding) {
            messageList.setPadding(padding, messageList.getPaddingTop(), padding, messageList.getPaddingBottom());
            // The adapter refresh is posted so it runs after the current layout pass rather than
            // inside it.
            messageList.post(() -> refreshMessages());

            lastPadding = padding;
        }
    }

    private void setNoneMode() {
        if (chatAdapter != null) {
            chatAdapter.setViewMode(ChatListViewAdapter.ChatMode.NONE);
            chatAdapter.notifyDataSetChanged();
        }
    }

    private void startBlinkAnimation() {
        // Alpha goes from 1 to 0 over 500 ms and reverses forever, giving a 1-second blink cycle.
        // Only discardRecording() and stopRecording() cancel it.
        fadeAnimation = new AlphaAnimation(1, 0);
        fadeAnimation.setDuration(500);
        fadeAnimation.setRepeatCount(Animation.INFINITE);
        fadeAnimation.setRepeatMode(Animation.REVERSE);
        avatarView.startAnimation(fadeAnimation);
    }

    /**
     * stop2(true) discards the take, while stopRecording() calls stop2(false) and uploads.
     */
    private void discardRecording() {
        Log.d("ChatFragment", "discardRecording");
        VoiceRecorder.getInstance().stop2(true);
        // Audio mode is reset only when the player is idle, so ongoing playback keeps its mode.
        if (attachmentHelper != null && !attachmentHelper.isPlayerActive()) {
            DialogUtils.setAudioMode(false, getBaseContext());
        }
        // All recording and menu flags are reset here so the next press starts from a clean state.
        recording = false;
        pendingRecording = null;
        hasPendingTransaction = false;
        doubleTapLocked = false;
        hasPendingMenu = false;
        setTextOrVoiceMode(false);
        setRecordingUi(false);
        if (fadeAnimation != null) {
            fadeAnimation.cancel();
        }
    }

    private void hideActionsBar(View v) {
        // The key includes the board id, so hiding the bar applies to one binder only.
        PreferenceStore.put(getContext(), "key_actions_binder_bar_is_hide" + binder2.getBoardId(), Boolean.TRUE);
    }

    private void openItem(Feed feed, final PageType type) {
        if (feed == null) {
            return;
        }

        FeedEntry flow = feed.getFlow();
        if (flow == null) {
            return;
        }
        Entity object = flow.getBaseObject();
        if (object == null) {
            return;
        }
        if (object instanceof BinderPage) {
            BinderPage page = ((BinderPage) object);
            if (!page.isDeleted()) {
                openPageForMode(feed, type, page);
            }
        } else if (object instanceof SignDocument) {
            SignDocument file = (SignDocument) object;
            if (file.isDeleted()) {
                return;
            }
            Board board = feed.getUserRef();
            Navigator.navigateToSignAtFile2(getContext(), board, file, false);
        } else if (object instanceof FileItem) {
            FileItem file = (FileItem) object;
            openPageForMode(feed, type, file);
        }
    }

    private void setRecordingUi(boolean val) {
        if (anchorView != null) {
            anchorView.setVisibility(val ? View.GONE : View.VISIBLE);
        }
        if (actionBarLayout != null) {
            actionBarLayout.setVisibility(val ? View.VISIBLE : View.GONE);
        }
    }

    private void onDenyClick(DialogInterface dialog, int whichButton) {
        if (presenter != null) {
            ((ChatPresenter) presenter).setConfirmed(false);
        }
    }

    private void showConfirmRemoveDialog(int type, Feed feed) {
        // Confirming retries the message through retryMessageForced, while cancelling does
        // nothing.
        new AlertDialogBuilder(requireActivity())
                .setTitle(R.string.confirm_dialog_title)
                .setMessage(R.string.confirm_dialog_message)
                .setPositiveButton(R.string.confirm, (dialog, id) -> retryMessageForced(type, feed, dialog, id))
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    // Returns the link preview JSON for the first URL in the text, or an empty string.
    private String buildMediaJson(String source, Note sourceNote) {
        // Returns "" when social features are off or the text holds no URL, so callers must treat
        // an empty string as "no preview".
        String mediaJson = "";
        boolean enabled = MepCoreManager.getInstance().getSessionManager().getSession().isSocialEnabled();
        if (enabled) {
            String url = MediaUtils.extractUrl(source);
            if (!TextUtils.isEmpty(url)) {
                // A stored preview is reused only when its key matches the key of the URL now in
                // the text. If that JSON fails to parse, it falls through to building a new one.
                if (sourceNote != null && !TextUtils.isEmpty(sourceNote.getUrlPreview())) {
                    try {
                        MediaUtils.MediaInfo info = new Gson().fromJson(sourceNote.getUrlPreview(), MediaUtils.MediaInfo.class);
                        if (TextUtils.equals(info.getKey(), MediaUtils.toKey(url))) {
                            mediaJson = sourceNote.getUrlPreview();
                            return mediaJson;// reuse the existing preview
                        }
                    } catch (Exception e) {
                        Log.e("ChatFragment", "to json error");
                    }
                }
                // The last uploaded preview is reused when it belongs to the same URL. Otherwise a
                // minimal JSON with the URL and the current time in milliseconds is built.
                if (lastUploadedInfo != null && TextUtils.equals(MediaUtils.toKey(url), lastUploadedInfo.getKey())) {
                    mediaJson = new Gson().toJson(lastUploadedInfo);
                } else {
                    mediaJson = "{ \"url\": \"" + url + "\", \"timestamp\": " + System.currentTimeMillis() + "}";
                }
            }
        }
        return mediaJson;
    }

    private void onConfirmClick(DialogInterface dialog, int whichButton) {
        if (presenter != null) {
            ((ChatPresenter) presenter).setConfirmed(true);
        }
    }

    private void openTargetItem(Feed feed, final PageType type) {
        if (feed == null) {
            return;
        }
        // Lookup order is: the page of a page comment, then the page of a comment-position object,
        // then the file itself when the feed has no first page.
        if (feed.getPageComment() != null) {
            final BinderPage page = feed.getPageComment().getPage();
            if (page != null) {
                openPageForMode(feed, type, page);
                return;
            }
        }
        if (feed.getFlow() != null && feed.getFlow().getBaseObject() != null && feed.getFlow().getBaseObject() instanceof CommentPositionBinder) {
            final BinderPage page = ((CommentPositionBinder) feed.getFlow().getBaseObject()).getPage();
            if (page != null) {
                openPageForMode(feed, type, page);
                return;
            }

        }

        if (feed.getFirstPage() == null) {
            openPageForMode(feed, type, feed.getFile());
            return;
        }

        List<BinderPage> list = feed.getPages();
        BinderPage page = null;
        if (list != null) {
            // Picks the first non-null, non-deleted page. If none qualifies, page ends as the last
            // entry looked at, or stays null for a null or empty list.
            for (int i = 0; i < list.size(); i++) {
                page = list.get(i);
                if (page != null && !page.isDeleted()) {
                    break;
                }
            }
        }
        openPageForMode(feed, type, page);
    }

    private String getBinderId() {
        // Returns null when there are no arguments or no wrapped binder, unlike getUserBinder(),
        // which falls back to an empty UserBinder.
        if (getArguments() == null) {
            return null;
        }
        UserBinderVO userBinderVO = (UserBinderVO) ParcelUtils.unwrap(super.getArguments().getParcelable("UserBinderVO"));
        if (userBinderVO != null) {
            return userBinderVO.toUserBinder().getBoardId();
        }
        return null;
    }

    private void openChatSettings(View v) {
        OpenChatSetting openSetting = new OpenChatSetting(requireActivity(), null, false);
        openSetting.open(binder2);
    }

    private void onItemAction(Feed feed, FileResource fileItem) {
        if (presenter != null) {
            ((ChatPresenter) presenter).handleItemAction(feed, fileItem);
        }
    }

    private void showFileInfoDialog(Feed feed) {
        WorkflowStep step = feed.getWorkflowStep();
        if (step == null) {
            return;
        }
        String stepTypeName = BinderActionUtil.getStepTypeName(step, true);
        new AlertDialogBuilder(requireContext())
                .setTitle(R.string.step_info_title).setMessage(getString(R.string.step_info_message, stepTypeName))
                .setPositiveButton(R.string.ok, null).show();
    }

    private int getItemCount() {
        if (chatAdapter != null && messageList != null) {
            // Header views are included so the count matches ListView positions rather than
            // adapter positions.
            return chatAdapter.getCount() + messageList.getHeaderViewsCount();
        }
        return 0;
    }

    // Press and hold records a voice message; releasing above the button discards it.
    private boolean onRecordTouch(View v, MotionEvent event) {
        // Returning false leaves the event unconsumed, so the button's own touch handling still
        // runs.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A new recording starts only when none is running and audio permission is
                // granted. hasPendingTransaction marks the press as in progress.
                if (!recording) {
                    if (requestAudioPermission(null)) {
                        feedRefresher.show();
                        sendButton.setText(R.string.release_to_send);
                        sendButton.setBackgroundResource(R.drawable.bg_record_pressed);
                        sendButton.setTextColor(getResources().getColor(R.color.record_pressed_text));
                        hasPendingTransaction = true;
                        preStartRecording();
                    }
                }
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                feedRefresher.dismiss();
                sendButton.setText(R.string.hold_to_talk);
                sendButton.setBackgroundResource(R.drawable.bg_record_normal);
                sendButton.setTextColor(getResources().getColor(R.color.record_normal_text));
                if (recording) {
                    hasPendingTransaction = false;
                    // A negative Y means the finger was released above the button's top edge. That
                    // discards the recording instead of sending it.
                    if (event.getY() < 0) {
                        discardRecording();
                    } else {
                        stopRecording();
                    }
                }
                break;
        }
        return false;
    }

    private void setTextOrVoiceMode(final boolean isClicked) {
        Log.d("ChatFragment", "onTextOrVoiceButtonClicked isClicked = " + isClicked);
        if (fabButton == null) {
            return;
        }
        if (!isClicked) {
            editModeOn = false;
            if (isDefaultStyle()) {
                attachmentContainer.setVisibility(View.VISIBLE);
                // Cancels any pending message 3 queued when voice mode was entered.
                handler.removeMessages(3);
                updateSendButtonIcon(101);
            } else {
                dividerView.setVisibility(View.VISIBLE);
                sendButton.setVisibility(View.INVISIBLE);
                fabButton.setIconResource(R.drawable.ic_mic);
            }
        } else {
            // While a meeting is using audio, voice mode is refused and hasPendingMenu is cleared,
            // so the delayed message below is not scheduled.
            if (LiveMeetManager.isInitialized()) {
                if (LiveMeetManager.getInstance().isAudioInUse()) {
                    MXAlertDialog.showMessage(AppContext.getAppContext(), AppContext.getResourceString(R.string.voice_unavailable_in_meeting), null);
                    hasPendingMenu = false;
                    return;
                }
            }
            editModeOn = true;
            if (isDefaultStyle()) {
                attachmentContainer.setVisibility(View.INVISIBLE);
                updateSendButtonIcon(102);
                if (hasPendingMenu) {
                    // Message 3 is queued 3 seconds out, and only when hasPendingMenu is set.
                    handler.sendEmptyMessageDelayed(3, 3 * 1000);
                }
            } else {
                dividerView.setVisibility(View.INVISIBLE);
                sendButton.setVisibility(View.VISIBLE);
                fabButton.setIconResource(R.drawable.ic_edit);
            }
            if (anchorView != null) {
                anchorView.setVisibility(hasPendingMenu ? View.VISIBLE : View.GONE);
            }
            if (emojiPanel != null && emojiToggle != null && emojiToggle.isChecked()) {
                // performClick closes the emoji panel through the toggle's own listener, so its
                // checked state stays in sync.
                emojiToggle.performClick();
            }
        }
    }

    private void slideButtons(float distance) {
        // Both the button and the action bar move by the same distance.
        animateButtons(distance, distance);
        positionFloatingIcon();
        avatarImageView.setVisibility(View.VISIBLE);
    }

    private UserBinder getUserBinder() {
        if (getArguments() == null) {
            return new UserBinder();
        }
        UserBinderVO userBinderVO = (UserBinderVO) ParcelUtils.unwrap(super.getArguments().getParcelable("UserBinderVO"));
        return userBinderVO == null ? new UserBinder() : userBinderVO.toUserBinder();
    }

    private void onInputStateChanged(Resource resource) {
        if (resource != null) {
            switch (resource.getStatus()) {
                case COMPLETED:
                    if (messageInput != null) {
                        DialogUtils.clearContent(messageInput);
                        messageInput.setText((CharSequence) resource.getData());
                        // Focusing is delayed 100 ms after the text is replaced.
                        handler.postDelayed(this::focusInput, 100);
                    }
                    break;
                default:
                    Log.w("ChatFragment", "onViewCreated: state ignored!");
                    break;
            }
        }
    }

    private void openPrimaryItem(Feed feed, final PageType type) {
        if (feed == null) {
            return;
        }
        openMessageItem(feed, feed.getTodoReference(), type);
    }

    private void animateButtons(float animation, float animation2) {
        // The button's target X is clamped to [0, screenWidth - buttonWidth]. For example, X 50
        // moved by 80 gives -30, which clamps to 0. The action bar target is not clamped.
        float toXBtn = fabButton.getX() - animation;
        if (toXBtn < 0) {
            toXBtn = 0;
        } else if (toXBtn > UiUtils.getScreenSize(getBaseContext()).width - fabButton.getWidth()) {
            toXBtn = UiUtils.getScreenSize(getBaseContext()).width - fabButton.getWidth();
        }
        float toXBar = actionBarLayout.getX() - animation2;
        ObjectAnimator scaleDownX = ObjectAnimator.ofFloat(actionBarLayout, "x", actionBarLayout.getX(), toXBar);
        ObjectAnimator scaleDownX2 = ObjectAnimator.ofFloat(fabButton, "x", fabButton.getX(), toXBtn);

        AnimatorSet scaleDown = new AnimatorSet();
        scaleDown.playTogether(scaleDownX2, scaleDownX);
        // A zero duration makes the views jump straight to the target, so repeated calls follow
        // the drag directly.
        scaleDown.setDuration(0);
        scaleDown.start();
    }

    private ChatHelper.Style getStyle() {
        ChatHelper.Style style = ChatHelper.Style.STYLE_DEFAULT;
        if (binder != null) {
            style = binder.getStyle();
        }
        return style;
    }

    private void onSpeechStateChanged(SttState state) {
        switch (state) {
            case STT_IDLE:
                onSttIdle();
                break;
            case STT_LISTENING:
                startSttListening();
                break;
            case STT_RECOGNIZING:
                handleSttRecognizing();
                break;
            default:
                Log.d("ChatFragment", "onViewCreated: {} ignored!", state);
                break;
        }
    }

    private void onAttachmentSelected(Object task) {
        if (delegate != null) {
            delegate.sendTask((TaskEntity) task, true);
        }
    }

    private void slideActionBar(float animation) {
        float toX = actionBarLayout.getX() - animation;
        ObjectAnimator scaleDownX = ObjectAnimator.ofFloat(actionBarLayout, "x", actionBarLayout.getX(), toX);
        AnimatorSet scaleDown = new AnimatorSet();
        scaleDown.playTogether(scaleDownX);
        scaleDown.setDuration(0);
        scaleDown.start();
    }

    private BinderPage findReadyMessage(Feed feed) {
        if (feed == null) {
            return null;
        }
        int type = feed.getType();
        // Only type 200 feeds are searched, and the first non-null document page is returned.
        if (type == 200) {
            List<BinderPage> pages = feed.getPages();
            if (pages != null) {
                for (BinderPage page : pages) {
                    if (page == null || !page.isDocumentPage()) {
                        continue;
                    }
                    return page;
                }
            }
        }
        return null;
    }

    private static void clearImageTag(View view) {
        // Cancels any Glide load on the row's avatar so a late result does not land in a reused
        // row.
        final ChatListViewAdapter.MessageViewHolder tag = (ChatListViewAdapter.MessageViewHolder) view.getTag();
        if (tag != null && tag.avatarImage != null) {
            Glide.with(AppContext.getAppContext()).clear(tag.avatarImage);
        }
    }

    private void openSecondaryItem(Feed feed, final PageType type) {
        if (feed == null) {
            return;
        }
        openMessageItem(feed, feed.getTransactionReference(), type);
    }

    private void stopRecording() {
        Log.d("ChatFragment", "stopRecording");
        VoiceRecorder.getInstance().stop2(false);
        if (attachmentHelper != null && !attachmentHelper.isPlayerActive()) {
            DialogUtils.setAudioMode(false, getBaseContext());
        }
        recording = false;
        uploadRecording2();
        setRecordingUi(false);
        if (fadeAnimation != null) {
            fadeAnimation.cancel();
        }
        // Scrolling is posted so it runs after the list has laid out the newly added item.
        messageList.post(() -> {
            scrollToLast();
        });
    }

    private FileResource getFileAt(Feed feed, int position) {
        // Negative or out-of-range positions return null. The attachment list itself is expected
        // to be non-null.
        if (feed == null || position < 0) {
            return null;
        }
        List<FileResource> list = feed.getEmailAttachments();
        if (position >= list.size()) {
            return null;
        }
        return list.get(position);
    }

    private UnitResult setInputText(CharSequence text) {
        messageInput.setText(text);
        return null;
    }

    private void openAttachment(Feed feed) {
        if (feed == null) {
            return;
        }
        boolean hasPendingContent = hasPendingContent(feed);
        if (!hasPendingContent) {
            return;
        }

        int type = feed.getType();

        if (type == 200) {
            Uri uri = null;
            String path = null;
            BinderPage target = findReadyMessage(feed);
            if (target == null) {
                return;
            }
            path = target.getVectorPath();
            // A local vector path is preferred. Otherwise the remote vector URL is parsed.
            if (TextUtils.isEmpty(path)) {
                path = target.getVectorUrl();
                uri = Uri.parse(path);
            } else {
                File file = new File(path);
                if (file.exists()) {
                    uri = FileUriHelper.getUri(AppContext.getAppContext(), file);
                }
            }

            if (!TextUtils.isEmpty(path)) {
                dismissAttachmentPopup();
                int pageType = target.getPageType();
                // Page types other than these dismiss the popup and open nothing.
                switch (pageType) {
                    case 40:
                        UiUtils.launchPlayer(AppContext.getAppContext(), uri);
                        break;
                    case 30:
                    case 70:
                        UiUtils.openMedia(AppContext.getAppContext(), uri);
                        break;
                }
            }
        }
    }

    private void bindBinder(UserBinder binder) {
        // The old presenter is detached and released before being replaced, so it stops calling
        // back into this view.
        if (presenter != null) {
            ((ChatPresenter) presenter).detachView();
            presenter.release();
            presenter = null;
        }
        // The arguments are rewritten so that getBinderId() and getUserBinder() return the newly
        // bound binder.
        if (getArguments() != null) {
            getArguments().putParcelable("UserBinderVO", ParcelUtils.wrap(UserBinderVO.fromUserBinder(binder)));
        }
        this.binder2 = binder;
        presenter = new ChatPresenterImpl();
        ((ChatPresenter) presenter).setUserBinder(binder);
        presenter.setAutoLoad(true);
        chatController = (ChatController) ValueCache.getInstance().get(binder.getBoardId(), "ChatController");
        if (chatController != null) {
            this.binder = chatController.getChatHelper();
        }
        FileImporterImpl importer = new FileImporterImpl(ActionMenuButton.create(binder.getBoardBinder()));
        // This model is scoped to the activity, while binderViewModel below is scoped to this
        // fragment and created only once.
        attachmentPanel = new ViewModelProvider(requireActivity(), importer).get(ActionMenuButton.class);
        attachmentPanel.load();
        if (binderViewModel == null) {
            binderViewModel = new ViewModelProvider(this, ViewModelFactory.create(AppContext.getUserComponent().getAccount())).get(BinderViewModel.class);
        }

        binderViewModel.joinBinder(binder.getBoardId());

        ((ChatPresenter) presenter).attachView(this);
        // Only an ACD binder that is not local and whose channel entity has no bot gets status
        // 10L.
        if (binder.isAcd()) {
            if (!binder.isLocal()) {
                BinderEntity be = MepChannelUtil.findById(binder.conversation());
                if (be != null && !be.hasBot()) {
                    setStatus(10L);
                }
            }
        }
    }
}
