package com.belrazo.binder.ui.chat;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.google.android.material.button.MaterialButton;
import com.belrazo.binder.ui.common.BottomMenuFragment;
import com.belrazo.binder.ui.common.FeedNavigator;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.widget.CheckableImageButton;
import com.belrazo.binder.ui.widget.EmojiconAutoMentionedTextView;
import com.belrazo.util.Log;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import addfile.FileImportFragment;
import application.AppDelegate;
import attachment.AttachmentMenu;
import attachment.AttachmentPicker;
import compose.ComposeController;
import core.CoreSession;
import extension.ChatExtension;
import feature.FeatureManager;
import feed.ChatFeedItem;
import member.MemberRef;
import ui.mention.MentionListAdapter;
import menu.FeedActionMenu;
import model.BinderObject;
import app.model2.BinderPage;
import model.Comment;
import app.model2.Feed;
import app.model2.FileItem;
import app.model2.SignDocument;
import app.model2.Todo;
import app.model2.Transaction;
import app.model2.User;
import app.model2.UserBinder;
import app.page.BaseFragment2;
import app.res.R;
import share.SharePresenter;
import theme.ChatTheme;
import com.belrazo.binder.ui.util.DialogUtils;
import util.DraftHelper;
import app.media2.ErrorDialogUtil;
import util.FeatureUtils;
import util.FeedUtils;
import util.FragmentUtils;
import app.media2.MentionUtils;
import util.PreferenceUtils;
import util.ShareUtils;

