/*
 * Runs a detail page for a single flow item. It turns presenter callbacks into feed-list changes
 * and visibility changes on the input controls, and turns user gestures into presenter calls.
 * onCreate builds the presenter from the BinderFlowVO argument. setupView then builds the adapter,
 * the header holder and the input widgets before handing the presenter its view, so view callbacks
 * can rely on those widgets. Context-menu picks, the send button, speech-to-text text, voice
 * recordings and attachment picks all become presenter calls. Shared fields (binderFlow, binder,
 * flow, replyNote, replyFeed) decide which menu entries, input bars and navigations are offered.
 */
package app.action2;

import broadcast.BroadcastSender;
import com.google.android.material.color.MaterialColors;
import kotlin.Unit;
import parcel.ParcelUtils;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.google.android.material.snackbar.Snackbar;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.MaterialToolbar;
import com.belrazo.binder.ui.chat.SttState;
import com.belrazo.binder.ui.chat.VoiceToTextViewModel;
import com.belrazo.binder.ui.common.AlertDialogFragment;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.common.PingUserAlertsManager;
import com.belrazo.binder.ui.util.DialogUtils;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.vo.BinderFeedVO;
import com.belrazo.binder.ui.vo.BinderFlowVO;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.binder.ui.meet.participant.ContextMenuRecyclerView;
import com.belrazo.binder.ui.widget.EmojiconAutoMentionedTextView;
import com.belrazo.mepsdk.profile.ProfileDetailsActivity;
import com.belrazo.util.Log;

import app.callback.BooleanCallback;
import app.chat3.ChatController;
import app.controller.ChatHelper;
import app.config.BooleanResourceCache;
import app.contact.ChatItem;
import app.conversation.WorkflowContract;
import app.core.ValueCache;
import app.datepicker.DatePickerDialogWithButton;
import app.docusign.DocusignHelper;
import app.interactor.AppContext;
import app.core.BroadcastActions;
import app.image.ImageProcessor;
import app.media2.BinderActionUtil;
import app.media2.BinderUtil;
import app.media2.ChatMemberUtils;
import app.media2.ChatPermissions;
import app.media2.CommentUtil;
import app.media2.DateTimeUtils;
import app.media2.ErrorDialogUtil;
import app.media2.MessageUtils;
import app.media2.SnackbarUtils;
import app.media2.StatusMessages;
import app.model2.Board;
import app.model2.BoardCollaborator;
import app.model2.DesktopFileInfo;
import app.model2.Entity;
import app.model2.Feed;
import app.model2.FeedEntry;
import app.model2.FeedTag;
import app.model2.FileItem;
import app.model2.FolderItem;
import app.model2.Note;
import app.model2.RemoteDesktopItem;
import app.model2.SignDocument;
import app.model2.Submission;
import app.model2.Todo;
import app.model2.Transaction;
import app.model2.User;
import app.model2.Workflow;
import app.model2.WorkflowStep;
import app.page.BaseActivity;
import app.page.BaseFragment;
import app.page.PresenterFragment;
import app.permission.PermissionRequester;
import picker.DatePickerDialog;
import app.res.R;
import app.res.MEPClient;
import app.util.TimeUtils2;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import ui.mention.MentionListAdapter;

/**
 * Base page for one flow: a feed list whose row 0 is the header holder from createPresenter(), a
 * reply-edit input, and a bottom input bar. Subclasses supply the presenter, the header holder and
 * the header's context menu. binder and flow may both be null until showFeed or
 * showItem runs.
 */
