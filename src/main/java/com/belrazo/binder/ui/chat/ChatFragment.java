package com.belrazo.binder.ui.chat;
import app.res.R;
import app.util.DateFormatter;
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
import app.core.BroadcastActions;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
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
import app.controller.ChatHelper;
import app.page.PresenterFragment;
import parcel.ParcelUtils;
import android.view.MenuItem;
import androidx.fragment.app.FragmentActivity;
import com.belrazo.binder.ui.action.NewActionActivity;
import com.belrazo.binder.ui.pageview.EditableByActivity;
import com.belrazo.binder.ui.pageview.NoteAutoSaveSettingsActivity;
import com.belrazo.binder.ui.vo.BinderFileVO;
import com.belrazo.binder.ui.vo.EntityVO;
import app.media2.MessageUtils;
import app.media2.StatusMessages;
import app.media2.BinderActionUtil;
import app.media2.PagePreviewHelper;
import app.page.Presenter;
import app.binder.ForwardBinderFragment;
import app.reminder.ReminderDateTimePicker;
import app.binder2.MepCoreManager;
import app.chat3.ChatController;
import pending.AccountHelper;
import app.util.CollectionUtils;
import app.model2.SignDocument;
import app.model2.Todo;
import android.content.DialogInterface;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.animation.Animation;
import androidx.lifecycle.ViewModelProvider;
import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.binder.ui.widget.RecordingIndicator;
import com.belrazo.mepsdk.domain.OpenChatSetting;
import app.media2.FileUriHelper;
import app.media2.MediaUtils;
import app.media2.MepChannelUtil;
import app.media2.PreferenceStore;
import app.media2.ViewModelFactory;
import app.binder.presenter.ChatDelegate;
import app.core.ValueCache;
import app.meet.MeetRoleChecker;
import kotlin.Unit;
import java.io.File;
import app.model2.BinderEntity;
import app.model2.Board;
import app.model2.FeedEntry;
import app.model2.CommentPositionBinder;
import app.model2.TaskEntity;
import app.model2.WorkflowStep;
import android.text.Selection;
import android.view.Menu;
import androidx.appcompat.widget.PopupMenu;
import app.media2.ChatPermissions;
import app.media2.ItemListUtils;
import app.media2.WorkflowUtil;
import app.callback.BooleanCallback;
import app.interactor.MyProfileInteractorImpl;
import addfile.FileImportFragment;
import ui.mention.MentionListAdapter;
import com.belrazo.binder.ui.chat.VoiceToTextViewModel;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.text.Editable;
import android.view.ViewTreeObserver;
import broadcast.BroadcastSender;
import com.google.android.material.color.MaterialColors;
import com.belrazo.binder.ui.action.ActionDetailsFragment;
import com.belrazo.binder.ui.common.DraftStore;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.pageview.sign.ESignActivity;
import com.belrazo.binder.ui.vo.BinderMemberVO;
import com.belrazo.binder.ui.vo.BinderSigneeVO;
import com.belrazo.binder.ui.vo.BinderTodoVO;
import com.belrazo.binder.ui.vo.BinderTransactionVO;
import app.docusign.DocusignHelper;
import app.contact.PlaybackMode;
import app.model2.Submission;
import app.esign.SignFlowDetailsFragment;
import app.datepicker.TodoDetailsFragment;
import java.io.FileInputStream;
import java.io.IOException;
import android.text.TextWatcher;
import androidx.fragment.app.FragmentManager;
import com.belrazo.binder.ui.common.BottomMenuFragment;
import app.res.MEPClient;
import compose.ComposeController;
import member.MemberRef;
import menu.FeedActionMenu;
import share.SharePresenter;
import util.DraftHelper;
import app.media2.ErrorDialogUtil;
import util.FeatureUtils;
import app.media2.FragmentDialogs;
import app.media2.MentionUtils;
import util.ShareUtils;
import android.content.res.ColorStateList;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.GestureDetectorCompat;
import androidx.core.widget.TextViewCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import app.media2.ChatMemberUtils;
import app.media2.WorkspaceChecks;
import app.interactor.BoardFlowApi;
import app.interactor.ResultCallback;
import app.meet3.MeetParticipant;
import theme.ColorUtils;
import java.net.MalformedURLException;
import java.net.URL;
import android.app.Activity;
import android.view.Gravity;
import app.action2.ItemViewHolder;
import app.media2.PostActivityUtil;
import app.media2.SnackbarUtils;
import java.util.Arrays;
import java.util.Collections;
import app.interactor.BoardCreator;
import app.chat3.ChatImpl;
import app.annotation.AnnotationStore;
import app.binder2.AclManager;
import android.os.Parcelable;
import app.media2.ImageRecycler;
import branding.OrgBranding;
import tracking.Tracker;
import events.BinderEvent;
import host.FragmentHost;
import app.insets.InsetsHelper;
import richtext.RichTextItem;
import app.media2.RelativeDateFormatter;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.ViewStub;
import android.widget.AbsListView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.belrazo.binder.ui.common.AlertDialogFragment;
import com.belrazo.binder.ui.widget.RecordingIndicator;
import com.belrazo.binder.ui.pageview.sign.ActionSummaryFragment;
import app.livechat.MEPClientDelegate;
import emoji.Emoji;
import ezvcard.VCard;
import meet.MeetJoinHelper;
import app.core.UserModel;
import app.model2.FeedTag;
import app.share.ShareDialogLauncher;
import client.ClientContext;
import app.media2.VCardExporter;
import com.google.android.material.snackbar.Snackbar;

/**
 * Besides being the presenter's view, the fragment is the click, focus and touch listener of its
 * own widgets, the adapter's item-action listener, the audio player's listener and the listener of
 * the attachment, invitation, feed-menu and input-popup helpers, so most public methods are
 * callbacks entered from one of those.
 */
