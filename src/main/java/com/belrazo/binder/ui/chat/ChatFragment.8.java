package com.belrazo.binder.ui.chat;

import app.res.R;

import attachment.AttachmentMenu;
import attachment.AttachmentPicker;
import android.content.res.ColorStateList;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.GestureDetectorCompat;
import androidx.core.widget.TextViewCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.button.MaterialButton;
import com.belrazo.binder.ui.bbcode.FlexibleRichTextView;
import com.belrazo.binder.ui.common.PingUserAlertsManager;
import com.belrazo.binder.ui.util.DialogUtils;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.binder.ui.widget.CheckableImageButton;
import com.belrazo.binder.ui.widget.EmojiconAutoMentionedTextView;
import com.belrazo.mepsdk.widget.MXBinderArchiveBanner;
import com.belrazo.mepsdk.widget.MXCommonBanner;
import com.belrazo.util.Log;

import app.action2.AudioPlayer;
import app.media2.ChatMemberUtils;
import app.media2.WorkspaceChecks;
import app.contact.ChatItem;
import app.model2.BoardCollaborator;
import app.model2.Entity;
import app.model2.Feed;
import app.model2.FeedEntry;
import app.model2.Todo;
import app.model2.UserBinder;
import app.interactor.BoardFlowApi;
import app.interactor.MyProfileInteractorImpl;
import app.interactor.ResultCallback;
import app.page.BaseFragment2;
import app.binder2.MepCoreManager;
import app.chat3.ChatController;
import app.meet3.MeetParticipant;
import ui.mention.MentionListAdapter;
import parcel.ParcelUtils;
import theme.ChatHelper;
import app.interactor.AppContext;
import colors.ColorUtils;
import app.dialog.AlertDialogBuilder;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * The chat screen fragment. It serves as the view for many controllers and forwards most decisions
 * to the presenter from the base class.
 */