public abstract class AbsFlowDetailsFragment<T extends BaseFlowPresenter, K extends Entity, V extends FeedItemHolder>
    extends PresenterFragment<T>
    implements FeedView, SttInputBar.SttInputListener, View.OnClickListener, SignFlowController.Listener, BaseActivity.ActionListener, FeedAdapter.AdapterListener, FeedItemHolder.ItemActionListener, DatePickerDialogWithButton.CustomButtonListener, AudioPlayer.AudioPlayerListener, SignFlowController.Callback {
    private static final String TAG = "AbsFlowDetailsFragment";

    /**
     * Taken from ValueCache in onCreate under the flow's object id and the key "ChatController".
     * It stays null when no flow entry was passed in.
     */
    protected ChatController chatController;
    /**
     * The chat helper of chatController. When it is null, canCopyMessage allows copying and
     * BinderUtil receives null when it reads the edit and delete time limits.
     */
    protected ChatHelper chatPermission;
    /**
     * Set to 1 when an edit of a reply starts. No other value is assigned in this class.
     */
    public int replyMode = 1;
    /**
     * The flow entry from the BinderFlowVO argument or from showFeed. When it is null, the bottom
     * bar starts hidden, no attachment helper is built and showSection does nothing.
     */
    protected FeedEntry binderFlow;
    /**
     * Rebuilt by showFeed from the entry's object id. It may be null before then, and
     * canManageFeeds, isBinderOwner and workflowOfBinder fall back to a Board built from flow's
     * object id.
     */
    protected Board binder;
    public K flow;
    /**
     * The feed whose text is being edited, set by context action 1001. sendEditedComment only
     * sends an edit when this feed is of type 102.
     */
    public Feed replyFeed = null;
    /**
     * Help showing attached file.
     */
    protected SignFlowController attachmentHelper;
    /**
     * Context menus are routed to contextMenuListener. The adapter position in the menu info
     * decides whether the header menu or a feed menu is built.
     */
    public ContextMenuRecyclerView recyclerView;
    /**
     * Created in setupView. Row 0 is always the header, so feed rows start at position 1.
     */
    protected FeedAdapter feedAdapter;
    /**
     * The header holder returned by createPresenter(). It is passed to the adapter as its header
     * and is refreshed by showFeed and showItem.
     */
    protected V inputPanel;
    protected TextView sendButton;
    protected EmojiconAutoMentionedTextView messageInput;
    /**
     * Visible only while an existing reply is being edited. prepareEditReply shows it and
     * clearInputField hides it.
     */
    protected LinearLayout replyContainer;
    /**
     * The primary note of the feed chosen in the context menu. While it is non-null,
     * updateInputVisibility hides the bottom bar, and deleteReply only deletes when it is set.
     */
    protected Note replyNote;
    /**
     * The normal compose bar. It is hidden while a reply edit is active, while speech-to-text is
     * listening, and when the user cannot write.
     */
    protected LinearLayout bottomBar;
    /**
     * for adding mentions
     */
    private MentionListAdapter<User> mentionAdapter;
    /**
     * The anchor view for the alerts shown by filePicker.
     */
    private View emptyView;
    /**
     * The cancel callback of the progress dialog. It also serves as the handle hideProgress passes
     * to MXAlertDialog.dismiss. It becomes null only when the user cancels the dialog.
     */
    private MXAlertDialog.AlertCallback alertDialog = null;
    /**
     * Last value from onAddFileControlChanged. hasAddFileControl requires it to be true.
     */
    private boolean addFileVisible = true;
    /**
     * Built lazily by showCategories. showMedia dismisses it once the user it is waiting on has
     * been added.
     */
    private PingUserAlertsManager filePicker;

    private boolean userScrolling;

    /**
     * Kept in a field so that onDestroyView can remove the same instance that setupView
     * registered.
     */
    private final FragmentManager.OnBackStackChangedListener backStackListener = this::onBackStackChanged;

    /**
     * True between onSttStarted and onSttStopped. handleEditedFeed leaves keep-screen-on alone
     * while it is true.
     */
    protected boolean voiceRecording;

    /**
     * The speech-to-text and attach input bar. It is bound in setupView, told about file-selector
     * and permission changes, and released in onDestroy.
     */
    protected SttInputBar inputController;

    /**
     * Help playing attached media. for voice recording
     */
    private AudioPlayer voiceHelper;
    /**
     * Scoped to the activity, so other fragments in the same activity share this speech-to-text
     * view model.
     */
    private VoiceToTextViewModel viewModel;
    protected boolean showHalf = false;

    /**
     * Set before text is sent or a recording is uploaded. The next addFeeds call scrolls to the
     * end after 600 ms and then clears it.
     */
    protected boolean pendingRefresh = false;
    /**
     * Built during fragment construction, so it posts to that thread's looper. showFeed uses it
     * for the delayed keyboard.
     */
    protected Handler handler = new Handler();

    protected MaterialToolbar toolbar;

    protected boolean showSttInput() {
        return true;
    }

    /**
     * Retaining the instance keeps the presenter and state fields across configuration changes.
     * setupView still rebuilds every view.
     */
    public AbsFlowDetailsFragment() {
        setRetainInstance(true);
    }

    @Override
    protected void setupView(Bundle savedInstanceState) {
        super.setupView(savedInstanceState);
        // Inflated without a parent. setContentView then installs it as the page root.
        rootView = getLayoutInflater().inflate(R.layout.fragment_flow_details, null, false);
        setContentView(rootView);
        initViews();
        updateToolbar();

        emptyView = findViewById(R.id.ping_anchor);
        viewModel = new ViewModelProvider(requireActivity()).get(VoiceToTextViewModel.class);

        recyclerView = (ContextMenuRecyclerView) findViewById(R.id.feed_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        feedAdapter = new FeedAdapter(this);
        // The header holder is created here and not in onCreate, because it needs the activity.
        // setExpanded reflects the show-binder-name argument.
        inputPanel = createPresenter();
        inputPanel.setActivity(getActivity());

        inputPanel.setExpanded(showBinderName());

        feedAdapter.setHeader(inputPanel);

        recyclerView.setAdapter(feedAdapter);
        // Any drag closes the attachment panel. userScrolling becomes true on every scroll step
        // and false once scrolling settles.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    // close the panel if user scrolling the list.
                    if (attachmentHelper != null) {
                        attachmentHelper.hidePanel();
                    }
                } else if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    userScrolling = false;
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                userScrolling = true;
            }
        });
        // Lets handleLayoutChange scroll to the newest item when the list gets shorter, for
        // example when the keyboard resizes the window.
        recyclerView.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) ->
                handleLayoutChange(v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom));
        recyclerView.setOnCreateContextMenuListener(contextMenuListener);

        // Attach and speech-to-text are enabled from the subclass hooks. This fragment receives
        // the bar's events, such as submitted text, recordings and menu taps.
        inputController = SttInputBar.create()
            .bind(requireActivity(), rootView, viewModel)
            .setAttachAllowed(showAttachButton())
            .setSttAllowed(showSttInput())
            .setListener(this);
        bottomBar = (LinearLayout) findViewById(R.id.bottom_bar);
        // Without a flow entry the page has nothing to post into, so the compose bar starts
        // hidden. updateInputVisibility may show it later.
        bottomBar.setVisibility(binderFlow == null ? View.GONE : View.VISIBLE);

        // re-attach the listener of a restored date picker
        if (getActivity() != null) {
            // A date picker restored by the fragment manager after recreation has lost its
            // listener. Looking it up by its tag and setting the listener again keeps the Remove
            // button wired to onCustomButtonClick.
            DatePickerDialogWithButton picker = (DatePickerDialogWithButton) getParentFragmentManager()
                .findFragmentByTag("REMIND_DATE_PICKER");
            if (picker != null) {
                picker.setListener(this);
            }
        }
        replyContainer = (LinearLayout) findViewById(R.id.reply_container);
        messageInput = (EmojiconAutoMentionedTextView) findViewById(R.id.message_input);
        // Focus switches the window between resize and pan. See updateSoftInputMode.
        messageInput.setOnFocusChangeListener((v, hasFocus) -> updateSoftInputMode(v, hasFocus));
        messageInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                // The send button is enabled only when the trimmed text is non-empty. For example,
                // "  " disables it and " a " enables it.
                String text = s.toString().trim();
                boolean enabled = !TextUtils.isEmpty(text);
                if (sendButton != null) {
                    sendButton.setEnabled(enabled);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        findViewById(R.id.cancel_reply).setOnClickListener(this);
        sendButton = (TextView) findViewById(R.id.send_button);
        sendButton.setOnClickListener(this);

        // The helper exists only when onCreate saw a flow entry. It is attached to the child
        // fragment manager so that its panels are restored with this fragment.
        if (attachmentHelper != null) {
            attachmentHelper.attach(getChildFragmentManager());
        }

        // init the presenter...
        if (presenter != null) {
            // The presenter was created in onCreate, but it gets its view only now that the
            // adapter and input widgets exist.
            presenter.setView(this);
        }

        // Any fragment push or pop on the activity hides the keyboard through onBackStackChanged.
        getActivity().getSupportFragmentManager().addOnBackStackChangedListener(backStackListener);
    }

    protected void initViews() {
    }


    private void onBackStackChanged() {
        Log.i(TAG, "onBackStackChanged");
        // when back stack changed, we need to hide the input controller.
        if (inputController != null) {
            inputController.hideKeyboard();
        }
    }

    private View.OnCreateContextMenuListener contextMenuListener = new View.OnCreateContextMenuListener() {
        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            // The menu info is needed to learn the adapter position. Without it no menu is built.
            if (menuInfo == null) {
                return;
            }
            AdapterView.AdapterContextMenuInfo adapterInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
            int itemPos = adapterInfo.position;

            // header
            if (itemPos == 0) {
                onCreateFlowContextMenu(menu, v, menuInfo);
                return;
            }

            ChatItem item = feedAdapter != null ? feedAdapter.getItem(itemPos) : null;
            if (item == null) {
                return;
            }

            // Opening a feed menu cancels any reply edit in progress and clears replyNote. This
            // means a pending delete confirmation for an earlier reply will find replyNote empty.
            clearInputField();
            Feed feed = item.getFeed();

            // Handle specific menu item...
            boolean isInAllowedTime = StatusMessages
                .isWithinTimeLimit(feed, BinderUtil.getEditTimeLimit(chatPermission));
            boolean isMsgDeleteAllowed = StatusMessages
                .isWithinTimeLimit(feed, BinderUtil.getDeleteTimeLimit(chatPermission));
            boolean messageEditAllowed = StatusMessages.isWithinTimeLimit(feed, BinderUtil.getFlowEditTimeLimit(chatPermission));
            int type = feed.getType();
            // Types 102, 260 and 605 get the same Copy, Edit and Delete rules with different item
            // ids, and only 1001 to 1003 are handled in this class. For example, if a type-102
            // feed is mine, within the edit limit but past the delete limit, and canWrite and
            // copying are allowed, the menu shows Copy and Edit but not Delete.
            if (type == 102) {
                // handle reply feed context menu add
                if (!CommentUtil.isEmpty(StatusMessages.getPrimaryItem(feed)) && canCopyMessage()) {
                    menu.add(18, 1003, Menu.NONE, getString(R.string.copy));
                }
                if ((item.isMine() || canManageFeeds()) && canWrite()) {
                    // add the reply feed context menu (edit or delete)
                    if (!CommentUtil.isEmpty(StatusMessages.getPrimaryItem(feed))
                        && isInAllowedTime && item.isMine()) {
                        menu.add(18, 1001, Menu.NONE, getString(R.string.edit));
                    }

                    if (BooleanResourceCache.getInstance().isEnabled(R.bool.delete_reply) && isMsgDeleteAllowed) {
                        menu.add(18, 1002, Menu.NONE, getString(R.string.delete));
                    }
                }
            } else if (type == 606) {
                // A missing activity to-do counts as deleted, so no menu appears for it.
                boolean todoDeleted = feed.getActivityTodo() == null ? true : feed.getActivityTodo().isDeleted();
                if (feed.getTodo().isDeleted() || todoDeleted) {
                    return;
                }
                // Inside a workflow the presenter's workflow delete rule applies, otherwise plain
                // write permission does. The same choice is repeated for types 1206 and 1231.
                boolean isEditAllowed = presenter.isInWorkflow() ? presenter.canDeleteInWorkflow() : canWrite();
                if (isEditAllowed) {
                    menu.add(18, 1013, Menu.NONE, getString(R.string.delete));
                }
            } else if (type == 1206) {
                if (feed.getFeedSignatureFile().isDeleted()) {
                    return;
                }

                boolean isEditAllowed = presenter.isInWorkflow() ? presenter.canDeleteInWorkflow() : canWrite();
                if (isEditAllowed && messageEditAllowed) {
                    menu.add(18, 1033, Menu.NONE, getString(R.string.delete));
                }
            } else if (type == 1231) {
                if (feed.getTransaction().isDeleted()) {
                    return;
                }

                boolean isEditAllowed = presenter.isInWorkflow() ? presenter.canDeleteInWorkflow() : canWrite();
                if (isEditAllowed && messageEditAllowed) {
                    menu.add(18, 1034, Menu.NONE, getString(R.string.delete));
                }
            } else if (type == 260) {
                // The menu is left empty for a type-260 root item that already has replies.
                if (item.hasReply()) { // disable the menu for root item if there has reply item.
                    return;
                }

                // handle reply feed context menu add
                if (!CommentUtil.isEmpty(StatusMessages.getPrimaryItem(feed)) && canCopyMessage()) {
                    menu.add(18, 1017, Menu.NONE, getString(R.string.copy));
                }
                if ((item.isMine() || canManageFeeds()) && canWrite()) {
                    // add the reply feed context menu (edit or delete)
                    if (!CommentUtil.isEmpty(StatusMessages.getPrimaryItem(feed))
                        && isInAllowedTime && item.isMine()) {
                        menu.add(18, 1018, Menu.NONE, getString(R.string.edit));
                    }

                    if (BooleanResourceCache.getInstance().isEnabled(R.bool.delete_reply) && isMsgDeleteAllowed) {
                        menu.add(18, 1019, Menu.NONE, getString(R.string.delete));
                    }
                }
            } else if (type == 605) {
                if (item.hasReply()) { // disable the menu for root item if there has reply item.
                    return;
                }

                // handle reply feed context menu add
                if (!CommentUtil.isEmpty(StatusMessages.getPrimaryItem(feed)) && canCopyMessage()) {
                    menu.add(18, 1020, Menu.NONE, getString(R.string.copy));
                }

                if ((item.isMine() || canManageFeeds()) && canWrite()) {
                    // add the reply feed context menu (edit or delete)
                    if (!CommentUtil.isEmpty(StatusMessages.getPrimaryItem(feed))
                        && isInAllowedTime && item.isMine()) {
                        menu.add(18, 1021, Menu.NONE, getString(R.string.edit));
                    }

                    if (BooleanResourceCache.getInstance().isEnabled(R.bool.delete_reply) && isMsgDeleteAllowed) {
                        menu.add(18, 1022, Menu.NONE, getString(R.string.delete));
                    }
                }
            }
        }
    };

    /**
     * Handle the context menu actions of a feed item.
     *
     * @param menuItem the menu item clicked.
     */
    private void onContextItemAction(MenuItem menuItem) {
        // Every item added by contextMenuListener uses group 18, and onContextItemSelected sends
        // only that group here. The position indexes the adapter, which includes the header row.
        AdapterView.AdapterContextMenuInfo adapterInfo = (AdapterView.AdapterContextMenuInfo) menuItem.getMenuInfo();
        ChatItem item = feedAdapter != null ? feedAdapter.getItem(adapterInfo.position) : null;
        if (item == null) {
            return;
        }

        // Set for every action. Actions that do not keep it (copy and the default branch) clear it
        // again.
        replyNote = StatusMessages.getPrimaryItem(item.getFeed());

        // handle switch
        switch (menuItem.getItemId()) {
            case 1001: // edit reply
                if (replyNote != null) {
                    replyFeed = item.getFeed();
                    // The edit flow then continues in prepareEditReply, and the send button later
                    // calls sendEditedComment.
                    replyMode = 1;
                    prepareEditReply();
                }
                break;
            case 1002: // delete reply
                // With confirm_delete_reply on, deletion waits for the dialog's positive button in
                // onDialogResult. replyNote must still be set at that point or deleteReply
                // skips the delete. Opening another context menu clears it through
                // clearInputField.
                if (BooleanResourceCache.getInstance().isEnabled(R.bool.confirm_delete_reply)) {
                    showDeleteReplyDialog(item.getFeed());
                } else {
                    deleteReply(item.getFeed());
                }
                break;
            case 1003: // copy reply text
                if (replyNote != null) {
                    String text = CommentUtil.getDescription(replyNote);
                    // MessageUtils receives the note description, not its title. The edit path
                    // uses the title instead.
                    MessageUtils.show(getActivity(), text);
                    replyNote = null;
                }
                break;
            default:
                replyNote = null;
                // Ids that have no case here, such as 1013, 1017 to 1022, 1033 and 1034, are left
                // to the subclass.
                onExtraMenuAction(menuItem, item);
                break;
        }
    }

    protected void onExtraMenuAction(MenuItem item, ChatItem chatItem) {
    }

    protected boolean canCopyMessage() {
        // Copying is allowed when no chat helper was found.
        return chatPermission == null || chatPermission.isCopyEnabled();
    }

    protected boolean canEdit() {
        return canWrite();
    }

    protected boolean showAttachButton() {
        return false;
    }

    protected boolean hasAddFileControl() {
        // The chat helper is read fresh from ValueCache on each call. When no controller or helper
        // is cached, the file control counts as enabled. All four conditions must hold.
        ChatController controller = (ChatController) ValueCache.getInstance().get(getBinderId(), "ChatController");
        boolean hasAddFile;
        if (controller != null && controller.getChatHelper() != null) {
            hasAddFile = controller.getChatHelper().isAddFileEnabled();
        } else {
            hasAddFile = true;
        }
        Log.d(TAG, "hasAddFileControl: hasAddFile={}, mShowAddButton={}", hasAddFile, addFileVisible);
        return presenter != null && presenter.canAddFile() && hasAddFile && addFileVisible;
    }

    public boolean isFlowCompleted() {
        return flow != null && flow.isCompleted();
    }

    protected boolean isBinderOwner() {
        // When binder is null, flow must be non-null, because its object id is used to build a
        // Board.
        Board board = binder != null ? binder : new Board(flow.getObjectId());
        return board.getSelfMember().isOwner();
    }

    protected boolean canManageFeeds() {
        Board board = binder != null ? binder : new Board(flow.getObjectId());
        BoardCollaborator uEntity = board.getSelfMember();
        // Both owner and manageable are required. Ownership alone does not grant feed management.
        return uEntity.isOwner() && uEntity.isManageable();
    }

    protected abstract void onCreateFlowContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo);

    protected boolean showToolbar() {
        // Defaults to true when there are no arguments or the "show_toolbar" key is missing.
        return getArguments() == null || getArguments().getBoolean("show_toolbar", true);
    }

    /**
     * Broadcasts the recording state as a boolean extra. It sends true on speech-to-text start and
     * false on stop or cancel.
     */
    private void sendVoiceRecordBroadcast(boolean isRecord) {
        Intent openIntent = new Intent(BroadcastActions.VOICE_RECORD_ACTION);
        openIntent.putExtra("key_voice_message_record", isRecord);
        BroadcastSender.getInstance(getContext()).sendBroadcast(openIntent);
    }

    @Override
    public void onRecordingSaved(String audioPath) {
        Log.i(TAG, "onCreateAudioFeed: path={}", audioPath);
        if (presenter != null) {
            // The presenter turns the saved audio path into an audio feed.
            presenter.createAudioFeed(audioPath);
        }
    }

    @Override
    public void onSttStarted() {
        voiceRecording = true;
        sendVoiceRecordBroadcast(voiceRecording);
        // Stops any voice playback so it does not overlap the recording.
        releaseVoiceHelper();
    }

    @Override
    public void onSttStopped() {
        voiceRecording = false;
        sendVoiceRecordBroadcast(voiceRecording);
    }

    private void ensureVoiceHelper() {
        if (voiceHelper == null) {
            voiceHelper = new AudioPlayer(this);
        }
    }

    protected void playAudio(ChatItem item) {
        // The helper is created on first playback. togglePlay starts or stops the given item.
        if (voiceHelper == null) {
            // Play the voice/mp3 feed
            ensureVoiceHelper();
            if (voiceHelper == null) {
                return;
            }
        }

        voiceHelper.togglePlay(item);
    }

    private void checkUploadLimit(List<BoardCollaborator> failedUsers, User from) {
        // The size of the failed list is passed to the add-users check. When that check returns
        // false, the chosen user is invited to the binder.
        if (!ErrorDialogUtil.checkCanAddUsers(getContext(), failedUsers.size())) {
            BinderActionUtil.inviteUser(binder, from.getUserId());
        }
    }

    @Override
    public void showCategories(List<String> userIds, List<BoardCollaborator> members) {
        if (filePicker == null) {
            // Created once and reused. The alert is only shown when binder is set.
            filePicker = new PingUserAlertsManager(getActivity(), emptyView);
        }
        if (binder != null) {
            filePicker.checkAndShowAlert(binder.getUserBoard(), userIds, members, user -> checkUploadLimit(members, user), false);
        }
    }

    @Override
    public void addFeeds(List<Feed> list) {
        if (feedAdapter == null) {
            return;
        }

        if (list != null && !list.isEmpty()) {
            feedAdapter.addAll(list);
        }

        // Runs even when the list is empty. The 600 ms delay gives the adapter time to lay out new
        // rows before the scroll.
        if (pendingRefresh) {
            recyclerView.postDelayed(() -> {
                scrollToLastItem();
            }, 600);
            pendingRefresh = false;
        }
    }

    private void scrollToLastItem() {
        // The target is the adapter's item count.
        recyclerView.scrollToPosition(feedAdapter.getItemCount());
    }

    @Override
    public void updateFeeds(List<Feed> list) {
        if (feedAdapter == null) {
            return;
        }
        if (list != null && !list.isEmpty()) {
            for (Feed feed : list) {
                // Each feed is updated on its own, so the adapter decides how to match it to an
                // existing row.
                feedAdapter.updateItem(feed);
            }
        }
    }

    @Override
    public void removeFeeds(List<Feed> list) {
        if (feedAdapter == null) {
            return;
        }

        if (list != null && !list.isEmpty()) {
            for (Feed feed : list) {
                // Playback is stopped before the row that is playing goes away.
                if (voiceHelper != null && voiceHelper.isPlayingFile(feed)) {
                    releaseVoiceHelper();
                }
                feedAdapter.removeItem(feed);
            }
        }
    }

    @Override
    public void setListData(List<Feed> list) {
        // A null list is ignored. An empty list clears the rows, which clearItems relies on.
        if (list == null) {
            return;
        }

        List<ChatItem> chatItems = new ArrayList<>();
        Feed feedSignatureCreate = null;
        Feed feedFirstTodoAssign = null;
        // find the first signature feed or todo assign feed, whichever comes first
        for (Feed f : list) {
            if (f.getType() == 604) {
                feedFirstTodoAssign = f;
                break;
            }
            if (f.getType() == 1200) {
                feedSignatureCreate = f;
                break;
            }
        }


        for (Feed f : list) {
            // Only feeds for which StatusMessages.isErrorState returns true become rows. The rest
            // are logged and skipped.
            if (!StatusMessages.isErrorState(f)) {
                Log.w(TAG, "setListData: not supported feed type: {}", f.getType());
                continue;
            }

            // exclude the comment create feed of the current comment (a placed comment's feed names it as its page position comment)
            if (flow instanceof Note &&
                (flow.equals(f.getBoardComment()) || flow.equals(f.getPagePositionComment()))) {
                Log.w(TAG, "setListData: binder comment create feed is not supported!");
                continue;
            }

            // exclude the signature created feed
            if ((!f.getUserRef().isTypeOneHundred() && feedSignatureCreate != null && StatusMessages.isDuplicateOf(feedSignatureCreate, f))) {
                Log.w(TAG, "setListData: signature created feed is not supported!");
                continue;
            }

            // exclude the first todo assign feed
            if ((!f.getUserRef().isTypeOneHundred() && feedFirstTodoAssign != null && feedFirstTodoAssign.equals(f))) {
                Log.w(TAG, "setListData: first todo assignee feed is not supported!");
                continue;
            }

            if ((!f.getUserRef().isTypeOneHundred() && f.getType() == 1220)) {
                Log.w(TAG, "setListData: In normal binder FEED_TRANSACTION_CREATE feed is not supported!");
                continue;
            }

            ChatItem item = ChatItem.from(f);
            chatItems.add(item);
        }

        // Replaces all rows at once, so the whole list is redrawn.
        feedAdapter.setItems(chatItems);
        feedAdapter.notifyDataSetChanged();

    }

    @Override
    public void notifyDataChanged() {
        if (feedAdapter != null) {
            feedAdapter.notifyDataSetChanged();
        }
    }

    public void openProfile(BoardCollaborator uEntity) {
        // No profile is opened for a missing user, for the current user, for a deleted user, or
        // when the view_profile flag is off.
        if (uEntity == null || uEntity.isMyself2() || uEntity.isBoardUserDeleted()) {
            return;
        }
        if (!BooleanResourceCache.getInstance().isEnabled(R.bool.view_profile)) {
            return;
        }

        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        Intent it = ProfileDetailsActivity.newIntentWithEditOption(activity, uEntity, true, true);
        startActivity(it);
    }

    private void showPanelDelayed() {
        setKeyboardVisible(true);
    }

    private void onDiscardConfirmed() {
        close();
    }

    private void onDatePicked(int year, int month, int day, boolean hasDate) {
        // Stays 0 when the picker reports no date, and setDueDate then receives 0.
        long reminderTime = 0;
        if (hasDate) {
            Calendar calendar = Calendar.getInstance();
            // Calendar.set keeps the current time of day, and month is zero-based (0 = January).
            // getNineAmMillis then derives the value sent.
            calendar.set(year, month, day);
            reminderTime = TimeUtils2.getNineAmMillis(calendar.getTimeInMillis());
        }
        presenter.setDueDate(reminderTime);
    }

    private void clearAlertDialog() {
        alertDialog = null;
    }

    /**
     * For a Transaction flow, DocuSign state is reset before the step is removed. The method always
     * returns null.
     */
    private Unit handleFeedResult(WorkflowStep item) {
        // Only Transaction flows need this step.
        if (flow instanceof Transaction) {
            DocusignHelper.clearEnvelope(null, (Transaction) flow);
        }
        presenter.executeStep(item);
        return null;
    }

    @Override
    public void onOperationNotSupported() {
        Log.w(TAG, "The operation not supported!");
    }

    /**
     * Runs the runnable whenever the permission callback fires. The permission argument is not
     * checked here.
     */
    private static void runCallback(Runnable runnable, int permission) {
        if (runnable != null) {
            runnable.run();
        }
    }

    private void focusInputField() {
        if (messageInput != null) {
            messageInput.requestFocus();
            // The focus request comes before showing the keyboard, so the keyboard attaches to
            // this field.
            UiUtils.showKeyboard(messageInput.getContext(), messageInput);
        }
    }

    @Override
    public void hidePanel() {
        if (attachmentHelper != null) {
            attachmentHelper.hidePanel();
        }
    }

    @Override
    public void onFileSelectorShown() {
        Log.i(TAG, "onFileSelectorShown");
        if (inputController != null) {
            // Keeps the input bar's attach control highlighted while the file selector is open.
            inputController.setSelectedState(true);
        }
    }

    @Override
    public void onFileSelectorHidden() {
        Log.i(TAG, "onFileSelectorHidden");
        if (inputController != null) {
            inputController.setSelectedState(false);
        }
    }

    @Override
    public void onReminderUpdated() {
    }

    @Override
    public void refreshUi() {
        // Menu items may depend on the state that changed, so the options menu is rebuilt along
        // with the list.
        getActivity().invalidateOptionsMenu();
        notifyDataChanged();
    }

    @Override
    public void setEnabled(boolean enabled) {
        updateToolbar();
        updateInputVisibility();
        if (inputPanel != null) {
            // The header avatar follows the enabled state. Disabling the page also drops any text
            // being typed and any reply edit.
            inputPanel.setAvatarShown(enabled);
        }

        if (!enabled) {
            clearInputField();
        }
    }

    private void handleSttIdle() {
        Log.d(TAG, "handleSttIdle: ");
        // Restores the bottom bar according to the current rules, then ends the speech-to-text
        // session.
        updateInputVisibility();
        if (inputController != null) {
            inputController.endSttSession();
        }
    }

    private void handleSttListening() {
        Log.d(TAG, "handleSttListening: ");
        // The compose bar is hidden while listening. handleSttIdle shows it again.
        if (bottomBar != null) {
            bottomBar.setVisibility(View.GONE);
        }
        if (inputController != null) {
            inputController.startEditing();
        }
    }

    private void handleSttRecognizing() {
        Log.d(TAG, "handleSttRecognizing: ");
    }

    @Override
    public void onSttEventReceived(SttState status) {
        // Speech-to-text events are ignored until showFeed has set binder.
        if (binder == null) {
            Log.d(TAG, "onSttStatusChanged: STT not available on this page!");
            return;
        }

        Log.d(TAG, "onSttStatusChanged: status={}", status);
        switch (status) {
            case STT_IDLE:
                handleSttIdle();
                break;
            case STT_LISTENING:
                handleSttListening();
                break;
            case STT_RECOGNIZING:
                handleSttRecognizing();
                break;
            default:
                Log.d(TAG, "onSttStatusChanged: {} ignored!", status);
                break;
        }
    }

    private void clearInputField() {
        if (messageInput != null) {
            // Clearing replyNote before updateInputVisibility lets the bottom bar come back.
            // getActivity() must be non-null for the keyboard step.
            messageInput.setText("");
        }
        if (replyContainer != null) {
            replyContainer.setVisibility(View.GONE);
        }
        replyNote = null;
        updateInputVisibility();
        // hide the keyboard
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        View view = getActivity().findViewById(android.R.id.content);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    protected void updateInputVisibility() {
        if (bottomBar != null) {
            // Hidden when the office is closed, when the user cannot write, when the flow is
            // completed, or when a reply edit is active. Any one of these is enough.
            bottomBar.setVisibility((isOfficeClosed(binder) || !canWrite() || isFlowCompleted() || replyNote != null) ? View.GONE : View.VISIBLE);
        }
        if (inputController != null) {
            inputController.setAttachAllowed(showAttachButton());
        }
    }

    @Override
    public void showSection(FileItem widget) {
        // support open this file
        if (binderFlow != null) {
            // Only files whose first page type is 0 open in the full page viewer. The Board passed
            // on carries only the flow entry's object id.
            if (widget != null && widget.getFirstPage() != null && widget.getFirstPage().getPageType() == 0) {
                Board board = new Board();
                board.setObjectId(binderFlow.getObjectId());
                Navigator.navigateToPageViewFull(getActivity(), board, widget);
            }
        }
    }

    @Override
    public void createWebNote(final String title, final String content) {
        Log.i(TAG, "createWebNote");
        if (presenter != null) {
            // The presenter is passed 0, 0 and null as its last three arguments.
            presenter.createWebNote(title, content, 0, 0, null);
        }
    }

    @Override
    public void createUrlFile(String title, final String content) {
        Log.i(TAG, "createUrlFile");
        if (presenter != null) {
            presenter.createUrlFile(title, content);
        }
    }

    @Override
    public void createWhiteboardFile() {
        Log.i(TAG, "createWhiteboardFile");
        if (presenter != null) {
            int width, height;
            // The title is the whiteboard string, an underscore and the formatted current time.
            // The size is the screen size.
            String title = AppContext.getResourceString(R.string.whiteboard) + "_" + DateTimeUtils.formatCurrentDateTime(getActivity());
            int[] widthAndHeight = DialogUtils.getScreenSize(getActivity().getApplication());
            width = widthAndHeight[0];
            height = widthAndHeight[1];
            presenter.createWhiteboard(width, height, title);
        }
    }

    @Override
    public void createRemoteDesktopFile(RemoteDesktopItem item, DesktopFileInfo info) {
        Log.i(TAG, "createRemoteDesktopFile");
        if (presenter != null) {
            presenter.createRemoteDesktopFile(item, info);
        }
    }

    @Override
    public void createImageFiles(final List<ImageProcessor.BitmapInfo> imgs) {
        Log.i(TAG, "createImageFiles");
        if (presenter != null) {
            presenter.createImageFiles(imgs);
        }
    }

    @Override
    public void createVideoFile(final ImageProcessor.PickedVideo video) {
        Log.i(TAG, "createVideoFile");
        if (presenter != null) {
            presenter.createVideoFile(video);
        }
    }

    @Override
    public void onCopyBinderFiles(final String title, final List<FileItem> items) {
        Log.i(TAG, "onCopyBinderFiles");
        if (presenter != null) {
            presenter.copyBinderFiles(title, items);
        }
    }

    @Override
    public void uploadFiles(final FolderItem path, final List<String> picIds, boolean resized) {
        Log.i(TAG, "uploadFile");
        if (presenter != null) {
            presenter.uploadFiles(path, picIds, resized);
        }

    }

    @Override
    public void uploadUris(FolderItem path, List<Uri> attaches, boolean resized) {
        if (presenter != null) {
            presenter.uploadUris(path, attaches, resized);
        }
    }

    @Override
    public void uploadImages(final FolderItem path, final List<String> imgs) {
        // Picked images are uploaded through the same path as files, without resizing.
        uploadFiles(path, imgs, false);
    }

    @Override
    public void createGeoLocation(final ImageProcessor.BitmapInfo image, String title) {
        Log.i(TAG, "createGeoLocation");
        if (presenter != null) {
            presenter.createGeoLocation(image, title);
        }
    }

    @Override
    public void onCustomButtonClick(String tag, View which) {
        // The picker's custom button clears the reminder by passing 0.
        if ("REMIND_DATE_PICKER".equals(tag)) {
            if (presenter != null) {
                presenter.setRemindMe(0L);
            }
        }
    }

    @Override
    public void showPinMessage(boolean isPin) {
        if (rootView != null) {
            // Shows pinned or unpinned, then refreshes the menu so the pin entry matches.
            SnackbarUtils.showSnackbarFromResId(rootView, isPin ? R.string.pinned : R.string.unpinned, Snackbar.LENGTH_LONG);
        } else {
            Log.w(TAG, "showPinMessage: root view is invalid!");
        }

        if (getActivity() != null) {
            getActivity().invalidateOptionsMenu();
        }
    }

    @Override
    public void onActionClicked(View widget) {
        // binder must be set. The broadcast carries the binder, the flow feed when there is one,
        // and a flag telling the receiver not to open to-do details.
        Intent intent = new Intent(BroadcastActions.ACTION_OPEN_BINDER);
        UserBinderVO binderVO = new UserBinderVO();
        // set current selected binder to be opened
        binderVO.copyFrom(binder.getUserBoard());
        intent.putExtra("UserBinderVO", ParcelUtils.wrap(binderVO));
        if (getFlowFeed() != null) {
            BinderFeedVO binderFeedVO = new BinderFeedVO();
            binderFeedVO.copyFrom(getFlowFeed());
            intent.putExtra("BinderFeedVO", ParcelUtils.wrap(binderFeedVO));
        }
        intent.putExtra("arg_open_todo_detail", false);
        BroadcastSender.getInstance(getContext()).sendBroadcast(intent);
    }

    @Override
    public void openUrl(final String url) {
        // Empty URLs are ignored. The text is parsed with java.net.URL before it is passed on.
        if (!TextUtils.isEmpty(url)) {
            URL urlUrl = null;
            try {
                urlUrl = new URL(url);
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
            UiUtils.openUrl(getActivity(), urlUrl);
        }
    }

    @Override
    public void onPlayProgress(ChatItem item) {
        // find the view of the audio item if it is visible
        ItemViewHolder holder = null;
        if (recyclerView != null && feedAdapter != null) {
            // Rows outside the visible range have no holder, so their progress is picked up when
            // they are bound again.
            int itemPos = feedAdapter.indexOf(item);
            RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
            if (layoutManager instanceof LinearLayoutManager) {
                LinearLayoutManager layout = (LinearLayoutManager) layoutManager;
                int firstVisiblePosition = layout.findFirstVisibleItemPosition();
                int lastVisiblePosition = layout.findLastVisibleItemPosition();

                if (itemPos >= firstVisiblePosition && itemPos <= lastVisiblePosition) {
                    RecyclerView.ViewHolder viewHolder = recyclerView.findViewHolderForAdapterPosition(itemPos);
                    if (viewHolder != null && viewHolder instanceof FeedItemViewHolder) {
                        holder = ((FeedItemViewHolder) viewHolder).mediaView;
                    }
                }
            }
        }

        // reset the UI for audio playing state
        if (holder == null || holder.icon == null) {
            return;
        }

        // A recycled row may now show another item. Identity of the icon tag with this item makes
        // sure only the row still bound to it is refreshed.
        if (holder.icon.getTag() == item) {
            // binding item anyway to refresh this view.
            holder.bind(item);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Window.setSoftInputMode replaces the whole mode. This pan setting therefore overrides
        // the hidden-state value set in onCreate.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        // The flow entry comes from a wrapped BinderFlowVO argument. Without that key, binderFlow
        // stays null until showFeed.
        if (super.getArguments().containsKey("BinderFlowVO")) {
            binderFlow = ((BinderFlowVO) ParcelUtils.unwrap(super.getArguments().getParcelable("BinderFlowVO"))).toBinderFlow();
        }
        showHalf = getArguments().getBoolean("arg_flow_show_is_half", false);
        mentionAdapter = new MentionListAdapter<>(getActivity(), new ArrayList<>());
        // The presenter is created and initialized here, before any view exists. setupView later
        // attaches the view.
        presenter = createSessionController();
        presenter.initialize(binderFlow);
        presenter.setPreviewMode(getArguments().containsKey("workflow_preview_type"));
        if (binderFlow != null) {
            // The helper and the chat controller exist only when a flow entry was passed in.
            // Otherwise attachments and chat permissions fall back to their null cases.
            attachmentHelper = new SignFlowController(this, permissionRequester, this, this, binderFlow.getObjectId());
            ChatController controller = (ChatController) ValueCache.getInstance().get(binderFlow.getObjectId(), "ChatController");
            chatController = controller;
            if (controller != null) {
                chatPermission = controller.getChatHelper();
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (attachmentHelper != null) {
            attachmentHelper.onViewCreated();
        }
    }

    private void updateSoftInputMode(View v, boolean hasFocus) {
        if (getActivity() == null) {
            return;
        }

        Window window = getActivity().getWindow();
        if (hasFocus) {
            // Resize makes the list shorter while typing. That triggers handleLayoutChange, which
            // scrolls to the newest item.
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        } else {
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        }
    }

    private void onAttachmentClick(ChatItem item) {
        Log.i(TAG, "onAttachmentClick: feed={}", item);
        if (item == null) {
            return;
        }

        Feed feed = item.getFeed();
        Log.i(TAG, "onAttachmentClick: feed={}", feed);
        if (feed == null) {
            return;
        }

        if (feed.getType() == 606) {
            if (feed.getTodo().isDeleted()) {
                return;
            }

            List<Entity> list = feed.getReferencedItems();
            if (list == null || list.isEmpty()) {
                return;
            }

            Entity todoItm = list.get(0);
            if (todoItm == null) {
                return;
            }

            Navigator.navigateToAttachments(getContext(), binder, (Todo) flow, todoItm);
        } else if (feed.getType() == 1206) {
            if (feed.getFeedSignatureFile().isDeleted()) {
                return;
            }

            List<Entity> list = feed.getReferencedItems();
            if (list == null || list.isEmpty()) {
                return;
            }

            Entity item2 = list.get(0);
            if (item2 == null) {
                return;
            }

            Navigator.navigateToAttachmentsPageViewFile(getContext(), binder, (SignDocument) flow, item2);
        } else if (feed.getType() == 1231) {
            if (feed.getTransaction().isDeleted()) {
                return;
            }

            List<Entity> list = feed.getReferencedItems();
            if (list == null || list.isEmpty()) {
                return;
            }

            Entity item2 = list.get(0);
            if (item2 == null) {
                return;
            }

            Navigator.navigateToTransactionAttachments(getContext(), binder, (Transaction) flow, item2);
        }
    }

    @Override
    public void onItemAction(FeedAdapter.ItemActionType type, ChatItem item, View view, Object extra) {
        switch (type) {
            // Audio rows toggle playback and attachment rows open the attachment. Other actions
            // are ignored here.
            case AUDIO:
                playAudio(item);
                break;
            case ATTACHMENT:
                onAttachmentClick(item);
                break;
            default:
                break;
        }
    }

    protected boolean isOfficeClosed(Board binder) {
        // Only live-chat binders that are not an office service are checked. They count as closed
        // when the cached office status equals 60, and every other binder counts as open.
        if (binder != null && binder.isLiveChat() && !MEPClient.isOfficeService((int) binder.getAddOnType())) {
            Integer status = (Integer) AppContext.getInstance().getOfficeStatus().getValue();
            Log.d(TAG, "isOfficeClosed: office status={}", status);
            return status == 60;
        }
        return false;
    }

    private void handleEditedFeed(ChatItem input) {
        // input is looked up by its adapter index. When the stored row has the same content,
        // playback of that row is toggled.
        ChatItem item = feedAdapter.getItem(feedAdapter.indexOf(input));
        if (item != null && input != null) {
            Feed f1 = item.getFeed();
            Feed f2 = input.getFeed();
            if (TextUtils.equals(f1.getContent(), f2.getContent())) {
                playAudio(item);
                return;
            }
        }

        // Otherwise keep-screen-on is cleared, but not while a recording is in progress.
        if (!voiceRecording) {
            DialogUtils.setKeepScreenOn(false, getActivity());
        }
    }

    @Override
    public void onDialogResult(AlertDialogFragment dialog) {
        super.onDialogResult(dialog);

        String tag = dialog.getTag();
        // Only the two ids from the dialog extras are put on a new Feed. deleteReply still needs
        // replyNote to be set.
        if ("delete_chat_reply_dlg".equals(tag)) {
            if (presenter != null) {
                Bundle args = dialog.getArguments();
                String bid = args.getString("objectId");
                String itemId = args.getString("itemId");
                Feed feed = new Feed();
                feed.setObjectId(bid);
                feed.setId(itemId);
                deleteReply(feed);
            }
        } else if ("delete_base_obj_dlg".equals(tag)) {
            onDeleteBaseObject();
        }
    }

    @Override
    public void showItem(final Entity entity) {
        // The cast to K is unchecked, so entity must be of the subclass's flow type.
        flow = (K) entity;
        if (presenter != null) {
            // The old presenter is cleaned up before it is replaced. Its calls would otherwise
            // keep reaching this view.
            presenter.cleanup();
            presenter = null;
        }
        presenter = createSessionController();
        // The new presenter is initialized with no flow entry and works from the base object and
        // its binder id. inputPanel must already exist.
        presenter.initialize(null);
        presenter.setBaseObject(flow);
        inputPanel.setItem(flow);
        presenter.setBinderId(flow.getObjectId());
        presenter.setPreviewMode(getArguments().containsKey("workflow_preview_type"));
        presenter.setView(this);
    }

    protected void onDeleteBaseObject() {
    }

    protected abstract T createSessionController();

    protected abstract V createPresenter();

    @Override
    public void showFeed(FeedEntry entry) {
        // A null entry keeps the current binderFlow, flow and binder, but the header is still
        // given the null feed.
        if (entry != null) {
            binderFlow = entry;
            // A flow set earlier by showItem takes priority over the entry's base object.
            if (flow == null) {
                flow = (K) entry.getBaseObject();
            }
            binder = new Board();
            binder.setObjectId(entry.getObjectId());
        }
        if (inputPanel != null) {
            inputPanel.setFeed(entry);
            inputPanel.setItem(flow);
            inputPanel.setAvatarShown(canWrite());
            inputPanel.setActivity(getActivity());
        }
        notifyDataChanged();
        updateToolbar();
        boolean enabled = BinderUtil.isBoardEditable(binder);
        // Editability comes from the rebuilt binder. A non-editable binder clears the input.
        setEnabled(enabled);
        // show the keyboard when requested by the arguments
        if (enabled && showKeyboardOnOpen()) {
            // The one-second delay lets the page finish laying out before the keyboard opens.
            handler.postDelayed(() -> showPanelDelayed(), 1000);
        }
    }

    @Override
    public void onPagesUpdated() {

    }

    @Override
    public void onItemOpened(Entity entity) {
    }

    @Override
    public void onRecordingFinished(String form, long duration) {
        // Server will push create feed event...
        pendingRefresh = true;
        if (presenter != null) {
            presenter.createAudioClip(form, duration, getActivity().getString(R.string.audio_clip));
        }
    }

    @Override
    public void showFiles(List<BoardCollaborator> unames) {
        // The member list changes the mention candidates, so the inputs are refreshed afterwards.
        ChatMemberUtils.reloadMembers(mentionAdapter, unames);
        refreshAutoMention();
    }

    @Override
    public void showTags(List<FeedTag> uids) {
        ChatMemberUtils.reloadBots(mentionAdapter, uids);
        refreshAutoMention();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (presenter != null) {
            // The presenter is told whether the page is in the foreground. onPause reverses this.
            presenter.setVisible(true);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The presenter is cleaned up first, then each helper is released and set to null, so any
        // late callback finds null.
        if (presenter != null) {
            presenter.cleanup();
        }
        if (attachmentHelper != null) {
            attachmentHelper.release();
            attachmentHelper = null;
        }
        if (voiceHelper != null) {
            voiceHelper.release();
            voiceHelper = null;
        }
        if (inputPanel != null) {
            inputPanel.listener = null;
            inputPanel = null;
        }
        if (inputController != null) {
            inputController.release();
            inputController = null;
        }

        replyNote = null;
        replyFeed = null;
    }

    @Override
    public void onDestroyView() {
        if (presenter != null) {
            // The presenter is detached before the view is destroyed, so it stops calling into
            // views that are being torn down.
            presenter.detachView();
        }
        if (getActivity() != null) {
            getActivity().getSupportFragmentManager().removeOnBackStackChangedListener(backStackListener);
        }
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (presenter != null) {
            presenter.setVisible(false);
        }
        if (voiceHelper != null) {
            // Stops playback, then releases the player fully. playAudio builds a new one when
            // needed.
            releaseVoiceHelper();
            voiceHelper.release();
            voiceHelper = null;
        }
        if (inputController != null) {
            inputController.hideKeyboard();
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.cancel_reply) {
            clearInputField();
        } else if (id == R.id.send_button) {
            String comment = "";
            if (messageInput != null) {
                comment = messageInput.getText().toString();
            }
            // Text that is blank after trimming is never sent.
            if (TextUtils.isEmpty(comment.trim())) {
                return;
            }
            String commentOld = CommentUtil.getTitle(replyNote); // old comment...
            // If the text still equals the note's title, nothing is sent and the edit is simply
            // closed.
            if (messageInput != null && comment.equals(commentOld)) {
                clearInputField();
                return;
            }
            // sendEditedComment reads the text, so it must run before clearInputField empties the
            // field.
            sendEditedComment();
            clearInputField();
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (item.getGroupId() == 18) {
            onContextItemAction(item);
        }
        // Group 18 is handled first, then the base class still runs for every item.
        return super.onContextItemSelected(item);
    }

    // update the edited reply ( message input )
    protected void sendEditedComment() {
        if (messageInput == null) {
            return;
        }

        String comment = messageInput.getText().toString();
        // Only spaces and newlines are removed before the blank check, so a tab still counts as
        // content. For example, "  \n " is not sent.
        if (TextUtils.isEmpty(comment) ||
            TextUtils.isEmpty(comment.replace(" ", "").replace("\n", ""))) {
            // don't send the comment if it's empty or contains no visible content....
            return;
        }

        if (replyFeed != null) {
            // reply feed type must be a text feed
            if (replyFeed.getType() == 102) {
                if (presenter != null) {
                    presenter.editComment(replyFeed, comment, null, getMentionedIds(comment));
                }
            }
        }
        DialogUtils.hideKeyboard(messageInput.getContext(), messageInput);
    }

    public List<String> getMentionedIds(String comment) {
        // binder must be set. The ids come from mention candidates that appear in the text.
        return ChatMemberUtils.findMentionedIds(comment, mentionAdapter.getMatchedItems(), binder.getUserBoard());
    }

    protected void prepareEditReply() {
        if (replyNote == null) {
            return;
        }

        // show the reply text in the message input
        String comments = CommentUtil.getTitle(replyNote);

        if (replyContainer != null) {
            replyContainer.setVisibility(View.VISIBLE);
        }
        if (bottomBar != null) {
            bottomBar.setVisibility(View.GONE);
        }

        // The speech-to-text keyboard is hidden so that only the edit field takes input.
        if (inputController != null) {
            inputController.hideKeyboard();
        }

        if (messageInput != null) {
            messageInput.setText(comments);
            // The cursor goes to the end of the old text. Focus and the keyboard follow after 200
            // ms, once the container is visible.
            messageInput.setSelection(comments.length());

            getActivity().getWindow().getDecorView().postDelayed(() -> {
                focusInputField();
            }, 200);
        }
    }

    /**
     * True while the page is linked to a flow entry.
     */
    protected boolean hasActiveFlow() {
        return binderFlow != null;
    }

    @Override
    public void showEmpty() {
        notifyDataChanged();
        updateInputVisibility();
    }

    /** The activities of the to-do as the page opens (TodoDetailPresenter's first list of them). */
    @Override
    public void showPinned(List<Feed> pinned) {
        setListData(pinned);
    }

    protected boolean canWrite() {
        if (presenter != null) {
            // Without a presenter the page is read-only.
            return presenter.canWrite();
        }
        return false;
    }

    protected void setKeyboardVisible(boolean visible) {
        if (inputController != null) {
            if (visible) inputController.showKeyboard(); else inputController.hideKeyboard();
        }
    }

    @Override
    public void onAssigneesUpdated() {
    }

    @Override
    public boolean handleBackPressed() {
        // Back always counts as handled. The first press closes an open attachment panel, and a
        // later press leaves the page.
        if (attachmentHelper != null && attachmentHelper.isPanelShown()) {
            attachmentHelper.hidePanel();
        } else {
            close();
        }
        return true;
    }

    @Override
    public void close() {
        if (presenter != null) {
            // The presenter is notified before the activity is finished.
            presenter.onLeave();
        }
        UiUtils.finishActivity(getActivity());
    }

    @Override
    public void showCloseAlert() {
        if (getActivity() == null) {
            return;
        }

        MXAlertDialog.showMessageWithPositive(getContext(),
                getString(R.string.object_unavailable), R.string.ok, this::onDiscardConfirmed);
    }

    @Override
    public void showProgress() {
        if (alertDialog == null) {
            // The callback is created once and reused. When the user cancels, it is set to null
            // and a later hideProgress does nothing.
            alertDialog = () -> clearAlertDialog();
        }
        MXAlertDialog.showCancelable(getActivity(), getString(R.string.processing), alertDialog);
    }

    @Override
    public void hideProgress() {
        if (alertDialog != null) {
            MXAlertDialog.dismiss(alertDialog);
        }
    }

    @Override
    public void onTextSubmitted(String comment) {
        // Uses the same blank rule as sendEditedComment. pendingRefresh makes the list scroll once
        // the new feed arrives.
        if (TextUtils.isEmpty(comment) ||
            TextUtils.isEmpty(comment.replace(" ", "").replace("\n", ""))) {
            // don't send the comment if it's empty or contains no visible content....
            return;
        }
        pendingRefresh = true;
        if (presenter != null) {
            presenter.sendTextMessage(comment, getMentionedIds(comment));
        }
    }

    @Override
    public void onSttCancelled() {
        sendVoiceRecordBroadcast(false);
    }

    @Override
    public void showError(int errorCode, String errorMessage) {
        DialogUtils.showError(getContext(), errorCode, errorMessage);
    }

    @Override
    public void onMenuClicked(View anchor) {
        // The file selector opens only when the presenter does not block it, and only after the
        // check in checkTwoFactorAuth passes.
        if (!presenter.isFileSelectorBlocked()) {
            checkTwoFactorAuth(anchor);
        }
    }

    private void checkTwoFactorAuth(View anchor) {
        // binder must be set. When no controller or typing status is cached, the selector opens
        // immediately. Otherwise it opens only when the callback reports true.
        ChatController chatController = (ChatController) ValueCache.getInstance().get(binder.getObjectId(), "ChatController");
        if (chatController != null && chatController.getTypingStatus() != null) {
            chatController.getTypingStatus().onEvent(anchor, new BooleanCallback<Boolean>() {
                @Override
                public void onSuccess(Boolean result) {
                    Log.i(TAG, "AbsFlowDetailsFragment check2FA: onCompleted() called with: result = {}", result);
                    if (result) {
                        if (attachmentHelper != null) {
                            attachmentHelper.showFileSelector(getChildFragmentManager());
                        }
                    }
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    Log.e(TAG, "AbsFlowDetailsFragment check2FA: onError() called with: errorCode = {}, errorMsg = {}", errorCode, errorMessage);
                }
            });
        } else {
            Log.i(TAG, "AbsFlowDetailsFragment check2FA: No 2FA required");
            if (attachmentHelper != null) {
                attachmentHelper.showFileSelector(getChildFragmentManager());
            }
        }
    }

    @Override
    public void onObjectDeleted() {
        close();
    }

    @Override
    public void onFlowCompleted() {
    }

    @Override
    public void onAddFileControlChanged(String id, boolean hasAddFile) {
        // The id is not used. When the control is turned on, the attach button is recomputed
        // through showAttachButton; when it is turned off, it is hidden directly.
        addFileVisible = hasAddFile;
        if (hasAddFile) {
            updateInputVisibility();
        } else {
            if (inputController != null) {
                inputController.setAttachVisible(false);
            }
        }
    }

    @Override
    public void onBinderUpdated() {

    }

    @Override
    public boolean requestRunIfAllowed(Runnable runnable) {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return false;
        }
        // Returns true only when audio recording is already allowed. Otherwise it starts a request
        // with code 20190 and returns false, and the runnable runs when the callback fires.
        if (PermissionRequester.hasPermission(activity, "android.permission.RECORD_AUDIO")) {
            return true;
        }
        PermissionRequester.Callback callback = permission -> runCallback(runnable, permission);
        permissionRequester.requestPermission(activity, 20190, callback);
        return false;
    }

    protected void showDeleteReplyDialog(Feed feed) {
        if (feed == null) {
            return;
        }

        AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(getActivity());
        String title = AppContext.getResourceString(R.string.delete_reply_title);
        String message = AppContext.getResourceString(R.string.delete_reply_message);
        builder.setTitle(title);
        builder.setMessage(message);
        // Both buttons report back to this fragment. onDialogResult matches the dialog tag.
        builder.setPositiveButton(R.string.delete, this);
        builder.setNegativeButton(R.string.cancel, this);

        // onDialogResult rebuilds the feed from these two ids.
        Bundle args = new Bundle();
        args.putString("objectId", feed.getObjectId());
        args.putString("itemId", feed.getId());
        builder.setExtras(args);
        super.showDialog(builder.build(), "delete_chat_reply_dlg");
    }

    private void refreshAutoMention() {
        if (mentionAdapter != null && presenter != null) {
            // The mention context is updated even when mentions are disabled. Attaching the
            // adapter and the query listener is skipped in that case.
            mentionAdapter.setContextItem(presenter.getMentionContext());
        }

        if (presenter != null && presenter.isMentionDisabled()) {
            return;
        }

        if (inputController != null) {
            inputController.setAdapter(mentionAdapter);
        }

        if (messageInput != null) {
            messageInput.setAdapter(mentionAdapter);
            messageInput.setOnAutoMentionedListener(new EmojiconAutoMentionedTextView.AutoMentionListener() {

                @Override
                public void onMentionDismissed() {
                    if (mentionAdapter != null) {
                        ChatMemberUtils.resetFilter(mentionAdapter);
                    }
                }

                @Override
                public void onMentionQuery(CharSequence query) {
                    if (mentionAdapter != null) {
                        // Each query narrows the candidate list. Dismissing the popup resets the
                        // filter.
                        mentionAdapter.getFilter().filter(query.toString());
                    }
                }
            });
        }
    }

    public void releaseVoiceHelper() {
        if (voiceHelper != null) {
            voiceHelper.stop();
        }

        // Stops playback and clears keep-screen-on, except on API level 26, where the flag is left
        // as it is.
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
            DialogUtils.setKeepScreenOn(false, getActivity());
        }
    }


    public void showDueDatePicker(long reminderTime) {
        Calendar calendar = Calendar.getInstance();
        // The picker opens on the saved reminder only when it lies in the future. A past or zero
        // reminder opens on today, and earlier days cannot be picked.
        if (reminderTime > calendar.getTimeInMillis()) {
            calendar.setTimeInMillis(reminderTime);
        }

        new DatePickerDialog.Builder(getActivity())
            .setMode(1)
            .setAccentColor(MaterialColors.getColor(getContext(), R.attr.accent_color, 0))
            .setPositiveButton(getString(R.string.ok), null)
            .setNegativeButton(getString(R.string.cancel), null)
            .setNeutralButton(reminderTime == 0 ? null : getString(R.string.remove).toUpperCase(Locale.getDefault()), null)
            .setTitle(getString(R.string.Due_Date))
            .setMinDate(Calendar.getInstance())
            .setCalendar(calendar)
            .setOnDateSetListener((year, month, day, hasDate) -> {
                onDatePicked(year, month, day, hasDate);
            })
            .show();
    }

    @Override
    public void onLinkClicked(Submission value) {

    }

    @Override
    public void onFilesChanged(List<Transaction.TransactionStep> flowList) {

    }

    @Override
    public void onFileSelected(Transaction.TransactionStep step) {

    }

    @Override
    public void onExpandChanged(boolean close) {
        Log.i(TAG, "onCompleteTodo");
        if (presenter != null) {
            // The flag is passed on unchanged as the presenter's completion argument.
            presenter.onTodoCompleted(close);
        }
    }

    protected void deleteReply(Feed feed) {
        // Nothing is deleted unless a reply is still selected. replyNote is cleared after the
        // request.
        if (replyNote != null) {
            if (presenter != null) {
                presenter.deleteFeed(feed);
                replyNote = null;
            }
        }
    }

    protected String getBinderId() {
        if (binder != null) {
            return binder.getObjectId();
        }
        // Falls back to an empty string while binder is null, so cache lookups use that as the
        // key.
        return "";
    }

    protected boolean showBaseInfo() {
        // Defaults to true when the key is missing. showBinderName and showKeyboardOnOpen default
        // to false.
        if (super.getArguments().containsKey("arg_flow_show_base_info")) {
            return super.getArguments().getBoolean("arg_flow_show_base_info", true);
        } else {
            return true;
        }
    }

    protected boolean showBinderName() {
        if (super.getArguments().containsKey("arg_flow_detail_show_binder_name")) {
            return super.getArguments().getBoolean("arg_flow_detail_show_binder_name", false);
        } else {
            return false;
        }
    }

    protected boolean showKeyboardOnOpen() {
        if (super.getArguments().containsKey("arg_flow_detail_show_keyboard")) {
            return super.getArguments().getBoolean("arg_flow_detail_show_keyboard");
        } else {
            return false;
        }
    }

    private void handleLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // Only a smaller bottom edge, as when the keyboard resizes the list, causes a scroll. The
        // 100 ms delay lets the new layout settle.
        if (bottom < oldBottom) {
            recyclerView.postDelayed(() -> scrollToLastPosition(), 100);
        }
    }

    private void scrollToLastPosition() {
        int lastItemPos = recyclerView.getAdapter().getItemCount() - 1;
        // With only the header row the count is 1 and the last index is 0, so no scroll happens.
        if (lastItemPos > 0) {
            recyclerView.scrollToPosition(lastItemPos);
        }
    }

    protected void performStep(int id, WorkflowStep item) {
        // handleFeedResult runs once the user confirmed the removal.
        WorkflowContract.removeStep(requireContext(), workflowOfBinder(), item, () -> handleFeedResult(item));
    }

    protected Feed getFlowFeed() {
        if (binderFlow != null) {
            return binderFlow.getFeed();
        }
        return null;
    }

    protected int getWorkflowType() {
        // A temporary Board is built from flow's id. The result is 0 when there is no flow or no
        // last workflow.
        int binderType = 0;
        if (flow != null) {
            Board tempBinder = new Board();
            tempBinder.setObjectId(flow.getObjectId());
            Workflow workflow = tempBinder.getLastWorkflow();
            binderType = workflow != null ? workflow.getType() : 0;
        }
        return binderType;
    }

    protected Workflow workflowOfBinder() {
        if (binder != null) {
            // Prefers the loaded binder and otherwise builds a Board from flow's object id.
            // Returns null when neither is set.
            return binder.getLastWorkflow();
        } else if (flow != null) {
            Board tempBinder = new Board(flow.getObjectId());
            return tempBinder.getLastWorkflow();
        }
        return null;
    }

    @Override
    public void updateToolbar() {
    }

    @Override
    public void refreshAttachButton() {
        if (inputController != null) {
            inputController.setAttachAllowed(showAttachButton());
        }
    }

    @Override
    public void showUnavailableAlert() {
        DialogUtils.showUnavailableAlert(getActivity(), null);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (attachmentHelper != null) {
            attachmentHelper.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void showMedia(List<BoardCollaborator> toAdd) {
        if (filePicker != null) {
            User from = filePicker.getBackupUser();
            if (from != null && BinderUtil.containsUser(toAdd, from)) {
                filePicker.dismiss();
            }
        }
    }

    protected boolean canForwardMessage() {
        if (binder != null) {
            // Returns true when no binder is loaded yet.
            return new ChatPermissions(binder, presenter.isInWorkflow()).canForward();
        }

        Log.w(TAG, "canForwardMessage: invalid binder object!");
        return true;
    }

    public MentionListAdapter getMentionAdapter() {
        return mentionAdapter;
    }

    @Override
    public void onPlayStopped(ChatItem widget) {
        // the player has set the row back to play (onPlayProgress); the item is not played again
    }

    public void onItemUpdated(ChatItem widget) {
        handleEditedFeed(widget);
    }

    @Override
    public void showFeeds(List<Feed> feeds) {
        // A full load replaces all rows through the same filtering as setListData. New feeds are
        // appended instead.
        setListData(feeds);
    }

    @Override
    public void showNewFeeds(List<Feed> feeds) {
        addFeeds(feeds);
    }

    @Override
    public void showSearchResults(List<Feed> feeds) {
        setListData(feeds);
    }

    @Override
    public void clearItems() {
        setListData(new ArrayList<>());
    }

    @Override
    public void hideEmpty() {
        notifyDataChanged();
    }

    @Override
    public void showRetry() {
    }

    @Override
    public void setRefreshing(boolean refreshing) {
    }

    @Override
    public void showHeaderBar() {
        updateToolbar();
    }

    @Override
    public void showLoading() {
        // Loading and dialog requests all use the same cancelable progress dialog.
        showProgress();
    }

    @Override
    public void hideLoading() {
        hideProgress();
    }

    @Override
    public void showDialog() {
        showProgress();
    }

    @Override
    public void dismissDialog() {
        hideProgress();
    }

    @Override
    public void showError(String error) {
        // A plain error message is shown with error code 0.
        showError(0, error);
    }

    @Override
    public void showStatus(int errorCode, String status) {
        showError(errorCode, status);
    }

    @Override
    public void onTouchReleased() {
    }

    @Override
    public void onInputTapped() {
    }

    @Override
    public void onNotifyFailed() {
    }

    @Override
    public void onRefresh() {
    }

    @Override
    public void onSwipe() {
    }

    @Override
    public void onGetMore() {
    }
}