public class ChatFragment extends PresenterFragment<ChatPresenter> implements PendingInvitesView, View.OnClickListener, View.OnFocusChangeListener, ChatListViewAdapter.OnItemActionListener,
        View.OnTouchListener, AudioPlayer.AudioPlayerListener, AttachmentMenu.Listener, AttachmentPicker.Listener, InvitationController.Listener, ChatStatusView.ChatRoutingController,
        ChatView, FeedActionMenu.Listener, ChatInputPopup.Listener, ChatFeedHelper.Callback {
    private static final String TAG = "ChatFragment";

    /**
     * Registered in onViewCreated with BroadcastSender for ACTION_DISMISS_STT only and
     * unregistered in onDestroy; an earlier instance is unregistered before a new one is made, so
     * a recreated view leaves one receiver.
     */
    class ActionReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(android.content.Context context,
                              android.content.Intent intent) {
            Log.d(TAG, "onReceive: ");
            String action = intent.getAction();
            // sttHelper is created in onViewCreated and set to null in onDestroy before the
            // receiver is removed, so a broadcast outside that window is ignored instead of
            // dereferencing null.
            if (sttHelper != null && BroadcastActions.ACTION_DISMISS_STT
                    .equals(action)) {
                sttHelper.dismiss();
            }
        }
    }

    /**
     * Selects the Navigator destination in openPageForMode: the full page view, comments,
     * annotation, edit, or the recording view that NOTE items open through showRecordingPage.
     */
    private enum PageType {
        NORMAL_PAGE,
        COMMENT_PAGE,
        ANNOTATE_PAGE,
        RECORDING_PAGE,
        EDIT_PAGE
    }
    /**
     * Read only by onTouch as a distance in pixels: once a finger moves more than 20 on either
     * axis after ACTION_DOWN, dragging turns true and showContextMenu returns without building a
     * menu until the next ACTION_DOWN or ACTION_UP resets it.
     */
    private static int pageSize = 20;
    private MXCommonBanner commonBanner;
    private ProgressBar progressBar;

    // top banners
    private TextView bannerText;
    private SwipeRefreshLayout refreshLayout;
    private Button bannerButton;
    private ChatHelper chatHelper;
    private Button footerButton;
    private SingleChoiceAdapter choiceAdapter;
    private ViewGroup contentContainer;
    private View footerView;
    private TextView titleText;
    private LinearLayout emojiPanel;
    private RecordingIndicator feedRefresher;
    private TextView subtitleText;
    private ViewGroup bottomContainer;
    private ImageView iconView;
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
    /**
     * The last successful parse of the typed text (timerHandler message 5); buildMediaJson
     * serializes it as the link preview when its key matches the URL being sent.
     */
    private MediaUtils.MediaInfo lastUploadedInfo;
    private MaterialCardView quoteCard;
    private ImageView quoteIcon;
    private FlexibleRichTextView richTextView;
    private View sttView;
    private View replyView;
    private InvitationController invitationController;
    private Button actionButton;
    private LinearLayout chatActions;
    private MaterialButton sendButton;
    private LinearLayout actionPanel;
    private STTViewHelper sttHelper;
    private EmojiconAutoMentionedTextView messageInput;
    private View headerView;
    private ListView messageList;
    private ChatStatusView statusView;
    private UserBinder userBinder;
    private LinearLayout bottomNotice;
    private TextView dateHeaderText;
    /**
     * The out-of-office alert that onMembersRemoved closes when its backup user leaves the binder.
     */
    private PingUserAlertsManager currentItem;
    private LinearLayout forwardBar;
    private Handler uiHandler;
    private TextView hintText;
    private TextView countText;
    private String pendingText;
    private TextView anchorView;
    private View emptyView;
    private ContextThemeWrapper themedContext;
    private View recordingView;
    private MaterialButton jumpButton;
    private FlexibleRichTextView pinnedText;
    private ActionReceiver actionReceiver;
    /**
     * The cancel-uploading dialog while it is open; notifyItemsChanged closes it when the matching
     * feed has reached the server, and onDestroy drops it.
     */
    private CommonDialog activeDialog;
    private ChatItem selectedChatItem;
    /**
     * True from showInviteItem until stopRecording or discardRecording; it keeps the tick loop
     * alive, decides what a release on the record button does and makes onPause discard the take.
     */
    private boolean recording;
    private float touchStartX;
    private float touchStartY = 0.0F;
    private boolean dragging = false;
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
    /**
     * Set while the record button is held down; releasing it, message 3 or 4, or discardRecording
     * clears it.
     */
    private boolean hasPendingTransaction;
    private MXBinderArchiveBanner archiveBanner;
    // input hint mode, see updateInputHint()
    private int viewMode = VIEW_MODE_TEXT;
    private boolean initialized = false;
    private Map<BoardCollaborator, Long> feedHeights = new HashMap<>();
    private long lastLoadTime = 0L;
    /**
     * The feed chosen for export (menu 114); shareSelectedItem prefers it over pendingItem and
     * pendingItem2, so handleFeedItems sets it to null before asking for permission to share a
     * file or page instead.
     */
    ChatItem feedItem = null;
    FileItem pendingItem = null;
    BinderPage pendingItem2 = null;

    /**
     * Non-null while a message is being edited: sendMessage then calls an update instead of
     * sending, onTextChanged keeps the send button hidden, canShowEmptyInputHint is false and
     * saveDraft stores nothing. clearDraft and the Done button end an edit.
     */
    private Feed editingFeed = null;
    /**
     * The text the message had when editing began; pressing Done with the input still equal to it
     * only ends the edit, so an unchanged message is not sent as an update.
     */
    private String draftText = null;
    private boolean isEditingItem = false;
    private float sendButtonStartX = 0.0F;
    private float recordingButtonStartX = 0.0F;
    private int[] locationBuffer = new int[2];
    private int headerPosition = 0;
    private int lastPadding = 0;
    private boolean headerAdded = false;
    private boolean pendingScrollToBottom = true;
    private boolean isPaused = false;
    /**
     * Added to the office status manager in onViewCreated, for ACD binders only. Changes from any
     * other observable are ignored; a change of the office status refreshes the ACD status view
     * and tells the presenter.
     */
    private Observable.OnPropertyChangedCallback officeStatusCallback = new Observable.OnPropertyChangedCallback() {
        @Override
        public void onPropertyChanged(Observable sender, int propertyId) {
            if (sender == AppContext.getInstance().getOfficeStatus()) {
                if (statusView != null) {
                    statusView.refreshStatus();
                }
                Log.d(TAG, "Office status changed");
                if (presenter != null) {
                    ((ChatPresenter) presenter).onOfficeStatusChanged();
                }
            }
        }
    };
    /**
     * timerHandler message 4 does nothing while this is set; messages 3 and 4 and discardRecording
     * clear it.
     */
    private boolean doubleTapLocked = false;
    /**
     * While set, setTextOrVoiceMode(true) shows the anchor view and arms the 3 s fallback to text
     * mode; returning to text mode and a refused voice mode both clear it.
     */
    private boolean hasPendingMenu = false;
    private boolean isViewCreated = false;
    /**
     * A feed to scroll to once it is loaded: set from the BinderFeedVO argument, by removeInvite
     * or by updateStatus when the feed is missing, and cleared when the scroll happens or in
     * onDestroy.
     */
    private Feed pendingFeed = null;
    private long lastRecordTimestamp = 0L;
    private boolean waitingPing = false;
    /**
     * Running total shown in the pending notice; setButtonsEnabled adds to it while enabled and
     * resets it to 0 when disabled.
     */
    private int pendingAction = 0;
    /**
     * Set by onCancelClick so the next setListItems ends any edit in progress, then cleared there.
     */
    private boolean isDiscarding = false;
    /**
     * Unread feeds when the chat opened, read from the binder in onCreate; jumpToFirstUnread
     * compares it with the row count and setListItems sets it to 0 when there is no unread or
     * access time.
     */
    private int unreadCount = 0;
    // 0: recording timer tick, 2: show loading, 3 and 4: back to text mode, 5: parse the typed text
    private Handler timerHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Every case runs on the main looper, so the recording and gesture flags are read and
            // written here without locking.
            switch (msg.what) {
                case 0:
                    long currentTimeMs = System.currentTimeMillis();
                    // showInviteItem sets the timestamp to 0 just before sending the first tick,
                    // so that tick stamps the start; a later tick at start + 12,400 ms shows 0:12
                    // in the subtitle.
                    if (lastRecordTimestamp == 0) {
                        lastRecordTimestamp = currentTimeMs;
                    }
                    long elapsedMs = currentTimeMs - lastRecordTimestamp;
                    // Recording stops just before one minute
                    if (elapsedMs >= 59800) {
                        // Only the non-default style shows the RecordingIndicator during a take,
                        // so only it needs stopping here; stopRecording then uploads the take and
                        // ends the tick loop by clearing recording.
                        if (!isDefaultStyle()) {
                            feedRefresher.stop();
                        }
                        stopRecording();
                    } else if (recording) {
                        if (isDefaultStyle() && subtitleText != null) {
                            subtitleText.setText(DateFormatter.format(elapsedMs, "m:ss"));
                        }
                        // The loop lasts only while recording is true: stopRecording and
                        // discardRecording clear it, and onPause also removes any queued tick
                        // after discarding.
                        sendMessageDelayed(obtainMessage(0), 200);
                    }
                    break;
                // Sent by scheduleRefresh from the swipe-to-refresh listener; sendEmptyMessage
                // queues the presenter call to run after the refresh callback returns.
                case 2:
                    ((ChatPresenter) presenter).setLoading(true);
                    break;
                // Scheduled 3 s after setTextOrVoiceMode(true) when hasPendingMenu is set. A long
                // press or double tap on the fab removes it so voice mode stays during a take;
                // otherwise the gesture flags are cleared and the input goes back to text mode.
                case 3:
                    timerHandler.removeMessages(3);
                    hasPendingTransaction = false;
                    doubleTapLocked = false;
                    hasPendingMenu = false;
                    if (!hasPendingTransaction && !doubleTapLocked) {
                        setTextOrVoiceMode(false);
                    }
                    break;
                // Sent 300 ms after the finger leaves the fab following a long-press take
                // (hasTransaction). It stops and uploads a take still running, clears the gesture
                // flags and returns to text mode.
                case 4:
                    timerHandler.removeMessages(4);
                    if (doubleTapLocked) {
                        break;
                    }
                    if (recording) {
                        stopRecording();
                    }
                    hasPendingTransaction = false;
                    doubleTapLocked = false;
                    hasPendingMenu = false;
                    setTextOrVoiceMode(false);
                    break;
                // afterTextChanged removes and re-posts this 1000 ms after each change while
                // typing indicators are on, so parsing runs once per pause in typing. Empty text
                // is not parsed; a failed parse only logs and leaves lastUploadedInfo as it was.
                case MSG_TYPIN_STATUS_UPDATE:
                    String text = messageInput.getText().toString();
                    text = MentionParser.normalize(text);
                    if (!TextUtils.isEmpty(text)) {
                        MentionParser.parse(text, new MentionParser.ParseCallback() {
                            @Override
                            public void onParseError() {
                                Log.e(TAG, "onParseError");
                            }

                            @Override
                            public void onParsed(MediaUtils.MediaInfo parsedResult) {
                                lastUploadedInfo = parsedResult;
                            }
                        });
                    }
                    break;
                default:
            }
        }
    };

    /**
     * Run 200 ms after text is loaded into the input for an edit or a mention is inserted, through
     * postDelayed on the input.
     */
    private void focusInputAndShowKeyboard() {
        messageInput.requestFocus();
        UiUtils.showKeyboard(messageInput.getContext(), messageInput);
    }

    /**
     * Tied to the reconnect button: posts a Payload with code 215 on the default EventBus and
     * leaves the reconnect to whichever subscriber handles that code.
     */
    private void postRefreshEvent() {
        Payload payload = new Payload(215);
        EventBus.getDefault().post(payload);
    }

    /**
     * Used when the input gains focus and when an upload starts, both posted to the list so they
     * run after the current work; a null adapter means the list is not set up and nothing happens.
     */
    private void scrollToBottom() {
        if (chatAdapter != null) {
            // The last adapter position, as a list position after the header views.
            int index = chatAdapter.getCount() - 1 + messageList.getHeaderViewsCount();
            // Example: 30 adapter rows and one header view select list row 30, the last feed row;
            // the footer after it is row 31 and is not selected.
            messageList.setSelection(index);
        }
    }

    /**
     * Opens the recording view for the feed's page or file through openTargetItem; a null feed
     * does nothing.
     */
    private void showRecordingPage(Feed feed) {
        if (feed == null) return;
        openTargetItem(feed, PageType.RECORDING_PAGE);
    }

    /**
     * Called from onMoreItemsLoaded once older feeds have brought the new-message line into the
     * adapter; the margin is in pixels from the list top.
     */
    private void scrollToPosition(int position) {
        // The position is used as a raw list position with the fixed top margin; header views are
        // not added here.
        messageList.setSelectionFromTop(position, SCROLL_TO_FEED_TOP_MARGIN);
    }


    /**
     * Tags that onDialogResult compares with; FRAGMENT_DELETEMSG equals the literal it checks
     * before removing a chat message and stopping its audio if it is playing.
     */
    private static final String FRAGMENT_DELETEPOSITIONCOMMENT = "tag_delete_position_comment";
    private static final String FRAGMENT_DELETEMSG = "delete_chat_message_dlg";

    /**
     * The extras carry the feed's objectId and itemId, from which onDialogResult (tag
     * cancel_uploading_dlg) builds a bare Feed for presenter.cancelUploading. The dialog is also
     * kept in activeDialog, so notifyItemsChanged can close it once the server copy of the feed
     * arrives.
     */
    private void showCancelUploadingDialog(Feed feed) {
        if (feed == null) return;
        Context context = requireContext();
        CommonDialog.Builder builder = new CommonDialog.Builder(context);
        String confirmText = AppContext.getResourceString(R.string.cancel_uploading_message);
        builder.setMessage(confirmText);
        builder.setPositiveButton(R.string.confirm, this);
        builder.setNegativeButton(R.string.cancel, this);

        Bundle params = new Bundle();
        params.putString("objectId", feed.getObjectId());
        params.putString("itemId", feed.getId());
        builder.setExtras(params);

        CommonDialog dialog = builder.build();
        activeDialog = dialog;
        super.showDialog(dialog, "cancel_uploading_dlg");
    }

    /**
     * Observed from the view model's invite state in onStart: REQUESTING shows progress, COMPLETED
     * hides it, FAILED hides it and shows a generic error, and any other status changes nothing.
     */
    private void handleUploadState(Resource resource) {
        Resource.ResourceStatus status = resource.getStatus();
        if (status == Resource.ResourceStatus.REQUESTING) {
            showProgress();
        } else if (status == Resource.ResourceStatus.COMPLETED) {
            hideProgress();
        } else if (status == Resource.ResourceStatus.FAILED) {
            hideProgress();
            DialogUtils.showErrorDialog(getHostActivity(), null);
        }
    }

    /**
     * Only the first file, or when there is none the first page, of the folder's references is
     * kept for sharing. feedItem is cleared because shareSelectedItem checks it first;
     * openFilePicker then asks for storage permission and shares from its callback.
     */
    private void handleFeedItems(Folder entity) {
        List<FileItem> picks = new ArrayList<>();
        List<BinderPage> pageItems = new ArrayList<>();
        for (Entity item : entity.getReferenceFiles()) {
            if (item instanceof FileItem) {
                picks.add((FileItem) item);
            } else if (item instanceof BinderPage) {
                pageItems.add((BinderPage) item);
            }
        }
        if (!picks.isEmpty()) {
            pendingItem = picks.get(0);
        } else if (!pageItems.isEmpty()) {
            pendingItem2 = pageItems.get(0);
        }
        feedItem = null;
        openFilePicker();
    }

    /**
     * Shown for menu 101 when recall is off and StatusMessages.getCountValue is above zero;
     * confirming goes through onDialogResult's delete_chat_message_dlg branch to
     * presenter.removeFeed.
     */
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

    /**
     * headerAdded keeps the header from being added twice, since each addHeaderView call adds
     * another row. Hiding removes the view but keeps it for the next show; setRefreshing works on
     * the same headerView and headerAdded.
     */
    private void setHeaderVisible(boolean show) {
        if (show) {
            if (headerView == null) {
                LayoutInflater inflater = LayoutInflater.from(requireContext());
                headerView = inflater.inflate(R.layout.chat_list_header, null);
            }
            if (!headerAdded) {
                messageList.addHeaderView(headerView);
                headerAdded = true;
            }
        } else {
            if (headerView != null) {
                messageList.removeHeaderView(headerView);
                headerAdded = false;
            }
        }
    }

    /**
     * Observed from the view model's joined-members data. When the backup user of the shown
     * out-of-office alert is in the list the alert is dismissed; with no alert or no backup user
     * nothing happens.
     */
    private void onMembersRemoved(List<? extends User> users) {
        if (currentItem != null) {
            User backupUser = currentItem.getBackupUser();
            if (backupUser != null) {
                if (BinderUtil.containsMember(users, backupUser)) {
                    currentItem.dismiss();
                }
            }
        }
    }

    /**
     * Opens the first referenced item of the feed's signature reference folder through
     * openMessageItem, which returns early on a missing or deleted folder.
     */
    private void openPage(Feed item, PageType pageType) {
        if (item == null) return;
        Folder folder = item.getSignatureReference();
        openMessageItem(item, folder, pageType);
    }

    /**
     * Used for menus 101 and 105 while the recall setting is on; the tag FRAGMENT_DELETEMSG routes
     * confirmation to removeFeed plus stopping that feed's audio.
     */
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

    /**
     * animateButtons subtracts the offsets, so the fab and the recording bar move back by however
     * far they are from sendButtonStartX and recordingButtonStartX. The scale animators run from 1
     * to 1, then the floating ring is centred over the fab again.
     */
    private void animateSendButtonReset() {
        animateButtons(sendButton.getX() - sendButtonStartX, recordingButton.getX() - recordingButtonStartX);
        ObjectAnimator scaleX = ObjectAnimator.ofFloat(sendButton, "scaleX", 1f, 1f);
        ObjectAnimator scaleY = ObjectAnimator.ofFloat(sendButton, "scaleY", 1f, 1f);
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(scaleX, scaleY);
        animatorSet.setDuration(500);
        animatorSet.start();

        alignIconWithFab();
        attachmentButton.setVisibility(View.GONE);
    }

    private void onMoreClick(View view) {
        handleSttIconClick(view);
    }

    /**
     * Starts editing: any previous edit is dropped, editingFeed is set and a keyboard-mode hint
     * goes back to text mode. The note's title becomes both the input text and draftText, the
     * cursor goes to its end and the keyboard opens 200 ms later. With a null note, feed or input
     * the mode switches but no text is loaded.
     */
    private void onFeedSelected(ChatItem checkVO, Note checkItem) {
        clearDraft();
        editingFeed = checkVO.getFeed();
        Feed selectedFeed = editingFeed;

        if (viewMode == 0) resetPaging();

        if (sttHelper != null) {
            sttHelper.reset();
        }
        setTextOrVoiceMode(true);
        if (selectedFeed != null && messageInput != null && checkItem != null) {
            String text = CommentUtil.getTitle(checkItem);
            draftText = text;
            updateInputVisibility(true);
            setEditButtonsVisible(true);

            messageInput.setText(text);
            messageInput.setSelection(text.length());
            messageInput.postDelayed(this::focusInputAndShowKeyboard, 200);
        }
    }

    /**
     * TYPE is the dialog tag that picks the deletion in onDialogResult:
     * delete_todo_attachment_dlg, delete_pages_dlg, delete_esign_attachment_dlg or
     * delete_action_attachment_dlg, each turned back into a bare Feed from the ids in the extras.
     */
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

    /**
     * Unlike the other confirm dialogs it passes the whole feed as a wrapped BinderFeedVO, which
     * onDialogResult unwraps for presenter.deletePageComment; the negative button has no listener,
     * so cancelling only closes the dialog.
     */
    private void showDeletePositionCommentDialog(Feed feed) {
        CommonDialog.Builder builder = new CommonDialog.Builder(requireContext());
        String title = getResources().getString(R.string.delete_position_comment_title);
        String message = getResources().getString(R.string.delete_message_confirm);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(R.string.delete, this);
        builder.setNegativeButton(R.string.cancel);
        Bundle bundle = new Bundle();
        BinderFeedVO vo = new BinderFeedVO();
        vo.copyFrom(feed);
        bundle.putParcelable("BinderFeedVO", ParcelUtils.wrap(vo));
        builder.setExtras(bundle);
        super.showDialog(builder.build(), FRAGMENT_DELETEPOSITIONCOMMENT);
    }

    /**
     * The schedule check box is hidden in onViewCreated; checking it switches the adapter to chat
     * mode and unchecking it to no mode, each followed by a full redraw.
     */
    private void onCheckboxChanged(CheckBox cb, View root) {
        if (cb.isChecked()) {
            setChatMode();
        } else {
            setNoneMode();
        }
    }

    /**
     * position is the Integer tag of the tapped email resource; getFileAt returns null for a
     * negative or too large index, and the item opens only when the resource has a file.
     */
    private void openResourceViewer(Feed feed, Integer position) {
        FileResource res = getFileAt(feed, position);
        if (res == null) {
            Log.e(TAG, "No resource");
            return;
        }
        FileItem fileItem = res.getResourceFile();
        if (fileItem != null) {
            Navigator.navigateToPageViewFull(getHostActivity(), feed.getUserRef(), fileItem);
        }
    }

    /**
     * TYPE is delete_chat_reply_dlg, delete_page_reply_dlg or delete_todo_reply_dlg, which
     * onDialogResult maps to deleteChatReply, deletePageComment and deleteTodoComment.
     */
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

    /**
     * Swipe-to-refresh handler; message 2 on timerHandler calls presenter.setLoading(true).
     */
    private void scheduleRefresh() {
        timerHandler.sendEmptyMessage(2);
    }

    /**
     * Feeds without email attachments return early; otherwise the resource at the index, null when
     * out of range, goes to the presenter's handleItemAction.
     */
    private void shareResourceByEmail(Feed feed, int index) {
        if (feed == null) {
            Log.e(TAG, "onEmailResourceShareClick(), feed is null");
            return;
        }

        if (feed.getEmailAttachments() == null) {
            return;
        }
        final FileResource resource = getFileAt(feed, index);
        onItemAction(feed, resource);
    }

    /**
     * External accounts get no dialog. The dial_missed_call_dlg result either calls dialMissedCall
     * on the presenter or broadcasts a call-now intent for this collaborator, as onDialogResult
     * decides.
     */
    private void showMissedCallDialog(BoardCollaborator collaborator) {
        if (collaborator == null) return;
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
        builder.setPositiveButton(R.string.dial, this);
        builder.setNegativeButton(R.string.cancel, this);
        super.showDialog(builder.build(), "dial_missed_call_dlg");
    }

    /**
     * False while there is no presenter, which leaves out every menu entry and action gated on the
     * current binder.
     */
    private boolean isCurrentBinder() {
        if (presenter != null) {
            return ((ChatPresenter) presenter).isCurrent();
        }
        return false;
    }

    /**
     * Send button handler: a null text makes sendMessage read the input, and false sends a new
     * message rather than updating an edit.
     */
    private void onClearClick(View view) {
        sendMessage(null, false);
    }

    /**
     * Checked: the keyboard closes, the input keeps focus and the emoji panel shows, closing the
     * attachment panel if it is open. Unchecked: the keyboard comes back and the panel hides.
     */
    private void toggleEmojiPanel() {
        if (emojiPanel == null || emojiToggle == null) return;
        if (emojiToggle.isChecked()) {
            UiUtils.hideKeyboardFromView(messageInput.getContext(), messageInput);
            messageInput.requestFocus();
            emojiPanel.setVisibility(View.VISIBLE);
            if (actionPanel != null && actionButton != null && actionButton.isSelected()) {
                setAttachButtonSelected(false);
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
        // opens its editor.
        if (null != transaction && transaction.getTransactionType() == 75) {
            if (transaction.isCancelled()) //don't allow open cancelled envelope.
            {
                return;
            }
            Intent intent = NewEnvelopeActivity.createIntent(requireContext(), transaction.getObjectId(), transaction);
            startActivity(intent);
        } else {
            launchObjectAction(position, feed, false);
        }
    }

    /**
     * Does nothing unless an edit is in progress. It clears the edit state, returns to text mode,
     * resets input visibility, hides the edit buttons, empties the input and closes the keyboard;
     * showContextMenu, insertMentionText and onFeedSelected call it first so a new action starts
     * without a half-finished edit.
     */
    private void clearDraft() {
        if (editingFeed == null) {
            return;
        }

        editingFeed = null;
        draftText = null;
        setTextOrVoiceMode(false);
        updateInputVisibility(false);
        setEditButtonsVisible(false);
        if (messageInput != null) {
            messageInput.setText("");
        }
        // The window token of the activity's content view closes the keyboard whichever view has
        // focus; the host activity must be present here.
        final InputMethodManager imm = (InputMethodManager) getHostActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getHostActivity().findViewById(android.R.id.content).getWindowToken(), 0);
    }

    /**
     * Converts an adapter position to a list row by adding the header views: position 5 with one
     * header selects row 6, placed shift pixels below the list top.
     */
    private void scrollToPositionWithHeader(int position, int shift) {
        int startItemPosition = position + messageList.getHeaderViewsCount();
        messageList.setSelectionFromTop(startItemPosition, shift);
    }

    /**
     * Opens the destination picker for copying the feed's files: SelectBinderFragment when the
     * presenter says the chat is in a binder, otherwise SelectFolderFragment directly. The files
     * reach the presenter, and the copy action type is set, only when the list is non-empty.
     */
    private void copyFeedResources(Feed feed, List<FileItem> resources, List<BinderPage> biFiles) {
        if (feed == null) return;
        Bundle arg = new Bundle();
        arg.putString("sourceBoardId", getBinderId());
        arg.putInt("action_module", 2);
        if (resources != null && !resources.isEmpty()) {
            arg.putString("action_type", "action_copy_feed_resource");
            arg.putInt("action_id", 124);
            if (presenter != null) {
                ((ChatPresenter) presenter).setCopiedResources(resources);
            }
        }
        arg.putBoolean("only_show_folders", true);
        arg.putBoolean("show_create_binder", BooleanResourceCache.getInstance().isEnabled(R.bool.create_binder_enabled));
        arg.putBoolean("show_current_binder", this.isCurrentBinder());
        arg.putParcelable("UserBinderVO", super.getArguments().getParcelable("UserBinderVO"));
        if (this.presenter != null && ((ChatPresenter) this.presenter).isInBinder()) {
            UiUtils.startStackActivity(getHostActivity(), Navigator.getActivityClass(8), SelectBinderFragment.class.getName(), arg, "select_binder_fragment");
        } else {
            arg.putBoolean("arg_jump_to_select_folder_fragment", true);
            UiUtils.startStackActivity(getHostActivity(), Navigator.getActivityClass(8), SelectFolderFragment.class.getName(), arg, "SelectFolderFragment");
        }
    }

    /**
     * The dialog body comes from createRecurringMeetConfirmView, which lists the two series
     * choices; confirming calls setRecordingPosition with getPageMode().
     */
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
    /**
     * onTodoReminderButton and onTransactionReminderButton compare the picker's tag with the same
     * literal.
     */
    private static final String TAG_DATE_PICKER = "REMIND_DATE_PICKER";

    /**
     * In pixels; scrollToPosition and scrollToFirstItem leave this gap above the target row.
     */
    private static final int SCROLL_TO_FEED_TOP_MARGIN = 50;

    /**
     * Passed to permissionHelper when asking for audio; the result reaches the callback handed to
     * requestAudioPermission.
     */
    public static final int REQUEST_CODE_GRANT_AUDIO_PERMISSION = 20190;
    private ChatController chatController;
    private Button confirmButton;
    private AudioPlayer attachmentHelper;
    private Button joinButton;
    private View pinnedView;
    private View rootView;
    private View noticeView;
    private ChatStatusView chatStatusView;
    private PingUserAlertsManager alertsManager;
    private LinearLayout callContainer;
    /**
     * Another name for timerHandler, so setTextOrVoiceMode's message 3 and onInputStateChanged's
     * delayed focus share its queue.
     */
    private Handler handler = timerHandler;
    private TextView titleView;
    private TextView subtitleView;
    private View topBannerView;
    private boolean loading;
    private LinearLayout newMessageBanner;
    private LinearLayout attachmentContainer;
    private ChatFeedAdapter feedAdapter;
    private boolean paused;
    private boolean editing = false;
    private Map<BoardCollaborator, Long> contactsToLastMessageTimes = new HashMap<>();
    private long lastLoadTimestamp = 0L;
    ChatItem feedItem2Pick = null; // keep selected feed for item picking
    FileItem fileItem2Pick = null;
    BinderPage pageItem2Pick = null;
    private float lastTouchY = 0.0F;
    private boolean needScrollToBottom = true;
    private boolean newMessageBannerDismissed = false;
    private boolean jumpToUnreadPending = false;

    /**
     * Runs the menu id picked in showContextMenu; an id acts the same for every item type. Most
     * cases read chatItem's feed without checking it for null, while some check first.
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
            // Type 7 items show their failure detail; others show the description of their primary
            // item, both through MessageUtils.show.
            case 100: {
                if (chatItem.getType() == 7) {
                    // Copy failure message to clipboard
                    String msg = StatusMessages.getFailureDetail(feed);
                    MessageUtils.show(getActivity(), msg);
                    break;
                }
                String text = CommentUtil.getDescription(StatusMessages.getPrimaryItem(feed));
                MessageUtils.show(getActivity(), text);
                break;
            }
            case 101: {
                // With recall enabled the delete goes through the confirm dialog; otherwise a
                // message with a positive count asks first and any other is removed at once.
                if (BooleanResourceCache.getInstance().isEnabled(R.bool.enable_recall_message)) {
                    showDeleteChatMessageDialog(feed);
                    break;
                }
                if (StatusMessages.getCountValue(feed) > 0) {
                    showDeleteMessageDialog(feed);
                    break;
                }
                if (presenter != null)
                    presenter.removeFeed(feed, false);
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
                // Rich text wins over plain text when the note has it; the link preview travels
                // along only while the current group shows link previews.
                String data = !TextUtils.isEmpty(note.getRichText()) ? note.getRichText() : note.getText();
                Bundle bundle = new Bundle();
                bundle.putBoolean("show_create_binder",
                        BooleanResourceCache.getInstance().isEnabled(R.bool.enable_create_binder));
                bundle.putBoolean("show_current_binder", false);
                // the chat forwarded from: left out of the picker, and the one chat that posts the message
                bundle.putString("sourceBoardId", getBinderId());
                bundle.putString("data", data);
                if (MepCoreManager.getInstance().getSessionManager().getCurrentGroup().isLinkPreviewsShown()) {
                    bundle.putString("url_preview", note.getUrlPreview());
                }
                // ForwardBinderFragment gets action_id 114 and the note's custom info along with
                // the text and source board.
                bundle.putInt("action_id", 114);
                bundle.putString("old_custom_info", note.getCustomInfo());
                UiUtils.startStackActivity(getActivity(), Navigator.getActivityClass(8), ForwardBinderFragment.class.getName(), bundle,
                        "forward_binder_fragment");
                break;
            }
            // Both ids start NewActionActivity with kind 79 for the feed in the bound board; 104
            // comes from comment menus and 139 from file menus.
            case 104:
            case 139: {
                startActivity(NewActionActivity.createFeedIntent(requireContext(), binder2.getBoardId(), 79, feed));
                break;
            }
            // Without recall the feed is removed at once, and playback stops when this item is the
            // one playing.
            case 105: {
                if (BooleanResourceCache.getInstance().isEnabled(R.bool.enable_recall_message)) {
                    showDeleteChatMessageDialog(feed);
                } else {
                    if (feed != null) {
                        if (presenter != null)
                            presenter.removeFeed(feed, false);
                    }
                    if (attachmentHelper != null) {
                        if (attachmentHelper.isPlaying(chatItem)) {
                            dismissAttachmentPopup2();
                        }
                    }
                }
                break;
            }
            case 106: {
                if (feed == null) {
                    break;
                }
                Todo todo = feed.getTodo();
                if (todo == null) {
                    break;
                }
                MessageUtils.show(getActivity(), todo.getTitle());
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
                if (todo != null && !todo.isDeleted()) {
                    BinderActionUtil.showConfirmRemoveDialog(requireContext(), todo.getTitle(),
                            (d, w) -> confirmDeleteTodo(feed, d, w));
                } else {
                    Log.w(TAG, "chatMenuHandler: MENU_ID_TODO_DELETE, invalid to-do object!");
                }
                break;
            }
            // Flips the favorite flag through the presenter.
            case 110: {
                if (feed == null) {
                    break;
                }
                toggleFeedMark(feed);
                break;
            }
            // Starts an edit of a plain comment: onFeedSelected loads the board comment's title
            // into the input.
            case 111: {
                onFeedSelected(chatItem, feed.getBoardComment());
                break;
            }
            // 112 and 116 both call presenter.sendEmail with the feed's flow: true for 112,
            // offered while the entry is not bookmarked, and false for 116, offered when it is.
            case 112: {
                if (presenter != null)
                    presenter.sendEmail(feed.getFlow(), true);
                break;
            }
            // Meet items share either the session recording (feed type 804) or a meet URL built
            // from the default domain and the meet's session key; an empty URL shares nothing.
            // Other items hand their resource to the presenter or open their file.
            case 113: {
                if (chatItem.getType() == 9) {
                    UserBinder meet = feed.getMeet();
                    if (chatItem.getFeed().getType() == 804) {
                        presenter.shareMeetRecording(chatItem.getFeed(), meet, feed.getSessionRecordingSequence());
                    } else if (meet != null) {
                        String url = AccountHelper.buildMeetUrl(AccountHelper.getDefaultDomain(requireContext()),
                                meet.getMeetSessionKey(), AccountHelper.getDefaultMeetOption());
                        if (!TextUtils.isEmpty(url)) {
                            UiUtils.shareText(getContext(), null, url);
                        }
                    }
                    break;
                }
                if (feed.getResource() != null) {
                    onItemAction(feed, feed.getResource());
                } else {
                    FileItem file = feed.getFile();
                    openPage(file);
                }
                break;
            }
            // Marks the item for export and asks for storage permission; shareSelectedItem then
            // shares it because feedItem is checked first.
            case 114: {
                feedItem2Pick = chatItem;
                feedItem = chatItem;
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
            // Collects what to copy: the first page's file when the feed has pages, otherwise the
            // resource file, otherwise all of the feed's files.
            case 117: {
                List<FileItem> files = new ArrayList<>();
                List<BinderPage> pages = feed.getPages();
                if (CollectionUtils.isEmpty(pages)) {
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
            // External meets ask first. A single meet without an original session key is edited at
            // once with value 10; recurring meets, and occurrences that carry an original key, ask
            // which part of the series to edit.
            case 118: {
                UserBinder userBinder = feed.getMeet();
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
            // With recall enabled the chat reply is deleted after the dialog; otherwise at once.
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
                onFeedSelected(chatItem, feed.getPagePositionComment());
                break;
            }
            case 124: {
                if (BooleanResourceCache.getInstance().isEnabled(R.bool.enable_recall_message)) {
                    showRecallMessageDialog(feed, "delete_page_reply_dlg");
                } else {
                    if (feed != null)
                        if (presenter != null)
                            presenter.deletePageComment(feed);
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
                            presenter.deleteTodoComment(feed);
                }
                break;
            }
            // Asks first; the dialog tag selects deleteTodoFiles in onDialogResult.
            case 127: {
                showRemoveItemDialog(feed, "delete_todo_attachment_dlg");
                break;
            }
            case 128: {
                addMentionedUsers(feed, feed.getTodoReference());
                break;
            }
            // 130, 155 and 159 open the first referenced item of the matching folder.
            case 130: {
                openFirstItem(feed.getTodoReference());
                break;
            }
            // 132, 156 and 160 hand the matching folder to handleFeedItems, which shares its first
            // file or page.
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
                if (signDoc == null || signDoc.isDeleted()) {
                    Log.d(TAG, "chatMenuHandler: MENU_ID_SIGNATURE_FILE_DELETE, invalid e-sign object!");
                    return;
                }
                // A document that may not be deleted shows a not-allowed alert with the feed's
                // title; a deletable one is confirmed by name. The early exits return instead of
                // breaking, which ends the method the same way.
                if (!signDoc.canDelete()) {
                    String docTitle = StatusMessages.getTitle(feed);
                    BinderActionUtil.showNotAllowedAlert(requireContext(), docTitle);
                    return;
                }
                String title = signDoc.getName();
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
            // The same file choice as 117 but a single file: the first page's file, otherwise the
            // resource file, otherwise the first of the feed's files.
            case 140: {
                List<BinderPage> list = feed.getPages();
                FileItem file;
                if (CollectionUtils.isEmpty(list)) {
                    FileResource fileResource = feed.getResource();
                    file = fileResource != null ? fileResource.getResourceFile() : feed.getFiles().get(0);
                } else {
                    file = list.get(0).getFileResource();
                }
                showMoveFolderPicker(file);
                break;
            }
            // Hides the new-message banner for good and asks the presenter to scroll to this feed.
            case 141: {
                if (feed == null) {
                    break;
                }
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
            // Picks the object whose edit history to show by item type; isUnedited is true when
            // that object has no editor name. Types outside these groups pass empty strings.
            case 143: {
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
                // A transaction that may not be deleted gets the not-allowed alert; a deletable
                // one is confirmed by its title and removed through confirmTransactionDelete.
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
                // 147 and 149 start NewActionActivity with kind 10, 148 and 150 with kind 20; 147
                // and 148 come from comment menus, 149 and 150 from file menus.
                startActivity(id != 147 && id != 149 ?
                        NewActionActivity.createFeedIntent(requireContext(), binder2.getBoardId(), 20, feed) :
                        NewActionActivity.createFeedIntent(requireContext(), binder2.getBoardId(), 10, feed));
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
                if (todo == null || todo.isCompleted()) {
                    break;
                }
                ReminderDateTimePicker.showReminderPicker(getContext(), this,
                        todo.getDueTime(), TAG_DATE_PICKER, (text, view) -> onTodoReminderButton(todo, text, view),
                        time -> onTodoReminderPicked(todo, time));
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
            // Only an unfinished transaction opens its editor, through onEnvelopeClick with id
            // 162.
            case 162: {
                final Transaction transaction = feed.getTransaction();
                if (transaction != null && !transaction.isFinished()) {
                    onEnvelopeClick(162, feed);
                }
                break;
            }
            // Only an incomplete signature document opens its editor, through onEnvelopeClick with
            // id 163.
            case 163: {
                SignDocument signDoc = feed.getFeedOriginalSignatureFile();
                if (signDoc != null && !signDoc.isCompleted()) {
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
            // Transactions with status 30 get no reminder picker; the extra button clears and a
            // picked time sets the reminder through the presenter.
            case 165: {
                if (feed == null) {
                    break;
                }
                final Transaction transaction = feed.getTransaction();
                if (transaction == null || transaction.getStatus() == 30) {
                    break;
                }
                ReminderDateTimePicker.showReminderPicker(getContext(), this,
                        transaction.getDueDate(), TAG_DATE_PICKER,
                        (text, view) -> onTransactionReminderButton(transaction, text, view),
                        time -> onTransactionReminderPicked(transaction, time));
                break;
            }
            case 166: {
                final Transaction transaction = feed.getTransaction();
                if (transaction != null && transaction.isCompleted()) {
                    showConfirmRemoveDialog(166, feed);
                }
                break;
            }
            case 167: {
                if (feed == null) {
                    break;
                }
                Todo todo = feed.getTodo();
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

    /**
     * Selects the first list row, a header when one is added, with the fixed top margin.
     */
    private void scrollToFirstItem() {
        messageList.setSelectionFromTop(0, SCROLL_TO_FEED_TOP_MARGIN);
    }

    /**
     * Puts every referenced FileItem, and the file resource of every referenced page, into one
     * list and opens the copy picker for them; the pages list handed on stays empty.
     */
    private void addMentionedUsers(Feed feed, Folder folder) {
        List<FileItem> files = new ArrayList<>();
        ArrayList<BinderPage> pages = new ArrayList<>();
        for (Entity ref : folder.getReferenceFiles()) {
            if (ref instanceof FileItem) {
                files.add((FileItem) ref);
            } else {
                if (ref instanceof BinderPage) {
                    files.add(((BinderPage) ref).getFileResource());
                }
            }
        }
        copyFeedResources(feed, files, pages);
    }

    /**
     * code 3000 selects the first title and message, any other code the second. Confirming calls
     * sendSelectedItem: checked true confirms the popup action, false submits it again with text.
     */
    private void showSendConfirmDialog(int code, boolean checked, String text) {
        AlertDialogBuilder builder = new AlertDialogBuilder(requireContext());
        if (code == 3000) {
            builder.setTitle(R.string.send_confirm_title).setMessage(R.string.send_confirm_message);
        } else {
            builder.setTitle(R.string.send_confirm_alt_title).setMessage(R.string.send_confirm_alt_message);
        }
        builder.setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.confirm, (dialog, which) -> sendSelectedItem(checked, text, dialog, which))
                .show();
    }

    private void check2FABeforeShowContextMenu(ChatItem chatItem, View view) {
        Log.i(TAG, "check2FABeforeShowContextMenu() called with: feed = {}, view = {}", chatItem, view);
        if (chatItem == null) {
            Log.w(TAG, "check2FABeforeShowContextMenu: invalid feed!");
            return;
        }
        String binderId = chatItem.getFeed().getBoardId();
        ChatController controller = (ChatController) ValueCache.getInstance().get(binderId, "ChatController");
        // For feeds of type 200, 201 or 606, when the chat controller cached for the feed's board
        // has a typing-status hook, that hook decides and the menu appears only on a true result;
        // errors only log. Anything else shows the menu at once.
        if (controller != null && controller.getTypingStatus() != null && isFailedMessage(chatItem)) {
            controller.getTypingStatus().onEvent(view, new BooleanCallback<Boolean>() {
                @Override
                public void onSuccess(Boolean result) {
                    Log.i(TAG, "check2FABeforeShowContextMenu: onSuccess() called with: result = {}", result);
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

    private void jumpToFirstUnread(View view) {
        // The offset keeps the unread line below every banner now shown: 16 dp plus each visible
        // banner's height, e.g. 32 px at density 2 plus a 120 px top banner gives 152 px.
        int offset = UiUtils.dpToPx(getActivity(), 16.0F);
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
        ChatFeedAdapter adapter = this.chatAdapter;
        if (adapter != null) {
            int position = adapter.findNewMessageLinePosition();
            if (position != -1) {
                int top = offset;
                messageList.post(() -> scrollToPositionWithHeader(position, top));
            } else {
                // When the line is not among the loaded rows, jumpToUnreadPending makes
                // onListItemsSettled call this method again after the next list update.
                jumpToUnreadPending = true;
                // With fewer unread feeds than rows (e.g. 5 unread and 30 rows) the list goes to
                // its top; otherwise older feeds are requested first.
                if (unreadCount - getItemCount() < 0) {
                    messageList.post(() -> scrollToFirstItem());
                } else {
                    if (presenter != null) {
                        presenter.loadMoreFeeds(true, null, false);
                    }
                }
            }
        }
        newMessageBanner.setVisibility(View.GONE);
        newMessageBannerDismissed = true;
    }

    /**
     * The picker opens straight at the folder list with action_id 126 and the file wrapped as the
     * entity to move; a null file does nothing.
     */
    private void showMoveFolderPicker(FileItem file) {
        if (file == null) {
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putString("sourceBoardId", getBinderId());
        bundle.putBoolean("only_show_folders", true);
        bundle.putInt("action_module", 2);
        bundle.putString("action_type", "action_move_files");
        bundle.putParcelable("UserBinderVO", super.getArguments().getParcelable("UserBinderVO"));
        EntityVO vo = new BinderFileVO();
        vo.setItemId(file.getId());
        vo.setObjectId(file.getObjectId());
        bundle.putParcelable("entity", ParcelUtils.wrap(vo));
        bundle.putInt("action_id", 126);
        bundle.putBoolean("arg_jump_to_select_folder_fragment", true);
        UiUtils.startStackActivity(getActivity(), Navigator.getActivityClass(8), SelectFolderFragment.class.getName(), bundle,
                "SelectFolderFragment");
    }

    /**
     * Confirming goes through onDialogResult's edit_external_meet_confirm_dlg branch to
     * setRecordingPosition with value 10.
     */
    private void showEditExternalMeetDialog(Feed feed) {
        CommonDialog.Builder builder = new CommonDialog.Builder(requireContext());
        builder.setTitle(AppContext.getResourceString(R.string.edit_external_meet_title));
        builder.setMessage(AppContext.getResourceString(R.string.edit_external_meet_message));
        builder.setListener(this);
        builder.setPositiveButton(AppContext.getResourceString(R.string.proceed), this);
        builder.setNegativeButton(AppContext.getResourceString(R.string.dialog_cancel), this);
        Bundle args = new Bundle();
        args.putString("objectId", feed.getObjectId());
        args.putString("itemId", feed.getId());
        builder.setExtras(args);
        super.showDialog(builder.build(), "edit_external_meet_confirm_dlg");
    }

    private boolean requestAudioPermission(Runnable callback) {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return false;
        }
        app.permission.PermissionRequester.Callback permissionCallback = (r) -> {
            runSafely(callback, r);
        };
        // The request completes later and runs callback through runSafely; the return value is
        // whether RECORD_AUDIO is granted at the moment of the call. A first call can return false
        // and still run the callback once the user allows it, while callers that rely on the
        // return value do nothing on false.
        permissionHelper.request(activity, REQUEST_CODE_GRANT_AUDIO_PERMISSION, permissionCallback);
        return androidx.core.content.ContextCompat.checkSelfPermission(activity, "android.permission.RECORD_AUDIO")
                == android.content.pm.PackageManager.PERMISSION_GRANTED;
    }
    /** Asks the user for the permissions that recording and file picking need. */
    private final runtime.BinderSource<ChatFragment> permissionHelper = runtime.BinderSource.create(this, true);
    private ChatDelegate delegate;
    /**
     * The cached chat controller's helper, null when no controller is stored for the binder id;
     * the style, emoji, recording, sharing and input checks read it and fall back to defaults
     * without it.
     */
    private ChatHelper binder;
    private View dividerView;
    private ImageView avatarView;
    private RelativeLayout actionBarLayout;
    private ChatViewModel attachmentPanel;
    private MaterialButton fabButton;
    /**
     * The bound binder: built from the arguments in onCreate and replaced by bindBinder.
     */
    private UserBinder binder2;
    private BinderViewModel binderViewModel;
    private LinearLayout actionBar;
    private MaterialButton attachButton;
    /**
     * The item of the take in progress: set in showInviteItem, used by uploadRecording, and
     * cleared by discardRecording, onViewCreated or when its feed arrives in appendInvites.
     */
    private ChatItem pendingRecording;
    private TextView headerText;
    private ImageView avatarImageView;
    /**
     * True while in voice mode; toggleExpanded flips it, and the fab gestures enter voice mode
     * only when it is false.
     */
    private boolean editModeOn = false;

    private void onCancelClick(View v) {
        // isDiscarding makes the next setListItems end any edit; the presenter drops its editing
        // target and cancels, and the pending notice is hidden with its count reset.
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

    /**
     * Opens AttachmentSettingsFragment with this fragment's own arguments, so it gets the same
     * UserBinderVO.
     */
    private void openSettingsPage() {
        Class clazz = Navigator.getActivityClass(8);
        UiUtils.startStackWithFragmentClass(getContext(), clazz, AttachmentSettingsFragment.class, super.getArguments());
    }

    /**
     * The attach button shows once the input wraps to four lines or more.
     */
    private void updateExpandButton() {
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

    /**
     * References are gathered in their stored order, files as they are and pages by their file
     * resource, and only the first of them is opened.
     */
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
        openPage(list.get(0));
    }

    /**
     * Conversations get the chat wording and other binders the workspace wording; the dialog has
     * only an OK button.
     */
    private void showConfirmDialog() {
        String title = AppContext.getResourceString(!binder2.isConversation() ? R.string.dialog_title_workspace : R.string.dialog_title_chat);
        String message = AppContext.getResourceString(!binder2.isConversation() ? R.string.dialog_message_workspace : R.string.dialog_message_chat);
        new AlertDialogBuilder(requireContext())
                .setTitle(title).setMessage(message).setNegativeButton(R.string.ok, null)
                .show();
    }

    private View editDoneButton;
    private View editCancelButton;

    /** The done and cancel buttons of a message edit show only while a message is edited. */
    private void setEditButtonsVisible(boolean editing) {
        if (editDoneButton != null) {
            editDoneButton.setVisibility(editing ? View.VISIBLE : View.GONE);
            editCancelButton.setVisibility(editing ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * true keeps the input and its container visible whatever the permissions, as used while a
     * message is edited. false lets the notification manager's rights decide for the input,
     * divider, container and fab; without a presenter nothing changes.
     */
    private void updateInputVisibility(boolean isWorkspace) {
        if (isWorkspace) {
            if (messageInput != null) {
                messageInput.setVisibility(View.VISIBLE);
            }
            if (bottomContainer != null) {
                bottomContainer.setVisibility(View.VISIBLE);
            }
        } else if (presenter != null) {
            // A null notification manager counts as allowed. Voice also requires
            // MeetRoleChecker.isChatAllowed().
            boolean isChatMsgAllowed = MepCoreManager.getInstance().getNotificationManager() == null || MepCoreManager.getInstance().getNotificationManager().canMarkup();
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
                    || (MepCoreManager.getInstance().getNotificationManager().canComment() && MeetRoleChecker.isChatAllowed());
            if (fabButton != null) {
                fabButton.setVisibility(isVoiceMsgAllowed ? View.VISIBLE : View.GONE);
            }
        }
    }

    private void focusInput() {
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

    /**
     * 101 comes from returning to text mode, 102 from entering voice mode, 103 from a long-press
     * take and 104 from a double-tap take; 101 and 102 also clear the background. Any other value
     * leaves the icon as it is.
     */
    private void updateSendButtonIcon(int senBtnType) {
        if (fabButton == null) {
            return;
        }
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
        // Example: a width of 1600 px above the 600 dp limit gives 1600 * 10 / 100 = 160 px of
        // padding on each side; any width at or below the limit gives 0.
        int width = right - left;
        int padding = 0;
        if (width > UiUtils.dpToPx(getSafeContext(), 600.0F)) {
            padding = width * 10 / 100;
        }
        // setPadding requests another layout, so the padding is applied only when it changes; the
        // redraw is posted so it runs after the current layout pass.
        if (lastPadding != padding) {
            messageList.setPadding(padding, messageList.getPaddingTop(), padding, messageList.getPaddingBottom());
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

    /**
     * The recording bar's icon fades between full and zero alpha every 500 ms, reversing each
     * time, until stopRecording or discardRecording cancels the animation.
     */
    private void startBlinkAnimation() {
        fadeAnimation = new AlphaAnimation(1, 0);
        fadeAnimation.setDuration(500);
        fadeAnimation.setRepeatCount(Animation.INFINITE);
        fadeAnimation.setRepeatMode(Animation.REVERSE);
        avatarView.startAnimation(fadeAnimation);
    }

    /**
     * stop(true) discards the take, while stopRecording() calls stop(false) and uploads.
     */
    private void discardRecording() {
        Log.d("ChatFragment", "discardRecording");
        // stop(true) throws the take away; nothing is uploaded on this path.
        VoiceRecorder.getInstance().stop(true);
        // Audio mode is turned off only when no playback is active, so it stays as it is while a
        // voice message plays.
        if (attachmentHelper != null && !attachmentHelper.isPlayerActive()) {
            DialogUtils.setAudioMode(false, getSafeContext());
        }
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

    /**
     * Stores a per-board flag; showEmailGroup reads it to decide whether the action banner stays
     * hidden.
     */
    private void hideActionsBar(View v) {
        PreferenceStore.put(getContext(), "key_actions_binder_bar_is_hide" + binder2.getBoardId(), Boolean.TRUE);
    }

    /**
     * Follows the feed's flow to its base object: an undeleted page or a file opens in the
     * requested page mode, an undeleted signature document opens for signing, and any other object
     * is ignored.
     */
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
            Navigator.navigateToSignAtFile(getContext(), board, file, false);
        } else if (object instanceof FileItem) {
            FileItem file = (FileItem) object;
            openPageForMode(feed, type, file);
        }
    }

    /**
     * true hides the anchor view and shows the recording bar; false does the reverse.
     */
    private void setRecordingUi(boolean val) {
        if (anchorView != null) {
            anchorView.setVisibility(val ? View.GONE : View.VISIBLE);
        }
        if (actionBarLayout != null) {
            actionBarLayout.setVisibility(val ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Deny button of the archive banner; it only hides the banner.
     */
    private void onDenyClick(DialogInterface dialog, int whichButton) {
        setProgressVisible(false);
    }

    private void showConfirmRemoveDialog(int type, Feed feed) {
        new AlertDialogBuilder(requireActivity())
                .setTitle(R.string.confirm_dialog_title)
                .setMessage(R.string.confirm_dialog_message)
                .setPositiveButton(R.string.confirm, (dialog, id) -> onFeedActionConfirm(type, feed, dialog, id))
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    // Returns the link preview JSON for the first URL in the text, or an empty string.
    private String buildMediaJson(String source, Note sourceNote) {
        // Returns "" when link previews are off or the text holds no URL, so callers must treat
        // an empty string as "no preview".
        String mediaJson = "";
        boolean enabled = MepCoreManager.getInstance().getSessionManager().getCurrentGroup().isLinkPreviewsShown();
        if (enabled) {
            String url = MediaUtils.extractUrl(source);
            if (!TextUtils.isEmpty(url)) {
                // A note being edited reuses its stored preview when that preview's key matches
                // the URL's key; unparsable JSON is logged and the code falls through to the cases
                // below.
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
                // Next comes the last typed-text parse if it was for the same URL; failing that, a
                // minimal JSON object with the url and the current time in milliseconds.
                if (lastUploadedInfo != null && TextUtils.equals(MediaUtils.toKey(url), lastUploadedInfo.getKey())) {
                    mediaJson = new Gson().toJson(lastUploadedInfo);
                } else {
                    mediaJson = "{ \"url\": \"" + url + "\", \"timestamp\": " + System.currentTimeMillis() + "}";
                }
            }
        }
        return mediaJson;
    }

    /**
     * Confirm button of the archive banner; it calls markAsUnarchived(true) on the presenter.
     */
    private void onConfirmClick(DialogInterface dialog, int whichButton) {
        if (presenter != null) {
            ((ChatPresenter) presenter).markAsUnarchived(true);
        }
    }

    /**
     * Tries in order: the page of a page comment, the page of a position comment, the feed's file
     * when it has no first page, and otherwise its pages, stopping at the first that is non-null
     * and not deleted.
     */
    private void openTargetItem(Feed feed, final PageType type) {
        if (feed == null) {
            return;
        }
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
            for (int i = 0; i < list.size(); i++) {
                page = list.get(i);
                if (page != null && !page.isDeleted()) {
                    break;
                }
            }
        }
        openPageForMode(feed, type, page);
    }

    /**
     * Read from the UserBinderVO argument on every call; null without arguments or without that
     * entry, which makes restoreDraft and saveDraft skip.
     */
    private String getBinderId() {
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
        openSetting.execute(binder2);
    }

    // The banner counts the invite requests waiting for the user's decision; it opens their list.
    private void openPendingInvites(View v) {
        Bundle args = new Bundle();
        UserBinderVO vo = new UserBinderVO();
        vo.copyFrom(binder2);
        args.putParcelable("UserBinderVO", ParcelUtils.wrap(vo));
        UiUtils.startStackActivity(getHostActivity(), MXStackActivity.class, PendingInvitesFragment.class.getName(), args, "PendingInvitesFragment");
    }

    private void onItemAction(Feed feed, FileResource fileItem) {
        if (presenter != null) {
            ((ChatPresenter) presenter).handleItemAction(feed, fileItem);
        }
    }

    /**
     * Sub-flow steps get this dialog naming the step type instead of a detail screen; a feed
     * without a workflow step does nothing.
     */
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

    /**
     * Adapter rows plus header views, without the footer. With 40 feeds and one header it is 41,
     * which is also the footer's row index, so the scroll listener's lastPosition ==
     * getItemCount() means the footer is visible.
     */
    private int getItemCount() {
        if (chatAdapter != null && messageList != null) {
            return chatAdapter.getCount() + messageList.getHeaderViewsCount();
        }
        return 0;
    }

    // Press and hold records a voice message; releasing above the button discards it.
    private boolean onRecordTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (!recording) {
                    // ACTION_DOWN starts only when audio permission is already granted; the
                    // request's callback is null, so a later grant does not start a take.
                    if (requestAudioPermission(null)) {
                        feedRefresher.show();
                        recordButton.setText(R.string.release_to_send);
                        recordButton.setBackgroundResource(R.drawable.bg_record_pressed);
                        recordButton.setTextColor(getResources().getColor(R.color.record_pressed_text));
                        hasPendingTransaction = true;
                        preStartRecording();
                    }
                }
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                feedRefresher.dismiss();
                recordButton.setText(R.string.hold_to_talk);
                recordButton.setBackgroundResource(R.drawable.bg_record_normal);
                recordButton.setTextColor(getResources().getColor(R.color.record_normal_text));
                if (recording) {
                    hasPendingTransaction = false;
                    // A release above the button's top edge (negative y) discards the take;
                    // anywhere else stops and uploads it.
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

    /**
     * false returns to text mode; true enters voice mode unless a meet call is active, which shows
     * a message and stops. In the default style the attachment panel follows attachButton's
     * selected state, while other styles swap the send button and divider instead.
     */
    private void setTextOrVoiceMode(final boolean isClicked) {
        Log.d("ChatFragment", "onTextOrVoiceButtonClicked isClicked = " + isClicked);
        if (fabButton == null) {
            return;
        }
        if (!isClicked) {
            editModeOn = false;
            if (isDefaultStyle()) {
                // the Add panel shows again only when Attach keeps it open
                attachmentContainer.setVisibility(attachButton != null && attachButton.isSelected() ? View.VISIBLE : View.GONE);
                handler.removeMessages(3);
                updateSendButtonIcon(101);
            } else {
                dividerView.setVisibility(View.VISIBLE);
                sendButton.setVisibility(View.INVISIBLE);
                fabButton.setIconResource(R.drawable.ic_mic);
            }
        } else {
            if (LiveMeetManager.isMeetInProgress()) {
                if (LiveMeetManager.getInstance().isCallActive()) {
                    MXAlertDialog.showMessage(AppContext.getAppContext(), AppContext.getResourceString(R.string.voice_unavailable_in_meeting), null);
                    hasPendingMenu = false;
                    return;
                }
            }
            editModeOn = true;
            if (isDefaultStyle()) {
                attachmentContainer.setVisibility(attachButton != null && attachButton.isSelected() ? View.INVISIBLE : View.GONE);
                updateSendButtonIcon(102);
                // The 3 s fallback is armed only when a menu is pending; message 3 then returns to
                // text mode unless a gesture removed it.
                if (hasPendingMenu) {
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
            // Entering voice mode closes an open emoji panel through the toggle's own click
            // handler.
            if (emojiPanel != null && emojiToggle != null && emojiToggle.isChecked()) {
                emojiToggle.performClick();
            }
        }
    }

    /**
     * Moves the fab and the recording bar together by the drag distance and keeps the floating
     * ring centred on the fab.
     */
    private void slideButtons(float distance) {
        animateButtons(distance, distance);
        alignIconWithFab();
        avatarImageView.setVisibility(View.VISIBLE);
    }

    /**
     * Without arguments or a UserBinderVO an empty UserBinder is returned.
     */
    private UserBinder getUserBinder() {
        if (getArguments() == null) {
            return new UserBinder();
        }
        UserBinderVO userBinderVO = (UserBinderVO) ParcelUtils.unwrap(super.getArguments().getParcelable("UserBinderVO"));
        return userBinderVO == null ? new UserBinder() : userBinderVO.toUserBinder();
    }

    /**
     * Observed from the speech view model: COMPLETED replaces the input's content with the
     * recognized text and focuses it 100 ms later; other states only log.
     */
    private void onInputStateChanged(Resource resource) {
        if (resource != null) {
            switch (resource.getStatus()) {
                case COMPLETED:
                    if (messageInput != null) {
                        DialogUtils.clearContent(messageInput);
                        messageInput.setText((CharSequence) resource.getData());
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

    /**
     * The fab's target x is clamped to [0, screen width − fab width], e.g. 0 to 936 on a 1080 px
     * screen with a 144 px fab; the bar is not clamped. Duration 0 makes the move immediate, as
     * each touch move calls this again.
     */
    private void animateButtons(float animation, float animation2) {
        float toXBtn = fabButton.getX() - animation;
        if (toXBtn < 0) {
            toXBtn = 0;
        } else if (toXBtn > UiUtils.getScreenSize(getSafeContext()).width - fabButton.getWidth()) {
            toXBtn = UiUtils.getScreenSize(getSafeContext()).width - fabButton.getWidth();
        }
        float toXBar = actionBarLayout.getX() - animation2;
        ObjectAnimator scaleDownX = ObjectAnimator.ofFloat(actionBarLayout, "x", actionBarLayout.getX(), toXBar);
        ObjectAnimator scaleDownX2 = ObjectAnimator.ofFloat(fabButton, "x", fabButton.getX(), toXBtn);

        AnimatorSet scaleDown = new AnimatorSet();
        scaleDown.playTogether(scaleDownX2, scaleDownX);
        scaleDown.setDuration(0);
        scaleDown.start();
    }

    /**
     * Falls back to STYLE_DEFAULT when no ChatHelper came from the chat controller.
     */
    private ChatHelper.Style getStyle() {
        ChatHelper.Style style = ChatHelper.Style.STYLE_DEFAULT;
        if (binder != null) {
            style = binder.getStyle();
        }
        return style;
    }

    /**
     * STT_IDLE restores the input, STT_LISTENING hides the divider and clears focus, and
     * STT_RECOGNIZING only logs.
     */
    private void onSpeechStateChanged(SttState state) {
        switch (state) {
            case STT_IDLE:
                onSttIdle();
                break;
            case STT_LISTENING:
                startSttListening();
                break;
            case STT_RECOGNIZING:
                startSttRecognizing();
                break;
            default:
                Log.d("ChatFragment", "onViewCreated: {} ignored!", state);
                break;
        }
    }

    /**
     * The object must be a TaskEntity; the delegate opens it with the flag true, and without a
     * delegate nothing happens.
     */
    private void onAttachmentSelected(Object task) {
        if (delegate != null) {
            delegate.handleItemOpen((TaskEntity) task, true);
        }
    }

    /** With the storage permission granted, the files shared into the app go to the binder. */
    private void onAttachmentSelected(UserBinder binder, int requestCode) {
        if (presenter != null) {
            presenter.uploadOpenInFiles(binder);
        }
    }

    /** After the archive error is shown, the change is tried again. */
    private void onConfirmToggle(boolean unArchive, DialogInterface dialog, int which) {
        if (presenter != null) {
            presenter.markAsUnarchived(unArchive);
        }
    }

    /**
     * Moves only the recording bar, immediately; used while dragging the text button during a
     * locked take.
     */
    private void slideActionBar(float animation) {
        float toX = actionBarLayout.getX() - animation;
        ObjectAnimator scaleDownX = ObjectAnimator.ofFloat(actionBarLayout, "x", actionBarLayout.getX(), toX);
        AnimatorSet scaleDown = new AnimatorSet();
        scaleDown.playTogether(scaleDownX);
        scaleDown.setDuration(0);
        scaleDown.start();
    }

    /**
     * Only feeds of type 200 give a result: the first of their pages that is a document page,
     * otherwise null.
     */
    private BinderPage findReadyMessage(Feed feed) {
        if (feed == null) {
            return null;
        }
        int type = feed.getType();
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

    /**
     * Recycler listener of the list: clears the Glide request on the row's avatar so a reused row
     * does not receive the old image.
     */
    private static void clearImageTag(View view) {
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
        // stop(false) keeps the take for uploadRecording; the list then scrolls to its last row in
        // a posted step.
        VoiceRecorder.getInstance().stop(false);
        if (attachmentHelper != null && !attachmentHelper.isPlayerActive()) {
            DialogUtils.setAudioMode(false, getSafeContext());
        }
        recording = false;
        uploadRecording();
        setRecordingUi(false);
        if (fadeAnimation != null) {
            fadeAnimation.cancel();
        }
        messageList.post(() -> {
            scrollToLast();
        });
    }

    /**
     * Returns null for a null feed, a negative position or one at or past the end; e.g. position 2
     * of a two-item list gives null.
     */
    private FileResource getFileAt(Feed feed, int position) {
        if (feed == null || position < 0) {
            return null;
        }
        List<FileResource> list = feed.getEmailAttachments();
        if (position >= list.size()) {
            return null;
        }
        return list.get(position);
    }

    /**
     * Unit-typed to fit the Kotlin callback of ChatInputViewModel; the value returned is null.
     */
    private Unit setInputText(CharSequence text) {
        messageInput.setText(text);
        return null;
    }

    private void openAttachment(Feed feed) {
        if (feed == null) {
            return;
        }
        // Only feeds with local content not yet on the server are opened. For type 200 the local
        // vector path gives a content URI when the file exists, otherwise the vector URL is
        // parsed; page type 40 goes to the player and 30 and 70 to the media opener.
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
            if (TextUtils.isEmpty(path)) {
                path = target.getVectorUrl();
                uri = Uri.parse(path);
            } else {
                File file = new File(path);
                if (file.exists()) {
                    uri = FileUriHelper.getUriForFile(AppContext.getAppContext(), file);
                }
            }

            if (!TextUtils.isEmpty(path)) {
                dismissAttachmentPopup2();
                int pageType = target.getPageType();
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

    /**
     * Moves the fragment to another binder: the old presenter is detached and released, the
     * arguments get the new binder so getBinderId and getUserBinder read it, and a new presenter,
     * controller helper and view models are set up before the view is attached.
     */
    private void bindBinder(UserBinder binder) {
        if (presenter != null) {
            ((ChatPresenter) presenter).detachView();
            presenter.release();
            presenter = null;
        }
        if (getArguments() != null) {
            getArguments().putParcelable("UserBinderVO", ParcelUtils.wrap(UserBinderVO.fromUserBinder(binder)));
        }
        this.binder2 = binder;
        presenter = new ChatPresenterImpl();
        ((ChatPresenter) presenter).initialize(binder);
        presenter.setAutoLoad(true);
        chatController = (ChatController) ValueCache.getInstance().get(binder.getBoardId(), "ChatController");
        if (chatController != null) {
            this.binder = chatController.getChatHelper();
        }
        ChatViewModelFactory importer = new ChatViewModelFactory(ChatViewModel.forBinder(binder.getRecordingSettings()));
        attachmentPanel = new ViewModelProvider(requireActivity(), importer).get(ChatViewModel.class);
        attachmentPanel.load();
        if (binderViewModel == null) {
            binderViewModel = new ViewModelProvider(this, ViewModelFactory.create(AppContext.getApplication())).get(BinderViewModel.class);
        }

        binderViewModel.joinBinder(binder.getBoardId());

        ((ChatPresenter) presenter).attachView(this);
        // Routed ACD binders whose channel is found and has no bot get status 10; local ACD
        // binders are skipped.
        if (binder.isAcd()) {
            if (!binder.isLocal()) {
                BinderEntity be = MepChannelUtil.findById(binder.getRoutingChannel());
                if (be != null && !be.hasBot()) {
                    setStatus(10L);
                }
            }
        }
    }

    /**
     * Clicked by clickSendButton when the mention editor sends; onTextChanged enables it only for
     * non-blank text.
     */
    private Button sendButton2;
    private SingleChoiceAdapter attachmentCache;

    /**
     * Maps the selected mode label to 10, 20 or 30. It falls back to 10 when choiceAdapter is
     * null or the label matches none of the three strings.
     */
    private int getPageMode() {
        int type = 10;
        if (choiceAdapter != null) {
            String value = choiceAdapter.getSelectedItem();
            if (TextUtils.equals(value, this.getString(R.string.page_mode_default))) {
                type = 10;
            } else if (TextUtils.equals(value, this.getString(R.string.page_mode_medium))) {
                type = 20;
            } else if (TextUtils.equals(value, this.getString(R.string.page_mode_high))) {
                type = 30;
            }
        }
        return type;
    }

    /**
     * Copies the cursor position of the text from the mention editor into the input's own text.
     */
    private Unit restoreSelection(CharSequence strValue) {
        int selectPosition = Selection.getSelectionStart(strValue);
        Selection.setSelection(messageInput.getText(), selectPosition);
        return null;
    }

    /**
     * Feed types 606, 1206 and 1231 each open their attachments screen at the first referenced
     * item, after checking that the matching reference is not deleted; other feed types do
     * nothing. The Board passed on carries only the bound binder's id.
     */
    private void openMessageItem(Feed feed, Folder triggerItem, PageType from) {
        if (null == feed) {
            return;
        }

        if (null == triggerItem || triggerItem.isDeleted()) {
            return;
        }
        List<Entity> referenceFiles = triggerItem.getReferenceFiles();
        if (null == referenceFiles || referenceFiles.isEmpty()) {
            return;
        }

        Board binder = new Board();
        binder.setId(binder2.getBoardId());
        if (feed.getType() == 606) {
            if (feed.getTodoReference().isDeleted()) {
                return;
            }

            List<Entity> annotationReferenceFiles = feed.getReferencedItems();
            if (null == annotationReferenceFiles || annotationReferenceFiles.isEmpty()) {
                return;
            }
            Entity triggerPage = annotationReferenceFiles.get(0);
            if (triggerPage != null) {
                Navigator.navigateToAttachments(getContext(), binder, feed.getTodo(), triggerPage);
            }
        } else if (feed.getType() == 1206) {
            if (feed.getSignatureReference().isDeleted()) {
                return;
            }

            List<Entity> signatureReferenceFiles = feed.getReferencedItems();
            if (null == signatureReferenceFiles || signatureReferenceFiles.isEmpty()) {
                return;
            }
            Entity triggerPage = signatureReferenceFiles.get(0);
            if (triggerPage != null) {
                Navigator.navigateToAttachmentsPageViewFile(getContext(), binder, feed.getFeedOriginalSignatureFile(), triggerPage);
            }
        } else if (feed.getType() == 1231) {
            if (feed.getTransactionReference().isDeleted()) {
                return;
            }

            List<Entity> sttReferenceFiles = feed.getReferencedItems();
            if (null == sttReferenceFiles || sttReferenceFiles.isEmpty()) {
                return;
            }
            Entity triggerPage = sttReferenceFiles.get(0);
            if (triggerPage != null) {
                Navigator.navigateToTransactionAttachments(getContext(), binder, feed.getTransaction(), triggerPage);
            }
        }

    }

    /**
     * Idle speech recognition: input visibility goes back to the permission rules and the input
     * gets focus.
     */
    private void onSttIdle() {
        Log.d("ChatFragment", "handleSttIdle: ");
        updateInputVisibility(false);
        DialogUtils.focusInput(messageInput);
    }

    private Unit clickSendButton(String result) {
        sendButton2.performClick();
        return null;
    }
    private ActionReceiver eventReceiver;
    private boolean isEditing = false;

    private float dragOffset = 0.0F;
    private View acdContainer;
    private TextView callTitleView;
    private TextView callButtonView;
    private TextView statusText2;
    private View bannerContainer;
    private boolean hasScrolledToBottom = false;
    private FileImportFragment attachmentFragment;
    private VoiceToTextViewModel voiceToTextViewModel;
    private MentionListAdapter mentionAdapter;
    private ImageView closeImage;

    private ChatStatusView acdController;

    /**
     * Builds and shows a popup menu for a chat item, chosen by item.getItemType(). Every entry uses
     * group 1 and an id that onContextMenuItem acts on. Some ids mean the same action for every
     * type (102 copy, 110 star, 112/116 bookmark, 141 report). Others differ by type for the same
     * label, such as delete as 101, 119, 122, 123 or 126, so an id must not be reused for another
     * action. Any early return skips popup.show(), and no menu appears.
     */
    private void showContextMenu(View view, final ChatItem item) {
        // A touch that moved past pageSize pixels was a drag, so no menu is shown for it.
        if (dragging) return;
        PopupMenu popup = new PopupMenu(requireContext(), view);
        popup.setOnMenuItemClickListener(menuItem -> ChatFragment.this.onContextMenuItem(item, menuItem));
        Menu menu = popup.getMenu();

        // Opening a menu ends any edit in progress first.
        clearDraft();

        int itemType = item.getItemType();
        final Feed feedItem = item.getFeed();
        int feedType = feedItem.getType();
        FeedEntry entry = feedItem.getFlow();
        boolean isBookmarked = entry != null ? entry.isBookmarked() : false;
        boolean isStarred = feedItem.isFavorite();
        // Permission checks combine the feed's board with whether the presenter has an owner
        // delegate.
        ChatPermissions chatPermissions = new ChatPermissions(feedItem.getUserRef(), presenter.hasBoardOwnerDelegate());
        // Each flag is true when StatusMessages.isAfter places the feed after the helper's delete,
        // archive or channel-archived cutoff; edit entries need the first, archive entries the
        // second and file archive the third.
        boolean isDeleteEnabled = StatusMessages.isAfter(feedItem, BinderUtil.getDeleteCutoff(binder));
        boolean isArchiveEnabled = StatusMessages.isAfter(feedItem, BinderUtil.getArchiveCutoff(binder));
        boolean isChannelArchived = StatusMessages.isAfter(feedItem, BinderUtil.getChannelArchivedAt(binder));

        // The resource switch is the default; a chat helper's own setting replaces it.
        boolean chatEnabled = BooleanResourceCache.getInstance().isEnabled(R.bool.chatEnabled);
        if (binder != null) {
            // for a chat session
            chatEnabled = binder.isChatEnabled();
        }
        boolean isCurrentBinder = isCurrentBinder();

        // Item type 1 entries mostly act on the feed's board comment: copy, forward (103), edit
        // (111), file and save (104, 147, 148), edit history (143) and quote (144).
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
                menu.add(1, 110, Menu.NONE, getString(isStarred ? R.string.unbookmark : R.string.bookmark) );
            }
            if (chatPermissions.canShareMessage()) {
                menu.add(1, 103, Menu.NONE, getString(R.string.more));
            }
            if (chatPermissions.canAdd()) {
                menu.add(1, 100, Menu.NONE, getString(R.string.add));
            }
            // Edit (111) needs all three: within the delete period, StatusMessages.isBlocked, and
            // the delete permission.
            if (isDeleteEnabled && StatusMessages.isBlocked(feedItem) && chatPermissions.canDelete()) {
                menu.add(1, 111, Menu.NONE, getString(R.string.edit));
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
                menu.add(1, 143, Menu.NONE, getString(!TextUtils.isEmpty(feedItem.getBoardComment().getSubject()) ? R.string.unbookmark : R.string.bookmark) );
            }
            if (chatPermissions.canQuote(feedItem.getBoardComment())) {
                menu.add(1, 144, Menu.NONE, getString(R.string.quote));
            }
            if (isArchiveEnabled && StatusMessages.isCompleted(feedItem) && chatPermissions.canArchive()) {
                // 101 deletes the message (chatMenuHandler), so the entry reads Delete.
                menu.add(1, 101, Menu.NONE, getString(R.string.delete));
            }

            // Add Report
            if (!feedItem.isReported()) {
                menu.add(1, 141, Menu.NONE, getString(R.string.report));
            }
        } else if (itemType == 0) {
            // Item type 0 has no edit, forward or save entries; its archive entry is 105, worded
            // by the hideInsteadOfArchive switch.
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
            if (isArchiveEnabled && StatusMessages.isCompleted(feedItem) && chatPermissions.canArchive()) {
                menu.add(1, 105, Menu.NONE, getString(BooleanResourceCache.getInstance().isEnabled(R.bool.hideInsteadOfArchive) ? R.string.altArchive : R.string.archive));
            }

            // Add Report
            if (!feedItem.isReported()) {
                menu.add(1, 141, Menu.NONE, getString(R.string.report));
            }
        }
        else if(itemType == 8 || itemType == 5 || itemType == 10 || itemType == 7 || itemType == 12 || itemType == 28) {
            if (!feedItem.isServerFeed()) {
                // file not ready will have no context menu
                return;
            }
            // Web links and whiteboards are kept out of file-to, save-to and export-to below.
            boolean isWeblink = PagePreviewHelper.isWebLink(feedItem.getFirstPage());
            boolean isWhiteboard = PagePreviewHelper.isWhiteboard(feedItem.getFirstPage());

            // A collapsed item offers no reload, merge, copy or bookmark entries.
            if (!item.isCollapsed()) {
                BinderPage binderPage = feedItem.getFirstPage();
                if (isCurrentBinder && isWeblink && PagePreviewHelper.hasLoadableContent(binderPage)) {
                    menu.add(1, 164, Menu.NONE, getString(R.string.reload));
                }
                if (isCurrentBinder && isWeblink && MyProfileInteractorImpl.getInstance().getCurrentUser().canMergeWebLinks()) {
                    menu.add(1, 142, Menu.NONE, getString(R.string.merge));
                }
                if (entry != null) {
                    boolean isNonPreviewFile = feedItem.getFirstPage() == null;
                    Log.d("ChatFragment", "onCreateContextMenu: feedType={}, isNonPreviewFile={}", itemType, isNonPreviewFile);
                    // Files without a preview page are copyable only while shareNonPreviewFile is
                    // on.
                    if ((BooleanResourceCache.getInstance().isEnabled(R.bool.shareNonPreviewFile) || !isNonPreviewFile) && chatPermissions.canCopyItem()) {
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

            // Download (115) is only for URL pages and export (114) only for other pages; both
            // look at the first page.
            BinderPage p = feedItem.getPages().size() > 0 ? (BinderPage) feedItem.getPages().get(0) : null;
            if (PagePreviewHelper.isUrlPage(p) && chatPermissions.canDownload()) {
                menu.add(1, 115, Menu.NONE, getString(R.string.download));
            }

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
            if (chatPermissions.canFileTo() && !isWeblink && !isWhiteboard) {
                menu.add(1, 139, Menu.NONE, getString(R.string.fileTo));
            }
            if (chatPermissions.canSaveTo() && !isWeblink && !isWhiteboard) {
                menu.add(1, 149, Menu.NONE, getString(R.string.saveTo));
            }
            if (chatPermissions.canExportTo() && !isWeblink && !isWhiteboard) {
                menu.add(1, 150, Menu.NONE, getString(R.string.exportTo));
            }
            if (!PagePreviewHelper.isUrlPage(p) && chatPermissions.canExport()) {
                menu.add(1, 114, Menu.NONE, getString(R.string.export));
            }
            if (chatPermissions.canEditSubject()) {
                menu.add(1, 143, Menu.NONE, getString(!TextUtils.isEmpty(feedItem.getFile().getSubject()) ? R.string.unbookmark : R.string.bookmark) );
            }
            // Archive (136) also needs MediaUtils.canDeleteFile for the feed's file.
            if (isChannelArchived && MediaUtils.canDeleteFile(feedItem.getFile()) && chatPermissions.canDeleteFile()) {
                menu.add(1, 136, Menu.NONE, getString(R.string.archive));
            }

            // Add Report
            if (!feedItem.isReported()) {
                menu.add(1, 141, Menu.NONE, getString(R.string.report));
            }
        } else if (itemType == 24) {
            boolean isRecordLink = CommentUtil.isPinned(StatusMessages.getPrimaryItem(feedItem));

            // Feed type 102 offers copy (100), edit (121) and delete (119); a pinned primary item
            // loses copy and edit, and base object type 80 gets no star entry.
            if (feedType == 102) {
                if (chatPermissions.canStar() && entry.getBaseObjectType() != 80) {
                    menu.add(1, 110, Menu.NONE, getString(isStarred ? R.string.unbookmark : R.string.bookmark) );
                }
                // 100 copies the comment, 121 edits it and 119 deletes it (chatMenuHandler): the entries read so
                if (!isRecordLink && chatPermissions.canAdd()) {
                    menu.add(1, 100, Menu.NONE, getString(R.string.copy));
                }

                if (!isRecordLink && isDeleteEnabled && StatusMessages.isBlocked(feedItem) && chatPermissions.canDelete()) {
                    menu.add(1, 121, Menu.NONE, getString(R.string.edit));
                }
                if (isArchiveEnabled && StatusMessages.isCompleted(feedItem) && chatPermissions.canArchive()) {
                    menu.add(1, 119, Menu.NONE, getString(R.string.delete));
                }
            } else if (feedType == 260) {
                // Feed type 260 offers entries only while the item is enabled.
                if (item.isEnabled()) {
                    if (chatPermissions.canStar()) {
                        menu.add(1, 110, Menu.NONE, getString(isStarred ? R.string.unbookmark : R.string.bookmark) );
                    }
                    if (!isRecordLink && chatPermissions.canAdd()) {
                        menu.add(1, 100, Menu.NONE, getString(R.string.add));
                    }

                    if (!isRecordLink && isDeleteEnabled && StatusMessages.isBlocked(feedItem) && chatPermissions.canDelete()) {
                        menu.add(1, 121, Menu.NONE, getString(R.string.delete));
                    }
                    if (isArchiveEnabled && StatusMessages.isCompleted(feedItem) && chatPermissions.canArchive()) {
                        menu.add(1, 124, Menu.NONE, getString(R.string.archive));
                    }
                }
            } else if (feedType == 1206) {
                // Feed type 1206 works on the folder reference; a deleted folder returns before
                // show(), so no menu appears.
                Folder folder = feedItem.getFolderReference();
                if (folder.isDeleted()) {
                    return;
                }

                if (chatPermissions.canShowMore()) {
                    menu.add(1, 154, Menu.NONE, getString(R.string.more));
                }
                if (chatPermissions.canShareTo()) {
                    menu.add(1, 155, Menu.NONE, getString(R.string.share));
                }
                if (ItemListUtils.allItemsSupported(folder) && chatPermissions.canExport()) {
                    menu.add(1, 156, Menu.NONE, getString(R.string.export));
                }
                // Archive needs every referenced file to pass MediaUtils.isRecentItem against the
                // channel-archived time; one failure is enough to leave it out.
                boolean isDeletable = true;
                List<Entity> files = folder.getReferenceFiles();
                final long channelArchivedAt = BinderUtil.getChannelArchivedAt(binder);
                if (files != null) {
                    for (Entity file : files) {
                        // any entry that can't be deleted disables delete
                        FileItem p = file instanceof FileItem ? (FileItem) file
                                : (file instanceof BinderPage ? ((BinderPage) file).getFile()
                                        : null);
                        if (!MediaUtils.isRecentItem(
                                p, channelArchivedAt)) {
                            isDeletable = false;
                            break;
                        }
                    }
                }
                if (isDeletable && ItemListUtils.allItemsAccessible(folder) &&
                        chatPermissions.canArchive()) {
                    menu.add(1, 157, Menu.NONE, getString(R.string.archive));
                }
            } else if (feedType == 1231) {
                // Feed type 1231 repeats the same set with its own ids (158 to 161) on the form
                // result folder.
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
                if (ItemListUtils.allItemsSupported(folder) && chatPermissions.canExport()) {
                    menu.add(1, 160, Menu.NONE, getString(R.string.export));
                }
                boolean isDeletable = true;
                List<Entity> files = folder.getReferenceFiles();
                final long channelArchivedAt = BinderUtil.getChannelArchivedAt(binder);
                if (files != null) {
                    for (Entity file : files) {
                        // any entry that can't be deleted disables delete
                        FileItem p = file instanceof FileItem ? (FileItem) file
                                : (file instanceof BinderPage ? ((BinderPage) file).getFile()
                                        : null);
                        if (!MediaUtils.isRecentItem(
                                p, channelArchivedAt)) {
                            isDeletable = false;
                            break;
                        }
                    }
                }
                if (isDeletable && ItemListUtils.allItemsAccessible(folder) &&
                        chatPermissions.canArchive()) {
                    menu.add(1, 161, Menu.NONE, getString(R.string.archive));
                }
            }

            // Add Report
            if (!feedItem.isReported()) {
                menu.add(1, 141, Menu.NONE, getString(R.string.report));
            }
        } else if (itemType == 11) {
            if (item.isEnabled()) {
                Todo todo = feedItem.getTodo();
                if (todo != null) {
                    if (chatPermissions.canCopyItem()) {
                        menu.add(1, 138, Menu.NONE, getString(R.string.copy));
                    }
                    boolean isSigned = todo.getLinkedDocument() != null;
                    if (canCompleteTodo(todo) && !isSigned) {
                        menu.add(1, 167, Menu.NONE, R.string.complete);
                    }
                    boolean hasEditOption = false;
                    if (canEditTodo(todo) && !isSigned) {
                        menu.add(1, 151, Menu.NONE, R.string.edit);
                        hasEditOption = true;
                    }
                    // The reminder entry is added only when there is no edit entry; its label
                    // depends on whether a reminder time is set.
                    if (canEditTodoRemind(todo) && !isSigned) {
                        if (!hasEditOption) {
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
                            && BooleanResourceCache.getInstance().isEnabled(R.bool.todoDelete)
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
            // A recalled meet returns before show(), so no menu appears.
            if (feedItem.isRecalled()) return;

            if (entry != null && chatPermissions.canCopyItem()) {
                menu.add(1, 102, Menu.NONE, getString(R.string.copy));
            }

            // Feed type 804 gets no share entry.
            if (feedItem.getType() == 804) {
                Log.w("ChatFragment", "onCreateContextMenu: ignore to share meet record resource!");
            } else if (chatPermissions.canShareNote()) {
                menu.add(1, 113, Menu.NONE, getString(R.string.share));
            }

            UserBinder binder = feedItem.getBinderProperty();
            boolean isClosedRoom = BinderUtil.isChannelClosed(binder);
            boolean isOnline = MepCoreManager.getInstance().isConnected();
            // Delete (118) needs the right to delete messages in the meet's binder, the delete
            // permission, a closed channel and a live connection.
            if (BinderUtil.canDeleteMessages(binder)
                    && chatPermissions.canDelete() && isClosedRoom && isOnline) {
                menu.add(1, 118, Menu.NONE, getString(R.string.delete));
            }
            // Add Report
            if (!feedItem.isReported() && feedType == 804) {
                menu.add(1, 141, Menu.NONE, getString(R.string.report));
            }
        } else if (itemType == 22) {
            // Signature documents: status 40 offers copy only; status 0 or 20, or 30 for the
            // creator, offers the full set below.
            SignDocument pad = feedItem.getFeedSignatureFile();
            if (pad == null) return;

            int status = pad.getStatus();

            if (status == 40 && entry != null && chatPermissions.canCopySignDocument()) {
                menu.add(1, 102, Menu.NONE, getString(R.string.copy));
            }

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
                // Status 0 gets no star entry.
                if (status != 0 &&
                        chatPermissions.canStar()) {
                    menu.add(1, 110, Menu.NONE, getString(isStarred ? R.string.unbookmark : R.string.bookmark) );
                }

                SignDocument signDocument = feedItem.getFeedSignatureFile();
                final boolean isBinderManager = binder2.isAdmin();
                // Complete (168) needs an editable document in the current binder and either
                // notifications enabled in the user settings or binder ownership.
                if (WorkflowUtil.canEditContent(signDocument) && isCurrentBinder() &&
                        (MepCoreManager.getInstance().getUserSettings().isNotificationsEnabled() || binder2.isOwner())) {
                    menu.add(1, 168, Menu.NONE, R.string.complete);
                }
                if (!binder2.isArchive() && isCurrentBinder() && !signDocument.isLocked() && BinderActionUtil.canRecall(isBinderManager, signDocument) && (binder2.isOwner() || MepCoreManager.getInstance().getUserSettings().isNotificationsEnabled())) {
                    menu.add(1, 163, Menu.NONE, R.string.edit);
                }

                if (chatPermissions.canEditSubject() && (feedItem.isCreatedByMe() || status == 20)) {
                    menu.add(1, 143, Menu.NONE, getString(!TextUtils.isEmpty(signDocument.getSubject()) ? R.string.unbookmark : R.string.bookmark) );
                }
                if (!binder2.isArchive() && MediaUtils.canDeleteSignDocument(signDocument) && chatPermissions.canRecallSignDocument() && (status == 20 || isCurrentBinder)) {
                    menu.add(1, 135, Menu.NONE, getString(R.string.archive));
                }
            }

            // Add Report
            if ((status == 20 || status == 30) && !feedItem.isReported()) {
                menu.add(1, 141, Menu.NONE, getString(R.string.report));
            }
        } else if (itemType == 15) {
            // Item type 15 uses 122 and 134, which chatMenuHandler handles as a page-comment edit
            // and the position-comment delete dialog.
            if (chatPermissions.canCopyItem()) {
                menu.add(1, 102, Menu.NONE, getString(R.string.copy));
            }
            if (chatPermissions.canStar()) {
                menu.add(1, 110, Menu.NONE, getString(isStarred ? R.string.unbookmark : R.string.bookmark) );
            }
            if (entry != null && !CommentUtil.isPinned((Note) entry.getBaseObject()) && StatusMessages.isBlocked(feedItem) && chatPermissions.canDelete() && isDeleteEnabled) {
                menu.add(1, 122, Menu.NONE, getString(R.string.delete));
            }
            if (StatusMessages.isCompleted(feedItem) && chatPermissions.canArchive() && isArchiveEnabled) {
                menu.add(1, 134, Menu.NONE, getString(R.string.archive));
            }
            // Add Report
            if (!feedItem.isReported()) {
                menu.add(1, 141, Menu.NONE, getString(R.string.report));
            }
        } else if (itemType == 2) {
            // Item type 2 uses 123, an edit of the position comment, and 124, the page-comment
            // delete.
            if (item.isEnabled()) {
                final boolean isRecordLink = CommentUtil.isPinned(StatusMessages.getPrimaryItem(feedItem));
                if (chatPermissions.canStar()) {
                    menu.add(1, 110, Menu.NONE, getString(isStarred ? R.string.unbookmark : R.string.bookmark) );
                }
                if (!isRecordLink && chatPermissions.canAdd()) {
                    menu.add(1, 100, Menu.NONE, getString(R.string.add));
                }
                if (!isRecordLink && StatusMessages.isBlocked(feedItem) && chatPermissions.canDelete() && isDeleteEnabled) {
                    menu.add(1, 123, Menu.NONE, getString(R.string.delete));
                }
                if (StatusMessages.isCompleted(feedItem) && chatPermissions.canArchive() && isArchiveEnabled) {
                    menu.add(1, 124, Menu.NONE, getString(R.string.archive));
                }
                // Add Report
                if (!feedItem.isReported()) {
                    menu.add(1, 141, Menu.NONE, getString(R.string.report));
                }
            }
        } else if (itemType == 25) {
            if (item.isEnabled()) {
                if (chatPermissions.canStar()) {
                    menu.add(1, 110, Menu.NONE, getString(item.getFeed().isFavorite() ? R.string.unbookmark : R.string.bookmark) );
                }
                if (feedItem.getType() == 605) {
                    final boolean isRecordLink = CommentUtil.isPinned(StatusMessages.getPrimaryItem(feedItem));
                    // 100 copies the comment, 125 edits it and 126 deletes it (chatMenuHandler): the entries read so
                    if (!isRecordLink && chatPermissions.canAdd()) {
                        menu.add(1, 100, Menu.NONE, getString(R.string.copy));
                    }
                    if (!isRecordLink && StatusMessages.isBlocked(feedItem) && chatPermissions.canDelete() && isDeleteEnabled) {
                        menu.add(1, 125, Menu.NONE, getString(R.string.edit));
                    }
                    if (StatusMessages.isCompleted(feedItem) && chatPermissions.canArchive() && isArchiveEnabled) {
                        menu.add(1, 126, Menu.NONE, getString(R.string.delete));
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
                    if (ItemListUtils.allItemsSupported(folder) && chatPermissions.canExport()) {
                        menu.add(1, 132, Menu.NONE, getString(R.string.export));
                    }
                    List<Entity> files = folder.getReferenceFiles();
                    final long channelArchivedAt = BinderUtil.getChannelArchivedAt(binder);
                    boolean isDeletable = true;
                    if (files != null) {
                        for (Entity file : files) {
                            FileItem p = file instanceof FileItem ? (FileItem) file
                                    : (file instanceof BinderPage ? ((BinderPage) file).getFile()
                                            : null);
                            // any entry that can't be deleted disables delete
                            if (!MediaUtils.isRecentItem(
                                    p, channelArchivedAt)) {
                                isDeletable = false;
                                break;
                            }
                        }
                    }
                    boolean isNonPreviewFile = feedItem.getTodo().isLocked();

                    if (!isNonPreviewFile && isDeletable && ItemListUtils.allItemsAccessible(folder)) {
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
            // Transactions: the reminder entry (165) needs canRemind; status 0 adds only report
            // and edit history, other statuses add complete, edit and, when recallable, delete.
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
            if (transaction != null && transaction.getStatus() != 0) {
                final boolean isBinderManager = binder2.isAdmin();
                if (isCurrentBinder() && WorkflowUtil.canEditContent(transaction)) {
                    menu.add(1, 166, Menu.NONE, R.string.complete);
                }
                if (isCurrentBinder() && WorkflowUtil.canEditContent(transaction)) {
                    menu.add(1, 162, Menu.NONE, R.string.edit);
                }
                if (chatPermissions.canEditSubject()) {
                    menu.add(1, 143, Menu.NONE, !TextUtils.isEmpty(feedItem.getTransaction().getSubject()) ? R.string.unbookmark : R.string.bookmark);
                }
                // Delete (146) needs no recall info yet, either an open transaction or the current
                // binder, recall rights, and a recallable transaction.
                if (transaction.getRecallInfo() == null && (!transaction.isCompleted() || isCurrentBinder)) {
                    if (BinderActionUtil.canRecall(isBinderManager, transaction)) {
                        if (transaction.isRecallable()) {
                            menu.add(1, 146, Menu.NONE, R.string.archive);
                        }
                    }
                }
                if (feedItem.getType() == 1220 && !feedItem.isReported()) {
                    menu.add(1, 141, Menu.NONE, R.string.report);
                }
            } else {
                if (feedItem.getType() == 1220 && !feedItem.isReported()) {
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

        // Reached by every branch that did not return, including item types with no entries added.
        popup.show();
    }

    /**
     * Filled by showUsers and setMentionItems; the input uses it for @ suggestions and sendMessage
     * for finding mentioned ids.
     */
    private MentionListAdapter adapter; //adapter used for mention function
    private View primaryContent;
    private Button actionButton2;
    private VoiceToTextViewModel adapter2;
    private TextView messageText;
    private String initMessage;
    private TextView durationText;

    /**
     * Set through updateVoiceButton; while false, isInputEnabled is false as well.
     */
    private boolean autoScroll = true;

    private boolean expanded = false;
    private boolean viewReady = false;

    /**
     * Update draw state of action bar
     */
    private void updateUnreadIndicator() {
        // Nothing is updated while the presenter reports the page as hidden.
        if (presenter != null
                && !((ChatPresenter) presenter).isPageVisible()) {
            return;
        }
        if (messageList == null || actionBar == null || chatAdapter == null) {
            Log.e("ChatFragment", "updateUnreadIndicator(), no instances");
            return;
        }

        final int position = chatAdapter.findNewMessageLinePosition();
        // The banner hides when the new-message line is on screen or the list is at its top.
        // Otherwise it shows the unread count, e.g. 12 through the chat_unread_count plural,
        // unless the line was already scrolled into view once.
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
                durationText.setTag(num);
            } else {
                actionBar.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Used by updateVoiceButton: the attach button shows only for an empty, enabled input that is
     * not editing.
     */
    private boolean canShowEmptyInputHint() {
        return isInputEnabled() && editingFeed == null && (messageInput == null || TextUtils.isEmpty(messageInput.getText()));
    }

    /**
     * Long-click on the input opens the keyboard and returns false, so the input's own long-click
     * handling still runs.
     */
    private boolean showKeyboardOnTouch(View v) {
        UiUtils.showKeyboard(messageInput.getContext(), messageInput);
        return false;
    }

    /**
     * Returns false so the input still handles the touch itself.
     */
    private static boolean disallowParentIntercept(View v, MotionEvent event) {
        // keep the parent from intercepting touches on this view
        v.getParent().requestDisallowInterceptTouchEvent(true);
        return false;
    }

    /**
     * True for feed types 200, 201 and 606; check2FABeforeShowContextMenu runs its gate only for
     * those.
     */
    private boolean isFailedMessage(final ChatItem chatItem) {
        int msgType = chatItem.getFeedType();
        return msgType == 200
                || msgType == 201
                || msgType == 606;
    }

    /**
     * Type 200 counts when any page is not a server page yet; type 260 when its board comment is
     * pending with a positive media duration; other types do not count.
     */
    private boolean hasPendingContent(Feed feed) {
        if (feed == null) {
            return false;
        }
        int objectType = feed.getType();
        if (objectType == 200) {
            List<BinderPage> pages = feed.getPages();
            if (pages != null) {
                for (BinderPage page : pages) {
                    if (page != null && !page.isServerPage()) {
                        return true;
                    }
                }
            }
        } else if (objectType == 260) {
            Note note = feed.getBoardComment();
            return note.isPending() && note.getMediaDuration() > 0L;
        }
        return false;
    }

    /**
     * Pages and files only; a feed without a board does nothing. Playback stops before navigating
     * away.
     */
    private void openPageForMode(final Feed feed, final PageType pageType, final Entity page) {
        if (feed == null || pageType == null || page == null) {
            return;
        }
        if (page instanceof BinderPage || page instanceof FileItem) {
            Board binder = feed.getUserRef();
            if (binder == null) {
                return;
            }
            dismissAttachmentPopup2();
            switch (pageType) {
                case NORMAL_PAGE:
                    Navigator.navigateToPageViewFull(getHostActivity(), binder, page);
                    break;
                case COMMENT_PAGE:
                    Navigator.navigateToCommentAtPageView(getHostActivity(), binder, null, page);
                    break;
                case ANNOTATE_PAGE:
                    Navigator.navigateToAnnotationAtPageView(getHostActivity(), binder, page, false);
                    break;
                case EDIT_PAGE:
                    Navigator.navigateToEditAtPageView(getHostActivity(), binder, page, false);
                    break;
                case RECORDING_PAGE:
                    Navigator.navigateToAutoRecordingAtPageView(getHostActivity(), binder, page);
                    break;
                default:
                    break;
            }
        }
    }

    private void hideKeyboard() {
        messageInput.clearFocus();
        UiUtils.hideKeyboardFromView(getHostActivity(), messageInput);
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

    /**
     * position counts rows from the end, as findFeedIndexFromEnd returns, and becomes a row from
     * the top: 50 rows and index 10 give row 40. The scroll waits for the layout that follows
     * notifyDataSetChanged, then 600 ms more.
     */
    private void scrollToPositionCentered(final int position) {
        if (position < 0) {
            return;
        }
        final int target = getItemCount() - position;
        messageList.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        ChatFragment.this.messageList.postDelayed(() -> {
                            scrollTo(target);
                        }, 600L);
                        // The listener removes itself, so each call scrolls once.
                        ChatFragment.this.messageList.getViewTreeObserver()
                                .removeOnGlobalLayoutListener(this);
                    }

                    private void scrollTo(final int position2) {
                        if (ChatFragment.this.chatAdapter != null) {
                            int itemViewHeight = 0;
                            if (position2 > 0) {
                                // avoid reusing the reference
                                View itemView = ChatFragment.this.messageList.getAdapter().
                                        getView(position2, null, ChatFragment.this.messageList);
                                if (itemView != null) {
                                    // The row is measured from a fresh view (null convertView) at
                                    // the list's width; its top offset is half the leftover
                                    // height, e.g. (1200 − 200) / 2 = 500 px, which centres it.
                                    int w = View.MeasureSpec.makeMeasureSpec(
                                            ChatFragment.this.messageList.getWidth(),
                                            View.MeasureSpec.AT_MOST);
                                    int h = View.MeasureSpec.makeMeasureSpec(0,
                                            View.MeasureSpec.UNSPECIFIED);
                                    itemView.measure(w, h);
                                    itemViewHeight = (ChatFragment.this.messageList
                                            .getHeight() - itemView.getMeasuredHeight()) / 2;
                                }
                            }
                            // Row 0, or a row as tall as the list or taller, falls back to a plain
                            // selection.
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
        updateUnreadIndicator();
    }

    /** The attach button shows while the chat allows sharing and attachments are on. */
    private boolean shouldShowAttachButton() {
        return isShareEnabled() && BinderUtil.isAttachmentEnabled();
    }

    private boolean isInputRestricted() {
        return !isInputEnabled();
    }

    /** Redraws the list, so that the item whose playback stopped shows its idle state. */
    private void bindHistoryItem(ChatItem item) {
        if (chatAdapter != null) {
            chatAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Once the list has laid out its new items, a jump to the first unread message that waited
     * for older feeds is made again; otherwise the unread indicator is brought up to date.
     */
    private void onListItemsSettled() {
        if (jumpToUnreadPending) {
            jumpToUnreadPending = false;
            jumpToFirstUnread(messageList);
        } else {
            refreshUnreadIndicator();
        }
    }

    /** After an edit was discarded, the input goes back to a new message. */
    private void applyPendingState() {
        clearDraft();
    }

    /** The list header shows once the beginning of the chat is loaded. */
    private void updateHeaderState() {
        setHeaderVisible(presenter != null && ((ChatPresenter) presenter).isAllFeedsLoaded());
    }

    /** Brings the input's state (send button, hints) in line with the presenter again. */
    private void resetInputState() {
        if (presenter != null) {
            ((ChatPresenter) presenter).refreshInputState();
        }
    }

    /** The input's state after a text change; an edit in progress keeps its draft. */
    private void refreshInputState() {
        if (editingFeed == null) {
            resetInputState();
        }
    }

    /**
     * Delete key handler: in keyboard mode an empty input goes back to text mode.
     */
    private void handleEmptyInput() {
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

    /**
     * The confirm callbacks ignore the dialog arguments and use the feed captured when the menu
     * was built.
     */
    private void confirmSignatureDelete(Feed feed, SignDocument signDoc, DialogInterface dialog, int which) {
        presenter.deleteSignatureFile(feed);
    }

    private void confirmTransactionDelete(Feed feed, Transaction transaction, DialogInterface dialog, int which) {
        presenter.deleteTransaction(feed);
    }

    private void confirmDeleteTodo(final Feed feed, final DialogInterface dialog, final int which) {
        final Todo todo = feed.getTodo();
        if (todo != null && !todo.isDeleted()) {
            Transaction transaction = feed.getTransaction();
            if (transaction != null && transaction.getType() == 75) {
                DocusignHelper.cancelEnvelope(null, transaction);
            }
            presenter.removeFeed(feed, false);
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
     * viewMode 2 shows the disabled hint with no icon, 1 the push-to-talk hint with a voice icon,
     * and 0 the meet-chat hint with a text icon and 4 dp padding. sendMessage and resetPaging set
     * it back to 2.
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
                    messageInput.setCompoundDrawablePadding(UiUtils.dpToPx(getHostActivity(), 4.0F));
                }
                break;
            default:
                break;
        }
    }

    /**
     * All three must allow recording; a missing chat helper or notification manager counts as
     * allowed.
     */
    private boolean isRecordingAllowed() {
        boolean isDataEnabled = true;
        if (MepCoreManager.getInstance().getNotificationManager() != null) {
            isDataEnabled = MepCoreManager.getInstance().getNotificationManager().isEnabled();
        }
        return (binder == null || binder.isRecordingEnabled()) && isDataEnabled && MeetRoleChecker.isMeetAllowed();
    }

    private boolean isShareEnabled() {
        return binder == null || binder.isShareEnabled();
    }

    private boolean isInputEnabled() {
        boolean isEnabled = true;
        if (binder != null) {
            isEnabled = binder.isEnabled();
        }
        // Also requires autoScroll, so updateVoiceButton(false) switches input off as well.
        return presenter != null && ((ChatPresenter) presenter).isInputAllowed() && isEnabled && autoScroll;
    }

    /**
     * Created on the first playback and released in onDestroy.
     */
    private void ensureAttachmentHelper() {
        if (attachmentHelper == null) {
            attachmentHelper = new AudioPlayer(this);
        }
    }

    private void playAudio(ChatItem chatItem) {
        ensureAttachmentHelper();
        attachmentHelper.togglePlay(chatItem);
    }

    private void openTodo(Object todo) {
        Bundle args = new Bundle();
        BinderTodoVO vo = new BinderTodoVO();
        vo.copyFrom((Todo) todo);
        args.putParcelable("BinderTodoVO", ParcelUtils.wrap(vo));
        UiUtils.startStackActivity(getHostActivity(), MXStackActivity.class, TodoDetailsFragment.class.getName(), args, "TodoDetailsFragment");
    }

    /**
     * Always reports the click as handled.
     */
    private boolean onContextMenuItem(ChatItem chatItem, MenuItem item) {
        chatMenuHandler(item, chatItem);
        return true;
    }

    /**
     * Stops playback when a player exists and hides the action menu button's progress.
     */
    private void dismissAttachmentPopup2() {
        if (attachmentHelper != null) {
            attachmentHelper.stop();
        }
        com.belrazo.binder.ui.common.ActionMenuButton.hideProgress();
    }

    /** Goes on with the add-file toggle once the two-factor gate answers true. */
    private static class TwoFactorListener implements BooleanCallback<Boolean> {
        private final ChatFragment fragment;

        TwoFactorListener(ChatFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onSuccess(Boolean result) {
            if (Boolean.TRUE.equals(result)) {
                fragment.toggleBinderBar();
                fragment.updateAttachmentPanel();
            }
        }

        @Override
        public void onError(int errorCode, String message) {
            Log.e(TAG, "add file 2FA: errorCode = {}, errorMsg = {}", errorCode, message);
        }
    }

    private void checkTwoFactorThenAddFile(final View view) {
        // The gate is skipped when there is no typing-status hook or the panel is already open, so
        // closing it does not ask; opening otherwise waits for a true result in TwoFactorListener.
        if (chatController == null || chatController.getTypingStatus() == null || actionButton2.isSelected()) {
            Log.i("ChatFragment", "ChatFragment add file 2FA: no 2FA required");
            toggleBinderBar();
            updateAttachmentPanel();
        } else {
            chatController.getTypingStatus().onEvent(actionButton2, new TwoFactorListener(this));
        }
    }

    /**
     * Prepares the output file and shows the recording bar, then asks the presenter to start with
     * that path; the recorder itself starts in showInviteItem once it receives the take's feed. A
     * null path is only logged.
     */
    private void preStartRecording() {
        Log.d("ChatFragment", "preStartRecording");
        VoiceRecorder.getInstance().prepareOutputFile();
        String abPath = VoiceRecorder.getInstance().getOutputPath();
        if (abPath == null) {
            Log.e("ChatFragment", "getRecordAbsPath() returns null");
        }

        setRecordingUi(true);

        if (presenter != null) {
            ((ChatPresenter) presenter).startRecording(abPath);
        }
    }

    /**
     * Needs an output path and the pending take's item. The duration is read in milliseconds from
     * the file's metadata; a read failure logs and returns without sending.
     */
    private void uploadRecording() {
        final String path = VoiceRecorder.getInstance().getOutputPath();
        if (TextUtils.isEmpty(path)) {
            return;
        }
        if (pendingRecording != null && getHostActivity() != null) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            long duration = 0;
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
            // Takes longer than 0.8 s are sent with the localized title and the item returns to
            // normal playback mode; e.g. 650 ms gives 0.65 and is discarded, while 1,200 ms is
            // sent.
            if (duration / 1000.0 > 0.8) {
                if (presenter != null) {
                    final String title = getHostActivity().getString(R.string.voice_message_title);
                    ((ChatPresenter) presenter).sendVoiceMessage(pendingRecording.getFeed(), path, duration, title);
                }
                updateMessageStatus(pendingRecording, PlaybackMode.NORMAL);
            } else {
                discardRecording();
            }
        }
    }

    private void handleSttIconClick(View view) {
        Log.d("ChatFragment", "performSttIconClick: ");
        // Only an idle recognizer starts listening, and only from the permission callback.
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
        // The draft key is C_ plus the binder id. A stored draft replaces the input text and is
        // then removed, so it is restored once.
        String cacheKey = String.format("C_%s", binderId);
        String message = DraftStore.getString(cacheKey, null);
        if (messageInput != null && !TextUtils.isEmpty(message)) {
            Editable editable = messageInput.getText();
            editable.replace(0, editable.length(), message);
        }
        DraftStore.remove(cacheKey);
    }

    private void saveDraft() {
        String binderId = getBinderId();
        if (TextUtils.isEmpty(binderId)) {
            return;
        }
        // Called from onDestroyView. An empty input or an edit in progress writes nothing.
        if (messageInput == null || TextUtils.isEmpty(messageInput.getText()) || editingFeed != null) {
            return;
        }
        String cacheKey = String.format("C_%s", binderId);
        DraftStore.putString(cacheKey, messageInput.getText().toString());
    }

    /**
     * The attach button's listener while the presenter disables attachments; the controller's
     * unread-refresh hook gets the click.
     */
    private void triggerInputClick(View v) {
        if (chatController != null && chatController.getUnreadRefresh() != null) {
            chatController.getUnreadRefresh().onEvent(v, null);
        }
    }

    private void launchObjectAction(int objectType, Feed feed, boolean isReopen) {
        switch (objectType) {
            case 163:
            case 168:
                SignDocument document = feed.getFeedSignatureFile();
                if (document == null || (!isReopen && document.isCompleted()) || (isReopen && !WorkflowUtil.canReopenContent(document))) {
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
                if (transaction == null || (!isReopen && transaction.isCompleted()) || (isReopen && !WorkflowUtil.canReopenContent(transaction))) {
                    break;
                }
                startActivity(NewActionActivity.createTransactionActionIntent(requireContext(), transaction.getObjectId(), transaction, isReopen));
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
        ChatItem dest = chatAdapter.findItem(chatItem);
        // After playback stops: when the same feed is still in the adapter with the same sequence
        // the list is redrawn; otherwise the progress is hidden unless a take is running.
        if (dest == null || chatItem == null
                || dest.getFeed().getFeedSequence() != chatItem.getFeed().getFeedSequence()) {
            if (!recording) {
                com.belrazo.binder.ui.common.ActionMenuButton.hideProgress();
            }
        } else {
            bindHistoryItem(dest);
        }
    }

    private void openMemberProfile(final ChatItem chatItem) {
        if (chatItem == null) {
            return;
        }
        final BoardCollaborator member = chatItem.getFeed().getActor2();
        // Disabled members, groups, bots, and external users in channel meets or in binders that
        // hide external profiles are not opened.
        if (member == null || member.isDisabled()
                || member.isGroupType()
                || member.isBot()
                || (!member.isInternalUser() && BinderUtil.isChannelMeet(binder2))
                || (!member.isInternalUser() && binder2.isExternalProfileHidden())) {
            Log.w("ChatFragment", "openMemberProfile: invalid member!");
            return;
        }
        if (!BooleanResourceCache.getInstance().isEnabled(R.bool.member_profile_enabled)) {
            return;
        }
        // The presenter may take the click itself; otherwise a show-profile broadcast carries the
        // member.
        if (presenter != null && ((ChatPresenter) presenter).handleMemberClick(member)) {
            return;
        }
        final Intent intent = new Intent(BroadcastActions.ACTION_SHOW_MEMBER_PROFILE);
        final BinderMemberVO vo = new BinderMemberVO();
        vo.copyFrom(member);
        intent.putExtra("BinderMemberVO", ParcelUtils.wrap(vo));
        BroadcastSender.getInstance(getContext()).sendBroadcast(intent);
    }

    /**
     * Does nothing without text from StatusMessages.getStatusText. The mention is the current
     * user's name when the actor is the user and the binder uses display names for self, otherwise
     * the trimmed status text.
     */
    private void insertMentionText(final Feed feed) {
        if (messageInput == null || feed == null || TextUtils.isEmpty(StatusMessages.getStatusText(feed))) {
            return;
        }

        clearDraft();

        boolean useOwnName = feed.getActor2() != null && binder2.usesDisplayNameForSelf() && feed.getActor2().isMyself2();
        String insertedText = useOwnName ? MepCoreManager.getInstance().getSessionManager().
                getConnectionManager().getCurrentUserName() : StatusMessages.getStatusText(feed).trim();
        insertedText = String.format("@%s", insertedText);
        int itemStart = this.messageInput.getSelectionStart();
        Editable editable = this.messageInput.getText();
        // Example: with the cursor at 5 in Hello, inserting @Ann gives Hello @Ann and a trailing
        // space; at position 0 no leading space is added. The cursor then moves to the end.
        if (itemStart > 0) {
            editable.insert(itemStart, String.format(" %s ", insertedText));
        } else {
            editable.insert(itemStart, String.format("%s ", insertedText));
        }

        if (!TextUtils.isEmpty(editable)) {
            Selection.setSelection(editable, editable.length());
        }
        this.messageInput.postDelayed(() -> {
            focusInputAndShowKeyboard();
        }, 200L);

    }

    /**
     * The editor shares the mention adapter and gets callbacks that write text and cursor back
     * into the input and send through sendButton2.
     */
    private void openMentionSelector(View v) {
        ChatInputViewModel helper = new ViewModelProvider(requireActivity()).get(ChatInputViewModel.class);
        helper.setMentionAdapter(this.adapter);
        helper.setInitialText(messageInput.getText().toString());
        helper.setOnTextUpdated(text -> setInputText(text));
        helper.setOnSelectionUpdated(text -> restoreSelection(text));
        helper.setOnSend(text -> clickSendButton(text));

        SttEditingDialog.Companion.show(getParentFragmentManager(), null, Selection.getSelectionStart(messageInput.getText()));
    }

    private void updateMessageStatus(final ChatItem chatItem, PlaybackMode playbackMode) {
        if (chatItem == null || chatItem.getPlayback() == null) {
            return;
        }
        chatItem.getPlayback().setMode(playbackMode);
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
        args.putString("workflow_step_temp_binder_view_token", workflowStep.getTmpBoardViewToken());
        args.putInt("workflow_preview_type", 102);
        Board board = new Board();
        board.setBoardId(binder2.getBoardId());
        int stepIndex = board.getLastWorkflow().isDeleted() ? 0 : WorkflowUtil.getStepIndex(board, todo);
        args.putInt("workflow_step_position", stepIndex);
        UiUtils.startStackActivity(getHostActivity(), MXStackActivity.class, TodoDetailsFragment.class.getName(), args, "TodoDetailsFragment");
    }

    /**
     * The same preview for a transaction, with the toolbar shown; a null transaction does nothing.
     */
    private void openTransactionDetails(final WorkflowStep workflowStep, final Transaction transaction) {
        if (transaction == null) {
            return;
        }
        Bundle args = new Bundle();
        BinderTransactionVO vo = new BinderTransactionVO();
        vo.copyFrom(transaction);
        args.putParcelable("BinderTransactionVO", ParcelUtils.wrap(vo));
        args.putString("binderId", transaction.getObjectId());
        args.putBoolean("show_toolbar", true);
        args.putBoolean("extra_need_clear_focus_for_edittext", true);
        args.putBoolean("workflow_step_object_mock", true);
        args.putString("workflow_step_temp_binder_view_token", workflowStep.getTmpBoardViewToken());
        args.putInt("workflow_preview_type", 102);
        Board board = new Board();
        board.setBoardId(binder2.getBoardId());
        int stepIndex = board.getLastWorkflow().isDeleted() ? 0 : WorkflowUtil.getStepIndex(board, transaction);
        args.putInt("workflow_step_position", stepIndex);
        UiUtils.startStackActivity(getHostActivity(), MXStackActivity.class, ActionDetailsFragment.class.getName(), args, "ActionDetailsFragment");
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
        args.putString("workflow_step_temp_binder_view_token", workflowStep.getTmpBoardViewToken());
        args.putInt("workflow_preview_type", 102);
        Board board = new Board();
        board.setBoardId(binder2.getBoardId());
        int stepIndex = board.getLastWorkflow().isDeleted() ? 0 : WorkflowUtil.getStepIndex(board, signDocument);
        args.putInt("workflow_step_position", stepIndex);

        // The signees go along as VOs in the order getSignees returns them.
        List<BinderSigneeVO> signeeVOS = new ArrayList<>();
        for (Submission submission : signDocument.getSignees()) {
            BinderSigneeVO signeeVO = new BinderSigneeVO();
            signeeVO.copyFrom(submission);
            signeeVOS.add(signeeVO);
        }
        args.putParcelable("workflow_esign_real_signees", ParcelUtils.wrap(signeeVOS));

        UiUtils.startStackActivity(getHostActivity(), MXStackActivity.class, SignFlowDetailsFragment.class.getName(), args, "SignFlowDetailsFragment");
    }

    private void toggleFeedMark(Feed feed) {
        if (presenter != null) {
            ((ChatPresenter) presenter).setFavorite(feed, !feed.isFavorite());
        }
    }

    /**
     * Fab click in non-default styles: flips between text and voice mode.
     */
    private void toggleExpanded(View view) {
        setTextOrVoiceMode(!editModeOn);
    }

    /**
     * Must differ from the other timerHandler codes 0, 2, 3 and 4; MSG_TIME_UPDATE shares code 2
     * with the load message.
     */
    private static final int MSG_TYPIN_STATUS_UPDATE = 5;
    private static final int MSG_TYPIN_STATUS_UPDATE_DELAY = 1000;
    /**
     * viewMode values: keyboard (0) sends through sendQuickText, voice (1) and text (2) through
     * sendTextMessage with a link preview.
     */
    private static final int VIEW_MODE_KEYBOARD = 0;
    private static final int VIEW_MODE_VOICE = 1;
    private static final int VIEW_MODE_TEXT = 2;
    /**
     * When present it is told of each sent message and may take avatar long-presses through its
     * member click handler.
     */
    private ComposeController composeController;
    private View draftPanel;
    private AttachmentMenu attachmentMenu;
    private FeedActionMenu feedActionMenu;
    private Button quickActionButton;
    private DraftHelper.Draft pendingDraft;
    private ChatInputPopup inputPopup;
    /**
     * Told the input text on every change when set.
     */
    private InputTextListener inputTextListener;
    /**
     * Invites a picked user into this board; set in onCreate and used by showLimitWarning.
     */
    private ChatActionHandler actionHandler;
    private View recordingPanel;
    /**
     * While true, avatar long-presses do nothing.
     */
    private boolean selectionMode;
    private LinearLayout inputBarLayout;
    private RelativeLayout overlayLayout;
    private boolean pendingRefresh;
    private boolean composing = false;
    /**
     * When typing was last reported; sendMessage resets it to 0 so the next keystroke reports at
     * once.
     */
    private long lastTypingTime = 0L;
    private boolean mentionTriggered = false;
    private boolean restored = false;
    private boolean refreshRequested = false;
    private boolean initialLoadDone = false;

    /**
     * The state is read again when the user confirms: a deleted document only logs, and one that
     * may not be deleted shows the not-allowed alert.
     */
    private void onDeleteSignatureConfirmed(Feed feed, SignDocument signDocument, DialogInterface dialog, int which) {
        SignDocument current = feed.getFeedSignatureFile();
        if (current != null && !current.isDeleted()) {
            if (!signDocument.canDelete()) {
                BinderActionUtil.showNotAllowedAlert(requireContext(), StatusMessages.getTitle(feed));
            } else {
                presenter.deleteSignatureFiles(feed);
            }
        } else {
            Log.d("ChatFragment", "MENU_ID_SIGNATURE_FILE_DELETE: click positive button, invalid e-sign object!");
        }
    }

    /**
     * Closes the input popup and submits its action; text, when given, is the reason returned from
     * ReasonFragment.
     */
    private void onPopupItemSelected(View view, String text) {
        if (inputPopup != null) {
            inputPopup.dismiss();
        }
        if (presenter != null) {
            presenter.submitPopupAction(view, text);
        }
    }

    private void onDeleteTransactionConfirmed(Feed feed, Transaction transaction, DialogInterface dialog, int which) {
        Transaction current = feed.getTransaction();
        if (current != null && !current.isDeleted()) {
            if (!transaction.canDelete()) {
                BinderActionUtil.showNotAllowedAlert(requireContext(), StatusMessages.getTitle(feed));
            } else {
                presenter.deleteTransactionFeed(feed);
            }
        } else {
            Log.w("ChatFragment", "MENU_ID_TRANSACTION_DELETE: click positive button, invalid transaction object!");
        }
    }

    private void sendSelectedItem(boolean sendAnyway, String warnMsg, DialogInterface dialog, int which) {
        if (sendAnyway) {
            presenter.confirmPopupAction(inputPopup.anchor);
        } else {
            presenter.submitPopupAction(inputPopup.anchor, warnMsg);
        }
    }

    private void sendMessage(String text, boolean editing) {
        if (messageInput == null) {
            return;
        }
        // A null or empty text falls back to the input; blank text returns before anything is
        // cleared.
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
            if (editing) {
                int type = editingFeed.getType();
                if (type == 260) {
                    presenter.updatePageComment(editingFeed, text,
                            ChatMemberUtils.findMentionedIds(text, adapter.getMatchedItems(), binder2));
                } else if (type == 605) {
                    presenter.updateTodoComment(editingFeed, text,
                            ChatMemberUtils.findMentionedIds(text, adapter.getMatchedItems(), binder2));
                } else {
                    String extra = buildMediaJson(text, editingFeed.getBoardComment());
                    presenter.updateCommentOffline(editingFeed, text,
                            ChatMemberUtils.findMentionedIds(text, adapter.getMatchedItems(), binder2), true, extra);
                    pendingDraft = null;
                }
            } else {
                // New messages: keyboard mode (0) sends quick text without a preview; voice (1)
                // and text (2) send a text message with one.
                int mode = viewMode;
                if (mode != VIEW_MODE_KEYBOARD) {
                    if (mode == VIEW_MODE_VOICE || mode == VIEW_MODE_TEXT) {
                        String extra = buildMediaJson(text, null);
                        presenter.sendTextMessage(text, null, 0L, null,
                                ChatMemberUtils.findMentionedIds(text, adapter.getMatchedItems(), binder2), extra);
                        pendingDraft = null;
                    }
                } else {
                    presenter.sendQuickText(text, ChatMemberUtils.findMentionedIds(text, adapter.getMatchedItems(), binder2));
                }
                // Rows that end before the newest feed give way to the newest, the sent one among them.
                if (!presenter.isAllFeedsLoaded()) {
                    presenter.setBaseFeed(null, null);
                    presenter.loadLatestFeeds();
                }
                setComposing(false);
            }
        }
        TextView input = messageInput;
        if (input != null) {
            input.setText("");
        }
        // Every send ends in text mode with the typing throttle reset.
        viewMode = VIEW_MODE_TEXT;
        updateInputHint();
        lastTypingTime = 0L;
        messageList.post(() -> scrollToLatestMessage());
    }

    /**
     * The picker's extra button clears the reminder with time 0; other tags are ignored.
     */
    private void onTransactionReminderButton(Transaction transaction, String tag, View view) {
        if ("REMIND_DATE_PICKER".equals(tag)) {
            if (presenter != null) {
                presenter.setTransactionReminder(transaction, 0L);
            }
        }
    }

    private void onDeleteCommentConfirmed(Note comment, DialogInterface dialog, int which) {
        presenter.deleteComment(comment);
    }

    private void initAttachButton(View view, boolean selected) {
        (attachButton = (MaterialButton) view.findViewById(R.id.btn_attach)).setEnabled(false);
        // attachButton is also stored as actionButton and actionButton2, which the panel toggle,
        // dismissPopups and setPermissions use. It starts disabled, and setPermissions enables it.
        actionButton = actionButton2 = attachButton;
        setAttachButtonSelected(selected);
        attachButton.setVisibility(!shouldShowAttachButton() ? View.GONE : View.VISIBLE);
        if (BooleanResourceCache.getInstance().isEnabled(R.bool.sharing_content) && isShareEnabled()) {
            ((Boolean) PreferenceStore.get(MEPClient.getAppContext(), "sharing_content_tips", Boolean.TRUE)).booleanValue();
        }
        View.OnClickListener listener;
        // With attachments disabled by the presenter a click goes to the controller hook;
        // otherwise it toggles the panel after the two-factor gate, and the panel is synced to the
        // restored state at once.
        if (presenter.isAttachDisabled()) {
            listener = v -> triggerInputClick(v);
        } else {
            listener = v -> checkTwoFactorThenAddFile(v);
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
        launchObjectAction(action, feed, true);
    }

    /**
     * The selected state is the open flag of the attachment panel; updateAttachmentPanel reads it,
     * and the content description follows it.
     */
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
                presenter.setRemindMe(todo, 0L);
            }
        }
    }

    private void onDialogCancelled(DialogInterface dialog, int which) {
        if (presenter != null) {
            presenter.cancelPendingAction();
        }
    }

    private void initAttachmentFragment(Bundle savedInstanceState) {
        // After a restore the re-created FileImportFragment is replaced by a new one; on a fresh
        // start one is added; otherwise the existing one gets the parent listener again. The
        // parent fragment must implement FileImportFragment.Callback.
        if (savedInstanceState != null) {
            FragmentManager childFragmentManager = getChildFragmentManager();
            int containerId = R.id.attachment_container;
            if ((attachmentFragment = (FileImportFragment) FragmentDialogs.findFragment(childFragmentManager, containerId)) != null) {
                FragmentDialogs.removeFragment(getChildFragmentManager(), containerId);
            }
            Bundle args = new Bundle();
            args.putString("REQUEST_FROM", "CHAT");
            attachmentFragment = FileImportFragment.newInstance((FileImportFragment.Callback) getParentFragment(), getBinderId(), false, args);
            FragmentDialogs.addFragment(getChildFragmentManager(), attachmentFragment, null, containerId);
        } else if (attachmentFragment == null) {
            Bundle args = new Bundle();
            args.putString("REQUEST_FROM", "CHAT");
            attachmentFragment = FileImportFragment.newInstance((FileImportFragment.Callback) getParentFragment(), getBinderId(), false, args);
            FragmentDialogs.addFragment(getChildFragmentManager(), attachmentFragment, null, R.id.attachment_container);
        } else {
            FileImportFragment fragment = (FileImportFragment) FragmentDialogs.findFragment(getChildFragmentManager(), R.id.attachment_container);
            attachmentFragment = fragment;
            if (fragment != null) {
                fragment.setListener((FileImportFragment.Callback) getParentFragment());
            }
        }
    }

    private void onTodoReminderPicked(Todo todo, long time) {
        if (presenter != null) {
            presenter.setRemindMe(todo, time);
        }
    }

    private void onConfirmDialogClicked(boolean confirmed, DialogInterface dialog, int which) {
        if (presenter != null) {
            presenter.confirmAction(confirmed);
        }
    }

    /**
     * Recording hides the attach, send and fab controls and shows the recording panel; stopping
     * restores them and puts the input bar's margin on the side where the style places the fab.
     */
    private void setRecordingMode(boolean recording) {
        if (recording) {
            setAttachButtonSelected(false);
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
            if (getStyle() == ChatHelper.Style.STYLE_DEFAULT) {
                layoutParams.setMargins(0, 0, getResources().getDimensionPixelSize(R.dimen.input_bar_margin), 0);
            } else {
                layoutParams.setMargins(getResources().getDimensionPixelSize(R.dimen.input_bar_margin), 0, 0, 0);
            }
            inputBarLayout.setLayoutParams(layoutParams);
        }
    }

    /**
     * tag is ignored; a null runnable, as the record button paths pass, is skipped.
     */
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

    /**
     * bottomContainer doubles as draftPanel. Mention suggestions are attached only when the
     * presenter supports mentions.
     */
    private void initInputBar(View view, Bundle savedInstanceState) {
        bottomContainer = (ViewGroup) view.findViewById(R.id.bottom_container);
        // the panel that holds the draft, shown again when a reply starts
        draftPanel = bottomContainer;
        (messageInput = (EmojiconAutoMentionedTextView) view.findViewById(R.id.et_message))
                .setOnTouchListener((v, event) -> disallowParentIntercept(v, event));
        if (!presenter.isMentionUnsupported()) {
            messageInput.setAdapter(adapter);
        }
        messageInput.setOnAutoMentionedListener(new EmojiconAutoMentionedTextView.OnAutoMentionedListener() {
            @Override
            public void onMentionQuery(CharSequence sequence) {
                if (adapter != null) {
                    adapter.search(sequence.toString());
                }
            }

            @Override
            public void onMentionCleared() {
                if (adapter != null) {
                    ChatMemberUtils.fetchMissingMembers(adapter);
                }
            }
        });
        messageInput.addTextChangedListener(new TextWatcher() {
            private void refresh() {
                refreshInputState();
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // The input-state refresh is posted so it runs after the change is applied.
                messageInput.post(() -> refresh());
                // Re-posting message 5 on every change parses only after 1000 ms without typing;
                // with typing indicators off a queued parse is dropped.
                if (MepCoreManager.getInstance().getSessionManager().getCurrentUser().isTypingIndicatorEnabled()) {
                    timerHandler.removeMessages(MSG_TYPIN_STATUS_UPDATE);
                    timerHandler.sendEmptyMessageDelayed(MSG_TYPIN_STATUS_UPDATE, MSG_TYPIN_STATUS_UPDATE_DELAY);
                } else if (timerHandler.hasMessages(MSG_TYPIN_STATUS_UPDATE)) {
                    timerHandler.removeMessages(MSG_TYPIN_STATUS_UPDATE);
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
                    if (MepCoreManager.getInstance().getNotificationManager() != null) {
                        canSend = MepCoreManager.getInstance().getNotificationManager().canMarkup();
                    } else {
                        canSend = true;
                    }
                    // The send button shows while not editing and either text is present or
                    // recording is not allowed, the latter in the classic style only when sharing
                    // is off too. Example: empty input with recording allowed keeps it hidden and
                    // shows the fab instead.
                    boolean showSend = editingFeed == null && (hasText || !isRecordingAllowed() && getStyle() != ChatHelper.Style.STYLE_CLASSIC
                            || !isRecordingAllowed() && getStyle() == ChatHelper.Style.STYLE_CLASSIC && !isShareEnabled());
                    sendButton.setVisibility(showSend && canSend ? View.VISIBLE : View.GONE);
                    sendButton.setEnabled(canSend && !TextUtils.isEmpty(sequence));
                    ViewGroup.MarginLayoutParams layoutParams = (RelativeLayout.LayoutParams) inputBarLayout.getLayoutParams();
                    // With an empty input, no edit and recording allowed, the input bar leaves
                    // room for the fab on the style's side; otherwise it spans the full width.
                    if (!hasText && editingFeed == null && isRecordingAllowed()) {
                        if (getStyle() == ChatHelper.Style.STYLE_CLASSIC) {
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
                if (fabButton != null && isRecordingAllowed()) {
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
                    // Typing is reported at most once per 4 s: after a report at 10,000 ms, a
                    // change at 14,000 is skipped and one at 14,001 reports.
                    lastTypingTime = System.currentTimeMillis();
                    if (presenter != null) {
                        presenter.sendTypingIndication();
                    }
                }
                // Members load once per stretch of input containing @; mentionTriggered resets
                // when the input becomes empty.
                if (!mentionTriggered && sequence.toString().contains("@") && presenter != null) {
                    mentionTriggered = true;
                    presenter.loadMembers();
                }
                if (sendButton2 != null) {
                    boolean enabled = !TextUtils.isEmpty(sequence.toString().trim());
                    sendButton2.setEnabled(enabled);
                }
            }
        });
        messageInput.setOnFocusChangeListener(this);
        messageInput.setOnClickListener(this);
        messageInput.setOnLongClickListener(v -> showKeyboardOnTouch(v));
        messageInput.setDelKeyEventListener(() -> handleEmptyInput());
        View rootView = view.getRootView();
        boolean anchorExists;
        // The drop-down anchor is used only when the layout has it.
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
        // The attachment panel's open state survives recreation through the ToolbarState key.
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

    /**
     * Invites the chosen backup user through actionHandler only when
     * ErrorDialogUtil.checkCanAddUsers returns false for the selection's size.
     */
    private void showLimitWarning(List<?> selectedList, User object) {
        if (!ErrorDialogUtil.checkCanAddUsers(getContext(), selectedList.size())) {
            actionHandler.onObjectSelected(object.getObjectId());
        }
    }

    /**
     * Deleted feeds are not opened. openReference goes to Navigator.navigateToFlowFromFeed: true
     * for menu 102 and FLOW_SHOW_KEYBOARD, false for SIGN, FLOW and workflow steps.
     */
    private void openItemDetail(ChatItem item, boolean openReference) {
        if (item != null && !item.getFeed().isDeleted()) {
            Feed feed = item.getFeed();
            Navigator.navigateToFlowFromFeed(getHostActivity(), feed, openReference);
        }
    }

    /**
     * A fresh fragment adds the attachment menu once; after a restore the existing one is looked
     * up again.
     */
    private void initMenuFragment(Bundle savedInstanceState) {
        if (savedInstanceState == null && attachmentMenu == null) {
            attachmentMenu = AttachmentMenu.newInstance();
            FragmentDialogs.addFragment(getChildFragmentManager(), attachmentMenu, null, R.id.menu_container);
        } else {
            attachmentMenu = (AttachmentMenu) FragmentDialogs.findFragment(getChildFragmentManager(), R.id.menu_container);
        }
    }

    /**
     * Only switches the bottom menu to auto-dismiss; run when a recurring-meet choice is picked.
     */
    private static void showFragment(BottomMenuFragment frag) {
        frag.setAutoDismiss(true);
    }

    /**
     * The keyboard closes either way. An open panel keeps focus on the input and closes the emoji
     * panel; a closed panel tells the import fragment it was hidden.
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

    private void alignIconWithFab() {
        fabButton.getLocationInWindow(locationBuffer);
        // Window coordinates of the fab's centre; the ring sits at the decor view's origin, so its
        // translation equals the window position. Example: fab at (900, 1700) sized 112 px with a
        // 176 px ring gives translation (868, 1668).
        int centerX = locationBuffer[0] + fabButton.getWidth() / 2;
        int centerY = locationBuffer[1] + fabButton.getHeight() / 2;
        float x = centerX - avatarImageView.getWidth() / 2.0F;
        float y = centerY - avatarImageView.getHeight() / 2.0F;
        avatarImageView.setTranslationX(x);
        avatarImageView.setTranslationY(y);
    }

    private void refreshIfNeeded() {
        if (pendingRefresh || refreshRequested) {
            refreshUnreadIndicator();
        }
    }

    /**
     * The menu is created on first use.
     */
    private void showFeedActionMenu(ChatItem item) {
        if (feedActionMenu == null) {
            initFeedActionMenu();
        }
        if (feedActionMenu != null) {
            feedActionMenu.show(item);
        }
    }

    private void initFeedActionMenu() {
        feedActionMenu = new FeedActionMenu(this);
    }

    /** The feed action menu opens the item's context menu, anchored on the message list. */
    @Override
    public void onShowFeedActions(ChatItem item) {
        showContextMenu(messageList, item);
    }

    private void onFirstButtonClicked() {
        Log.d(TAG, "onFirstButtonClicked");
    }

    private void onCallBannerVisibilityChanged(boolean visible) {
        Log.d(TAG, "onCallBannerVisibilityChanged: visible={}", visible);
    }

    private void setComposing(boolean isComposing) {
        composing = isComposing;
        if (presenter != null) {
            presenter.onComposingChanged(isComposing);
        }
    }

    /**
     * Priority is feedItem, then pendingItem, then pendingItem2. The presenter is a SharePresenter
     * (ChatPresenter extends it).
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
     * Avatar long-press: a compose controller's member handler takes it first. Otherwise sent
     * items insert a mention of their author, the input bar shows, and when input and recording
     * are allowed the draft panel shows with the fab switched to the chat action icon.
     */
    private void handleFeedClick(ChatItem item, View view) {
        if (item != null && !selectionMode) {
            if (composeController != null && composeController.getMemberClickHandler() != null) {
                User creator = item.getFeed().getActor2();
                composeController.getMemberClickHandler().onMemberClick(view, new MemberRef(creator));
                return;
            }
            if (!item.isPending()) {
                insertMentionText(item.getFeed());
            }
            inputBarLayout.setVisibility(View.VISIBLE);
            if (!isInputRestricted() && isRecordingAllowed()) {
                draftPanel.setVisibility(View.VISIBLE);
                actionButton.setVisibility(View.INVISIBLE);
                fabButton.setIconResource(R.drawable.ic_chat_action);
            }
        }
    }

    /**
     * hasTransaction marks a long-press take, doubleTap a double-tap take and singleClick a
     * confirmed single tap; message 4, a second tap or a discard reset them.
     */
    private boolean hasTransaction;
    /**
     * Holds the recording bar's x position, recorded on the first fab touch.
     */
    private float density = 0.0F;
    private boolean doubleTap;
    private boolean singleClick;
    private View noInvitesView;
    private InvitationController actionMenu;
    private View attachmentView;
    /**
     * Written as # plus hex into the request banner text by setTitleRes.
     */
    private int pendingCount = 0;
    private PingUserAlertsManager pingAlerts;
    private boolean viewCreatedDone;
    private LinearLayout actionBarLayout2;

    /**
     * Only the default style gets the recording gestures; other styles get a plain click that
     * toggles text and voice mode and no floating ring.
     */
    private void setupTextOrVoiceButton(View rootView, boolean b) {
        fabButton = rootView.findViewById(R.id.fab);

        if (!isRecordingAllowed()) {
            fabButton.setVisibility(View.GONE);
        }

        if (!isDefaultStyle()) {
            fabButton.setOnClickListener(view -> {
                ChatFragment.this.toggleExpanded(view);
            });
            return;
        }

        TextView textButton = rootView.findViewById(R.id.textButton);

        setTextOrVoiceMode(false);

        if (textButton != null) {
            // Dark mode on Android 10 and later gets a fixed tint list for the text button's
            // icons; otherwise the tint is cleared.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                if (DialogUtils.isDarkMode(AppContext.getAppContext())) {
                    TextViewCompat.setCompoundDrawableTintList(textButton, ColorStateList.valueOf(-1));
                } else {
                    TextViewCompat.setCompoundDrawableTintList(textButton, null);
                }
            }

            // Drags the recording bar during a double-tap take; sliding a third of the screen
            // width, rightwards in the classic style and leftwards otherwise, discards it.
            textButton.setOnTouchListener(new View.OnTouchListener() {
                float lastDownX = 0.0F;
                float x_cord = 0.0F;

                @Override // android.view.View.OnTouchListener
                public boolean onTouch(View view, MotionEvent event) {
                    int action = event.getAction();
                    if (action == MotionEvent.ACTION_DOWN) {
                        float rawX = event.getRawX();
                        this.lastDownX = rawX;
                        // x_cord keeps the first down position until it is reset, so the cancel
                        // distance is measured from where the gesture began.
                        if (this.x_cord == 0.0f) {
                            this.x_cord = rawX;
                        }
                    } else if (action == MotionEvent.ACTION_MOVE) {
                        if (ChatFragment.this.recording && ChatFragment.this.doubleTap) {
                            ChatFragment.this.slideActionBar(this.lastDownX - event.getRawX());
                            this.lastDownX = event.getRawX();
                            // Sliding a third of the screen width cancels the recording; the direction depends on the chat style
                            boolean cancel = ChatFragment.this.getStyle() == ChatHelper.Style.STYLE_CLASSIC
                                    ? event.getRawX() - this.x_cord > UiUtils.getScreenSize(ChatFragment.this.getActivity()).width / 3.0f
                                    : event.getRawX() - this.x_cord < (-(UiUtils.getScreenSize(ChatFragment.this.getActivity()).width / 3.0f));
                            // Example: on a 1080 px screen the threshold is 360 px; the discard is
                            // followed by moving the buttons back.
                            if (cancel) {
                                ChatFragment.this.discardRecording();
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
            // A long press starts a hold-to-record take (icon 103); the double-tap listener below
            // starts a locked take (icon 104) or stops one.
            GestureDetectorCompat gestureDetector = new GestureDetectorCompat(getActivity(), new GestureDetector.OnGestureListener() {
                public boolean onSingleTapUp(MotionEvent e) {
                    return false;
                }

                public void onShowPress(MotionEvent e) {
                }

                @Override
                public void onLongPress(MotionEvent e) {
                    if (ChatFragment.this.doubleTap) {
                        return;
                    }

                    // Without permission already granted nothing starts, and a later grant does
                    // not retry.
                    if (!ChatFragment.this.requestAudioPermission(null)) {
                        return;
                    }

                    // Removes the 3 s text-mode fallback so voice mode stays during the take.
                    ChatFragment.this.timerHandler.removeMessages(3);
                    ChatFragment.this.hasTransaction = true;
                    ChatFragment.this.doubleTap = false;
                    ChatFragment.this.singleClick = false;
                    if (!ChatFragment.this.editModeOn) {
                        ChatFragment.this.setTextOrVoiceMode(true);
                    }

                    ChatFragment.this.updateSendButtonIcon(103);

                    ChatFragment.this.preStartRecording();

                    ChatFragment.this.alignIconWithFab();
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

                    // A second confirmed tap before a reset is ignored.
                    if (ChatFragment.this.singleClick) {
                        return false;
                    }

                    ChatFragment.this.singleClick = true;

                    // Outside a locked take a single tap only enters voice mode; during one it
                    // stops and uploads the take and resets the flags.
                    if (!ChatFragment.this.doubleTap) {
                        ChatFragment.this.setTextOrVoiceMode(true);
                    } else {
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

                    // A double tap during any take stops and uploads it; otherwise it starts a
                    // locked take that needs no finger on the button.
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

                    // The first touch records the starting x of the fab and of the bar.
                    if (ChatFragment.this.dragOffset == 0.0f) {
                        ChatFragment.this.dragOffset = ChatFragment.this.fabButton.getX();
                    }
                    if (ChatFragment.this.density == 0.0f) {
                        ChatFragment.this.density = ChatFragment.this.actionBarLayout.getX();
                    }
                    int action = event.getAction();
                    // A new press during a take sets no start point; otherwise the presenter is
                    // told the voice button is down.
                    if (action == MotionEvent.ACTION_DOWN && !ChatFragment.this.recording) {
                        this.lastDownX = event.getRawX();
                        if (this.x_cord == 0.0f) {
                            this.x_cord = this.lastDownX;
                        }

                        if (presenter != null) {
                            presenter.setVoiceButtonPressed(true);
                        }
                    } else if (action == MotionEvent.ACTION_MOVE) {
                        // Only hold-to-record takes follow the finger, and the same
                        // third-of-screen rule discards them.
                        if (ChatFragment.this.recording && ChatFragment.this.hasTransaction) {
                            ChatFragment.this.slideButtons(this.lastDownX - event.getRawX());
                            this.lastDownX = event.getRawX();

                            // Sliding a third of the screen width cancels the recording; the direction depends on the chat style
                            boolean cancel = ChatFragment.this.getStyle() == ChatHelper.Style.STYLE_CLASSIC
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
                        if (ChatFragment.this.hasTransaction) {
                            // Lifting after a long press schedules message 4 in 300 ms, which
                            // stops and uploads the take.
                            ChatFragment.this.timerHandler.sendEmptyMessageDelayed(4, 300L);
                            if (this.x_cord != 0.0f) {
                                this.x_cord = 0.0f;
                                ChatFragment.this.animateSendButtonReset();
                            }
                        }

                        // The presenter hears the release only when no take is running.
                        if (!ChatFragment.this.recording && presenter != null) {
                            presenter.setVoiceButtonPressed(false);
                        }
                        ChatFragment.this.avatarImageView.setVisibility(View.GONE);
                    }
                    // The detector sees every event after the slide handling; returning true keeps
                    // the fab from handling touches itself.
                    gestureDetector.onTouchEvent(event);

                    return true;
                }
            });
        } else {
            Log.d("ChatFragment", "setTextOrVoiceButtonClick(), textOrVoiceButton is null.");
        }

        // The ring is an 88 dp view added straight to the decor view and kept hidden until a take;
        // onDestroyView removes it.
        avatarImageView = new ImageView(getContext());
        avatarImageView.setImageResource(R.drawable.ic_push_place_holder);
        avatarImageView.setScaleType(ImageView.ScaleType.CENTER);

        Drawable bgDrawable = ResourcesCompat.getDrawable(getResources(), R.drawable.push_ripple_ring_bg, null);
        // The lighting filter multiplies the drawable's colour channels by zero and adds the
        // theme's ripple_outer colour, painting the ring in that colour.
        bgDrawable.setColorFilter(new LightingColorFilter(0xFF000000, ColorUtils.getThemeColor(getContext(), R.attr.ripple_outer, 0)));
        avatarImageView.setBackground(bgDrawable);
        avatarImageView.setColorFilter(ColorUtils.getThemeColor(getContext(), R.attr.colorSurface, 0));
        ((ViewGroup) getActivity().getWindow().getDecorView()).addView(avatarImageView, UiUtils.dpToPx(getActivity(), 88.0F), UiUtils.dpToPx(getActivity(), 88.0F));
        avatarImageView.setVisibility(View.GONE);
    }

    @Override
    public void showUsers(List<BoardCollaborator> list) {
        ChatMemberUtils.reloadMembers(adapter, list);
    }

    /**
     * Toggles the archive banner and refreshes whether archiving applies to all members from
     * WorkspaceChecks.canManageSigns.
     */
    @Override
    public void setProgressVisible(boolean visible) {
        if (this.archiveBanner == null) {
            return;
        }
        this.archiveBanner.setVisibility(visible ? View.VISIBLE : View.GONE);
        this.archiveBanner.setArchiveForAllMembers(WorkspaceChecks.canManageSigns(binder2));
    }

    /**
     * The presenter gets the first chance at the error, and the toast shows only when it declines;
     * without a presenter nothing is shown.
     */
    @Override
    public void showErrorCode(int errorCode, String message) {
        ChatPresenter presenter2 = this.presenter;
        if (presenter2 != null && !presenter2.handleError(errorCode, message)) {
            UiUtils.showShortToastRes(AppContext.getAppContext(), R.string.failed_to_send_message);
        }
    }

    /**
     * Closes one popup per call, the attachment panel before the emoji panel, by clicking their
     * buttons; returns true when something was closed.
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

    /**
     * Retrying from the alert calls markAsUnarchived with the same unArchive value.
     */
    @Override
    public void showAlert(int errorCode, String errorMessage, boolean unArchive) {
        DialogUtils.showErrorAlert(requireContext(), errorCode, (dialogInterface, i2) -> {
            ChatFragment.this.onConfirmToggle(unArchive, dialogInterface, i2);
        });
    }

    /**
     * Stores the flag that isInputEnabled requires, then shows the attach button only when
     * canShowEmptyInputHint holds.
     */
    public void updateVoiceButton(boolean b) {
        this.autoScroll = b;
        if (this.actionButton2 != null) {
            this.actionButton2.setVisibility(canShowEmptyInputHint() ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Begins the take for the feed the presenter supplies: the player stops, the screen stays on,
     * the recorder starts and tick 0 starts the timer. A null feed only logs.
     */
    @Override
    public void showInviteItem(Feed feed) {
        Log.d("ChatFragment", "startRecording");
        if (feed == null) {
            Log.e("ChatFragment", "startRecording recordingFeed = null");
            return;
        }
        this.pendingRecording = ChatItem.from(feed);

        if (this.pendingRecording != null) {
            this.recording = true;

            if (this.attachmentHelper != null) {
                this.attachmentHelper.stop();
            }

            DialogUtils.setKeepScreenOn(true, getActivity());
            VoiceRecorder.getInstance().start();
            this.lastRecordTimestamp = 0L;
            this.timerHandler.sendEmptyMessage(0);

            if (isDefaultStyle()) {
                this.startBlinkAnimation();
            }
        }
    }

    protected boolean canEditTodo(Todo todo) {
        if (todo == null) {
            return false;
        }
        Log.d("ChatFragment", "canEditTodo() binderTodo={}, isCompleted={}", todo, Boolean.valueOf(todo.isCompleted()));
        return !todo.isCompleted() && isCurrentBinder() && (!MyProfileInteractorImpl.getInstance().getCurrentUser().isAdminUser() || todo.getPriority() != 10);
    }

    @Override
    public void hideProgress() {
        super.hideProgress();
        Log.d("ChatFragment", "sendInitMessage: ");
        // The initial message from the arguments is sent on the first hideProgress after the
        // notification manager is ready, then cleared so it goes once.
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
        // Request code 20160; the callback shares whichever item shareSelectedItem finds.
        permissionHelper.request(requireActivity, 20160, index -> {
            ChatFragment.this.shareSelectedItem(index);
        });
    }

    /**
     * Closes the attachment panel by deselecting its button.
     */
    @Override
    public void dismissDialog() {
        setAttachButtonSelected(false);
        updateAttachmentPanel();
    }

    /**
     * Only meet feeds reach the controller: the value (10, or getPageMode()'s 10, 20 or 30) goes
     * on the MeetParticipant through setMaxParticipants.
     */
    public void setRecordingPosition(Feed feed, int i) {
        if (feed != null) {
            FeedEntry flow = feed.getFlow();
            if (flow != null) {
                Entity baseObject = flow.getBaseObject();
                if ((baseObject instanceof UserBinder) && this.chatController != null && this.chatController.getFeedRequests() != null) {
                    MeetParticipant meetModel = new MeetParticipant((UserBinder) baseObject);
                    meetModel.setMaxParticipants(i);
                    this.chatController.getFeedRequests().onEvent(null, meetModel);
                }
            }
        }
    }

    @Override
    public void showLoading() {
        UiUtils.showLongToastRes(AppContext.getAppContext(), R.string.retrieving_information);
    }

    /**
     * i is the request count: 0 hides the banner, 1 shows the single-request text and more the
     * count text. pendingCount is written as # plus hex, e.g. 26 becomes #1a.
     */
    @Override
    public void setTitleRes(int i) {
        if (this.bannerContainer != null) {
            this.bannerContainer.setVisibility(i > 0 ? View.VISIBLE : View.GONE);
        }

        if (this.richTextView != null && i > 0) {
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

    protected boolean canEditTodoRemind(Todo todo) {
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
        return todo.isCompleted() && isCurrentBinder() && (!MyProfileInteractorImpl.getInstance().getCurrentUser().isAdminUser() || todo.getPriority() != 10);
    }

    @Override
    public void showToast(String str) {
    }

    @Override
    public void setItemCount(int i) {
        super.hideProgress();
        AlertDialogBuilder alertDialogBuilder = new AlertDialogBuilder(requireContext());
        // Code 3000 asks the user, and confirming makes the presenter cancel the pending action;
        // any other code shows a generic error.
        if (i == 3000) {
            alertDialogBuilder.setTitle(R.string.acd_mutiple_pertain_chat_title);
            alertDialogBuilder.setMessage(R.string.acd_mutiple_pertain_chat_msg);
            alertDialogBuilder.setNegativeButton(R.string.Cancel, null);
            alertDialogBuilder.setPositiveButton(R.string.Confirm, (dialogInterface, i2) -> {
                ChatFragment.this.onDialogCancelled(dialogInterface, i2);
            }).show();
            return;
        }
        DialogUtils.showErrorDialog(requireContext(), null);
    }

    @Override
    public void showCandidates(List<String> list, List<BoardCollaborator> list2) {
        // The alert manager is created once, anchored on the anchor view; picking a backup user
        // goes through showLimitWarning.
        if (this.pingAlerts == null) {
            this.pingAlerts = new PingUserAlertsManager(getActivity(), this.anchorView);
        }
        this.pingAlerts.checkAndShowAlert(this.binder2, list, list2, account -> {
            ChatFragment.this.showLimitWarning(list2, account);
        }, false);
    }

    @Override
    public void setRefreshing(boolean showTip) {
        if (bottomDivider != null) {
            // The bottom divider needs both showTip and the presenter's unsubscribeWorkflows
            // result.
            boolean unsubscribeWorkflows = presenter.unsubscribeWorkflows();
            Log.i("ChatFragment", "onUserRelationPending: canShow={}", Boolean.valueOf(unsubscribeWorkflows));
            bottomDivider.setVisibility((showTip && unsubscribeWorkflows) ? View.VISIBLE : View.GONE);
        }
        // showTip shows the invitation tip: a list header when the presenter wants no banner,
        // otherwise the banner view. Hiding also zeroes the attachment panel badge, and showing
        // refreshes the invitation menu.
        if (showTip) {
            if (!presenter.shouldShowBanner()) {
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
            if (!presenter.shouldShowBanner()) {
                if (headerView != null) {
                    messageList.removeHeaderView(headerView);
                    this.headerAdded = false;
                }
            } else if (attachmentView != null && !binder2.isAcd()) {
                this.attachmentView.setVisibility(View.GONE);
            }
        }
        if (showTip) {
            if (this.actionMenu != null) {
                this.actionMenu.refresh();
            }
        } else {
            this.attachmentPanel.getBadge().setCount(0);
        }
    }

    @Override
    public void showMessage(String link) {
        if (!TextUtils.isEmpty(link)) {
            URL url;
            try {
                url = new URL(link);
            } catch (MalformedURLException e) {
                e.printStackTrace();
                url = null;
            }
            // A malformed link is logged and UiUtils.openUrl receives null.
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
    public void showWarning(int errorCode, String message) {
        if (!(this.presenter == null || this.presenter.handleError(errorCode, message))) {
            UiUtils.showShortToastRes(AppContext.getAppContext(), R.string.warning_of_inappropriate_content);
        }
    }

    @Override
    public void updateMember(BoardCollaborator boardCollaborator, long feedTimestamp) {
        // Typing reports from other members, unless the presenter is paused, become a
        // MSG_SHOW_TYPING message with arg1 2 (show) and the feed's timestamp.
        if (boardCollaborator != null && !boardCollaborator.isMyself2() && (this.presenter == null || !this.presenter.isPaused())) {
            List arrayList = new ArrayList();
            arrayList.add(boardCollaborator);
            Message obtainMessage = this.uiHandler.obtainMessage(1, 2, 0, arrayList);
            Bundle bundle = new Bundle();
            bundle.putLong("chat_feed_timestamp", feedTimestamp);
            obtainMessage.setData(bundle);
            this.uiHandler.sendMessage(obtainMessage);
        }
    }

    /**
     * Reads the arguments set when content was shared into the app. Text fills the input and is
     * removed from the arguments so onResume does not apply it again; a binder is removed the same
     * way and uploads its files after the storage request (20150).
     */
    public void checkOpenIn() {
        if (!isDetached()) {
            FragmentActivity requireActivity = getActivity();
            if (requireActivity != null) {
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
                // Counts add up while enabled: 2 then 3 show 5 pending; disabling resets the count
                // to 0.
                this.pendingAction = this.pendingAction + pendingCount;
                this.bannerText.setText(getResources().getQuantityString(R.plurals.chat_status_pendings, this.pendingAction, this.pendingAction));
            } else {
                this.pendingAction = 0;
            }
        }
    }

    public void showDescriptionEditor(String description) {
        FragmentTransaction ft = getParentFragmentManager().beginTransaction();
        Fragment prev = getParentFragmentManager().findFragmentByTag("descriptionEditor");
        // Any earlier editor is removed in the same transaction and the new one goes on the back
        // stack; the presenter is its listener, which onActivityCreated restores after recreation.
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);
        DescriptionEditDialogFragment dialog = DescriptionEditDialogFragment.newInstance(description);
        dialog.setListener(this.presenter);
        dialog.show(ft, "descriptionEditor");
    }

    private View dimView;

    private Button firstButton;


    public void openForwardBinder(Todo todo) {
        if (todo != null && presenter != null) {
            ((ChatPresenter) presenter).setPendingTodo(todo);
            Bundle args = new Bundle();
            args.putInt("page_choice_mode", 1);
            args.putBoolean("show_create_binder", BooleanResourceCache.getInstance().isEnabled(R.bool.create_binder_enabled));
            args.putBoolean("show_flow_conversation", false);
            args.putBoolean("show_current_binder", false);
            args.putInt("action_id", 115);
            UiUtils.startStackActivity(getHostActivity(), Navigator.getActivityClass(8),
                    ForwardBinderFragment.class.getName(), args, "forward_binder_fragment");
        }
    }


    public void resetPaging() {
        viewMode = 2;
        updateInputHint();
    }

    @Override
    public void updateBinder(UserBinder binder, boolean synced) {
        // The toast always shows. An unsynced binder goes to the controller's chat-updates hook
        // when present, else to the delegate while the binder_delegate_enabled switch is on.
        UiUtils.showLongToastRes(AppContext.getAppContext(), R.string.rbvr_sync_blocked_from_mobile);

        if (!synced) {
            if (chatController != null && chatController.getChatUpdates() != null) {
                chatController.getChatUpdates().onValue(new ChatImpl(binder));
                return;
            }
            if (delegate != null &&
                    BooleanResourceCache.getInstance().isEnabled(R.bool.binder_delegate_enabled)) {
                delegate.openTargetBinderAfterCopied(binder);
            }
        }
    }


    @Override
    public void hideEmptyState() {
        // Smooth-scrolls to getItemCount() − 1, the last feed row when a header is present.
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
                // When the feed of the take being recorded arrives, pendingRecording is cleared
                // and a refresh is posted.
                if (pendingRecording != null && pendingRecording.getFeed() == feed) {
                    if (timerHandler != null) {
                        timerHandler.post(() -> refreshIfNeeded());
                    }
                    pendingRecording = null;
                }
            }
            if (success) {
                // With no more feeds pending, the adapter appends the new feeds; otherwise it uses
                // addFeeds.
                if (presenter != null && !((ChatPresenter) presenter).hasMoreFeeds()) {
                    chatAdapter.appendFeeds(inviteList);
                } else {
                    chatAdapter.addFeeds(inviteList);
                }
                chatAdapter.notifyDataSetChanged();
            }

            // Senders of the new feeds are posted as MSG_SHOW_TYPING with arg1 1, which only
            // removes them from typingUsers, so someone whose message arrived stops showing as
            // typing. Skipped while the presenter has a feed request pending.
            List<Object> users = new ArrayList<>();
            for (Feed feed : inviteList) {
                users.add(feed.getActor2());
            }
            if (!users.isEmpty() && (presenter == null || !((ChatPresenter) presenter).isFeedRequestPending())) {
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
            // Finds the row of the playing item among visible rows, one further down when there
            // are header views. The holder is rebound only while its icon's tag is still this
            // item, so a recycled row is left alone.
            int index = chatAdapter.findFeedPosition(item.getFeed().getId());
            if (messageList.getHeaderViewsCount() > 0) {
                index++;
            }
            if (index >= messageList.getFirstVisiblePosition() && index <= messageList.getLastVisiblePosition()) {
                View wrapper = messageList.getChildAt(index - messageList.getFirstVisiblePosition());
                ChatListViewAdapter.MessageViewHolder messageViewHolder =
                        (ChatListViewAdapter.MessageViewHolder) wrapper.getTag(R.id.tag_view_holder);
                if (messageViewHolder != null) {
                    holder = messageViewHolder.mediaView;
                }
            }
        }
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
            Bundle args = super.getArguments();
            UserBinderVO binder = (UserBinderVO) ParcelUtils.unwrap(args.getParcelable("UserBinderVO"));
            // The anchor carries this fragment as its tag for the controller's binder-stream hook.
            anchor.setTag(this);
            chatController.getBinderStream().onEvent(anchor, binder.toUserBinder());
        }
    }

    /**
     * Flips the attachment panel's open flag; updateAttachmentPanel applies it.
     */
    public void toggleBinderBar() {
        if (actionButton2 != null) {
            setAttachButtonSelected(!actionButton2.isSelected());
        }
    }


    @Override
    public void setStatus(long status) {
        if (presenter != null) {
            ((ChatPresenter) presenter).setStatus(status);
        }
    }

    @Override
    public void showInviteDialog(FileItem path, List<BinderPage> inviters, String email, String token, String jwt) {
        // When the presenter does not handle the invite, the share launcher is reset and pointed
        // at this presenter and activity before the download tip shows.
        if (presenter != null && !((ChatPresenter) presenter).tryHandleInvite(email, token, jwt)) {
            ShareDialogLauncher.getInstance().reset();
            ShareDialogLauncher.getInstance().setPresenter((AnnotationStore) presenter);
            ShareDialogLauncher.getInstance().setContext(getHostActivity());
            MediaUtils.showDownloadTip((AnnotationStore) presenter, path, email);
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
                .setPositiveButton(R.string.Delete, (dialog, which) -> onDeleteCommentConfirmed(item, dialog, which))
                .show();
    }

    @Override
    public void removeInvite(Feed feed) {
        // Kept for showSpinner, which scrolls to it.
        pendingFeed = feed;
    }

    @Override
    public void refreshData() {
        SnackbarUtils.showSnackbarFromResId(rootView, R.string.invite_sent, Snackbar.LENGTH_LONG);
    }

    @Override
    public void showEmailGroup(List<String> list, boolean isChatSearch) {
        // Read-only boards change nothing. The list is stored comma-joined per board; while the
        // banner is hidden it comes back only if the list grew, a search ran or nothing was stored
        // before, otherwise the list is cleared so the banner counts 0.
        if (binder2.getBoardBinder().isReadOnly()) {
            return;
        }
        StringBuffer sb = new StringBuffer();
        for (String email : list) {
            sb.append(email + ",");
        }
        if ((Boolean) PreferenceStore.get(getContext(), "key_actions_binder_bar_is_hide" + binder2.getBoardId(), false)) {
            String selectedEmailGroup = (String) PreferenceStore.get(getContext(), "key_actions_binder_bar" + binder2.getBoardId(), "");
            List<String> saveSelectedEmailGroup = Arrays.asList(selectedEmailGroup.split(","));

            PreferenceStore.put(getContext(), "key_actions_binder_bar" + binder2.getBoardId(), sb);
            if ((list.containsAll(saveSelectedEmailGroup) && !list.equals(saveSelectedEmailGroup) ||
                    isChatSearch || !TextUtils.isEmpty(sb) && TextUtils.isEmpty(selectedEmailGroup))) {
                PreferenceStore.put(getContext(), "key_actions_binder_bar_is_hide" + binder2.getBoardId(), false);
            } else {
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
        BroadcastSender.getInstance(requireContext()).sendBroadcast(intent);
    }

    @Override
    public void showSpinner() {
        refreshLayout.setRefreshing(false);
        messageList.postDelayed(() -> {
            resetInputState();
        }, 1000);
        updateStatus(pendingFeed, false);
    }

    @Override
    public Context getContext() {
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
            binderId = feed.getBoardId();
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
            pendingFeed = null;
            Intent intent = new Intent("action_open_binder_file");
            BroadcastSender.getInstance(getContext()).sendBroadcast(intent);
        } else if (isError) {
            pendingFeed = (Feed) item;
            presenter.setBaseFeed(null, pendingFeed.getFeedSequence());
            presenter.reloadFeeds();
        }
    }

    public void updateFeedProgress(Feed feed) {
        ProgressBar progress = null;
        if (messageList != null && chatAdapter != null) {
            int index = chatAdapter.findFeedPosition(feed.getId()) + messageList.getHeaderViewsCount();
            if (index >= messageList.getFirstVisiblePosition() && index <= messageList.getLastVisiblePosition()) {
                View wrapperView = messageList.getChildAt(index - messageList.getFirstVisiblePosition());
                ChatListViewAdapter.MessageViewHolder viewHolder = (ChatListViewAdapter.MessageViewHolder) wrapperView.getTag(R.id.tag_view_holder);
                if (viewHolder != null) {
                    progress = viewHolder.downloadProgress;
                }
            }
        }
        if (progress != null && ((ChatItem) progress.getTag()).getFeed() == feed) {
            progress.setProgress((int) feed.getProgress());
        }
    }

    @Override
    public void setSortOrder(int sort) {
        commonBanner.setVisibility(sort > 0 ? View.VISIBLE : View.GONE);
        if (sort >= 1) {
            commonBanner.setTitle(getResources().getQuantityString(R.plurals.results_indicator, sort, sort));
        }
    }


    @Override
    public void onSendInvitationClicked(View sendButton) {
        if (presenter != null && ((ChatPresenter) presenter).isSendingInvitation()) {
            Log.i("ChatFragment", "onSendInvitation: notify callback");
            return;
        }
        if (invitationController != null) {
            invitationController.reset();
        }
        if (presenter != null) {
            ((ChatPresenter) presenter).onInviteClicked(sendButton);
        }
    }

    @Override
    public void showArchiveResult(boolean enabled) {
        SnackbarUtils.showSnackbarFromResId(rootView, enabled ? R.string.archive_success
                : R.string.unarchive_success, 0);
    }

    @Override
    public void setPermissions(boolean canCompose, boolean showLoading, boolean busy, boolean canLeave) {
        Log.d("ChatFragment", "refreshSendChatUI: canWrite={}, inactive={}, isPending={}", canCompose, showLoading, busy);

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
                boolean showFooter = canCompose && (notificationManager.canLeave() || notificationManager.canMarkup());
                dimView.setVisibility(showFooter ? View.VISIBLE : View.GONE);
            }
        }

        boolean oldVisibility = false;
        if (actionBarLayout2 != null) {
            oldVisibility = actionBarLayout2.getVisibility() == View.VISIBLE;
            if (oldVisibility) {
                actionBarLayout2.setVisibility(canCompose ? View.VISIBLE : View.GONE);
            }
        }
        if (actionButton2 != null) {
            actionButton2.setEnabled(true);
            setAttachButtonSelected(oldVisibility);
        }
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
        return messageList.getChildAt(feedCount - 1) == footerView;
    }

    @Override
    public void showInviteResult(String error, String mime, FileItem file) {
        UiUtils.openUri(getHostActivity(), Uri.parse(error.toString()), mime);
        PostActivityUtil.logFileDownloaded(file);
    }

    @Override
    public void updateBinderState(UserBinder binder, boolean success) {
        if (invitationController != null) {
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
                if (item.isServerFeed() && item.getBoardId().equals(objectId) && item.getId().equals(itemId)) {
                    activeDialog.dismiss();
                    activeDialog = null;
                }
            }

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
        if (cmd == 30) {
            UiUtils.startStackFromFragment(requireContext(), this, 144, Navigator.getActivityClass(8),
                    ReasonFragment.class.getName(), null);
        } else {
            onPopupItemSelected(view, null);
        }
    }


    @Override
    public void showResult(int errorNo, boolean retry, String reason) {
        Log.d("ChatFragment", "showError: errorCode={}", errorNo);
        showSendConfirmDialog(errorNo, retry, reason);
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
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
                    if (!TextUtils.isEmpty(reason)) {
                        onPopupItemSelected(sendButton, reason);
                    } else {
                        onPopupItemSelected(sendButton, null);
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
            if (!TextUtils.isEmpty(message.trim())) {
                if (messageInput != null && TextUtils.equals(message, draftText)) {
                    clearDraft();
                    return;
                }
                sendMessage(null, true);
                editingFeed = null;
                draftText = null;
                setTextOrVoiceMode(false);
                updateInputVisibility(false);
                setEditButtonsVisible(false);
                // Hide the soft keyboard
                ((InputMethodManager) getHostActivity().getSystemService(Context.INPUT_METHOD_SERVICE))
                        .hideSoftInputFromWindow(getHostActivity().findViewById(android.R.id.content).getWindowToken(), 0);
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
            setAttachButtonSelected(false);
        } else if (id == R.id.first_button) {
            onFirstButtonClicked();
        } else if (id == R.id.confirmJoin2) {
            if (callContainer != null) {
                callContainer.setVisibility(View.GONE);
            }
            presenter.setInputEnabled(false);
            setHeaderVisible(false);
        }
    }
    private static final String LAST_TOOLBAR_STATE = "ToolbarState";
    private final static String BINDER_FEED = "BinderFeedVO";

    private static final String CHAT_OPTION = "chat_option";
    private static final int MSG_TIME_UPDATE = 2;
    private View footerContent;
    private BinderViewModel viewModel;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG,"onCreate()");
        super.onCreate(savedInstanceState);
        PingUserAlertsManager.cacheValue = "";
        presenter = new ChatPresenterImpl();
        binder2 = getUserBinder();
        ((ChatPresenter) presenter).initialize(binder2);
        // A backup user picked from the out-of-office alert is invited to this binder.
        actionHandler = userId -> new BoardCreator(new Board(binder2.getBoardId()))
                .inviteMembers(Collections.singletonList(userId), false, false, true, null);
        Board board = new Board();
        board.setBoardId(binder2.getBoardId());

        ChatViewModel actionMenuButton = ChatViewModel.forBinder(board);
        ChatViewModelFactory fileImporter = new ChatViewModelFactory(actionMenuButton);
        attachmentPanel = new ViewModelProvider(requireActivity(), fileImporter).get(ChatViewModel.class);
        attachmentPanel.load();
        attachmentPanel.getProgress().setValue(0);

        if (savedInstanceState != null) {
            viewMode = savedInstanceState.getInt(CHAT_OPTION, 2);
        } else {
            viewMode = 2;
            Bundle args = super.getArguments();
            initMessage = args.getString("message");
            Log.d(TAG, "onCreate: mInitMessage={}",initMessage);
        }
        adapter = new MentionListAdapter<>(getHostActivity(), new ArrayList<>());
        adapter.setContextItem(binder2);
        chatController = (ChatController) ValueCache.getInstance().get(getBinderId(), "ChatController");
        if (null != chatController)
            binder = chatController.getChatHelper();

        if (super.getArguments().containsKey(BINDER_FEED)) {
            Parcelable feed = super.getArguments().getParcelable(BINDER_FEED);
            pendingFeed = ((BinderFeedVO) ParcelUtils.unwrapParcel(feed)).toBinderFeed();
            presenter.setBaseFeed(null, pendingFeed.getFeedSequence());
        } else if (super.getArguments().containsKey("sequence_type") && super.getArguments().containsKey("entity_sequence")) {
            String type = super.getArguments().getString("sequence_type");
            long sequence = super.getArguments().getLong("entity_sequence");
            presenter.setBaseFeed(type, sequence);
        } else {
            UserBinder userBinder = getUserBinder();
            unreadCount = userBinder.getFeedUnreadCount();
        }
        EventBus.getDefault().register(this);
        viewModel = new ViewModelProvider(this, ViewModelFactory.create(AppContext.getApplication())).get(BinderViewModel.class);
        viewModel.joinBinder(binder2.getBoardId());
        Log.d(TAG,"onCreate() done");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (null == chatController) {
            chatController = (ChatController) ValueCache.getInstance().get(getBinderId(), "ChatController");
            if (null != chatController)
                binder = chatController.getChatHelper();
        }
        Context context = super.getContext();
        OrgBranding branding = OrgBranding.getInstance();
        themedContext = new ContextThemeWrapper(context, branding.getThemeRes(context));
        inflater = inflater.cloneInContext(themedContext);
        rootView = inflater.inflate(R.layout.fragment_chat, container, false);

        footerView = inflater.inflate(R.layout.chat_footer, null);
        footerContent = footerView.findViewById(R.id.footer_content);
        return rootView;
    }


    @Override
    public void onDestroy() {
        if (chatAdapter != null) {
            ImageRecycler.recycleViews(chatAdapter);
            chatAdapter.clearListener();
            chatAdapter.releaseResources();
            chatAdapter = null;
        }
        pendingFeed = null;
        Tracker.getInstance().cancelAll();
        if (attachmentHelper != null) {
            attachmentHelper.release();
            attachmentHelper = null;
        }
        synchronized (this) {
            if (uiHandler != null)
                uiHandler.removeCallbacksAndMessages(null);
            if (feedHeights != null)
                feedHeights.clear();
        }
        activeDialog = null;
        EventBus.getDefault().unregister(this);
        // the presenter stops hearing the event bus with its screen (a closed chat forwards nothing)
        if (presenter != null) {
            ((ChatPresenter) presenter).detachView();
            presenter.release();
            presenter = null;
        }
        if(statusView != null){
            statusView.attachListener();
        }
        if (sttHelper != null){
            sttHelper.release();
            sttHelper = null;
        }

        BroadcastSender.getInstance(requireContext()).unregisterReceiver(eventReceiver);
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        if (presenter != null && null != binder2)
            ((ChatPresenter) presenter).setHasUnreadFeeds(binder2.getFirstUnreadFeedTimestamp() > 0);

        AppContext.getInstance().getDispatcher().unregister(officeStatusCallback);
        if(statusView != null) {
            statusView.release();
        }
        if (avatarImageView != null && avatarImageView.getParent() != null) {
            ((ViewGroup) avatarImageView.getParent()).removeView(avatarImageView);
        }

        super.onDestroyView();
        if (timerHandler != null) {
            timerHandler.removeMessages(MSG_TIME_UPDATE);
        }
        saveDraft();
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (v.getId() == R.id.et_message && hasFocus) {
            messageList.post(() -> scrollToBottom());
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (presenter != null) {
            ((ChatPresenter) presenter).setChatVisible(false);
        }
        if (attachmentHelper != null && attachmentHelper.isPaused()) {
            dismissAttachmentPopup2();
        }
        if (recording) {
            discardRecording();

            Handler handler = timerHandler;
            if (handler != null) {
                handler.removeMessages(0);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        updateAttachmentPanel();
        if (presenter != null) {
            ((ChatPresenter) presenter).setChatVisible(true);
        }
        // text or a binder shared into the app and opened in this chat
        checkOpenIn();

        Log.d(TAG,"onResume()");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (actionButton2 != null) {
            outState.putBoolean(LAST_TOOLBAR_STATE, actionButton2.isSelected());
        }

        outState.putInt(CHAT_OPTION, viewMode);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();

        if (!viewModel.getInviteState().hasObservers()) {
            viewModel.getInviteState().observe(this, state -> handleUploadState(state));
        }
        if (!viewModel.getJoinedMembers().hasObservers()) {
            viewModel.getJoinedMembers().observe(this, members -> onMembersRemoved(members));
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            dragging = false;
            touchStartX = event.getX();
            touchStartY = event.getY();
        }

        if (event.getAction() == MotionEvent.ACTION_MOVE && !dragging) {
            float dx = Math.abs(event.getX() - touchStartX);
            float dy = Math.abs(event.getY() - touchStartY);
            if (dx > pageSize || dy > pageSize) {
                dragging = true;
            }
        }

        if (event.getAction() == MotionEvent.ACTION_UP) {
            dragging = false;
        }
        return v.onTouchEvent(event);
    }

    // Handle UI related events
    private static final int MSG_SHOW_TYPING = 0x0001;
    private static final int MSG_HIDE_TYPING = 0x0002;
    private SwipeRefreshLayout feedSwipeLayout;
    private Button btnFirst;
    private FragmentHost host;
    private Button recordButton;
    private ViewGroup chatBackground;
    private View separator;
    private LinearLayout emojiLayout;
    private RecordingIndicator recordingIndicator;
    private CheckableImageButton emojiButton;
    private Button addButton;
    private Button panelButton;
    private Button toggleButton;
    private View invitationPanel;
    private MaterialButton promptButton;
    private VoiceToTextViewModel sttViewModel;
    private EmojiconAutoMentionedTextView chatText;
    private ListView chatList;
    private LinearLayout typingNoticeLayout;
    private TextView typingNoticeText;
    private View ongoingActionView;
    private MaterialButton atButton;
    private TextView feedTitleText;
    private LinearLayout feedStatusBar;
    private TextView stickyBarText;
    private LinearLayout stickyBarContainer;
    private TextView chatDate;
    // Users currently typing, mapped to the time their typing was reported
    private Map<BoardCollaborator, Long> typingUsers = new HashMap<BoardCollaborator, Long>();
    Feed currentFeed = null;
    private boolean hasPendingUpdate = false;
    private int brandColor = 0;

    @Override
    public View createRecurringMeetConfirmView(AlertDialogFragment dlg) {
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
            choiceAdapter.setSelectedPosition(0);

            choiceAdapter.setListener(() -> showFragment(dlg));

            recyclerView.setAdapter(choiceAdapter);
            return root;
        }
        return null;
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (eventReceiver != null) {
            BroadcastSender.getInstance(requireContext()).unregisterReceiver(eventReceiver);
        }
        eventReceiver = new ActionReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(BroadcastActions.ACTION_DISMISS_STT);
        BroadcastSender.getInstance(requireContext())
                .registerReceiver(eventReceiver, filter);

        anchorView = view.findViewById(R.id.anchor);
        sttViewModel = new ViewModelProvider(requireActivity()).get(
                VoiceToTextViewModel.class);
        adapter2 = sttViewModel;
        sttViewModel.getInputState().observe(getViewLifecycleOwner(),
                this::onInputStateChanged);
        sttViewModel.getSpeechState().observe(getViewLifecycleOwner(), this::onSpeechStateChanged);

        brandColor = MaterialColors.getColor(getContext(), R.attr.brandColor, 0);
        chatBackground = view.findViewById(R.id.layout_content_view);
        if (chatHelper != null && chatHelper.getBackgroundColor() != 0) {
            chatBackground.setBackgroundColor(chatHelper.getBackgroundColor());
        }
        ViewStub vs = view.findViewById(R.id.vs);
        int layout = R.layout.chat_input_bar;
        if (getStyle() == ChatHelper.Style.STYLE_CLASSIC) {
            layout = R.layout.chat_input_bar_classic;
        }
        vs.setLayoutResource(layout);
        View layoutContainer = vs.inflate();
        loadingView = view.findViewById(R.id.loadingIndicator);
        statusText = view.findViewById(R.id.txt_progress);
        btnFirst = view.findViewById(R.id.btn_retry);
        btnFirst.setOnClickListener(this);
        overlayLayout = layoutContainer.findViewById(R.id.file_preparing_panel);

        // Attachment menu
        // the Add panel (the add-file list), which Attach opens and closes
        actionPanel = actionBarLayout2 = attachmentContainer = layoutContainer.findViewById(R.id.panel_attachment_menu);
        // the input row, the message input with its buttons
        inputBarLayout = layoutContainer.findViewById(R.id.bottom_container);
        dimView = layoutContainer.findViewById(R.id.transparent_overlay);
        dimView.setVisibility(View.GONE);

        ongoingActionView = layoutContainer.findViewById(R.id.panel_ongoing_action);
        ongoingActionView.setVisibility(View.GONE);

        layoutContainer.findViewById(R.id.banner_ongoing_action).setOnClickListener(this);
        panelButton = layoutContainer.findViewById(R.id.btn_panel);
        panelButton.setOnClickListener(this);

        // Chat Feed List
        messageList = chatList = view.findViewById(R.id.list_chat);
        chatList.setOnTouchListener(this);
        chatList.setRecyclerListener(ChatFragment::clearImageTag);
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
                    if (toggleButton != null && toggleButton.isSelected()) {
                        toggleButton.performClick();
                    }

                    chatDate.setVisibility(View.VISIBLE);
                    // Hide the emoji panel when the feed is touched
                    if (emojiButton != null && emojiButton.isChecked()) {
                        emojiButton.performClick();
                    }
                } else if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    // Hide the new messages bar once the new message line is visible
                    int pos = chatAdapter.findNewMessageLinePosition();
                    boolean b = chatList != null ? pos >= firstPosition
                            && pos <= lastPosition : false;
                    if (feedStatusBar != null && b) {
                        feedStatusBar.setVisibility(View.GONE);
                        hasScrolledToBottom = true;
                    }
                    chatDate.setVisibility(View.GONE);
                    if (lastPosition == getItemCount()) {
                        if (presenter != null) {
                            presenter.setHasUnread(false);
                            // Rows that end before the newest feed get the next newer page below.
                            presenter.loadMore(false);
                        }
                        setButtonsEnabled(false, 0);
                    }
                }
                ChatItem item = (ChatItem) chatAdapter.getItem(firstPosition);
                if (item != null) {
                    String dateString = RelativeDateFormatter.formatRelativeDate(item.getFeed().getCreatedTime());
                    chatDate.setText(dateString);
                }
            }
        });
        chatList.setDivider(null);

        chatAdapter = new ChatFeedAdapter(getContext(), (ChatItemRenderer) presenter);
        chatAdapter.setOnItemActionListener(this);
        chatList.setAdapter(chatAdapter);
        chatActions = view.findViewById(R.id.chat_buttons);
        emojiPanel = emojiLayout = view.findViewById(R.id.layout_emoji);

        sttHelper = new STTViewHelper(requireContext(), view,
                sttViewModel, getViewLifecycleOwner());
        // Set action listeners for UI
        atButton = view.findViewById(R.id.at_btn);
        atButton.setOnClickListener(v -> openMentionSelector(v));

        addButton = layoutContainer.findViewById(R.id.add_btn);
        addButton.setOnClickListener(v -> onMoreClick(v));
        emojiToggle = emojiButton = layoutContainer.findViewById(R.id.emoji_btn);
        // The chat configuration, when present, overrides the feature switch
        boolean emojiEnabled = BooleanResourceCache.getInstance().isEnabled(R.bool.emoji_enabled);
        boolean emojiSwitcherOn = emojiEnabled;
        if (chatHelper != null) {
            emojiSwitcherOn = chatHelper.isEmojiEnabled();
        }
        if (emojiSwitcherOn) {
            emojiButton.setVisibility(View.VISIBLE);
            addButton.setVisibility(View.GONE);
        } else {
            addButton.setVisibility(BinderUtil.isAttachmentEnabled() ? View.VISIBLE : View.GONE);
        }
        emojiButton.setOnClickListener(v -> onEmojiToggleClick(v));
        // Init view from savedInstance
        initAttachmentFragment(savedInstanceState);
        initMenuFragment(savedInstanceState);
        initInputBar(layoutContainer, savedInstanceState);

        recording = false;

        pendingRecording = null;
        // Chat progress bar
        if (DialogUtils.isTablet(getHostActivity())) {
            progressBar = view.findViewById(R.id.progress_chat);
        }
        CheckBox checkBox = view.findViewById(R.id.cb_schedule);
        checkBox.setVisibility(View.GONE);
        checkBox.setOnClickListener(v -> onCheckboxChanged(checkBox, v));
        refreshLayout = feedSwipeLayout = view.findViewById(R.id.swipe_feed);
        feedSwipeLayout.setOnRefreshListener(() -> scheduleRefresh());
        feedSwipeLayout.setColorSchemeColors(brandColor);
        sendButton = layoutContainer.findViewById(R.id.send_btn);
        sendButton.setOnClickListener(v -> onClearClick(v));
        (editDoneButton = layoutContainer.findViewById(R.id.btn_editMessageDone)).setOnClickListener(this);
        (editCancelButton = layoutContainer.findViewById(R.id.btn_editMessageCancel)).setOnClickListener(this);
        if (!isRecordingAllowed()) {
            boolean isSendEnabled = true;
            if (MepCoreManager.getInstance().
                    getNotificationManager() != null) {
                isSendEnabled = MepCoreManager.getInstance().
                        getNotificationManager().canMarkup();
            }
            if (getStyle() != ChatHelper.Style.STYLE_CLASSIC ||
                    (getStyle() == ChatHelper.Style.STYLE_CLASSIC && !isInputEnabled())) {
                sendButton.setVisibility(isSendEnabled ? View.VISIBLE : View.GONE);
            }

            RelativeLayout.LayoutParams layout_params = (RelativeLayout.LayoutParams)
                    attachmentContainer.getLayoutParams();
            layout_params.setMargins(0, 0, 0, 0);
        }
        setupTextOrVoiceButton(layoutContainer, true);
        updateInputHint();
        if (savedInstanceState == null) {
            restoreDraft();
        }

        actionBar = newMessageBanner = feedStatusBar = view.findViewById(R.id.spmFeedStatusBarContainer);
        GradientDrawable drawable = (GradientDrawable) feedStatusBar.getBackground();
        drawable.setColor(
                BooleanResourceCache.getInstance().isEnabled(R.bool.branded_banner_color)
                        ? brandColor : AppContext.getColor(R.color.unreadMessagePinned));
        durationText = feedTitleText = view.findViewById(R.id.spmFeedStatusTitle);
        feedStatusBar.setOnClickListener(v -> jumpToFirstUnread(v));

        pinnedView = stickyBarContainer = view.findViewById(R.id.layout_sticky);
        GradientDrawable stickyBarDrawable = (GradientDrawable) stickyBarContainer.getBackground();
        stickyBarDrawable.setColor(
                BooleanResourceCache.getInstance().isEnabled(R.bool.branded_banner_color)
                        ? brandColor : AppContext.getColor(R.color.unreadMessagePinned));
        stickyBarText = view.findViewById(R.id.sticky_bar_text);
        stickyBarContainer.setOnClickListener(v -> onCancelClick(v));
        chatList.setPadding(0, 0, 0, 48);
        chatList.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> this.onLayoutChanged(v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom));

        noticeView = typingNoticeLayout = view.findViewById(R.id.typing_notice_layout);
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
                        if (data != null && data.containsKey("chat_feed_timestamp")) {
                            timestamp = data.getLong(
                                    "chat_feed_timestamp", System.currentTimeMillis());
                        }
                        boolean dynamicShow =
                                message.arg1 == 2;
                        for (BoardCollaborator item : active) {
                            if (item != null && !item.isOwner()) {
                                synchronized (ChatFragment.this) {
                                    if (dynamicShow) {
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
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && DialogUtils.isDarkMode(getContext())) {
            joinCall.setColorFilter(Color.WHITE);
        } else {
            joinCall.setColorFilter(null);
        }
        topBannerView = bannerContainer = view.findViewById(R.id.layout_banner);
        bannerContainer.setOnClickListener(this);
        actionBanner = view.findViewById(R.id.action_banner);

        actionBanner.setOnClickListener(this);
        actionBanner.setCloseListener(v -> hideActionsBar(v));
        archiveBanner = view.findViewById(R.id.binder_archive_banner);
        archiveBanner.setVisibility(binder2 != null && BinderUtil.isPresentedMeet(binder2) ? View.VISIBLE : View.GONE);
        archiveBanner.setArchiveForAllMembers(WorkspaceChecks.canManageSigns(binder2));
        archiveBanner.setButtonListeners((dialog, which) ->
                onDenyClick(dialog, which), (dialog, which) ->
                onConfirmClick(dialog, which));
        commonBanner = view.findViewById(R.id.common_banner);
        commonBanner.setIcon(R.drawable.ic_banner_info);
        commonBanner.setOnClickListener(v -> openPendingInvites(v));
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
            closeImage.setVisibility(View.INVISIBLE);
        }

        headerText = layoutContainer.findViewById(R.id.tv_title);
        subtitleText = layoutContainer.findViewById(R.id.tv_subtitle);
        actionBarLayout = layoutContainer.findViewById(R.id.cl_action_bar);
        // the recording bar's icon, which blinks while a voice message is recorded
        avatarView = layoutContainer.findViewById(R.id.iv_avatar);
        chatDate = view.findViewById(R.id.chat_date);
        chatDate.setVisibility(View.GONE);

        separator = layoutContainer.findViewById(R.id.separator);
        recordButton = layoutContainer.findViewById(R.id.record_btn);

        recordingIndicator = RecordingIndicator.create(requireContext());
        feedRefresher = recordingIndicator;
        if (recordButton != null) {
            recordButton.setOnTouchListener((v, event) -> onRecordTouch(v, event));
        }

        boolean isSendEnabled = true;
        boolean isAllowedSendingPrompt = true;
        if (MepCoreManager.getInstance().getNotificationManager() != null) {
            isSendEnabled = MepCoreManager.getInstance().getNotificationManager().canMarkup();
            isAllowedSendingPrompt = MepCoreManager.getInstance().getNotificationManager().isPromptEnabled();
            if (!isAllowedSendingPrompt || !MeetRoleChecker.isChatAllowed()) {
                isAllowedSendingPrompt = false;
            }
        }
        sendButton.setEnabled(isSendEnabled && !TextUtils.isEmpty(messageInput.getText().toString()));
        recordButton.setEnabled(isAllowedSendingPrompt);
        dividerView = bottomDivider = view.findViewById(R.id.view_bottom_divider);
        invitationPanel = view.findViewById(R.id.invitation_panel);
        invitationController = new InvitationController();

        acdContainer = view.findViewById(R.id.acd_status_container);
        if (binder2 != null && binder2.isAcd()) {
            Log.d(TAG, "onViewCreated: initializing ACD banner...");
            statusView = acdController = new ChatStatusView();
            acdController.setInProgress(true);
            acdController.bind(getHostActivity(), acdContainer, this);
            AppContext.getInstance().getOfficeStatusManager().addListener(officeStatusCallback);
        }

        if (presenter != null) {
            invitationController.bind(getHostActivity(), invitationPanel, bottomDivider, presenter.getUserBinder(), this);
            presenter.setInvitationView(this);
        }
        host = new FragmentHost(requireActivity());
        if (host != null && !host.fitsSystemWindows()) {
            Log.d(TAG, "onViewCreated: fitsSystemWindows is false");
            InsetsHelper.applyInsets(this, dimView, getView(), null, 0, false, null);
        }
    }

    @Override
    public void refreshMentionView(View selection) {
        if (messageInput != null) {
            AttachmentMenu.refreshMentions(messageInput);
        }
    }

    @Subscribe
    public void processEvents(BinderEvent event) {
        bindBinder(event.getTarget());
    }

    @Override
    public void showFailure(int errorCode, String message) {
        Log.e(TAG, "onRequestDownloadUrlFailed");
    }
    private MaterialCardView infoCard;
    private FlexibleRichTextView infoText;

    @Override
    public void onDialogResult(AlertDialogFragment fragment) {
        super.onDialogResult(fragment);
        String tag = fragment.getTag();
        if ("delete_pages_dlg".equals(tag)) {
            if (presenter != null) {
                Bundle data = fragment.getArguments();
                String objectId = data.getString("objectId");
                String entityId = data.getString("itemId");

                Feed feed = new Feed();
                feed.setObjectId(objectId);
                feed.setId(entityId);

                presenter.deleteFileFeedFiles(feed);
            }
        } else if ("delete_esign_attachment_dlg".equals(tag)) {
            if (presenter != null) {
                Bundle data = fragment.getArguments();
                String objectId = data.getString("objectId");
                String entityId = data.getString("itemId");

                Feed feed = new Feed();
                feed.setObjectId(objectId);
                feed.setId(entityId);

                presenter.deleteEsignAttachment(feed);
            }
        } else if ("delete_action_attachment_dlg".equals(tag)) {
            if (presenter != null) {
                Bundle data = fragment.getArguments();
                String objectId = data.getString("objectId");
                String entityId = data.getString("itemId");

                Feed feed = new Feed();
                feed.setObjectId(objectId);
                feed.setId(entityId);

                presenter.deleteActionAttachment(feed);
            }
        } else if ("delete_todo_attachment_dlg".equals(tag)) {
            if (presenter != null) {
                Bundle data = fragment.getArguments();
                String objectId = data.getString("objectId");
                String entityId = data.getString("itemId");

                Feed feed = new Feed();
                feed.setObjectId(objectId);
                feed.setId(entityId);

                presenter.deleteTodoFiles(feed);
            }
        } else if ("delete_todo_dlg".equals(tag)) {
            if (presenter != null) {
                Bundle data = fragment.getArguments();
                String objectId = data.getString("objectId");
                String entityId = data.getString("itemId");

                Feed feed = new Feed();
                feed.setObjectId(objectId);
                feed.setId(entityId);

                presenter.removeFeed(feed, false);
                if (attachmentHelper != null && attachmentHelper.isPlayingFile(
                        feed)) {
                    dismissAttachmentPopup2();
                }
            }
        } else if ("delete_chat_message_dlg".equals(tag)) {
            if (presenter != null) {
                Bundle data = fragment.getArguments();
                String objectId = data.getString("objectId");
                String entityId = data.getString("itemId");

                Feed feed = new Feed();
                feed.setObjectId(objectId);
                feed.setId(entityId);

                presenter.removeFeed(feed, false);
                if (attachmentHelper != null && attachmentHelper.isPlayingFile(
                        feed)) {
                    dismissAttachmentPopup2();
                }
            }
        } else if ("delete_chat_reply_dlg".equals(tag)) {
            if (presenter != null) {
                Bundle data = fragment.getArguments();
                String objectId = data.getString("objectId");
                String chatReplyId = data.getString("itemId");

                Feed feed = new Feed();
                feed.setObjectId(objectId);
                feed.setId(chatReplyId);

                presenter.deleteChatReply(feed);
            }
        } else if ("delete_page_reply_dlg".equals(tag)) {
            if (presenter != null) {
                Bundle data = fragment.getArguments();
                String objectId = data.getString("objectId");
                String chatReplyId = data.getString("itemId");

                Feed feed = new Feed();
                feed.setObjectId(objectId);
                feed.setId(chatReplyId);

                presenter.deletePageComment(feed);
            }
        } else if ("delete_todo_reply_dlg".equals(tag)) {
            if (presenter != null) {
                Bundle data = fragment.getArguments();
                String objectId = data.getString("objectId");
                String chatReplyId = data.getString("itemId");

                Feed feed = new Feed();
                feed.setObjectId(objectId);
                feed.setId(chatReplyId);

                presenter.deleteTodoComment(feed);
            }
        } else if ("delete_pure_todo_dlg".equals(tag)) {
            if (presenter != null) {
                Bundle data = fragment.getArguments();
                String objectId = data.getString("objectId");
                String chatReplyId = data.getString("itemId");

                Feed feed = new Feed();
                feed.setObjectId(objectId);
                feed.setId(chatReplyId);

                presenter.deletePureTodo(feed);
            }
        } else if ("cancel_uploading_dlg".equals(tag)) {
            if (presenter != null) {
                Bundle data = fragment.getArguments();
                String objectId = data.getString("objectId");
                String chatReplyId = data.getString("itemId");

                Feed feed = new Feed();
                feed.setObjectId(objectId);
                feed.setId(chatReplyId);

                presenter.cancelUploading(feed);
            }
        } else if ("tag_delete_position_comment".equals(tag)) {
            if (presenter != null) {
                BinderFeedVO binderFeedVO = ParcelUtils.unwrap(
                        fragment.getArguments().getParcelable("BinderFeedVO"));
                presenter.deletePageComment(binderFeedVO.toBinderFeed());
            }
        } else if ("delete_sign_file_dlg".equals(tag)) // delete sign file
        {
            Bundle data = fragment.getArguments();
            String objectId = data.getString("objectId");
            String entityId = data.getString("itemId");

            Feed feed = new Feed();
            feed.setObjectId(objectId);
            feed.setId(entityId);
            Presenter presenter = this.presenter;
            if (presenter != null) {
                ((ChatPresenter) presenter).deleteSignatureFile(feed);
            }
        } else if ("dial_missed_call_dlg".equals(tag)) {
            Bundle data = fragment.getArguments();
            String objectId = data.getString("objectId");
            String collaboratorId = data.getString("itemId");

            BoardCollaborator boardCollaborator = new BoardCollaborator();
            boardCollaborator.setObjectId(objectId);
            boardCollaborator.setItemId(collaboratorId);

            if (MyProfileInteractorImpl.getInstance().getCurrentUser().isAdminUser() || (!MepCoreManager.getInstance()
                    .getNotificationManager().isEnabled() || AppContext.getInstance().isInMeet())) {

                Presenter presenter = this.presenter;
                if (presenter != null) {
                    ((ChatPresenter) presenter).dialMissedCall(boardCollaborator);
                }
            } else {
                Intent intent = new Intent("com.belrazo.action.ACTION_CALL_NOW");
                Bundle bundle = new Bundle();

                ArrayList<EntityVO> selectedList = new ArrayList<>();
                BinderMemberVO binderMemberVO = new BinderMemberVO();
                binderMemberVO.setObjectId(boardCollaborator.getObjectId());
                binderMemberVO.setItemId(boardCollaborator.getId());
                selectedList.add(binderMemberVO);

                Parcelable parcelabeList = ParcelUtils.wrap(selectedList);

                bundle.putParcelable("invitees", parcelabeList);
                bundle.putBoolean("is_show_call_topic", true);
                bundle.putString("arg_default_meet_topic", BinderUtil.getMeetTitle(binder2));

                UserBinderVO userBinderVO = new UserBinderVO();

                userBinderVO.copyFrom(binder2);
                Parcelable parcelableBinder = ParcelUtils.wrap(userBinderVO);

                bundle.putParcelable("UserBinderVO", parcelableBinder);

                intent.putExtras(bundle);

                BroadcastSender.getInstance(getContext()).sendBroadcast(intent);

            }


        } else if ("delete_transaction_dlg".equals(tag)) // delete transaction file
        {
            Bundle data = fragment.getArguments();
            String objectId = data.getString("objectId");
            String entityId = data.getString("itemId");

            Feed feed = new Feed();
            feed.setObjectId(objectId);
            feed.setId(entityId);
            Transaction transaction = feed.getTransaction();
            if (transaction != null && !transaction.isCompleted() && StatusMessages.isCurrentUser(
                    transaction.getCreatorId())) {
                presenter.deleteTransaction(feed);
            }

        } else if ("edit_external_meet_confirm_dlg".equals(tag)) // Edit external meet confirmation
        {
            Bundle data = fragment.getArguments();
            String objectId = data.getString("objectId");
            String entityId = data.getString("itemId");

            Feed feed = new Feed();
            feed.setObjectId(objectId);
            feed.setId(entityId);

            setRecordingPosition(feed, 10);

        } else if ("edit_recurring_meet_confirm_dlg".equals(tag)) // Edit recurring meet confirmation
        {
            Bundle data = fragment.getArguments();
            String objectId = data.getString("objectId");
            String entityId = data.getString("itemId");

            Feed feed = new Feed();
            feed.setObjectId(objectId);
            feed.setId(entityId);

            // External meets pass a fixed edit type. Recurring meets ask getPageMode() for
            // theirs.
            setRecordingPosition(feed, getPageMode());

        }
    }

    @Override
    public void showCallBanner(boolean isJoining) {
        if (callContainer != null) {
            callContainer.setVisibility(binder2.isMxCallFlagEnabled() && isJoining ? View.VISIBLE : View.GONE);
            onCallBannerVisibilityChanged(binder2.isMxCallFlagEnabled() && isJoining);
        }
        if (isJoining) {
            boolean isAdmin = MyProfileInteractorImpl.getInstance().getCurrentUser().isAdminUser();
            if (callTitleView != null) {
                callTitleView.setText(!isAdmin ?
                        AppContext.getFormattedString(R.string.callTitleFormat,
                                MepCoreManager.getInstance().getSessionManager().getCurrentGroup().getName())
                        :
                        AppContext.getResourceString(R.string.callTitle));
            }
            if (callButtonView != null) {
                callButtonView.setText(AppContext.getResourceString(isAdmin ? R.string.callActionAdmin : R.string.callAction));
            }

        }
    }

    @Override
    public void onMoreItemsLoaded(List<Feed> feeds, boolean scrollDown, boolean fromBottom) {
        if (feeds == null || feeds.isEmpty()) {
            refreshLayout.setRefreshing(false);
            return;
        }
        if (chatAdapter != null) {
            if (scrollDown) {
                int hiddenNumber = messageList.getCount();
                chatAdapter.insertFeeds(feeds);

                chatAdapter.notifyDataSetChanged();
                refreshLayout.setRefreshing(false);
                if (hasPendingUpdate) {
                    int targetPos = chatAdapter.findNewMessageLinePosition();
                    if (targetPos != -1) {
                        hasPendingUpdate = false;
                        messageList.post(() -> scrollToPosition(targetPos));
                    } else {
                        // the target item is not loaded yet, request the next page
                        presenter.loadMoreFeeds(true, null, false);
                    }
                } else {
                    messageList.setSelection(messageList.getCount() - hiddenNumber);
                }
            } else {
                if (!fromBottom)
                    messageList.scrollListBy(-1);
                chatAdapter.appendFeeds(feeds);
                chatAdapter.notifyDataSetChanged();
            }

        }
    }

    @Override
    public void showContacts(List<FeedTag> uniqueUserTags) {
        setMentionItems(uniqueUserTags);
    }

    @Override
    public void setMentionItems(List<FeedTag> feedTags) {
        ChatMemberUtils.reloadBots(adapter, feedTags);
    }

    @Override
    public void keepAttachmentPanelOpen(boolean keepOpen) {
        if (attachmentPanel != null)
            attachmentPanel.setKeepOpen(keepOpen);
    }

    @Override
    public void updateBinder(Board binder, boolean last) {
        if (binder != null) {
            if (acdContainer != null) {
                acdContainer.setVisibility(binder.isAcd() ? View.VISIBLE : View.GONE);
            }
            // Non-ACD binders return here, so acdController.updateStatus and onBinderUpdated are skipped
            // for them. A null binder still reaches both.
            if (!binder.isAcd()) {
                return;
            }
            if (presenter.hasDescriptionHeader()) {
                if (attachmentView != null && attachmentView.getVisibility() != View.VISIBLE) {
                    attachmentView.setVisibility(View.VISIBLE);
                }
            } else {
                if (messageList == null || messageList.getHeaderViewsCount() >= 1) {
                } else {
                    if (headerView == null) {
                        headerView = LayoutInflater.from(requireContext()).inflate(
                                R.layout.chatHeaderLayout, null);
                    }
                    messageList.addHeaderView(headerView);
                }
            }

        }
        if (acdController != null)
            acdController.updateStatus(binder, last);
        Presenter presenter = this.presenter;
        if (presenter != null)
            ((ChatPresenter) presenter).onBinderUpdated();
    }

    @Override
    public void setListItems(List<Feed> feeds) {
        refreshLayout.setRefreshing(false);

        if (chatAdapter != null) {
            chatAdapter.clear();
            UserBinder userBinder = getUserBinder();
            if (userBinder != null) {
                long time = userBinder.getFirstUnreadFeedTimestamp();
                if (time <= 0) {
                    time = userBinder.getAccessedTime();
                }
                if (time <= 0) {
                    unreadCount = 0;
                }
                chatAdapter.setFeedsWithTime(feeds, time);
            }
            chatAdapter.notifyDataSetChanged();
        }
        messageList.postDelayed(() -> onListItemsSettled(), 1000L);
        if (pendingFeed != null) {
            updateStatus(pendingFeed, false);
        } else if (isDiscarding) {
            applyPendingState();
            isDiscarding = false;
        }

        updateHeaderState();
    }

    @Override
    public void addDescriptionHeader(Board binder) {
        if (presenter.hasDescriptionHeader()) {
            emptyView = LayoutInflater.from(requireContext()).inflate(R.layout.chatBannerLayout, null);
            messageList.addHeaderView(emptyView);
            attachmentView = emptyView.findViewById(R.id.attachment);
            infoCard = emptyView.findViewById(R.id.infoCard);
            infoText = emptyView.findViewById(R.id.infoText);
            infoCard.setCardBackgroundColor(
                    this.binder.getCardBackgroundColor() == 0 ? OrgBranding.getInstance()
                            .getIncomingBackgroundColor() : this.binder.getCardBackgroundColor());
            if (this.binder.getCardTextColor() != 0) {
                infoText.setTextColor(this.binder.getCardTextColor());
            }
            infoText.setText(binder.getDescription());
        }
    }


    @Override
    public void onItemAction(ChatListViewAdapter.ChatItemAction type, ChatItem chatItem, View anchor, Object tag) {
        switch (type) {
            case AUDIO:
                playAudio(chatItem);
                break;
            case AVATAR:
                openMemberProfile(chatItem);
                break;
            case AVATAR_LONG:
                handleFeedClick(chatItem, anchor);
                break;
            case VIDEO: {
                openAttachment(chatItem.getOriginalFeed());
                break;
            }
            case PAGE: {
                openPage(chatItem.getOriginalFeed(), PageType.NORMAL_PAGE);
                break;
            }
            case EDIT_PAGE: {
                openPage(chatItem.getOriginalFeed(), PageType.EDIT_PAGE);
                break;
            }
            case EMAIL_RESOURCE: {
                openResourceViewer(chatItem.getOriginalFeed(), (Integer) tag);
                break;
            }
            case EMAIL_RESOURCE_SHARE: {
                shareResourceByEmail(chatItem.getOriginalFeed(), (Integer) tag);
                break;
            }
            case TODO: {
                openTodo(tag);
                break;
            }
            case NOTE: {
                showRecordingPage(chatItem.getOriginalFeed());
                break;
            }
            case CONTAINER_LONG:

                check2FABeforeShowContextMenu(chatItem, anchor);
                break;
            case BEGINNING_ADD_MEMBERS:
                if (delegate != null) {
                    UserBinderVO userBinderVO = ParcelUtils.unwrap(super.getArguments().getParcelable("UserBinderVO"));
                    delegate.onBoardUpdated(new Board(userBinderVO.toUserBinder().getBoardId()));
                }
                break;
            case BEGINNING_EMAIL_TO_BINDER:
                if (presenter != null) {
                    ((DescriptionListener) presenter).emailToBinder();
                }
                break;
            case BEGINNING_EDIT:
                showDescriptionEditor((String) tag);
                break;
            case PLAY_MEET_RECORDING: {
                String uri = chatItem.getOriginalFeed().getSessionRecordingUrl();
                if (uri != null) {
                    UiUtils.openUri(AppContext.getAppContext(), Uri.parse(uri));
                } else {
                    Log.e(TAG, "PLAY_MEET_RECORDING, uri is null");
                }

            }
            break;
            case JOIN_MEET: {

                if (chatItem == null) {
                    Log.e(TAG, "JOIN_MEET, feed is null");
                    break;
                }

                Feed originalFeed = chatItem.getOriginalFeed();
                if (originalFeed == null) {
                    Log.e(TAG, "JOIN_MEET, originalFeed is null");
                    break;
                }

                UserBinder binder = originalFeed.getBinderProperty();
                if (chatController != null && chatController.getFeedRequests() != null) {
                    chatController.getFeedRequests().onEvent(null, new MeetParticipant(binder));
                    return;
                }

                MeetJoinHelper joinHelper = new MeetJoinHelper(this.getContext(), binder);
                joinHelper.join();
                break;
            }
            case CANCEL_UPLOADING: {
                if (chatItem == null) {
                    break;
                }
                showCancelUploadingDialog(chatItem.getOriginalFeed());
                break;

            }
            case MXBUTTON:
                if (chatItem == null) {
                    break;
                }
                int id = R.id.tagMxbuttonType;

                String string = String.valueOf(anchor.getTag(id));
                Log.e(TAG,
                        "MxButton:" + string + " -- " + anchor.getTag(R.id.tagMxbuttonName));
                String button_type = (String) anchor.getTag(R.id.tagMxbuttonType);
                String button_name = (String) anchor.getTag(R.id.tagMxbuttonName);
                String button_value = (String) anchor.getTag(R.id.tagMxbuttonValue);
                String payload = (String) anchor.getTag(R.id.tagMxbuttonPayload);
                if ("bot_account_link".equals(button_type)) {
                    if (presenter != null) {
                        ((DescriptionListener) presenter).linkBotAccount(chatItem.getOriginalFeed());
                    }
                } else if ("bot_postback".equals(button_type)) {
                    if (presenter != null) {
                        ((DescriptionListener) presenter).sendBotPostback(chatItem.getOriginalFeed(), button_value, button_name, payload, AppContext.getInstance().getUserId());
                    }
                }
                break;

            case SIGN: {
                openItemDetail(chatItem, false);
                break;
            }
            case FLOW: {
                openItemDetail(chatItem, false);
                break;
            }
            case FLOW_SHOW_KEYBOARD: {
                openItemDetail(chatItem, true);
                break;
            }
            case ESIGN_ATTACHMENT: {
                openPage(chatItem.getOriginalFeed(), PageType.NORMAL_PAGE);
                break;
            }
            case TRANSACTION_ATTACHMENT: {
                openSecondaryItem(chatItem.getOriginalFeed(), PageType.NORMAL_PAGE);
                break;
            }
            case TODO_ATTACHMENT: {
                openPrimaryItem(chatItem.getOriginalFeed(), PageType.NORMAL_PAGE);
                break;
            }
            case FLOW_BASE_OBJECT_PAGE: {
                openItem(chatItem.getOriginalFeed(), PageType.NORMAL_PAGE);
                break;
            }
            case SHOW_CONTACT_DETAILS:
                FileItem file = chatItem.getOriginalFeed().getFile();
                if (file != null) {
                    Bundle bundle = new Bundle();
                    BinderFileVO binderFileVO = new BinderFileVO();
                    binderFileVO.copyFrom(file);

                    bundle.putParcelable("BinderFileVO", ParcelUtils.wrap(binderFileVO));

                    UiUtils.startFragment(getContext(), MXStackActivity.class,
                            ActionSummaryFragment.class.getName(),
                            bundle);
                }
                break;
            case SAVE_CONTACT:
                VCard vCard = (VCard) anchor.getTag(R.id.tagMxbuttonName);
                VCardExporter.shareVCard(getHostActivity(), vCard);
                break;


            case INITIATE_AUDIO_CALL:


                if (chatItem.getOriginalFeed().getUserRef().isAcd()) {
                    return;
                }

                BoardCollaborator collaborator = chatItem.getOriginalFeed().getBinderProperty().getPeerMember();
                if (chatController != null && chatController.getFileStream() != null) {
                    UserModel userModel = new UserModel(collaborator);
                    chatController.getFileStream().onEvent(anchor, userModel);
                    break;
                }

                ((MEPClientDelegate) ClientContext.getInstance()).onPrepareCall();

                ((MEPClientDelegate) ClientContext.getInstance()).onStartCall();

                if (MepCoreManager.getInstance().getNotificationManager().isEnabled()) {
                    showMissedCallDialog(collaborator);
                }

                break;
            case WORKFLOW_STEP: {
                Feed feed = chatItem.getOriginalFeed();

                WorkflowStep step = feed.getWorkflowStep();

                if (step.isSubFlow()) {
                    showFileInfoDialog(feed);
                    break;
                }
                Entity baseObject = step.getBaseObject();
                if (!step.isSkipped()) {
                    if (step.getStatus() != 0 && !baseObject.isMock()) {
                        if (step.getType() == 60) {
                            openTodo(baseObject);
                            break;
                        }
                        openItemDetail(chatItem, false);
                        break;
                    }
                    Log.d(TAG, "open mock object by feed baseObject = {}", baseObject);
                    if (step.getType() == 60) {
                        openTodoDetails(step, (Todo) baseObject);
                    } else if (step.getType() == 50) {
                        openSignFlowDetails(step, (SignDocument) baseObject);
                    } else if (BinderActionUtil.isTransactionStep(step)) {
                        openTransactionDetails(step, (Transaction) baseObject);
                    }
                }
                break;
            }
            default:
                break;
        }
        UiUtils.hideKeyboardFromView(getHostActivity(), messageInput);
    }

    public void setDelegate(ChatDelegate delegate) {
        Log.i(TAG, "setDelegate delegate={}", delegate);
        this.delegate = delegate;
    }

    @Override
    public void openPageLink(Feed feed, String url, String pageId, String passcode) {
        if (presenter != null && !presenter.openLink(url, pageId, passcode)) {
            AnnotationStore store = (AnnotationStore) presenter;
            ShareDialogLauncher.getInstance().reset();
            ShareDialogLauncher.getInstance().setPresenter(store);
            ShareDialogLauncher.getInstance().setContext(getHostActivity());
            ShareDialogLauncher.getInstance().setItem(feed.getPlayerSource());
            ShareDialogLauncher.getInstance().show(!feed.isLocked(), false, url, 2);
        }

    }

    @Override
    public void refreshList() {
        if (chatAdapter != null) {
            if (presenter.needsReset()) {
                chatAdapter.clearFeeds();
            }
            chatAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onEmojiSelected(Emoji emoji) {
        if (messageInput != null)
            AttachmentMenu.insertEmoji(messageInput, emoji);
    }

    @Override
    public void notifyItemsDeleted(List<Feed> deletedFeeds) {
        Log.i(TAG, "notifyItemsDeleted {}", deletedFeeds);
        if (chatAdapter == null) return;
        if (deletedFeeds == null || deletedFeeds.isEmpty()) {
            return;
        }
        for (Feed feed : deletedFeeds) {
            if (attachmentHelper != null && attachmentHelper.isPlayingFile(feed)) {
                dismissAttachmentPopup2();
            }
            chatAdapter.removeFeed(feed);
        }
        chatAdapter.notifyDataSetChanged();
    }

    // PendingInvitesView's names for the handlers above, as the presenter calls them.
    @Override
    public void appendListItems(List<Feed> invitations) { notifyItemsDeleted(invitations); }

    @Override
    public void updateListItems(List<Feed> invitations) { notifyItemsChanged(invitations); }

    @Override
    public void notifyItemsChanged(List<Feed> invitations, boolean refreshUI) { appendInvites(invitations, refreshUI); }

    @Override
    public void showInviteList(List<Feed> feeds, boolean showNew, boolean reset) { onMoreItemsLoaded(feeds, showNew, reset); }

    @Override
    public void showInviteDetail(Feed invite, String confirmText, String cancelText, String titleText) { openPageLink(invite, confirmText, cancelText, titleText); }

    @Override
    public void updateChat(Board board, boolean preventListScrolling) { updateBinder(board, preventListScrolling); }

    @Override
    public void showChat(Board board) { addDescriptionHeader(board); }

    @Override
    public void finishLoading() { refreshList(); }

    @Override
    public void setHasOptions(boolean hasOptions) { setHasOptionsMenu(hasOptions); }

    @Override
    public void setFooterVisible(boolean visible) { footerView.setVisibility(visible ? View.VISIBLE : View.GONE); }

    /** The title is read anew from the board (BoardFlowApi.getTitle): a conversation shows its peer, not its stored name. */
    @Override
    public void onBinderNameChanged(String name) {
        if (presenter != null) {
            ((BoardFlowApi.FlowChangeListener) presenter).onRefreshed();
        }
    }

    @Override
    public void showTitle(String title) {
        if (headerText != null) {
            headerText.setText(title);
        }
    }

    @Override
    public void onFilesMoveFailed() { UiUtils.showShortToastRes(AppContext.getAppContext(), R.string.page_move_failed); }

    @Override
    public void onCopyFailed() { UiUtils.showShortToastRes(AppContext.getAppContext(), R.string.copy_file_failed); }

    /** The suspension decides the input and the toolbar warning, so both are refreshed. */
    @Override
    public void setSocialSuspended(boolean suspended) { resetInputState(); }

    @Override
    public void updateInputState(boolean enabled) {
        if (messageInput != null) {
            messageInput.setEnabled(enabled);
        }
        if (sendButton != null) {
            sendButton.setEnabled(enabled);
        }
    }

    @Override
    public void onBinderReady() { updateHeaderState(); }

    /** A file sent from this chat shows at the end of the list. */
    @Override
    public void onUploadStarted() {
        if (messageList != null) {
            messageList.post(() -> scrollToBottom());
        }
    }

    @Override
    public void onPinChanged(boolean pinned) { refreshList(); }
}