public class ChatFragment extends BaseFragment2<DescriptionListener>
        implements PendingInvitesView, View.OnClickListener, View.OnFocusChangeListener, ChatListViewAdapter.OnItemActionListener, View.OnTouchListener, AudioPlayer.AudioPlayerListener, AttachmentPicker.Listener, AttachmentMenu.Listener, InvitationController.Listener, ChatStatusView.ChatRoutingController {
    private ChatMessageAdapter chatAdapter;
    private ChatController chatController;
    private String initMessage;
    private ImageView avatarImageView;

    private boolean initialized;
    private MentionListAdapter adapter;
    private BinderViewModel actionHandler;
    private Handler uiHandler;
    private long lastRecordTimestamp = 0L;

    private boolean hasTransaction;
    private float density = 0.0F;
    private int pendingAction = 0;
    private boolean autoScroll = true;
    private boolean doubleTap;
    private boolean singleClick;
    private View bannerContainer;
    private TextView bannerText;
    private View anchorView;
    private View noInvitesView;
    private ActionMenuButton attachmentPanel;
    private InvitationController actionMenu;
    private MaterialButton fabButton;
    private RelativeLayout actionBarLayout;
    private CheckableImageButton emojiToggle;
    private LinearLayout emojiPanel;
    private EmojiconAutoMentionedTextView messageInput;
    private Button sendButton2;
    private View attachmentView;
    private TextView subtitleText;
    private View bottomDivider;
    private Button actionButton2;
    private ListView messageList;

    private View headerView;
    private int pendingCount = 0;

    private LinearLayout bottomNotice;
    private View footerView;

    private MXCommonBanner commonBanner;
    private PingUserAlertsManager pingAlerts;

    private MXBinderArchiveBanner archiveBanner;
    private UserBinder binder2;

    private float dragOffset = 0.0F;
    private TextView callButtonView;

    private FlexibleRichTextView richTextView;
    private AudioPlayer attachmentHelper;
    private ChatStatusView acdController;
    private boolean viewCreatedDone;
    private boolean headerAdded;
    private boolean editModeOn;
    private AttachmentMenu attachmentMenu;
    private LinearLayout actionBarLayout2;
    private boolean recording;

    private ChatItem pendingRecording;

    private int viewMode = 2;

    /**
     * Wires the fab and text button for voice recording gestures. A non-default chat style only
     * toggles the expanded input and returns early.
     */
    private void setupTextOrVoiceButton(View rootView, boolean b) {
        fabButton = rootView.findViewById(R.id.fab);

        // The fab is hidden when recording is not allowed, but its listeners are still attached
        // below.
        if (!isRecordingAllowed()) {
            fabButton.setVisibility(View.GONE);
        }

        if (!isDefaultStyle()) {
            fabButton.setOnClickListener(view -> {
                ChatFragment.this.toggleInputExpanded(view);
            });
            return;
        }

        TextView textButton = rootView.findViewById(R.id.textButton);

        // The input always starts in text mode.
        setTextOrVoiceMode(false);

        if (textButton != null) {
            // Colour -1 is opaque white, the icon tint used in dark mode on API 29 and up. Older
            // versions keep the drawable's own colours.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                if (DialogUtils.isDarkMode(AppContext.getAppContext())) {
                    TextViewCompat.setCompoundDrawableTintList(textButton, ColorStateList.valueOf(-1));
                } else {
                    TextViewCompat.setCompoundDrawableTintList(textButton, null);
                }
            }

            textButton.setOnTouchListener(new View.OnTouchListener() {
                // lastDownX is the previous event's X and gives the step for each slide. x_cord is
                // the anchor where the gesture began. Zero means no anchor, so the cancel distance
                // is always measured from the first DOWN.
                float lastDownX = 0.0F;
                float x_cord = 0.0F;

                @Override // android.view.View.OnTouchListener
                public boolean onTouch(View view, MotionEvent event) {
                    int action = event.getAction();
                    if (action == MotionEvent.ACTION_DOWN) {
                        float rawX = event.getRawX();
                        this.lastDownX = rawX;
                        if (this.x_cord == 0.0f) {
                            this.x_cord = rawX;
                        }
                    } else if (action == MotionEvent.ACTION_MOVE) {
                        // On this button only hands-free recording (started by double tap) follows
                        // the finger.
                        if (ChatFragment.this.recording && ChatFragment.this.doubleTap) {
                            // The step is previous X minus current X. Moving from 500 to 480
                            // slides by +20, toward the left.
                            ChatFragment.this.slideActionBar(this.lastDownX - event.getRawX());
                            this.lastDownX = event.getRawX();
                            // Sliding a third of the screen width cancels the recording; the direction depends on the chat style
                            boolean cancel = ChatFragment.this.getChatStyle() == ChatHelper.ChatStyle.STYLE_CLASSIC
                                    ? event.getRawX() - this.x_cord > UiUtils.getScreenSize(ChatFragment.this.getActivity()).width / 3.0f
                                    : event.getRawX() - this.x_cord < (-(UiUtils.getScreenSize(ChatFragment.this.getActivity()).width / 3.0f));
                            // Worked example: on a 1080 px wide screen the limit is 360 px. In
                            // classic style the finger must move more than 360 px right of the
                            // anchor; in other styles it must move more than 360 px left. Either
                            // way the recording is discarded.
                            if (cancel) {
                                ChatFragment.this.discardRecording();
                                // The anchor is cleared the first time the cancel limit is passed.
                                // This makes the reset animation run once, not on every later
                                // MOVE.
                                if (this.x_cord != 0.0f) {
                                    this.x_cord = 0.0f;
                                    ChatFragment.this.animateSendButtonReset();
                                }
                            }
                        }
                    } else if (action == MotionEvent.ACTION_UP && this.x_cord != 0.0f) {
                        this.x_cord = 0.0f;
                        ChatFragment.this.animateSendButtonReset();
                    }
                    return true;
                }
            });
        }

        if (fabButton != null) {
            // Long press starts press-and-hold recording (hasTransaction true). The double-tap
            // listener below starts hands-free recording (doubleTap true). The touch listeners
            // read these two flags to decide how movement and release behave.
            GestureDetectorCompat gestureDetector = new GestureDetectorCompat(getActivity(), new GestureDetector.OnGestureListener() {
                public boolean onSingleTapUp(MotionEvent e) {
                    return false;
                }

                public void onShowPress(MotionEvent e) {
                }

                @Override
                public void onLongPress(MotionEvent e) {
                    // A long press during a hands-free recording is ignored.
                    if (ChatFragment.this.doubleTap) {
                        return;
                    }

                    // If audio permission is not granted yet, the method leaves without changing
                    // any state.
                    if (!ChatFragment.this.requestAudioPermission(null)) {
                        return;
                    }

                    // Any queued timer message 3 is dropped before hold mode begins.
                    ChatFragment.this.timerHandler.removeMessages(3);
                    ChatFragment.this.hasTransaction = true;
                    ChatFragment.this.doubleTap = false;
                    ChatFragment.this.singleClick = false;
                    if (!ChatFragment.this.editModeOn) {
                        ChatFragment.this.setTextOrVoiceMode(true);
                    }

                    ChatFragment.this.updateSendButtonIcon(103);

                    ChatFragment.this.preStartRecording();

                    ChatFragment.this.positionFloatingIcon();
                    // The ring view sits on the window's decor view and is only visible while the
                    // finger holds the fab.
                    ChatFragment.this.avatarImageView.setVisibility(View.VISIBLE);
                }

                public boolean onDown(MotionEvent e) {
                    return false;
                }

                public boolean onFling(MotionEvent e, MotionEvent e2, float velocityX, float velocityY) {
                    return false;
                }

                public boolean onScroll(MotionEvent e, MotionEvent e2, float distanceX, float distanceY) {
                    return false;
                }
            });

            gestureDetector.setOnDoubleTapListener(new GestureDetector.OnDoubleTapListener() {
                @Override
                public boolean onSingleTapConfirmed(MotionEvent e) {

                    // singleClick lets a single tap act once. After a tap that switches to voice
                    // mode it stays set, so later single taps do nothing until a long press or
                    // double tap clears it.
                    if (ChatFragment.this.singleClick) {
                        return false;
                    }

                    ChatFragment.this.singleClick = true;

                    if (!ChatFragment.this.doubleTap) {
                        ChatFragment.this.setTextOrVoiceMode(true);
                    } else {
                        // A single tap during a hands-free recording stops it and resets every
                        // gesture flag back to text mode.
                        if (ChatFragment.this.recording) {
                            ChatFragment.this.stopRecording();
                        }
                        ChatFragment.this.hasTransaction = false;
                        ChatFragment.this.doubleTap = false;
                        ChatFragment.this.singleClick = false;
                        ChatFragment.this.setTextOrVoiceMode(false);
                    }

                    return true;
                }

                @Override // android.view.GestureDetector.OnDoubleTapListener
                public boolean onDoubleTap(MotionEvent e) {

                    if (!ChatFragment.this.requestAudioPermission(null)) {
                        return false;
                    }

                    // A double tap toggles: it stops a running recording, otherwise it starts a
                    // hands-free one.
                    if (ChatFragment.this.recording) {
                        ChatFragment.this.stopRecording();
                        ChatFragment.this.hasTransaction = false;
                        ChatFragment.this.doubleTap = false;
                        ChatFragment.this.singleClick = false;
                        ChatFragment.this.setTextOrVoiceMode(false);
                        return true;
                    }

                    ChatFragment.this.timerHandler.removeMessages(3);
                    ChatFragment.this.hasTransaction = false;
                    ChatFragment.this.doubleTap = true;
                    ChatFragment.this.singleClick = false;
                    if (!ChatFragment.this.editModeOn) {
                        ChatFragment.this.setTextOrVoiceMode(true);
                    }
                    ChatFragment.this.updateSendButtonIcon(104);

                    ChatFragment.this.preStartRecording();

                    return true;
                }

                @Override // android.view.GestureDetector.OnDoubleTapListener
                public boolean onDoubleTapEvent(MotionEvent e) {
                    return false;
                }
            });
            fabButton.setOnTouchListener(new View.OnTouchListener() {
                float lastDownX = 0.0F;
                float x_cord = 0.0f;

                @Override // android.view.View.OnTouchListener
                public boolean onTouch(View view, MotionEvent event) {

                    // dragOffset and density are captured lazily on the first touch, from the
                    // fab's X and the action bar's X, so layout has finished by then. Zero means
                    // "not captured yet", so a view that really sits at X 0 is read again on every
                    // touch.
                    if (ChatFragment.this.dragOffset == 0.0f) {
                        ChatFragment.this.dragOffset = ChatFragment.this.fabButton.getX();
                    }
                    if (ChatFragment.this.density == 0.0f) {
                        ChatFragment.this.density = ChatFragment.this.actionBarLayout.getX();
                    }
                    int action = event.getAction();
                    // DOWN is ignored while recording, so the anchor set when the recording began
                    // is kept.
                    if (action == MotionEvent.ACTION_DOWN && !ChatFragment.this.recording) {
                        this.lastDownX = event.getRawX();
                        if (this.x_cord == 0.0f) {
                            this.x_cord = this.lastDownX;
                        }

                        if (presenter != null) {
                            presenter.setVoiceButtonPressed(true);
                        }
                    } else if (action == MotionEvent.ACTION_MOVE) {
                        // The fab slides only during press-and-hold recording (hasTransaction). A
                        // double-tap recording ignores movement here.
                        if (ChatFragment.this.recording && ChatFragment.this.hasTransaction) {
                            ChatFragment.this.slideButtons(this.lastDownX - event.getRawX());
                            this.lastDownX = event.getRawX();

                            // Sliding a third of the screen width cancels the recording; the direction depends on the chat style
                            boolean cancel = ChatFragment.this.getChatStyle() == ChatHelper.ChatStyle.STYLE_CLASSIC
                                    ? event.getRawX() - this.x_cord > UiUtils.getScreenSize(ChatFragment.this.getActivity()).width / 3.0f
                                    : event.getRawX() - this.x_cord < (-(UiUtils.getScreenSize(ChatFragment.this.getActivity()).width / 3.0f));
                            if (cancel) {
                                ChatFragment.this.discardRecording();
                                if (this.x_cord != 0.0f) {
                                    this.x_cord = 0.0f;
                                    ChatFragment.this.animateSendButtonReset();
                                }
                            }
                        }
                    } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                        // Releasing a press-and-hold recording does not stop it at once. It queues
                        // timer message 4 after 300 ms.
                        if (ChatFragment.this.hasTransaction) {
                            ChatFragment.this.timerHandler.sendEmptyMessageDelayed(4, 300L);
                            if (this.x_cord != 0.0f) {
                                this.x_cord = 0.0f;
                                ChatFragment.this.animateSendButtonReset();
                            }
                        }

                        // Only an idle recorder clears the pressed flag. A recording that is still
                        // running keeps it set.
                        if (!ChatFragment.this.recording && presenter != null) {
                            presenter.setVoiceButtonPressed(false);
                        }
                        // The floating ring view is hidden on every release or cancel, whatever
                        // mode is active.
                        ChatFragment.this.avatarImageView.setVisibility(View.GONE);
                    }
                    // The detector runs after this listener's own handling and gets every event,
                    // so tap, double tap and long press are still detected. Returning true keeps
                    // the view's own click handling from running.
                    gestureDetector.onTouchEvent(event);

                    return true;
                }
            });
        } else {
            Log.d("ChatFragment", "setTextOrVoiceButtonClick(), textOrVoiceButton is null.");
        }

        // The ring view is built only on the default-style path. The listeners that show and hide
        // it are set only on that path too.
        avatarImageView = new ImageView(getContext());
        avatarImageView.setImageResource(R.drawable.ic_push_place_holder);
        avatarImageView.setScaleType(ImageView.ScaleType.CENTER);

        Drawable bgDrawable = ResourcesCompat.getDrawable(getResources(), R.drawable.push_ripple_ring_bg, null);
        // A multiply of 0xFF000000 zeroes the RGB channels (alpha is ignored), so the drawable is
        // painted solid in the outer ripple colour and keeps its own alpha.
        bgDrawable.setColorFilter(new LightingColorFilter(0xFF000000, ColorUtils.getColor(getContext(), R.attr.ripple_outer, 0)));
        avatarImageView.setBackground(bgDrawable);
        avatarImageView.setColorFilter(ColorUtils.getColor(getContext(), R.attr.colorSurface, 0));
        ((ViewGroup) getActivity().getWindow().getDecorView()).addView(avatarImageView, UiUtils.dpToPx(getActivity(), 88.0F), UiUtils.dpToPx(getActivity(), 88.0F));
        avatarImageView.setVisibility(View.GONE);
    }

    @Override
    public void showUsers(List<BoardCollaborator> list) {
        ChatMemberUtils.reloadMembers(adapter, list);
    }

    @Override
    public void setProgressVisible(boolean visible) {
        if (this.archiveBanner == null) {
            return;
        }
        this.archiveBanner.setVisibility(visible ? View.VISIBLE : View.GONE);
        this.archiveBanner.setArchiveForAllMembers(WorkspaceChecks.canManageSigns(binder2));
    }

    @Override
    public void showErrorCode(int i, String str) {
        DescriptionListener presenter2 = this.presenter;
        // The toast appears only when a presenter exists and does not handle the error itself.
        if (presenter2 != null && !presenter2.handleError(i, str)) {
            UiUtils.showShortToastRes(AppContext.getAppContext(), R.string.failed_to_send_message);
        }
    }

    /**
     * Closes at most one popup per call: the selected action bar first, then the emoji panel. It
     * returns true when one was closed. performClick runs each toggle's normal close path.
     */
    public boolean dismissPopups() {
        LinearLayout linearLayout2 = actionBarLayout2;
        if (linearLayout2 != null && linearLayout2.getVisibility() == View.VISIBLE && actionButton2 != null && actionButton2.isSelected()) {
            actionButton2.performClick();
            return true;
        }
        LinearLayout linearLayout = emojiPanel;
        if (linearLayout != null && linearLayout.getVisibility() == View.VISIBLE) {
            CheckableImageButton bottomToggleButton2 = emojiToggle;
            if (bottomToggleButton2 != null && bottomToggleButton2.isChecked()) {
                emojiToggle.performClick();
                return true;
            }
        }
        return false;
    }

    @Override
    public void showAlert(int i, String str, boolean z) {
        DialogUtils.showErrorAlert(requireContext(), i, (dialogInterface, i2) -> {
            ChatFragment.this.onConfirmToggle(z, dialogInterface, i2);
        });
    }

    public void updateVoiceButton(boolean b) {
        this.autoScroll = b;
        if (this.actionButton2 != null) {
            this.actionButton2.setVisibility(canShowEmptyInputHint() ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void showInviteItem(Feed feed) {
        Log.d("ChatFragment", "startRecording");
        if (feed == null) {
            Log.e("ChatFragment", "startRecording recordingFeed = null");
            return;
        }
        // ChatItem.from may return null, and then no recording starts.
        this.pendingRecording = ChatItem.from(feed);

        if (this.pendingRecording != null) {
            this.recording = true;

            if (this.attachmentHelper != null) {
                this.attachmentHelper.stop();
            }

            // The screen is kept on while recording.
            DialogUtils.setKeepScreenOn(true, getActivity());
            VoiceRecorder.getInstance().start();
            // The timestamp is reset before the first timer tick (message 0) is posted.
            this.lastRecordTimestamp = 0L;
            this.timerHandler.sendEmptyMessage(0);

            if (isDefaultStyle()) {
                this.startBlinkAnimation();
            }
        }
    }

    protected boolean canEditTodo2(Todo todo) {
        if (todo == null) {
            return false;
        }
        Log.d("ChatFragment", "canEditTodo() binderTodo={}, isCompleted={}", todo, Boolean.valueOf(todo.isCompleted()));
        return !todo.isCompleted() && isCurrentBinder() && (!MyProfileInteractorImpl.getInstance().getUser().isAdmin() || todo.getPriority() != 10);
    }

    @Override
    public void hideProgress() {
        Log.d("ChatFragment", "sendInitMessage: ");
        // The initial message is sent only once the notification manager is ready. It is cleared
        // after sending so later calls do not send it again; if not ready, it is kept for the next
        // call.
        if (!TextUtils.isEmpty(this.initMessage) && MepCoreManager.getInstance().getNotificationManager().isReady()) {
            Log.d("ChatFragment", "refreshSendChatUI: send init message");
            sendMessage(this.initMessage, false);
            this.initMessage = null;
        }
    }

    @Override
    public void clearSelection() {
        if (this.noInvitesView != null) {
            this.noInvitesView.setVisibility(View.GONE);
        }
    }

    public void openFilePicker() {
        FragmentActivity requireActivity = getActivity();
        if (requireActivity == null) {
            return;
        }
        permissionHelper.request(requireActivity, 20160, index -> {
            ChatFragment.this.shareSelectedItem(index);
        });
    }

    @Override
    public void dismissDialog() {
        updateSendButtonState(false);
        updateAttachmentVisibility();
    }

    public void setRecordingPosition(Feed feed, int i) {
        if (feed != null) {
            FeedEntry flow = feed.getFlow();
            if (flow != null) {
                Entity baseObject = flow.getBaseObject();
                // Nothing launches unless the flow's base object is a UserBinder and the
                // controller has a feed-request launcher.
                if ((baseObject instanceof UserBinder) && this.chatController != null && this.chatController.getFeedRequests() != null) {
                    MeetParticipant meetModel = new MeetParticipant((UserBinder) baseObject);
                    meetModel.setMaxParticipants(i);
                    this.chatController.getFeedRequests().launch(null, meetModel);
                }
            }
        }
    }

    @Override
    public void showLoading() {
        UiUtils.showLongToastRes(AppContext.getAppContext(), R.string.retrieving_information);
    }

    @Override
    public void setTitleRes(int i) {
        if (this.bannerContainer != null) {
            // The banner is shown only for a positive count.
            this.bannerContainer.setVisibility(i > 0 ? View.VISIBLE : View.GONE);
        }

        if (this.richTextView != null && i > 0) {
            // A count of 1 uses the single-request text; larger counts also pass the count.
            // pendingCount is formatted as hex, so 255 shows as "#ff".
            if (i == 1) {
                this.richTextView.setText(String.format(getResources().getString(R.string.Someone_s_intro_you_and_requesting_for_your_permission),
                        "#" + Integer.toHexString(this.pendingCount)));
            } else {
                String content =
                        String.format(getResources().getString(R.string.ACD_permission_request), "#" + Integer.toHexString(this.pendingCount), Integer.valueOf(i));
                this.richTextView.setText(content);
            }
        }
    }

    protected boolean canEditTodoRemind2(Todo todo) {
        if (todo == null) {
            return false;
        }
        Log.d("ChatFragment", "canEditTodoRemind() binderTodo={}, isCompleted={}", todo, Boolean.valueOf(todo.isCompleted()));
        return !todo.isCompleted() && isCurrentBinder();
    }

    protected boolean canCompleteTodo(Todo todo) {
        if (todo == null) {
            return false;
        }
        Log.d("ChatFragment", "canEditTodo() binderTodo={}, isCompleted={}", todo, Boolean.valueOf(todo.isCompleted()));
        return todo.isCompleted() && isCurrentBinder() && (!MyProfileInteractorImpl.getInstance().getUser().isAdmin() || todo.getPriority() != 10);
    }

    @Override
    public void showToast(String str) {
    }

    @Override
    public void setItemCount(int i) {
        dismissProgress();
        AlertDialogBuilder alertDialogBuilder = new AlertDialogBuilder(requireContext());
        // Code 3000 asks for confirmation; every other code gets the default error dialog.
        if (i == 3000) {
            alertDialogBuilder.setTitle(R.string.acd_mutiple_pertain_chat_title);
            alertDialogBuilder.setMessage(R.string.acd_mutiple_pertain_chat_msg);
            alertDialogBuilder.setNegativeButton(R.string.Cancel, null);
            alertDialogBuilder.setPositiveButton(R.string.Confirm, (dialogInterface, i2) -> {
                ChatFragment.this.onDialogCancelled(dialogInterface, i2);
            }).show();
            return;
        }
        DialogUtils.showDefaultErrorDialog(requireContext(), null);
    }

    @Override
    public void showCandidates(List<String> list, List<BoardCollaborator> list2) {
        // Created once, bound to the anchor view as it was at the first call.
        if (this.pingAlerts == null) {
            this.pingAlerts = new PingUserAlertsManager(getActivity(), this.anchorView);
        }
        this.pingAlerts.checkAndShowAlert(this.binder2, list, list2, account -> {
            ChatFragment.this.showLimitWarning(list2, account);
        }, false);
    }

    @Override
    public void setRefreshing(boolean z) {
        if (bottomDivider != null) {
            // presenter must be set here, since it is read without a check.
            boolean unsubscribeWorkflows = presenter.unsubscribeWorkflows();
            Log.i("ChatFragment", "onUserRelationPending: canShow={}", Boolean.valueOf(unsubscribeWorkflows));
            bottomDivider.setVisibility((z && unsubscribeWorkflows) ? View.VISIBLE : View.GONE);
        }
        if (z) {
            if (!presenter.isBannerMode()) {
                // The header is inflated once and reused. headerAdded keeps ListView from getting
                // it twice.
                if (headerView == null) {
                    this.headerView = LayoutInflater.from(requireContext()).inflate(R.layout.layout_header_invites, null);
                }
                if (!this.headerAdded) {
                    this.messageList.addHeaderView(headerView);
                    this.headerAdded = true;
                }
            } else if (attachmentView != null) {
                attachmentView.setVisibility(View.VISIBLE);
            }
        } else {
            if (!presenter.isBannerMode()) {
                if (headerView != null) {
                    messageList.removeHeaderView(headerView);
                    this.headerAdded = false;
                }
            } else if (attachmentView != null && !binder2.isAcd()) {
                this.attachmentView.setVisibility(View.GONE);
            }
        }
        if (z) {
            if (this.actionMenu != null) {
                this.actionMenu.refresh();
            }
        } else {
            // attachmentPanel must exist when the refresh state turns off.
            this.attachmentPanel.getBadge().setCount(0);
        }
    }

    @Override
    public void showMessage(String str) {
        if (!TextUtils.isEmpty(str)) {
            URL url;
            try {
                url = new URL(str);
            } catch (MalformedURLException e) {
                e.printStackTrace();
                url = null;
            }
            UiUtils.openUrl(getActivity(), url);
        }
    }

    @Override
    public void onResultSelected(BoardFlowApi.FlowHolder flowHolder) {
        ChatListViewAdapter listAdapter = this.chatAdapter;
        if (listAdapter != null) {
            listAdapter.updateFlow(flowHolder);
        }
    }

    @Override
    public void requestTimeout(ResultCallback<Void> resultCallback) {
        if (this.presenter != null) {
            this.presenter.requestTimeout(resultCallback);
        }
    }

    @Override
    public void showNoInvites() {
        if (this.noInvitesView != null) {
            this.noInvitesView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void showWarning(int i, String str) {
        if (!(this.presenter == null || this.presenter.handleError(i, str))) {
            UiUtils.showShortToastRes(AppContext.getAppContext(), R.string.warning_of_inappropriate_content);
        }
    }

    @Override
    public void updateMember(BoardCollaborator boardCollaborator, long j) {
        // Own-member updates, and updates while the presenter is paused, are dropped. A missing
        // presenter does not block the update.
        if (boardCollaborator != null && !boardCollaborator.isMyself2() && (this.presenter == null || !this.presenter.isPaused())) {
            List arrayList = new ArrayList();
            arrayList.add(boardCollaborator);
            // The message has what 1 and arg1 2, the list as obj, and the feed timestamp in its
            // data bundle.
            Message obtainMessage = this.uiHandler.obtainMessage(1, 2, 0, arrayList);
            Bundle bundle = new Bundle();
            bundle.putLong("chat_feed_timestamp", j);
            obtainMessage.setData(bundle);
            this.uiHandler.sendMessage(obtainMessage);
        }
    }

    public void checkOpenIn() {
        if (!isDetached()) {
            FragmentActivity requireActivity = getActivity();
            if (requireActivity != null) {
                // Shared text wins over a shared binder in the same call. Each argument is removed
                // once used, so coming back to the screen does not apply it again. getArguments
                // must not be null.
                String string = getArguments().getString("extra_open_in_share_text", "");
                if (!TextUtils.isEmpty(string)) {
                    this.messageInput.setText(string);
                    getArguments().remove("extra_open_in_share_text");
                    return;
                }
                UserBinderVO userBinderVO = (UserBinderVO) ParcelUtils.unwrap(getArguments().getParcelable("extra_open_in_binder"));

                UserBinder binder = null;
                if (userBinderVO != null) {
                    binder = userBinderVO.toUserBinder();
                    getArguments().remove("extra_open_in_binder");
                }
                if (binder != null) {
                    Log.d("ChatFragment", "checkOpenIn: request storage permissions");
                    UserBinder finalBinder = binder;
                    // Storage permission is requested before the binder is handed on as an
                    // attachment.
                    permissionHelper.request(requireActivity, 20150, index -> {
                        ChatFragment.this.onAttachmentSelected(finalBinder, index);
                    });
                }
            }
        }
    }

    @Override
    public void setButtonsEnabled(boolean enable, int pendingCount) {
        if (this.bottomNotice != null) {
            this.bottomNotice.setVisibility(enable ? View.VISIBLE : View.GONE);
        }

        if (this.bannerText != null) {
            if (enable) {
                // Counts accumulate across calls: 2 then 3 shows 5. Disabling resets the total to
                // 0. When bannerText is missing, the total is not touched.
                this.pendingAction = this.pendingAction + pendingCount;
                this.bannerText.setText(getResources().getQuantityString(R.plurals.chat_status_pendings, this.pendingAction, this.pendingAction));
            } else {
                this.pendingAction = 0;
            }
        }
    }

    public void showDescriptionEditor(String description) {
        // Any open editor with the same tag is removed first, so only one can show. The back stack
        // entry lets Back close it.
        FragmentTransaction ft = getParentFragmentManager().beginTransaction();
        Fragment prev = getParentFragmentManager().findFragmentByTag("descriptionEditor");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);
        DescriptionEditDialogFragment dialog = DescriptionEditDialogFragment.newInstance(description);
        dialog.setListener(this.presenter);
        dialog.show(ft, "descriptionEditor");
    }
}
