package com.belrazo.binder.ui.chat;

import attachment.AttachmentMenu;
import attachment.AttachmentPicker;

import app.action2.AudioPlayer;

import app.meet.flow.SingleChoiceAdapter;

import app.config.BooleanResourceCache;

import app.interactor.AppContext;
import core.BroadcastActions;

import events.BinderEvent;

import app.contact.ChatItem;

import helper.ChatHelper;

import host.FragmentHost;

import insets.InsetsHelper;

import app.meet.MeetRoleChecker;

import app.binder2.MepCoreManager;

import model.BinderFeed;
import app.model2.BoardCollaborator;
import app.model2.UserBinder;

import app.page.BaseFragment2;

import recording.Recorder;

import app.res.R;

import richtext.RichTextItem;

import app.media2.BinderUtil;
import app.media2.DisplayNames;
import app.media2.RelativeDateFormatter;
import app.media2.WorkspaceChecks;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.button.MaterialButton;
import com.belrazo.binder.ui.bbcode.FlexibleRichTextView;
import com.belrazo.binder.ui.common.AlertDialogFragment;
import com.belrazo.binder.ui.util.DialogUtils;
import com.belrazo.binder.ui.widget.CheckableImageButton;
import com.belrazo.binder.ui.widget.EmojiconAutoMentionedTextView;
import com.belrazo.binder.ui.widget.RecordingIndicator;
import com.belrazo.mepsdk.widget.MXActionBanner;
import com.belrazo.mepsdk.widget.MXBinderArchiveBanner;
import com.belrazo.mepsdk.widget.MXCommonBanner;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChatFragment extends BaseFragment2<DescriptionListener> implements
        PendingInvitesView, View.OnClickListener, View.OnFocusChangeListener,
        ChatListViewAdapter.OnItemActionListener, View.OnTouchListener, AudioPlayer.Listener,
        AttachmentPicker.Listener, AttachmentMenu.Listener, InvitationController.Listener,
        ChatStatusView.ChatRoutingController {
    private static final String TAG = "ChatFragment";

    // Handle UI related events
    private static final int MSG_SHOW_TYPING = 0x0001;
    private static final int MSG_HIDE_TYPING = 0x0002;

    private MXCommonBanner commonBanner;
    private ProgressBar progressBar;
    private TextView statusText;
    private SwipeRefreshLayout feedSwipeLayout;
    private Button btnFirst;
    private Recorder recorder;
    private FragmentHost host;
    private ChatHelper chatHelper;
    private Button recordButton;
    private SingleChoiceAdapter choiceAdapter;
    private ViewGroup chatBackground;
    private View separator;
    private TextView headerText;
    private LinearLayout emojiLayout;
    private RecordingIndicator recordingIndicator;
    private TextView subtitleText;
    private ImageView avatarImageView;
    private RelativeLayout actionBarLayout;
    private CheckableImageButton emojiButton;
    private Button sendButton;
    private Button addButton;
    private Button panelButton;
    private View footerView;
    private View bottomDivider;
    private View headerView;
    private View acdContainer;
    private View emptyView;
    private ImageView closeImage;
    private View loadingView;
    private View footerContent;
    private InvitationController invitationController;
    private Button toggleButton;
    private InvitationPanel invitationPanel;
    private MaterialButton promptButton;
    private VoiceToTextViewModel sttViewModel;
    private LinearLayout chatActions;
    private STTViewHelper sttHelper;
    private EmojiconAutoMentionedTextView chatText;
    private ListView chatList;
    private ChatStatusView acdController;
    private UserBinder binder;
    private LinearLayout typingNoticeLayout;
    private TextView typingNoticeText;
    private LinearLayout callContainer;
    private Handler uiHandler;
    private TextView callTitleView;
    private TextView callButtonView;
    private ChatInputController inputController;
    private View anchorView;
    private View ongoingActionView;
    private View bannerContainer;
    private MaterialButton atButton;
    private FlexibleRichTextView richTextView;
    private ActionReceiver eventReceiver;
    private ChatItem pendingRecording;
    private boolean recording;
    private float touchStartX;
    private TextView feedTitleText;
    private LinearLayout feedStatusBar;
    private TextView stickyBarText;
    private LinearLayout stickyBarContainer;
    private LinearLayout attachmentPanel;
    private RelativeLayout overlayLayout;
    private TextView chatDate;
    private ChatFeedAdapter chatAdapter;
    private View dimView;
    private MXActionBanner actionBanner;
    private MXBinderArchiveBanner archiveBanner;
    private int viewMode = 2;
    private boolean initialized = false;
    // Users currently typing, mapped to the time their typing was reported
    private Map<BoardCollaborator, Long> typingUsers = new HashMap<BoardCollaborator, Long>();
    BinderFeed currentFeed = null;
    private boolean hasScrolledToBottom = false;
    private boolean hasPendingUpdate = false;
    private int brandColor = 0;

    @Override
    public View createRecurringMeetConfirmView(AlertDialogFragment dlg) {
        // Only the dialog with this tag gets the series choice. For any other tag, this returns
        // null.
        if ("edit_recurring_meet_confirm_dlg".equals(dlg.getTag())) {
            View root = LayoutInflater.from(requireContext())
                    .inflate(R.layout.media_edit_meet_series, null);
            ArrayList<String> itemList = new ArrayList<>();
            itemList.add(getString(R.string.Edit_All_in_Series));
            itemList.add(getString(R.string.Edit_Only_This_Meet));
            RecyclerView recyclerView = root.findViewById(R.id.recycler_view);
            recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
            choiceAdapter = new SingleChoiceAdapter();
            choiceAdapter.setItems(itemList);
            // The first entry, editing all meetings in the series, starts selected.
            choiceAdapter.setSelectedPosition(0);

            // Picking an item shows the follow-up for the same dialog.
            choiceAdapter.setListener(() -> showFragment(dlg));

            recyclerView.setAdapter(choiceAdapter);
            return root;
        }
        return null;
    }

    /**
     * This handles only the dismiss-STT action. It does nothing while sttHelper is still null.
     */
    class ActionReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(android.content.Context context,
                              android.content.Intent intent) {
            Log.d(TAG, "onReceive: ");
            String action = intent.getAction();
            if (sttHelper != null && BroadcastActions.ACTION_DISMISS_STT
                    .equals(action)) {
                sttHelper.dismiss();
            }
        }
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        eventReceiver = new ActionReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(BroadcastActions.ACTION_DISMISS_STT);
        Z.a_2.b(requireContext())
                .c(eventReceiver, filter);

        anchorView = view.findViewById(R.id.anchor);
        sttViewModel = new ViewModelProvider(requireActivity()).get(
                VoiceToTextViewModel.class);
        sttViewModel.getInputState().observe(getViewLifecycleOwner(),
                this::onInputStateChanged);
        sttViewModel.getSpeechState().observe(getViewLifecycleOwner(), this::onSpeechStateChanged);

        brandColor = S4.a_2.b(getContext(), R.attr.brandColor, 0);
        chatBackground = view.findViewById(R.id.layout_content_view);
        if (chatHelper != null && chatHelper.getBackgroundColor() != 0) {
            chatBackground.setBackgroundColor(chatHelper.getBackgroundColor());
        }
        ViewStub vs = view.findViewById(R.id.vs);
        int layout = R.layout.chat_input_bar;
        // The stub must have its layout set before inflate. Every lookup through layoutContainer
        // below depends on which input bar was chosen here.
        if (getStyle() == ChatHelper.Style.STYLE_CLASSIC) {
            layout = R.layout.chat_input_bar_classic;
        }
        vs.setLayoutResource(layout);
        // A ViewStub can be inflated only once, so this method must not run twice against the same
        // view.
        View layoutContainer = vs.inflate();
        loadingView = view.findViewById(R.id.loadingIndicator);
        statusText = view.findViewById(R.id.txt_progress);
        btnFirst = view.findViewById(R.id.btn_retry);
        btnFirst.setOnClickListener(this);
        overlayLayout = layoutContainer.findViewById(R.id.file_preparing_panel);

        // Attachment menu
        attachmentPanel = layoutContainer.findViewById(R.id.panel_attachment_menu);
        dimView = layoutContainer.findViewById(R.id.transparent_overlay);
        dimView.setVisibility(View.GONE);

        ongoingActionView = layoutContainer.findViewById(R.id.panel_ongoing_action);
        ongoingActionView.setVisibility(View.GONE);

        layoutContainer.findViewById(R.id.banner_ongoing_action).setOnClickListener(this);
        panelButton = layoutContainer.findViewById(R.id.btn_panel);
        panelButton.setOnClickListener(this);

        // Chat Feed List
        chatList = view.findViewById(R.id.list_chat);
        chatList.setOnTouchListener(this);
        chatList.setRecyclerListener(ChatFragment::clearImageTag);
        // On older platform versions, footers had to be added before setAdapter, and the adapter
        // is set further down. footerView must already be non-null at this point.
        chatList.addFooterView(footerView);
        footerContent.setVisibility(View.GONE);
        // Add listener
        chatList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                                 int totalItemCount) {
            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                int firstPosition = chatList.getFirstVisiblePosition();
                int lastPosition = chatList.getLastVisiblePosition();

                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
                    hideKeyboard();
                    // performClick is used so that the panel's own click handler runs its normal
                    // collapse path.
                    if (toggleButton != null && toggleButton.isSelected()) {
                        toggleButton.performClick();
                    }

                    chatDate.setVisibility(View.VISIBLE);
                    // Hide the emoji panel when the feed is touched
                    if (emojiButton != null && emojiButton.isChecked()) {
                        // This closes the emoji panel through its click handler, matching how the
                        // toggle panel is closed above.
                        emojiButton.performClick();
                    }
                } else if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    // Hide the new messages bar once the new message line is visible
                    int pos = chatAdapter.findNewMessageLinePosition();
                    // The new-messages bar is hidden only once scrolling stops with the
                    // new-message line inside the visible range.
                    boolean b = chatList != null ? pos >= firstPosition
                            && pos <= lastPosition : false;
                    if (feedStatusBar != null && b) {
                        feedStatusBar.setVisibility(View.GONE);
                        hasScrolledToBottom = true;
                    }
                    chatDate.setVisibility(View.GONE);
                    // When the last visible position equals getItemCount(), the feed counts as
                    // read to the end. Unread is then cleared and the buttons are disabled.
                    if (lastPosition == getItemCount()) {
                        if (presenter != null) {
                            presenter.setHasUnread(false);
                        }
                        setButtonsEnabled(false, 0);
                    }
                }
                // The date label follows the first visible row. If getItem returns null, the
                // previous text is kept.
                ChatItem item = (ChatItem) chatAdapter.getItem(firstPosition);
                if (item != null) {
                    String dateString = RelativeDateFormatter.formatRelativeDate(item.getEntity().getCreatedTime());
                    chatDate.setText(dateString);
                }
            }
        });
        chatList.setDivider(null);

        chatAdapter = new ChatFeedAdapter(getContext(), (ChatFeedProvider) presenter);
        chatAdapter.setListener(this);
        chatList.setAdapter(chatAdapter);
        chatActions = view.findViewById(R.id.chat_buttons);
        emojiLayout = view.findViewById(R.id.layout_emoji);

        sttHelper = new STTViewHelper(requireContext(), view,
                sttViewModel, getViewLifecycleOwner());
        // Set action listeners for UI
        atButton = view.findViewById(R.id.at_btn);
        atButton.setOnClickListener(v -> openMentionSelector(v));

        addButton = layoutContainer.findViewById(R.id.add_btn);
        addButton.setOnClickListener(v -> onMoreClick(v));
        emojiButton = layoutContainer.findViewById(R.id.emoji_btn);
        // The chat configuration, when present, overrides the feature switch
        boolean emojiEnabled = BooleanResourceCache.getInstance().isEnabled(R.bool.emoji_enabled);
        // A ChatHelper, when present, overrides the feature switch entirely. Without one, the
        // cached emoji_enabled flag decides.
        boolean emojiSwitcherOn = emojiEnabled;
        if (chatHelper != null) {
            emojiSwitcherOn = chatHelper.isEmojiEnabled();
        }
        if (emojiSwitcherOn) {
            emojiButton.setVisibility(View.VISIBLE);
            // The emoji button and the add button never show together. The add button appears only
            // when emoji is off and attachments are enabled.
            addButton.setVisibility(View.GONE);
        } else {
            addButton.setVisibility(BinderUtil.isAttachmentEnabled() ? View.VISIBLE : View.GONE);
        }
        emojiButton.setOnClickListener(v -> onEmojiToggleClick(v));
        // Init view from savedInstance
        restoreAttachmentFragment(savedInstanceState);
        initMenuFragment(savedInstanceState);
        setupInputBar(layoutContainer, savedInstanceState);

        recording = false;

        pendingRecording = null;
        // Chat progress bar
        if (DialogUtils.isTablet(getHostActivity())) {
            progressBar = view.findViewById(R.id.progress_chat);
        }
        CheckBox checkBox = view.findViewById(R.id.cb_schedule);
        checkBox.setVisibility(View.GONE);
        checkBox.setOnClickListener(v -> onCheckboxChanged(checkBox, v));
        feedSwipeLayout = view.findViewById(R.id.swipe_feed);
        feedSwipeLayout.setOnRefreshListener(() -> scheduleRefresh());
        feedSwipeLayout.setColorSchemeColors(brandColor);
        sendButton = layoutContainer.findViewById(R.id.send_btn);
        sendButton.setOnClickListener(v -> onClearClick(v));
        if (!isRecordingAllowed()) {
            boolean isSendEnabled = true;
            if (MepCoreManager.getInstance().
                    getNotificationManager() != null) {
                isSendEnabled = MepCoreManager.getInstance().
                        getNotificationManager().isSendEnabled();
            }
            // This reduces to: not classic style, or input disabled. In classic style with input
            // enabled, the send button keeps its layout visibility.
            if (getStyle() != ChatHelper.Style.STYLE_CLASSIC ||
                    (getStyle() == ChatHelper.Style.STYLE_CLASSIC && !isInputEnabled())) {
                sendButton.setVisibility(isSendEnabled ? View.VISIBLE : View.GONE);
            }

            RelativeLayout.LayoutParams layout_params = (RelativeLayout.LayoutParams)
                    attachmentPanel.getLayoutParams();
            // The attachment panel's margins are reset only on this branch, where recording is not
            // allowed.
            layout_params.setMargins(0, 0, 0, 0);
        }
        setupTextOrVoiceButton(layoutContainer, true);
        updateInputHint();
        // Only a fresh creation loads the draft. On recreation, the text comes back from the saved
        // state instead.
        if (savedInstanceState == null) {
            restoreDraft();
        }

        feedStatusBar = view.findViewById(R.id.spmFeedStatusBarContainer);
        // The background must be a GradientDrawable, otherwise this cast throws. The branded flag
        // picks between the brand color and the pinned-unread color.
        GradientDrawable drawable = (GradientDrawable) feedStatusBar.getBackground();
        drawable.setColor(
                BooleanResourceCache.getInstance().isEnabled(R.bool.branded_banner_color)
                        ? brandColor : AppContext.getColor(R.color.unreadMessagePinned));
        feedTitleText = view.findViewById(R.id.spmFeedStatusTitle);
        feedStatusBar.setOnClickListener(v -> scrollToFeed(v));

        stickyBarContainer = view.findViewById(R.id.layout_sticky);
        GradientDrawable stickyBarDrawable = (GradientDrawable) stickyBarContainer.getBackground();
        // This is the same color rule as the feed status bar, so both bars always match.
        stickyBarDrawable.setColor(
                BooleanResourceCache.getInstance().isEnabled(R.bool.branded_banner_color)
                        ? brandColor : AppContext.getColor(R.color.unreadMessagePinned));
        stickyBarText = view.findViewById(R.id.sticky_bar_text);
        stickyBarContainer.setOnClickListener(v -> onCancelClick(v));
        chatList.setPadding(0, 0, 0, 48);
        chatList.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> this.onLayoutChanged(v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom));

        typingNoticeLayout = view.findViewById(R.id.typing_notice_layout);
        typingNoticeText = view.findViewById(R.id.typing_notice);
        uiHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message message) {
                switch (message.what) {
                    case MSG_SHOW_TYPING: {
                        // someone is typing
                        List<BoardCollaborator> active = (ArrayList<BoardCollaborator>) message.obj;
                        long timestamp = System.currentTimeMillis();
                        Bundle data = message.getData();
                        // A timestamp carried by the message takes precedence over the arrival
                        // time. The seven-second expiry is measured against whichever value is
                        // stored.
                        if (data != null && data.containsKey("chat_feed_timestamp")) {
                            timestamp = data.getLong(
                                    "chat_feed_timestamp", System.currentTimeMillis());
                        }
                        // arg1 == 2 marks a report that adds or refreshes typing users. Any other
                        // value only prunes matching or stale entries, and it never schedules the
                        // automatic hide.
                        boolean dynamicShow =
                                message.arg1 == 2;
                        for (BoardCollaborator item : active) {
                            if (item != null && !item.isOwner()) {
                                // This uses the same lock that MSG_HIDE_TYPING takes when it
                                // clears the map, so pruning and clearing never interleave.
                                synchronized (ChatFragment.this) {
                                    if (dynamicShow) {
                                        // Cancelling the pending hide lets the seven-second timer
                                        // restart from this latest report.
                                        removeMessages(
                                                MSG_HIDE_TYPING);
                                    }
                                    for (BoardCollaborator key : typingUsers.keySet()) {
                                        // remove the user if it is reported again
                                        // or it has been in the map for more than 7 seconds
                                        if (item.equals(key) || System.currentTimeMillis()
                                                - typingUsers.get(key) > 7000L) {
                                            typingUsers.remove(key);
                                            break;
                                        }
                                    }
                                    if (dynamicShow) {
                                        typingUsers.put(item, timestamp);
                                    }
                                }
                            }
                        }

                        String activities = "";
                        // num counts every typing user, but at most the first two names are
                        // joined, in HashMap iteration order. With three users this gives
                        // something like "A, B", formatted with the some_are_typing string.
                        int num = typingUsers.keySet().size();
                        Object[] array = typingUsers.keySet().toArray();
                        if (num == 1) {
                            String name = DisplayNames.preferredName(
                                    (BoardCollaborator) array[0]);
                            if (!TextUtils.isEmpty(name)) {
                                activities += name;
                            }
                        } else if (num >= 2) {
                            for (int i = 0; i < 2; i++) {
                                BoardCollaborator item = (BoardCollaborator) array[i];
                                if (i != 0) {
                                    activities += ", ";
                                }
                                String name = DisplayNames.preferredName(item);
                                if (!TextUtils.isEmpty(name)) {
                                    activities += name;
                                }
                            }
                        }

                        // If every typing user has an empty preferred name, this is treated the
                        // same as nobody typing.
                        if (num == 0 || TextUtils.isEmpty(activities)) {
                            removeMessages(MSG_HIDE_TYPING);
                            // nobody is typing: hide the typing notice now
                            sendEmptyMessage(MSG_HIDE_TYPING);
                            return;
                        }
                        String status;
                        if (num == 1) {
                            status = AppContext.getFormattedString(R.string.someone_typing, activities);
                        } else if (num == 2) {
                            status = AppContext.getFormattedString(R.string.some_typing, activities);
                        } else {
                            status = AppContext.getFormattedString(R.string.some_are_typing, activities);
                        }
                        if (typingNoticeText != null) {
                            typingNoticeText.setText(status);
                        }
                        if (typingNoticeLayout != null) {
                            typingNoticeLayout.setVisibility(View.VISIBLE);
                        }
                        if (dynamicShow) {
                            // Keep the typing notice for 7 seconds
                            sendEmptyMessageDelayed(MSG_HIDE_TYPING, 7000L);
                        }
                        break;
                    }
                    case MSG_HIDE_TYPING:
                        if (typingNoticeLayout != null) {
                            typingNoticeLayout.setVisibility(View.GONE);
                        }
                        if (typingUsers != null) {
                            // This takes the same lock as the show path, so a clear never lands in
                            // the middle of a prune-and-put.
                            synchronized (ChatFragment.this) {
                                typingUsers.clear();
                            }
                        }
                        break;
                }
                super.handleMessage(message);
            }
        };
        callContainer = view.findViewById(R.id.layout_call);
        callTitleView = view.findViewById(R.id.call_title);
        callButtonView = view.findViewById(R.id.call_button);
        ImageView joinCall = view.findViewById(R.id.join_call);
        joinCall.setOnClickListener(this);
        // The white tint applies only on Q and later in dark mode. Otherwise any tint is cleared.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && DialogUtils.isDarkMode(getContext())) {
            joinCall.setColorFilter(Color.WHITE);
        } else {
            joinCall.setColorFilter(null);
        }
        bannerContainer = view.findViewById(R.id.layout_banner);
        bannerContainer.setOnClickListener(this);
        actionBanner = view.findViewById(R.id.action_banner);

        actionBanner.setOnClickListener(this);
        actionBanner.setCloseListener(v -> hideActionsBar(v));
        archiveBanner = view.findViewById(R.id.binder_archive_banner);
        archiveBanner.setVisibility(binder != null && BinderUtil.isPresentedMeet(binder) ? View.VISIBLE : View.GONE);
        archiveBanner.setArchiveForAllMembers(WorkspaceChecks.canManageSigns(binder));
        archiveBanner.setButtonListeners((dialog, which) ->
                onDenyClick(dialog, which), (dialog, which) ->
                onConfirmClick(dialog, which));
        commonBanner = view.findViewById(R.id.common_banner);
        commonBanner.setIcon(R.drawable.ic_banner_info);
        commonBanner.setOnClickListener(v -> openChatSettings(v));
        richTextView = view.findViewById(R.id.bbcode_rich_text);
        richTextView.setOnViewClickListener(new FlexibleRichTextView.OnViewClickListener() {
            @Override
            public boolean onViewLongClick(View v) {
                return false;
            }

            @Override
            public void onViewClick(View v) {

            }

            @Override
            public void onImageClick(ImageView imageView) {

            }

            @Override
            public void onItemClick(RichTextItem item) {

            }

            @Override
            public void onActionClick(View v) {
                openSettingsPage();
            }
        });
        closeImage = view.findViewById(R.id.iv_close);
        if (BooleanResourceCache.getInstance().isEnabled(R.bool.show_close_button)) {
            closeImage.setVisibility(View.VISIBLE);
            closeImage.setOnClickListener(this);
        } else {
            // INVISIBLE rather than GONE keeps the button's space, so the header layout does not
            // shift.
            closeImage.setVisibility(View.INVISIBLE);
        }

        headerText = layoutContainer.findViewById(R.id.tv_title);
        subtitleText = layoutContainer.findViewById(R.id.tv_subtitle);
        actionBarLayout = layoutContainer.findViewById(R.id.cl_action_bar);
        avatarImageView = layoutContainer.findViewById(R.id.iv_avatar);
        chatDate = view.findViewById(R.id.chat_date);
        chatDate.setVisibility(View.GONE);

        separator = layoutContainer.findViewById(R.id.separator);
        recordButton = layoutContainer.findViewById(R.id.record_btn);

        recordingIndicator = RecordingIndicator.create(requireContext());
        if (recordButton != null) {
            recordButton.setOnTouchListener((v, event) -> onRecordTouch(v, event));
        }

        // Both flags default to true when no notification manager exists. In that case
        // MeetRoleChecker is never consulted.
        boolean isSendEnabled = true;
        boolean isAllowedSendingPrompt = true;
        if (MepCoreManager.getInstance().getNotificationManager() != null) {
            isSendEnabled = MepCoreManager.getInstance().getNotificationManager().isSendEnabled();
            isAllowedSendingPrompt = MepCoreManager.getInstance().getNotificationManager().isPromptEnabled();
            // Prompting requires both the manager's permission and the role check.
            if (!isAllowedSendingPrompt || !MeetRoleChecker.canSendPrompt()) {
                isAllowedSendingPrompt = false;
            }
        }
        // Send starts enabled only when sending is allowed and the input already holds text, such
        // as a restored draft.
        sendButton.setEnabled(isSendEnabled && !TextUtils.isEmpty(chatText.getText().toString()));
        promptButton.setEnabled(isAllowedSendingPrompt);
        bottomDivider = view.findViewById(R.id.view_bottom_divider);
        invitationController = new InvitationController();

        acdContainer = view.findViewById(R.id.acd_status_container);
        // The office status listener is registered only for ACD binders, together with the status
        // banner.
        if (binder != null && binder.isAcd()) {
            Log.d(TAG, "onViewCreated: initializing ACD banner...");
            acdController = new ChatStatusView();
            // The banner starts in progress until a status arrives.
            acdController.setInProgress(true);
            acdController.bind(getHostActivity(), acdContainer, this);
            AppContext.getInstance().getOfficeStatusManager().addListener(officeStatusListener);
        }

        // With no presenter, the invitation panel is never bound and this fragment is not
        // registered as its view.
        if (presenter != null) {
            invitationController.bind(getHostActivity(), invitationPanel, bottomDivider, presenter.getUserBinder(), this);
            presenter.setInvitationView(this);
        }
        // When the host does not fit system windows, the insets are applied here to the overlay
        // and the root view.
        if (host != null && !host.fitsSystemWindows()) {
            Log.d(TAG, "onViewCreated: fitsSystemWindows is false");
            InsetsHelper.applyInsets(this, dimView, getView(), null, 0, false, null);
        }
    }

    @Override
    public void refreshMentionView(View selection) {
        if (chatText != null) {
            AttachmentMenu.refreshMentions(chatText);
        }
    }

    @ad.j_2
    public void processEvents(BinderEvent event) {
        // Every delivered event rebinds to the event's target binder.
        bindBinder(event.getTarget());
    }

    @Override
    public void showFailure(int errorCode, String message) {
        Log.e(TAG, "onRequestDownloadUrlFailed");
    }
}