public class ChatFragment extends BaseFragment2<ChatPresenter> implements ChatView,
        View.OnClickListener,
        View.OnFocusChangeListener,
        ChatListViewAdapter.OnItemActionListener,
        View.OnTouchListener,
        FeedActionMenu.Listener,
        AttachmentPicker.Listener,
        AttachmentMenu.Listener,
        ChatInputPopup.Listener,
        ChatFeedHelper.Callback {

    private static final int MSG_TYPIN_STATUS_UPDATE = 5;
    private static final int MSG_TYPIN_STATUS_UPDATE_DELAY = 1000;
    private static final int VIEW_MODE_KEYBOARD = 0;
    private static final int VIEW_MODE_VOICE = 1;
    private static final int VIEW_MODE_TEXT = 2;

    private MentionListAdapter adapter; //adapter used for mention function
    private ComposeController composeController;
    private Button actionButton;
    private ChatExtension chatExtension;
    private View draftPanel;
    private LinearLayout emojiPanel;
    private ViewGroup bottomContainer;
    private AttachmentMenu attachmentMenu;
    private FeedActionMenu feedActionMenu;
    private CheckableImageButton emojiToggle;
    private Button sendButton;
    private Button quickActionButton;
    private Button sendButton2;
    private DraftHelper.Draft pendingDraft;
    private ChatInputPopup inputPopup;
    private Button attachButton;
    private MaterialButton fabButton;
    private InputTextListener inputTextListener;
    private LinearLayout attachmentContainer;
    private EmojiconAutoMentionedTextView messageInput;
    private FileImportFragment attachmentFragment;
    private ListView messageList;
    private UserBinder binder;
    private Handler timerHandler;
    private ChatActionHandler actionHandler;
    private View anchorView;
    private View recordingPanel;
    private boolean selectionMode;
    private float touchStartX;
    private ImageView avatarImageView;
    private LinearLayout inputBarLayout;
    private RelativeLayout overlayLayout;
    private ChatFeedAdapter chatAdapter;
    private boolean pendingRefresh;
    private int viewMode = VIEW_MODE_TEXT;
    private boolean composing = false;
    private Map<User, Long> feedHeights = new HashMap<>();
    private long lastTypingTime = 0L;

    ChatFeedItem feedItem = null;
    FileItem pendingItem = null;
    BinderPage pendingItem2 = null;
    private Feed editingFeed = null;
    private boolean mentionTriggered = false;
    private int[] locationBuffer = new int[2];
    private boolean restored = false;
    private boolean refreshRequested = false;
    private boolean initialLoadDone = false;
    private long lastRecordTimestamp = 0L;

    /**
     * The feed's current sign document is re-read at confirm time. If it is gone or deleted, this
     * only logs. The delete permission is taken from the object passed in when the dialog was
     * built.
     */
    private void onDeleteSignatureConfirmed(Feed feed, SignDocument signDocument, DialogInterface dialog, int which) {
        SignDocument current = feed.getSignDocument();
        if (current != null && !current.isDeleted()) {
            if (!signDocument.canDelete()) {
                DialogUtils.showMessage(requireContext(), FeedUtils.getDeleteDeniedMessage(feed));
            } else {
                presenter.deleteSignatureFeed(feed);
            }
        } else {
            Log.d("ChatFragment", "MENU_ID_SIGNATURE_FILE_DELETE: click positive button, invalid e-sign object!");
        }
    }

    private void onFeedActionCancel(int action, Feed feed, DialogInterface dialog, int which) {
        performFeedMenuAction(action, feed, false);
    }

    private void onPopupItemSelected(View view, String text) {
        if (inputPopup != null) {
            inputPopup.dismiss();
        }
        if (presenter != null) {
            presenter.submitPopupAction(view, text);
        }
    }

    /**
     * Same rule as signature deletion: the current transaction is re-read at confirm time, and
     * deletion goes ahead only if it still exists and the passed object allows it.
     */
    private void onDeleteTransactionConfirmed(Feed feed, Transaction transaction, DialogInterface dialog, int which) {
        Transaction current = feed.getTransaction();
        if (current != null && !current.isDeleted()) {
            if (!transaction.canDelete()) {
                DialogUtils.showMessage(requireContext(), FeedUtils.getDeleteDeniedMessage(feed));
            } else {
                presenter.deleteTransactionFeed(feed);
            }
        } else {
            Log.w("ChatFragment", "MENU_ID_TRANSACTION_DELETE: click positive button, invalid transaction object!");
        }
    }

    /**
     * inputPopup must be non-null here, since its anchor is read without a check.
     */
    private void sendSelectedItem(boolean sendAnyway, String warnMsg, DialogInterface dialog, int which) {
        if (sendAnyway) {
            presenter.confirmPopupAction(inputPopup.anchor);
        } else {
            presenter.submitPopupAction(inputPopup.anchor, warnMsg);
        }
    }

    /**
     * An empty text argument falls back to the current input text. Whitespace-only text returns
     * before any side effect and leaves the input untouched. The adapter must be non-null because
     * mentions are parsed from it.
     */
    private void sendMessage(String text, boolean editing) {
        if (messageInput == null) {
            return;
        }
        if (TextUtils.isEmpty(text)) {
            text = messageInput.getText().toString();
        }
        if (TextUtils.isEmpty(text.trim())) {
            return;
        }
        if (composeController != null) {
            composeController.onMessageSent();
        }
        if (presenter != null) {
            // Editing requires editingFeed to be non-null. It dispatches on the feed type code,
            // and only the last branch clears pendingDraft.
            if (editing) {
                int type = editingFeed.getType();
                if (type == 260) {
                    presenter.updateFeedComment(editingFeed, text,
                            MentionUtils.parseMentions(text, adapter.getMentionedUsers(), binder));
                } else if (type == 605) {
                    presenter.updateFeedReply(editingFeed, text,
                            MentionUtils.parseMentions(text, adapter.getMentionedUsers(), binder));
                } else {
                    String extra = buildMessageExtra(text, editingFeed.getComment());
                    presenter.updateFeedMessage(editingFeed, text,
                            MentionUtils.parseMentions(text, adapter.getMentionedUsers(), binder), true, extra);
                    pendingDraft = null;
                }
            } else {
                // Keyboard mode sends quick text. Voice and text modes send a full text message
                // with extra data and clear the draft.
                int mode = viewMode;
                if (mode != VIEW_MODE_KEYBOARD) {
                    if (mode == VIEW_MODE_VOICE || mode == VIEW_MODE_TEXT) {
                        String extra = buildMessageExtra(text, null);
                        presenter.sendTextMessage(text, null, 0L, null,
                                MentionUtils.parseMentions(text, adapter.getMentionedUsers(), binder), extra);
                        pendingDraft = null;
                    }
                } else {
                    presenter.sendQuickText(text, MentionUtils.parseMentions(text, adapter.getMentionedUsers(), binder));
                }
                // The composing state is cleared only for new messages, not for edits.
                setComposing(false);
            }
        }
        // The input is cleared and the mode reset even when presenter is null.
        TextView input = messageInput;
        if (input != null) {
            input.setText("");
        }
        viewMode = VIEW_MODE_TEXT;
        resetInputMode();
        // Resetting to 0 makes the next keystroke after a send notify typing at once, without
        // waiting out the 4-second window.
        lastTypingTime = 0L;
        // Posted to the list, so onSendCompleted runs on a later main-loop pass, after the input
        // reset above.
        messageList.post(() -> onSendCompleted());
    }

    private void onTransactionReminderButton(Transaction transaction, String tag, View view) {
        if ("REMIND_DATE_PICKER".equals(tag)) {
            if (presenter != null) {
                presenter.setTransactionReminder(transaction, 0L);
            }
        }
    }

    private void onDeleteCommentConfirmed(Comment comment, DialogInterface dialog, int which) {
        presenter.deleteComment(comment);
    }

    /**
     * The button starts disabled. The click listener is chosen once, when the button is set up.
     * The panel state is synced only when attaching is allowed. presenter must be non-null.
     */
    private void initAttachButton(View view, boolean selected) {
        (attachButton = (Button) view.findViewById(R.id.btn_attach)).setEnabled(false);
        setAttachButtonSelected(selected);
        attachButton.setVisibility(!shouldShowAttachButton() ? View.GONE : View.VISIBLE);
        if (FeatureManager.getInstance().isEnabled(R.bool.sharing_content) && isShareEnabled()) {
            ((Boolean) PreferenceUtils.get(AppDelegate.getContext(), "sharing_content_tips", Boolean.TRUE)).booleanValue();
        }
        View.OnClickListener listener;
        if (presenter.isAttachDisabled()) {
            listener = v -> onRestrictedAttachClick(v);
        } else {
            listener = v -> onAttachClick(v);
            updateAttachmentPanel();
        }
        attachButton.setOnClickListener(listener);
    }

    private void onTransactionReminderPicked(Transaction transaction, long time) {
        if (presenter != null) {
            presenter.setTransactionReminder(transaction, time);
        }
    }

    private void onFeedActionConfirm(int action, Feed feed, DialogInterface dialog, int which) {
        performFeedMenuAction(action, feed, true);
    }

    private void setAttachButtonSelected(boolean selected) {
        View button = attachButton;
        if (button != null) {
            button.setSelected(selected);
            if (selected) {
                attachButton.setContentDescription(getResources().getString(R.string.close_attachment_panel));
            } else {
                attachButton.setContentDescription(getResources().getString(R.string.attach));
            }
        }
    }

    private void onTodoReminderButton(Todo todo, String tag, View view) {
        if ("REMIND_DATE_PICKER".equals(tag)) {
            if (presenter != null) {
                presenter.setTodoReminder(todo, 0L);
            }
        }
    }

    private void onDialogCancelled(DialogInterface dialog, int which) {
        if (presenter != null) {
            presenter.cancelPendingAction();
        }
    }

    /**
     * There are three cases. After a restore, whatever fragment the manager restored in the
     * container is removed and a new one is added, so the callback points at the current parent.
     * On a fresh start a new fragment is added. When the view is rebuilt without saved state, the
     * existing fragment is reused and its callback rebound. The parent fragment must implement
     * FileImportFragment.Callback or the cast throws.
     */
    private void initAttachmentFragment(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            FragmentManager childFragmentManager = getChildFragmentManager();
            int containerId = R.id.attachment_container;
            if ((attachmentFragment = (FileImportFragment) FragmentUtils.findFragment(childFragmentManager, containerId)) != null) {
                FragmentUtils.removeFragment(getChildFragmentManager(), containerId);
            }
            Bundle args = new Bundle();
            args.putString("REQUEST_FROM", "CHAT");
            attachmentFragment = FileImportFragment.newInstance((FileImportFragment.Callback) getParentFragment(), getBinderId(), false, args);
            FragmentUtils.addFragment(getChildFragmentManager(), attachmentFragment, null, containerId);
        } else if (attachmentFragment == null) {
            Bundle args = new Bundle();
            args.putString("REQUEST_FROM", "CHAT");
            attachmentFragment = FileImportFragment.newInstance((FileImportFragment.Callback) getParentFragment(), getBinderId(), false, args);
            FragmentUtils.addFragment(getChildFragmentManager(), attachmentFragment, null, R.id.attachment_container);
        } else {
            FileImportFragment fragment = (FileImportFragment) FragmentUtils.findFragment(getChildFragmentManager(), R.id.attachment_container);
            attachmentFragment = fragment;
            if (fragment != null) {
                fragment.setCallback((FileImportFragment.Callback) getParentFragment());
            }
        }
    }

    private void onTodoReminderPicked(Todo todo, long time) {
        if (presenter != null) {
            presenter.setTodoReminder(todo, time);
        }
    }

    private void onConfirmDialogClicked(boolean confirmed, DialogInterface dialog, int which) {
        if (presenter != null) {
            presenter.confirmAction(confirmed);
        }
    }

    /**
     * Recording hides the controls with INVISIBLE, so they keep their layout space, and it
     * collapses the panel first. Leaving recording restores them and reapplies the input bar
     * margin for the current style.
     */
    private void setRecordingMode(boolean recording) {
        if (recording) {
            setPanelExpanded(false);
            recordingPanel.setVisibility(View.VISIBLE);
            sendButton.setVisibility(View.INVISIBLE);
            attachButton.setVisibility(View.INVISIBLE);
            if (overlayLayout != null) {
                overlayLayout.setVisibility(View.INVISIBLE);
            }
            fabButton.setVisibility(View.INVISIBLE);
        } else {
            recordingPanel.setVisibility(View.GONE);
            attachButton.setVisibility(shouldShowAttachButton() ? View.VISIBLE : View.INVISIBLE);
            if (overlayLayout != null) {
                overlayLayout.setVisibility(View.VISIBLE);
            }
            fabButton.setVisibility(View.VISIBLE);
            ViewGroup.MarginLayoutParams layoutParams = (RelativeLayout.LayoutParams) inputBarLayout.getLayoutParams();
            if (getStyle() == ChatTheme.Style.STYLE_DEFAULT) {
                layoutParams.setMargins(0, 0, getResources().getDimensionPixelSize(R.dimen.input_bar_margin), 0);
            } else {
                layoutParams.setMargins(getResources().getDimensionPixelSize(R.dimen.input_bar_margin), 0, 0, 0);
            }
            inputBarLayout.setLayoutParams(layoutParams);
        }
    }

    private static void runSafely(Runnable runnable, int tag) {
        if (runnable != null) {
            runnable.run();
        }
    }

    private void scrollToLast() {
        ChatFeedAdapter localAdapter = chatAdapter;
        if (localAdapter != null) {
            messageList.setSelection(localAdapter.getCount() - 1);
        }
    }

    private void initInputBar(View view, Bundle savedInstanceState) {
        bottomContainer = (ViewGroup) view.findViewById(R.id.bottom_container);
        (messageInput = (EmojiconAutoMentionedTextView) view.findViewById(R.id.et_message))
                .setOnTouchListener((v, event) -> onInputTouch(v, event));
        if (!presenter.isMentionUnsupported()) {
            messageInput.setAdapter(adapter);
        }
        messageInput.setOnAutoMentionedListener(new EmojiconAutoMentionedTextView.OnAutoMentionedListener() {
            @Override
            public void onMentionQuery(CharSequence sequence) {
                if (adapter != null) {
                    adapter.filter(sequence.toString());
                }
            }

            @Override
            public void onMentionCleared() {
                if (adapter != null) {
                    MentionUtils.resetMentions(adapter);
                }
            }
        });
        messageInput.addTextChangedListener(new TextWatcher() {
            private void refresh() {
                refreshInputState();
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Posting defers refreshInputState to a later pass of the main loop, after this
                // text-change dispatch has finished.
                messageInput.post(() -> refresh());
                if (CoreSession.getInstance().getUserManager().getCurrentUser().isTypingIndicatorEnabled()) {
                    // Debounce: each edit cancels the pending typing-status message and posts it
                    // again 1000 ms later. It only fires after a full second with no further
                    // edits.
                    uiHandler.removeMessages(MSG_TYPIN_STATUS_UPDATE);
                    uiHandler.sendEmptyMessageDelayed(MSG_TYPIN_STATUS_UPDATE, MSG_TYPIN_STATUS_UPDATE_DELAY);
                } else if (uiHandler.hasMessages(MSG_TYPIN_STATUS_UPDATE)) {
                    uiHandler.removeMessages(MSG_TYPIN_STATUS_UPDATE);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence sequence, int start, int before, int count) {
                if (inputTextListener != null) {
                    inputTextListener.onInputTextChanged(sequence.toString());
                }
                boolean hasText = !TextUtils.isEmpty(sequence);
                if (sendButton != null) {
                    boolean canSend;
                    // With no org config, sending is allowed.
                    if (CoreSession.getInstance().getOrgConfig() != null) {
                        canSend = CoreSession.getInstance().getOrgConfig().canSendMessages();
                    } else {
                        canSend = true;
                    }
                    // The send button shows only when no feed is being edited and one of these
                    // holds: there is text; the FAB is off and the style is not classic; or the
                    // FAB is off, the style is classic and sharing is off. For example, classic
                    // style with the FAB off, sharing on and empty input hides it.
                    boolean showSend = editingFeed == null && (hasText || !isFabEnabled() && getStyle() != ChatTheme.Style.STYLE_CLASSIC
                            || !isFabEnabled() && getStyle() == ChatTheme.Style.STYLE_CLASSIC && !isShareEnabled());
                    sendButton.setVisibility(showSend && canSend ? View.VISIBLE : View.GONE);
                    // Enabling checks the untrimmed text, so whitespace alone enables this button.
                    // sendMessage still drops whitespace-only text.
                    sendButton.setEnabled(canSend && !TextUtils.isEmpty(sequence));
                    ViewGroup.MarginLayoutParams layoutParams = (RelativeLayout.LayoutParams) inputBarLayout.getLayoutParams();
                    // The margin applies only with empty input, no edit in progress and the FAB
                    // enabled, which matches when the FAB is shown. Classic style puts it on the
                    // left, other styles on the right. Otherwise all margins are zero.
                    if (!hasText && editingFeed == null && isFabEnabled()) {
                        if (getStyle() == ChatTheme.Style.STYLE_CLASSIC) {
                            layoutParams.setMargins(getResources().getDimensionPixelSize(R.dimen.input_bar_margin), 0, 0, 0);
                        } else {
                            layoutParams.setMargins(0, 0, getResources().getDimensionPixelSize(R.dimen.input_bar_margin), 0);
                        }
                    } else {
                        layoutParams.setMargins(0, 0, 0, 0);
                    }
                    inputBarLayout.setLayoutParams(layoutParams);
                }
                if (!hasText) {
                    mentionTriggered = false;
                }
                if (fabButton != null && isFabEnabled()) {
                    fabButton.setVisibility(hasText ? View.GONE : View.VISIBLE);
                }
                if (attachButton != null) {
                    attachButton.setVisibility(shouldShowAttachButton() ? View.VISIBLE : View.GONE);
                }
                if (quickActionButton != null) {
                    quickActionButton.setVisibility(!hasText && FeatureUtils.isQuickActionEnabled() ? View.VISIBLE : View.GONE);
                }
                // notify typing at most once every 4 seconds
                if (System.currentTimeMillis() - 4000L > lastTypingTime) {
                    lastTypingTime = System.currentTimeMillis();
                    if (presenter != null) {
                        presenter.notifyTyping();
                    }
                }
                // Mention candidates load once per input session. The flag is cleared when the
                // input becomes empty, so clearing it and typing "@" again reloads them.
                if (!mentionTriggered && sequence.toString().contains("@") && presenter != null) {
                    mentionTriggered = true;
                    presenter.loadMentionCandidates();
                }
                if (sendButton2 != null) {
                    // Unlike sendButton, this one trims first, so whitespace-only input keeps it
                    // disabled.
                    boolean enabled = !TextUtils.isEmpty(sequence.toString().trim());
                    sendButton2.setEnabled(enabled);
                }
            }
        });
        messageInput.setOnFocusChangeListener(this);
        messageInput.setOnClickListener(this);
        messageInput.setOnLongClickListener(v -> onInputLongClick(v));
        messageInput.setDelKeyEventListener(() -> onInputDeleteKey());
        View rootView = view.getRootView();
        boolean anchorExists;
        // A null root view counts as the anchor existing, so the anchor is still set.
        if (rootView != null && rootView.findViewById(R.id.input_dropdown_anchor) == null) {
            Log.w("ChatFragment", "setControlBar: id <input_dropdown_anchor> not existing");
            anchorExists = false;
        } else {
            anchorExists = true;
        }
        Log.d("ChatFragment", "setControlBar: anchorViewExists={}", Boolean.valueOf(anchorExists));
        if (anchorExists) {
            messageInput.setDropDownAnchor(R.id.input_dropdown_anchor);
        }
        // The attach-panel selection is restored from the "ToolbarState" key.
        if (savedInstanceState != null) {
            initAttachButton(view, savedInstanceState.getBoolean("ToolbarState"));
        } else {
            initAttachButton(view, false);
        }
    }

    private void setViewModeCall(UserBinder item, int calltype) {
        if (presenter != null) {
            presenter.openBinder(item);
        }
    }

    private void scrollToLatestMessage() {
        scrollToBottom();
    }

    private void showLimitWarning(List<?> selectedList, BinderObject object) {
        if (!ErrorDialogUtil.isSelectionLimitExceeded(getContext(), selectedList.size())) {
            actionHandler.onObjectSelected(object.getObjectId());
        }
    }

    private void openItemDetail(ChatFeedItem item, boolean openReference) {
        if (item != null && !item.isDeleted()) {
            Feed feed = item.getFeed();
            FeedNavigator.openFeed(getHostActivity(), feed, openReference);
        }
    }

    /**
     * A menu is added only on a fresh start with none held. Otherwise the existing one is looked
     * up in the container, and the result is null if nothing is there.
     */
    private void initMenuFragment(Bundle savedInstanceState) {
        if (savedInstanceState == null && attachmentMenu == null) {
            attachmentMenu = AttachmentMenu.newInstance();
            FragmentUtils.addFragment(getChildFragmentManager(), attachmentMenu, null, R.id.menu_container);
        } else {
            attachmentMenu = (AttachmentMenu) FragmentUtils.findFragment(getChildFragmentManager(), R.id.menu_container);
        }
    }

    private static void showFragment(BottomMenuFragment frag) {
        frag.setAutoDismiss(true);
    }

    /**
     * The keyboard is hidden in both branches. Opening the attachment panel also unchecks and
     * hides the emoji panel, so only one bottom panel is visible. Closing it tells the attachment
     * fragment. messageInput must be non-null.
     */
    final void updateAttachmentPanel() {
        if (attachmentContainer != null && attachButton != null) {
            UiUtils.hideKeyboardFromView(messageInput.getContext(), messageInput);
            if (attachButton.isSelected()) {
                messageInput.requestFocus();
                attachmentContainer.setVisibility(View.VISIBLE);
                if (emojiPanel != null) {
                    CheckableImageButton toggle = emojiToggle;
                    if (toggle != null && toggle.isChecked()) {
                        emojiToggle.setChecked(false);
                        emojiPanel.setVisibility(View.GONE);
                    }
                }
            } else {
                attachmentContainer.setVisibility(View.GONE);
                if (attachmentFragment != null) {
                    attachmentFragment.onPanelHidden();
                }
            }
        }
    }

    /**
     * Centres the avatar on the FAB using window coordinates. For example, a FAB at (100, 500)
     * sized 56x56 has its centre at (128, 528). A 40x40 avatar then gets a translation of (108,
     * 508). The integer halving rounds down odd FAB sizes.
     */
    private void alignIconWithFab() {
        fabButton.getLocationInWindow(locationBuffer);
        int centerX = locationBuffer[0] + fabButton.getWidth() / 2;
        int centerY = locationBuffer[1] + fabButton.getHeight() / 2;
        float x = centerX - avatarImageView.getWidth() / 2.0F;
        float y = centerY - avatarImageView.getHeight() / 2.0F;
        avatarImageView.setTranslationX(x);
        avatarImageView.setTranslationY(y);
    }

    private void refreshIfNeeded() {
        // Either flag alone triggers the toolbar refresh.
        if (pendingRefresh || refreshRequested) {
            refreshToolbar();
        }
    }

    private void showFeedActionMenu(ChatFeedItem item) {
        if (feedActionMenu == null) {
            initFeedActionMenu();
        }
        if (feedActionMenu != null) {
            feedActionMenu.show(item);
        }
    }

    private void setComposing(boolean isComposing) {
        composing = isComposing;
        if (presenter != null) {
            presenter.onComposingChanged(isComposing);
        }
    }

    /**
     * Priority is feedItem, then pendingItem, then pendingItem2. presenter must implement
     * SharePresenter or the cast throws.
     */
    private void shareSelectedItem(int selected) {
        if (feedItem != null) {
            ShareUtils.shareFeed(getHostActivity(), (SharePresenter) presenter, feedItem.getFeed(), new FeedShareCallback(this));
        } else if (pendingItem != null) {
            ShareUtils.shareFile(getHostActivity(), (SharePresenter) presenter, pendingItem, new FileShareCallback(this));
        } else if (pendingItem2 != null) {
            ShareUtils.sharePage(getHostActivity(), (SharePresenter) presenter, pendingItem2, new PageShareCallback(this));
        }
    }

    /**
     * Clicks are ignored in selection mode. A member click handler takes precedence and returns
     * before any reply. Read-only items still show the input bar but start no reply.
     */
    private void handleFeedClick(ChatFeedItem item, View view) {
        if (item != null && !selectionMode) {
            if (composeController != null && composeController.getMemberClickHandler() != null) {
                User creator = item.getFeed().getCreator();
                composeController.getMemberClickHandler().onMemberClick(view, new MemberRef(creator));
                return;
            }
            if (!item.isReadOnly()) {
                startReply(item.getFeed());
            }
            inputBarLayout.setVisibility(View.VISIBLE);
            if (!isInputRestricted() && isFabEnabled()) {
                draftPanel.setVisibility(View.VISIBLE);
                actionButton.setVisibility(View.INVISIBLE);
                fabButton.setIconResource(R.drawable.ic_chat_action);
            }
        }
    }
}
