package com.belrazo.binder.ui.chat;

import app.res.R;

import attachment.AttachmentMenu;
import attachment.AttachmentPicker;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.common.PendingDialogFragment;
import com.belrazo.binder.ui.common.PingUserAlertsManager;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.binder.ui.widget.CheckableImageButton;
import com.belrazo.binder.ui.widget.EmojiconAutoMentionedTextView;
import com.belrazo.mepsdk.widget.MXActionBanner;
import com.belrazo.mepsdk.widget.MXCommonBanner;
import com.belrazo.util.Log;

import app.action2.AudioPlayer;
import app.action2.ItemViewHolder;
import app.media2.BinderUtil;
import app.media2.PostActivityUtil;
import helper.UriOpener;
import app.media2.SnackbarUtils;
import app.media2.PreferenceStore;

import app.contact.ChatItem;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import model.BaseFolderModel;
import app.model2.Entity;
import app.model2.Feed;
import model.Invitee;
import app.model2.Note;
import app.model2.Todo;
import app.model2.UserBinder;

import app.page.BaseFragment2;
import binderpicker.ChatDelegate;
import app.binder.ForwardBinderFragment;
import app.chat3.ChatController;
import app.chat3.ChatImpl;
import app.annotation.AnnotationStore;
import app.config.BooleanResourceCache;
import app.binder2.AclManager;
import app.binder2.MepCoreManager;
import parcel.ParcelUtils;
import app.interactor.SessionManager;
import app.interactor.AppContext;
import broadcast.BroadcastSender;
import app.dialog.AlertDialogBuilder;

