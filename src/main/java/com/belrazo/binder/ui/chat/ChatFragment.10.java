package com.belrazo.binder.ui.chat;

import app.res.R;

import app.page.BaseFragment2;

import picker.AttachmentPicker;
import picker.AttachmentMenu;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import androidx.lifecycle.ViewModelProvider;
import com.belrazo.binder.ui.common.PingUserAlertsManager;
import com.belrazo.binder.ui.common.DialogHelper;
import com.belrazo.binder.ui.vo.BinderFeedVO;
import com.belrazo.util.Log;

import app.action2.AudioPlayer;
import app.media2.ModelFactory;
import app.media2.ImageRecycler;
import app.chat3.ChatController;
import app.core.ValueCache;
import app.model2.Board;
import app.model2.BoardCollaborator;
import app.model2.Feed;
import app.model2.UserBinder;

import app.interactor.AppContext;
import branding.OrgBranding;
import ui.mention.MentionListAdapter;
import broadcast.BroadcastSender;
import events.EventBus;
import parcel.ParcelUtils;
import chathelper.ChatHelper;
import tracking.Tracker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ChatFragment extends BaseFragment2<DescriptionListener>
        implements PendingInvitesView, View.OnClickListener, View.OnFocusChangeListener, ChatListViewAdapter.OnItemActionListener, View.OnTouchListener, AudioPlayer.AudioPlayerListener, AttachmentPicker.Listener, AttachmentMenu.Listener, InvitationController.Listener, ChatStatusView.ChatRoutingController {
    private static final String TAG = "ChatFragment";
    private static final String LAST_TOOLBAR_STATE = "ToolbarState";
    private final static String BINDER_FEED = "BinderFeedVO";

    private static final String CHAT_OPTION = "chat_option";
    private static final int MSG_TIME_UPDATE = 2;

    // Movement in pixels after which a touch counts as a drag
    private static int pageSize = 20;

    private Button actionButton2;
    private ListView messageList;
    private ChatFeedAdapter chatAdapter;

    private View footerView;
    private View footerContent;
    private ActionMenuButton attachmentPanel;
    private DialogHelper activeDialog;
    private UserBinder binder2;
    private boolean dragging;
    private float touchStartX;
    private float touchStartY;
    private View anchorView;
    private ContextThemeWrapper themedContext;
    private STTViewHelper sttHelper;
    private int viewMode = 2;
    private int unreadCount = 0;
    private boolean recording;
    private Feed pendingFeed = null;
    private String initMessage;
    private MentionListAdapter adapter;
    private ChatHelper binder;
    private ChatStatusView statusView;
    private BinderViewModel viewModel;
    private Handler uiHandler;
    private Map<BoardCollaborator, Long> feedHeights = new HashMap<>();

    private AudioPlayer attachmentHelper;

    private ChatController chatController;

    private ActionReceiver eventReceiver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG,"onCreate()");
        super.onCreate(savedInstanceState);
        PingUserAlertsManager.userTagCache = "";
        presenter = new ChatPresenterImpl();
        binder2 = getUserBinder();
        ((DescriptionListener) presenter).setBinder(binder2);
        Board board = new Board();
        board.setBoardId(binder2.getBoardId());

        ActionMenuButton actionMenuButton = ActionMenuButton.create(board);
        FileImporterImpl fileImporter = new FileImporterImpl(actionMenuButton);
        // The panel is scoped to the activity, so fragments in the same activity share one
        // instance, and the factory is used only when none exists yet. The load and the progress
        // reset to 0 still run on every creation.
        attachmentPanel = new ViewModelProvider(requireActivity(), fileImporter).get(ActionMenuButton.class);
        attachmentPanel.load();
        attachmentPanel.getProgress().setValue(0);

        // On restore, only the view mode comes back, defaulting to 2. On a fresh start, the
        // arguments must be present to read the initial message.
        if (savedInstanceState != null) {
            viewMode = savedInstanceState.getInt(CHAT_OPTION, 2);
        } else {
            viewMode = 2;
            Bundle args = super.getArguments();
            initMessage = args.getString("message");
            Log.d(TAG, "onCreate: mInitMessage={}",initMessage);
        }
        adapter = new MentionListAdapter<>(getActivityContext(), new ArrayList<>());
        adapter.setContextItem(binder2);
        // The controller may not be cached yet, in which case binder stays null. onCreateView
        // tries again.
        chatController = (ChatController) ValueCache.getInstance().get(getBinderId(), "ChatController");
        if (null != chatController)
            binder = chatController.getChatHelper();

        // A passed feed takes precedence over a sequence pair, and both sequence keys must be
        // present. With neither, only the unread count is taken. The arguments are read here even
        // after a restore, so they must always be set.
        if (super.getArguments().containsKey(BINDER_FEED)) {
            Parcelable feed = super.getArguments().getParcelable(BINDER_FEED);
            pendingFeed = ((BinderFeedVO) ParcelUtils.fromParcel(feed)).toBinderFeed();
            presenter.loadFeed(null, pendingFeed.getFeedSequence());
        } else if (super.getArguments().containsKey("sequence_type") && super.getArguments().containsKey("entity_sequence")) {
            String type = super.getArguments().getString("sequence_type");
            long sequence = super.getArguments().getLong("entity_sequence");
            presenter.loadFeed(type, sequence);
        } else {
            UserBinder userBinder = getUserBinder();
            unreadCount = userBinder.getFeedUnreadCount();
        }
        // Paired with the unregister in onDestroy.
        EventBus.getInstance().register(this);
        viewModel = new ViewModelProvider(this, ModelFactory.create(AppContext.getInstance().getSession())).get(BinderViewModel.class);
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
        // The inflater is cloned with the branded theme so both the layout and the footer pick up
        // the organisation theme.
        themedContext = new ContextThemeWrapper(context, branding.getThemeRes(context));
        inflater = inflater.cloneInContext(themedContext);
        rootView = inflater.inflate(R.layout.fragment_chat, container, false);

        // The footer is inflated without a parent, so it is not attached and gets no parent layout
        // params here.
        footerView = inflater.inflate(R.layout.chat_footer, null);
        footerContent = footerView.findViewById(R.id.footer_content);
        return rootView;
    }


    @Override
    public void onDestroy() {
        // Recycled image views are released before the listener and resources are cleared. The
        // adapter is then dropped so later calls see null.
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
        // Clears every pending callback and message, not only the timer ones, together with the
        // cached heights, under the fragment lock.
        synchronized (this) {
            if (uiHandler != null)
                uiHandler.removeCallbacksAndMessages(null);
            if (feedHeights != null)
                feedHeights.clear();
        }
        activeDialog = null;
        EventBus.getInstance().unregister(this);
        if(statusView != null){
            statusView.attachListener();
        }
        if (sttHelper != null){
            sttHelper.release();
            sttHelper = null;
        }

        BroadcastSender.get(requireContext()).unregister(eventReceiver);
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // Records whether unread feeds remain, where any timestamp above 0 counts, while the
        // binder is still held.
        if (presenter != null && null != binder2)
            ((DescriptionListener) presenter).setHasUnreadFeeds(binder2.getFirstUnreadFeedTimestamp() > 0);

        AppContext.getInstance().getDispatcher().unregister(officeStatusListener);
        if(statusView != null) {
            statusView.release();
        }

        super.onDestroyView();
        if (timerHandler != null) {
            timerHandler.removeMessages(MSG_TIME_UPDATE);
        }
        // The draft is saved after the view teardown and timer cleanup have run.
        saveDraft();
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (v.getId() == R.id.message_input && hasFocus) {
            // Scrolling is posted so it runs after the focus change has been handled.
            messageList.post(() -> scrollToBottom());
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (presenter != null) {
            ((DescriptionListener) presenter).setVisible(false);
        }
        if (attachmentHelper != null && attachmentHelper.isPaused()) {
            dismissAttachmentPopup();
        }
        if (recording) {
            discardRecording();

            // The handler field is read once into a local before use.
            Handler handler = timerHandler;
            if (handler != null) {
                handler.removeMessages(0);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        updateAttachmentVisibility();
        if (presenter != null) {
            ((DescriptionListener) presenter).setVisible(true);
        }

        Log.d(TAG,"onResume()");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (actionButton2 != null) {
            outState.putBoolean(LAST_TOOLBAR_STATE, actionButton2.isSelected());
        }

        // Read back in onCreate under the same key.
        outState.putInt(CHAT_OPTION, viewMode);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();

        viewModel.getInviteState().observe(this, state -> handleUploadState(state));
        viewModel.getJoinedMembers().observe(this, members -> onMembersRemoved(members));
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            dragging = false;
            touchStartX = event.getX();
            touchStartY = event.getY();
        }

        // Once a drag is flagged, later moves skip this check until the next down or up. Each axis
        // is tested on its own against pageSize: a move of 25 px sideways counts as a drag, but 15
        // px on both axes does not, even though the diagonal is about 21 px.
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
        // The touch is still passed to the view, so the drag flag only tracks the gesture and
        // never consumes it.
        return v.onTouchEvent(event);
    }
}