public class ChatFragment extends BaseFragment2<DescriptionListener> implements PendingInvitesView,
        View.OnClickListener, View.OnFocusChangeListener,
        ChatListViewAdapter.OnItemActionListener, View.OnTouchListener,
        AudioPlayer.AudioPlayerListener, AttachmentPicker.Listener,
        AttachmentMenu.Listener, InvitationController.Listener, ChatStatusView.ChatRoutingController {

    private PingUserAlertsManager currentItem;


    private MXActionBanner actionBanner;
    private PendingDialogFragment activeDialog;


    private View footerView;

    private InvitationController invitationController;

    private EmojiconAutoMentionedTextView messageInput;
    private LinearLayout emojiPanel;
    private CheckableImageButton emojiToggle;
    private Button actionButton2;
    private LinearLayout actionBarLayout2;

    private View dimView;
    private TextView bannerText;


    private ListView messageList;


    private UserBinder binder2;

    private int viewMode = 2;
    /**
     * This is static, so every instance shares it.
     */
    private static int pageSize = 20;

    private View loadingView;
    private TextView statusText;
    private TextView statusText2;


    private ChatFeedAdapter chatAdapter;

    private Feed editingFeed = null;
    private String draftText = null;
    private boolean isEditing = false;

    private MXCommonBanner commonBanner;

    private Button firstButton;
    private Feed pendingFeed = null;

    private ActionReceiver eventReceiver;
    private ContextThemeWrapper themedContext;
    private TextView callButtonView;
    private LinearLayout callContainer;
    private ChatController chatController;
    private ChatDelegate delegate;
    private SwipeRefreshLayout refreshLayout;
    private Handler uiHandler;
    private View anchorView;
    private ChatItem pendingRecording;


    public void openForwardBinder(Todo todo) {
        if (todo != null && presenter != null) {
            ((DescriptionListener) presenter).setTodo(todo);
            Bundle args = new Bundle();
            args.putInt("page_choice_mode", 1);
            args.putBoolean("show_create_binder", BooleanResourceCache.getInstance().isEnabled(R.bool.create_binder_enabled));
            args.putBoolean("show_flow_conversation", false);
            args.putBoolean("show_current_binder", false);
            args.putInt("action_id", 115);
            UiUtils.startStackActivity(getActivityContext(), Navigator.getActivityClass(8),
                    ForwardBinderFragment.class.getName(), args, "forward_binder_fragment");
        }
    }


    public void resetPaging() {
        // Restores the default view mode and refreshes the input hint to match.
        viewMode = 2;
        updateInputHint();
    }

    @Override
    public void updateBinder(UserBinder binder, boolean synced) {
        UiUtils.showLongToastRes(AppContext.getAppContext(), R.string.rbvr_sync_blocked_from_mobile);

        // The toast is shown on every call. For an unsynced binder, the controller's update stream
        // takes precedence; the delegate is used only when no stream exists and the feature flag
        // is on.
        if (!synced) {
            if (chatController != null && chatController.getChatUpdates() != null) {
                chatController.getChatUpdates().push(new ChatImpl(binder));
                return;
            }
            if (delegate != null &&
                    BooleanResourceCache.getInstance().isEnabled(R.bool.binder_delegate_enabled)) {
                delegate.onBinderSelected(binder);
            }
        }
    }


    @Override
    public void hideEmptyState() {
        if (messageList != null && chatAdapter != null) {
            messageList.smoothScrollToPosition(getItemCount() - 1);
        }
    }

    @Override
    public void onPlayStopped(ChatItem item) {
        Log.i("ChatFragment", "onPlayCompleted: feed={}");
        handleMessageSelected(item);
    }


    @Override
    public void appendInvites(List<Feed> inviteList, boolean success) {
        Log.i("ChatFragment", "notifyItemsAdded {}", inviteList);
        if (chatAdapter == null) {
            return;
        }
        if (inviteList != null && !inviteList.isEmpty()) {
            for (Feed feed : inviteList) {
                // Feeds are matched by identity, not id. The pending recording is cleared on its
                // first match, so at most one refresh is posted.
                if (pendingRecording != null && pendingRecording.getFeed() == feed) {
                    if (timerHandler != null) {
                        timerHandler.post(() -> refreshIfPending());
                    }
                    pendingRecording = null;
                }
            }
            if (success) {
                // With no presenter, feeds go through addFeeds. appendFeeds is used only when the
                // presenter reports no more feeds.
                if (presenter != null && !((DescriptionListener) presenter).hasMoreFeeds()) {
                    chatAdapter.appendFeeds(inviteList);
                } else {
                    chatAdapter.addFeeds(inviteList);
                }
                chatAdapter.notifyDataSetChanged();
            }

            List<Object> users = new ArrayList<>();
            for (Feed feed : inviteList) {
                users.add(feed.getActor2());
            }
            // Actors are posted to uiHandler as what=1 and arg1=1. They are held back while a feed
            // request is pending, but still sent when there is no presenter.
            if (!users.isEmpty() && (presenter == null || !((DescriptionListener) presenter).isFeedRequestPending())) {
                Message m = uiHandler.obtainMessage(1, 1, 0, users);
                Bundle data = new Bundle();
                m.setData(data);
                uiHandler.sendMessage(m);
            }
        }
    }

    @Override
    public void onPlayProgress(ChatItem item) {
        ItemViewHolder holder = null;
        if (messageList != null && chatAdapter != null &&
                item.getFeed() != null) {
            // ListView positions count header views but the adapter's do not, so one is added when
            // a header exists. Example: adapter index 5 with a header becomes list position 6;
            // with first visible position 4 that is child 2.
            int index = chatAdapter.findFeedPosition(item.getFeed().getId());
            if (messageList.getHeaderViewsCount() > 0) {
                index++;
            }
            if (index >= messageList.getFirstVisiblePosition() && index <= messageList.getLastVisiblePosition()) {
                View wrapper = messageList.getChildAt(index - messageList.getFirstVisiblePosition());
                ChatListViewAdapter.MessageViewHolder messageViewHolder =
                        (ChatListViewAdapter.MessageViewHolder) wrapper.getTag(R.id.chat_item_holder);
                if (messageViewHolder != null) {
                    holder = messageViewHolder.mediaView;
                }
            }
        }
        // The tag check skips a row that has been recycled for a different item since playback
        // started.
        if (holder != null && holder.icon.getTag() == item && item.getFeed() != null) {
            holder.bind(item);
        }
    }

    @Override
    public void showRetryButton() {
        UiUtils.showLongToastRes(AppContext.getAppContext(), R.string.unable_to_load);
    }

    @Override
    public void showBinder(UserBinder binder) {
        UiUtils.showLongToastRes(AppContext.getAppContext(), R.string.binder_is_already_removed);
    }


    @Override
    public void showMenu(View anchor) {
        if (chatController != null && chatController.getBinderStream() != null) {
            // The fragment arguments must hold a parcelled "UserBinderVO". The anchor carries this
            // fragment as its tag when it is posted to the binder stream.
            Bundle args = super.getArguments();
            UserBinderVO binder = (UserBinderVO) ParcelUtils.unwrap(args.getParcelable("UserBinderVO"));
            anchor.setTag(this);
            chatController.getBinderStream().post(anchor, binder.toUserBinder());
        }
    }

    public void toggleBinderBar() {
        if (actionButton2 != null) {
            updateSendButtonState(!actionButton2.isSelected());
        }
    }


    @Override
    public void setStatus(long status) {
        if (presenter != null) {
            ((DescriptionListener) presenter).setStatus(status);
        }
    }

    @Override
    public void showInviteDialog(BaseFolderModel path, List<Invitee> inviters, String email, String token, String jwt) {
        if (presenter != null && !((DescriptionListener) presenter).tryHandleInvite(email, token, jwt)) {
            // The session is reset before its listener and activity are set. The presenter must
            // also be an AnnotationStore.
            SessionManager.getInstance().reset();
            SessionManager.getInstance().setListener((AnnotationStore) presenter);
            SessionManager.getInstance().setActivity(getActivityContext());
            BinderUtil.showDownloadTip((AnnotationStore) presenter, path, email);
        }
    }


    @Override
    public void setDeadline(long deadline) {
        if (chatAdapter != null) {
            chatAdapter.updateNewMessageLine(deadline);
        }
    }


    @Override
    public void showRequest(final Note item) {
        AlertDialogBuilder builder = new AlertDialogBuilder(requireContext());
        builder.setTitle(R.string.delete_drawing)
                .setMessage(R.string.delete_drawing_to_everyone);
        builder.setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.Delete, (dialog, which) -> confirmDeleteMessage(item, dialog, which))
                .show();
    }

    @Override
    public void removeInvite(Feed feed) {
        pendingFeed = feed;
    }

    @Override
    public void refreshData() {
        SnackbarUtils.showSnackbarFromResId(rootView, R.string.invite_sent, 0);
    }

    @Override
    public void showEmailGroup(List<String> list, boolean isChatSearch) {
        if (binder2.isReadOnly()) {
            return;
        }
        // Every address gets a trailing comma, so ["a","b"] is stored as "a,b,". String.split
        // drops the trailing empty string and reads it back as ["a","b"].
        StringBuffer sb = new StringBuffer();
        for (String email : list) {
            sb.append(email + ",");
        }
        // The saved group and the hidden flag are kept per board by appending the board id to the
        // key.
        if ((Boolean) PreferenceStore.get(getContext(), "key_actions_binder_bar_is_hide" + binder2.getBoardId(), false)) {
            String selectedEmailGroup = (String) PreferenceStore.get(getContext(), "key_actions_binder_bar" + binder2.getBoardId(), "");
            List<String> saveSelectedEmailGroup = Arrays.asList(selectedEmailGroup.split(","));

            PreferenceStore.put(getContext(), "key_actions_binder_bar" + binder2.getBoardId(), sb);
            // && binds tighter than ||. The banner is unhidden when the new list strictly contains
            // the saved one, when this is a chat search, or when there are addresses and none were
            // saved before.
            if ((list.containsAll(saveSelectedEmailGroup) && !list.equals(saveSelectedEmailGroup) ||
                    isChatSearch || !TextUtils.isEmpty(sb) && TextUtils.isEmpty(selectedEmailGroup))) {
                PreferenceStore.put(getContext(), "key_actions_binder_bar_is_hide" + binder2.getBoardId(), false);
            } else {
                // This empties the caller's list, so the banner count below becomes 0 and the
                // banner stays hidden.
                list.clear();
            }
        } else {
            PreferenceStore.put(getContext(), "key_actions_binder_bar" + binder2.getBoardId(), sb);
        }

        if (actionBanner != null) {
            actionBanner.setActionItemsNum(list.size());
        }
    }


    @Override
    public void showEmptyList() {
        Intent intent = new Intent("com.belrazo.action.SHOW_UNARCHIVED_TEXT");
        BroadcastSender.getInstance(requireContext()).send(intent);
    }

    @Override
    public void showSpinner() {
        refreshLayout.setRefreshing(false);
        // Input state is reset one second after the refresh indicator stops.
        messageList.postDelayed(() -> {
            resetInputState();
        }, 1000);
        // This retries a scroll deferred by updateStatus. It does nothing when pendingFeed is
        // null.
        updateStatus(pendingFeed, false);
    }

    @Override
    public Context getContext() {
        // The themed wrapper, once set, is returned in place of the host context.
        if (themedContext != null) {
            return themedContext;
        }
        return super.getContext();
    }

    @Override
    public void updateStatus(Entity item, boolean isError) {
        if (item == null) {
            return;
        }
        int index = 0;
        String binderId = "";
        if (item instanceof Feed) {
            Feed feed = (Feed) item;
            binderId = feed.getBinderId();
            // findFeedIndexFromEnd returns -1 when the feed is not loaded. Any item that is not a
            // Feed keeps index 0 and an empty binder id.
            index = chatAdapter.findFeedIndexFromEnd(feed.getId());
        }
        if (!binderId.equals(getUserBinder().getBoardId())) {
            Log.w("ChatFragment", "scrollToFeed: not this binder, skip!");
            return;
        }
        if (index != -1) {
            if (chatAdapter != null) {
                chatAdapter.setSelectedBinder(item);
            }
            scrollToPositionCentered(index);
            // pendingFeed is cleared only after a successful scroll, so a later showSpinner does
            // not scroll again.
            pendingFeed = null;
            Intent intent = new Intent("action_open_binder_file");
            BroadcastSender.getInstance(getContext()).send(intent);
        } else if (isError) {
            pendingFeed = (Feed) item;
            presenter.openFeedAt(null, pendingFeed.getFeedSequence());
            presenter.refreshFeeds();
        }
    }

    public void updateFeedProgress(Feed feed) {
        ProgressBar progress = null;
        if (messageList != null && chatAdapter != null) {
            int index = chatAdapter.findFeedPosition(feed.getId());
            if (index >= messageList.getFirstVisiblePosition() && index <= messageList.getLastVisiblePosition()) {
                View wrapperView = messageList.getChildAt(index - messageList.getFirstVisiblePosition());
                ChatListViewAdapter.MessageViewHolder viewHolder = (ChatListViewAdapter.MessageViewHolder) wrapperView.getTag(R.id.chat_item_holder);
                if (viewHolder != null) {
                    progress = viewHolder.downloadProgress;
                }
            }
        }
        // The tag identity check skips rows recycled for another feed. The percentage is
        // truncated, so 42.7 shows as 42.
        if (progress != null && ((ChatItem) progress.getTag()).getFeed() == feed) {
            progress.setProgress((int) feed.getPercentProgress());
        }
    }

    @Override
    public void setSortOrder(int sort) {
        // sort is treated as a result count. It is passed twice to getQuantityString, once to pick
        // the plural form and once as the format argument; 3 gives the plural form showing "3".
        commonBanner.setVisibility(sort > 0 ? View.VISIBLE : View.GONE);
        if (sort >= 1) {
            commonBanner.setTitle(getResources().getQuantityString(R.plurals.results_indicator, sort, sort));
        }
    }


    @Override
    public void onSendInvitationClicked(View sendButton) {
        // While an invitation is being sent, further taps are ignored. Otherwise the controller is
        // reset before the presenter handles the click.
        if (presenter != null && ((DescriptionListener) presenter).isSendingInvitation()) {
            Log.i("ChatFragment", "onSendInvitation: notify callback");
            return;
        }
        if (invitationController != null) {
            invitationController.reset();
        }
        if (presenter != null) {
            ((DescriptionListener) presenter).onInviteClicked(sendButton);
        }
    }

    @Override
    public void setEnabled2(boolean enabled) {
        SnackbarUtils.showSnackbarFromResId(rootView, enabled ? R.string.archive_success
                : R.string.unarchive_success, 0);
    }

    @Override
    public void setPermissions(boolean canCompose, boolean showLoading, boolean busy, boolean canLeave) {
        Log.d("ChatFragment", "refreshSendChatUI: canWrite={}, inactive={}, isPending={}", canCompose, showLoading, busy);

        // These two status values take precedence over the loading and busy states. Only the text
        // differs between them.
        if (binder2.isBoardType100() && binder2.isSr() && (binder2.getAcdSrStatus() == 40 || binder2.getAcdSrStatus() == 30)) {
            if (loadingView != null) {
                loadingView.setVisibility(View.VISIBLE);
            }
            if (statusText != null) {
                statusText.setGravity(Gravity.CENTER);
                long acdSrStatus = binder2.getAcdSrStatus();
                String text = (acdSrStatus == 40) ? AppContext.getResourceString(R.string.SR_marked_to_be_escalated) : AppContext.getResourceString(R.string.le_empty_chat_text);
                statusText.setText(text);
            }
            if (firstButton != null) {
                firstButton.setVisibility(View.GONE);
            }
            if (dimView != null) {
                dimView.setVisibility(View.GONE);
            }
        } else if (showLoading || busy) {
            if (loadingView != null) {
                loadingView.setVisibility(View.VISIBLE);
            }
            if (showLoading) {
                if (statusText != null) {
                    statusText.setGravity(Gravity.CENTER);
                    statusText.setText(AppContext.getResourceString(R.string.flow_completed));
                }
                if (firstButton != null) {
                    firstButton.setVisibility(View.GONE);
                }
            } else {
                if (statusText != null) {
                    statusText.setGravity(Gravity.CENTER_VERTICAL);
                    statusText.setText(AppContext.getResourceString(binder2.isInbox() ? R.string.complete_flow_as_inbox : R.string.complete_flow));
                }
                if (firstButton != null) {
                    // The first button is offered only when the user cannot leave.
                    firstButton.setVisibility(canLeave ? View.GONE : View.VISIBLE);
                }
            }
            if (dimView != null) {
                dimView.setVisibility(View.GONE);
            }
        } else {
            if (loadingView != null) {
                loadingView.setVisibility(View.GONE);
            }
            if (dimView != null) {
                AclManager notificationManager = MepCoreManager.getInstance().getNotificationManager();
                // The footer is shown only when composing is allowed and the notification manager
                // allows leaving or markup.
                boolean showFooter = canCompose && (notificationManager.canLeave() || notificationManager.canMarkup());
                dimView.setVisibility(showFooter ? View.VISIBLE : View.GONE);
            }
        }

        // The action bar is only ever hidden here, never shown: it is hidden if it was visible and
        // composing is no longer allowed. The send button state follows its earlier visibility.
        boolean oldVisibility = false;
        if (actionBarLayout2 != null) {
            oldVisibility = actionBarLayout2.getVisibility() == View.VISIBLE;
            if (oldVisibility) {
                actionBarLayout2.setVisibility(canCompose ? View.VISIBLE : View.GONE);
            }
        }
        if (actionButton2 != null) {
            actionButton2.setEnabled(true);
            updateSendButtonState(oldVisibility);
        }
        // Composing is not allowed, so any open edit and its draft are dropped.
        if (!canCompose) {
            clearDraft();
        }
        updateInputVisibility(false);
    }

    @Override
    public boolean hasPendingInvites() {
        if (messageList == null || chatAdapter == null) {
            return true;
        }
        int feedCount = messageList.getChildCount();
        if (feedCount <= 0) {
            return true;
        }
        // Returns true when the list is missing or has no children. Otherwise it is true only when
        // the last visible child is the footer, that is, the list is scrolled to the bottom.
        return messageList.getChildAt(feedCount - 1) == footerView;
    }

    @Override
    public void showInviteResult(String error, String mime, BaseFolderModel file) {
        // The error argument is opened as a URI with the given MIME type.
        UriOpener.open(getActivityContext(), Uri.parse(error.toString()), mime);
        PostActivityUtil.logFileDownloaded(file);
    }

    @Override
    public void updateBinderState(UserBinder binder, boolean success) {
        if (invitationController != null) {
            // 200 marks success and 0 marks failure, the same mapping as request 141 in
            // onActivityResult.
            invitationController.setResult(success ? 200 : 0);
            invitationController.refresh();
        }
    }

    @Override
    public void notifyItemsChanged(List<Feed> feedList) {
        Log.i("ChatFragment", "notifyItemsUpdated {}", feedList);
        if (chatAdapter == null) {
            return;
        }
        boolean feedUpdated = false;
        for (Feed item : feedList) {
            if (activeDialog != null && activeDialog.isAdded()) {
                Bundle args = activeDialog.getArguments();
                String objectId = args.getString("objectId");
                String itemId = args.getString("itemId");
                // The open dialog is dismissed once the feed named by its objectId and itemId
                // arguments arrives as a server feed.
                if (item.isServerFeed() && item.getBinderId().equals(objectId) && item.getId().equals(itemId)) {
                    activeDialog.dismiss();
                    activeDialog = null;
                }
            }

            // Local feeds in mode 10 only update their progress bar in place. Any other feed
            // triggers a full decorate and refresh of the list.
            if (!item.isServerFeed() && item.getMode() == 10) {
                updateFeedProgress(item);
            } else {
                feedUpdated = true;
            }
        }
        if (feedUpdated) {
            chatAdapter.resetDecoratedFeedTypes(feedList);
            if (chatAdapter.hadOfflineFeeds) {
                chatAdapter.removeHiddenFeeds();
            }
            chatAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onItemMenuAction(View view, int cmd) {
        // Command 30 asks for a reason first. The reply comes back as request 144, which shows the
        // dropdown menu.
        if (cmd == 30) {
            UiUtils.startStackFromFragment(requireContext(), this, 144, Navigator.getActivityClass(8),
                    ReasonFragment.class.getName(), null);
        } else {
            showDropdownMenu(view, null);
        }
    }


    @Override
    public void showResult(int errorNo, boolean retry, String reason) {
        Log.d("ChatFragment", "showError: errorCode={}", errorNo);
        showConfirmDialog(errorNo, retry, reason);
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A description editor found by its tag gets the presenter as its listener again.
        Fragment fragment = getParentFragmentManager().findFragmentByTag("descriptionEditor");
        if (fragment instanceof DescriptionEditDialogFragment) {
            ((DescriptionEditDialogFragment) fragment).setListener(presenter);
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 141:
                if (resultCode == Activity.RESULT_OK &&
                        invitationController != null) {
                    boolean success = data.getBooleanExtra("isSuccess", false);
                    invitationController.setResult(success ? 200 : 0);
                    invitationController.refresh();
                }
                break;
            case 144:
                if (resultCode == Activity.RESULT_OK) {
                    Button sendButton = invitationController != null ? invitationController.sendButton : null;
                    String reason = data != null ? data.getStringExtra("reason_to_connect") : null;
                    // An empty reason is passed on as null.
                    if (!TextUtils.isEmpty(reason)) {
                        showDropdownMenu(sendButton, reason);
                    } else {
                        showDropdownMenu(sendButton, null);
                    }
                }
                break;

            default:

                break;
        }
    }


    @Override
    public void onClick(View view) {
        final int id = view.getId();
        if (id == R.id.btn_editMessageCancel) {
            clearDraft();
        } else if (id == R.id.btn_editMessageDone) {
            String message = messageInput != null ? messageInput.getText().toString() : "";
            // Blank text does nothing. Unchanged text only cancels the edit without sending.
            if (!TextUtils.isEmpty(message.trim())) {
                if (messageInput != null && TextUtils.equals(message, draftText)) {
                    clearDraft();
                    return;
                }
                sendMessage(null, true);
                // Edit state is reset only after sendMessage has been called.
                editingFeed = null;
                draftText = null;
                setComposeMode(false);
                updateInputVisibility(false);
                // Hide the soft keyboard
                ((InputMethodManager) getActivityContext().getSystemService(Context.INPUT_METHOD_SERVICE))
                        .hideSoftInputFromWindow(getActivityContext().findViewById(android.R.id.content).getWindowToken(), 0);
            }
        } else if (id == R.id.btnActionsDismiss2) {
            hideTopBanner();
        } else if (id == R.id.changeJoinSettings) {
            openSettingsPage();
        } else if (id == R.id.btnReconnectButton) {
            postRefreshEvent();
        } else if (id == R.id.changeAccessSettings) {
            // hide the emoji
            if (emojiPanel != null && emojiToggle != null && emojiToggle.isChecked()) {
                emojiToggle.setChecked(false);
                emojiPanel.setVisibility(View.GONE);
            }
            // hide the chat action bar
            if (actionButton2.isSelected()) {
                actionBarLayout2.setVisibility(View.GONE);
            }
            updateSendButtonState(false);
        } else if (id == R.id.first_button) {
            onFirstButtonClicked();
        } else if (id == R.id.confirmJoin2) {
            if (callContainer != null) {
                callContainer.setVisibility(View.GONE);
            }
            // Joining hides the call container, turns off input and hides the header.
            presenter.setInputEnabled(false);
            setHeaderVisible(false);
        }
    }
}
