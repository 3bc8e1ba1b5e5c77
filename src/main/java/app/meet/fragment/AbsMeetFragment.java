/*
 * Drives the shared live meet screen: onViewCreated finds the views and wires the share, end,
 * chat, mute and video buttons, and most LiveMeetView methods show or hide those views. Call state
 * arrives two ways, as CallManager events on EventBus and through setCallState, and both go to
 * onCallStateChanged. A main-looper Handler carries the tick that redraws the elapsed time and the
 * delayed finish message. The end and share buttons branch on LiveMeetManager's state, and leaving
 * or ending shows progress until its callback hides it and, on success, closes the screen.
 */
package app.meet.fragment;

import android.Manifest;
import android.app.Activity;
import android.graphics.RectF;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import android.content.Intent;
import android.net.Uri;
import java.util.List;
import app.binder.BinderListPresenterImpl;
import app.image.ImageProcessor;
import app.model2.FileItem;
import runtime.BinderSource;
import app.call.CallManager;
import app.core.ShapeTool;
import app.interactor.PresenceInteractor;
import app.media2.FragmentDialogs;
import app.meet3.MeetSession;
import app.model2.FolderItem;
import app.model2.SessionParticipant;
import app.model2.UserBinder;
import app.page.BaseFragment;
import app.res.R;
import app.user.ChatFileContract;
import callstate.CallState;
import meet.chat.MeetChatFragment;

import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.meet.MeetContainerActivity;
import com.belrazo.binder.ui.meet.MeetInfoFragment;
import phone.ContactDetailFragment;
import com.belrazo.binder.ui.meet.LiveMeetPresenterImpl;
import com.belrazo.binder.ui.meet.LiveMeetView;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.meet.ShareFileHelper;
import com.belrazo.binder.ui.meet.StartCoBrowseFragment;
import com.belrazo.binder.ui.meet.CoBrowseFragment;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.meetsdk.MeetCallback;
import com.belrazo.meetsdk.MeetError;
import com.belrazo.util.Log;

/**
 * Base of the live meet screens (MeetFragment, CallFragment): the meet's views, its share and end
 * buttons, the chat and call panels, the ringtone, and the LiveMeetView side of the presenter that
 * a subclass creates in meetController. The work of the meet goes through LiveMeetManager.
 */
public abstract class AbsMeetFragment extends BaseFragment implements LiveMeetView {
    private static final String TAG = "AbsMeetFragment";
    /** The tick message: onSessionReady runs on each one. */
    private static final int MSG_TICK = 1004;
    /**
     * Sent with a delay by finishWithDelay and handled by finishMeetActivity, so a subclass
     * override decides whether the screen really closes.
     */
    private static final int MSG_FINISH = 1005;
    /**
     * Request code for StartCoBrowseFragment; onActivityResult matches it with RESULT_OK to open
     * the co-browse screen.
     */
    private static final int REQUEST_START_CO_BROWSE = 1006;

    /**
     * Set by a subclass and null until then, which is why every use in this class checks it first.
     */
    protected LiveMeetPresenterImpl meetController;
    /** The peer of a call. */
    protected ChatFileContract contextMenuHelper;
    /**
     * Bound to the main looper, so both messages run on the UI thread; onDestroyView drops every
     * pending message.
     */
    protected Handler mainHandler;
    /** When the meet or call connected, 0 while it is not. */
    protected long connectedTimeMillis;
    protected TextView elapsedTimeView;
    protected TextView connectingStatusView;
    /** The elapsed time in the call panel, shown while the meet view is not. */
    protected TextView secondaryTimeView;
    /**
     * Anchor of the share menu, and shown or hidden by setHandRaised.
     */
    View shareButton;

    private View meetView;
    private TextView titleView;
    private TextView subtitleView;
    private TextView chatBadgeView;
    private View controlsView;
    private View recordingIndicator;
    private View muteIcon;
    private View shareIcon;
    private View lockIcon;
    private View videoView;
    private View backgroundView;
    private View endScreen;
    private View rippleView;
    private View chatContainer;
    private View callPanelContainer;
    private View participantContainer;
    /**
     * Made on the first startRingtone and reused, so a stop followed by a new start plays the same
     * ringtone again.
     */
    private Ringtone ringtone;
    /**
     * The end options dialog, kept so onDestroyView can dismiss it.
     */
    private AlertDialog dialog;
    /**
     * The last share menu shown, kept so hideShareDialog can dismiss it.
     */
    private PopupMenu shareMenu;
    private String orgId;
    private int layoutMode;
    /** Brings the files the user picks to share into the meet (the share button's file option). */
    private ShareFileHelper shareFileHelper;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Messages other than the two return false, so the Handler passes them on to its own
        // handleMessage.
        mainHandler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                if (msg.what == MSG_TICK) {
                    // The tick does not post the next one, so each refresh of the elapsed time
                    // needs its own MSG_TICK.
                    onSessionReady();
                    return true;
                } else if (msg.what == MSG_FINISH) {
                    finishMeetActivity();
                    return true;
                }
                return false;
            }
        });
        // Made in onCreate and released in onDestroy, so it outlives the views and can receive
        // picker results after a view is recreated.
        shareFileHelper = new ShareFileHelper(this, BinderSource.create(this, true), new ShareListener());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_live_meet, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Each view is looked up once here; most LiveMeetView methods check their field for null,
        // so a call that comes before this point changes nothing.
        meetView = view.findViewById(R.id.meet_view);
        titleView = view.findViewById(R.id.meet_title);
        // the topic bar opens the meet's info (id, owner, link) in the meet's own stack screen
        titleView.setOnClickListener(v -> UiUtils.startStackWithFragment(getActivity(), MeetContainerActivity.class,
                MeetInfoFragment.class.getName(), null));
        subtitleView = view.findViewById(R.id.meet_subtitle);
        elapsedTimeView = view.findViewById(R.id.meet_elapsed_time);
        connectingStatusView = view.findViewById(R.id.meet_connecting_status);
        secondaryTimeView = view.findViewById(R.id.meet_secondary_time);
        chatBadgeView = view.findViewById(R.id.meet_chat_badge);
        controlsView = view.findViewById(R.id.meet_controls);
        recordingIndicator = view.findViewById(R.id.meet_recording_indicator);
        muteIcon = view.findViewById(R.id.meet_mute_icon);
        shareIcon = view.findViewById(R.id.meet_share_icon);
        lockIcon = view.findViewById(R.id.meet_lock_icon);
        videoView = view.findViewById(R.id.meet_video);
        backgroundView = view.findViewById(R.id.meet_background);
        endScreen = view.findViewById(R.id.meet_end_screen);
        rippleView = view.findViewById(R.id.meet_ripple);
        chatContainer = view.findViewById(R.id.meet_chat_container);
        callPanelContainer = view.findViewById(R.id.callPanelContainer);
        participantContainer = view.findViewById(R.id.participant_container);
        shareButton = view.findViewById(R.id.meet_share_button);
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onShareClicked();
            }
        });
        view.findViewById(R.id.meet_end_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onEndClicked();
            }
        });
        view.findViewById(R.id.meet_chat_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A missing container counts as hidden, and showChatPanel then returns without
                // doing anything.
                if (chatContainer != null && chatContainer.getVisibility() == View.VISIBLE) {
                    hideChatPanel();
                } else {
                    showChatPanel();
                }
            }
        });
        view.findViewById(R.id.meet_mute_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing happens until a subclass has set meetController.
                if (meetController != null) {
                    meetController.toggleMute();
                }
            }
        });
        view.findViewById(R.id.meet_video_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleVideo();
            }
        });
        // Paired with the unregister in onDestroyView; both follow the view's lifecycle, so a
        // recreated view registers again only after the earlier registration was removed, as
        // EventBus throws on a second register of the same subscriber.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        if (shareFileHelper != null) {
            shareFileHelper.release();
            // Nulled so a picker result arriving after destruction is not passed to a released
            // helper.
            shareFileHelper = null;
        }
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (shareFileHelper != null) {
            // Every result goes to the helper whatever its request code, and the co-browse check
            // below runs as well.
            shareFileHelper.handleActivityResult(requestCode, resultCode, data);
        }
        // a started co-browse is shown on its own screen
        if (requestCode == REQUEST_START_CO_BROWSE && resultCode == android.app.Activity.RESULT_OK) {
            UiUtils.startStackWithFragment(getActivity(), MXStackActivity.class, CoBrowseFragment.class.getName(), null);
        }
    }

    /** What the user picks to share goes to the meet through the presenter. */
    private class ShareListener implements ShareFileHelper.Listener {
        @Override
        public void onWebNoteCreated(String path, String fileName) {
            // Like every callback in this listener, this drops the event while meetController is
            // null.
            if (meetController != null) {
                meetController.showInvite(path, fileName);
            }
        }

        @Override
        public void onFileAdded(String path) {
            if (meetController != null) {
                meetController.setMeetTitle(path);
            }
        }

        @Override
        public void onVideoPicked(ImageProcessor.PickedVideo video) {
            if (meetController != null) {
                meetController.onMessageSent(video);
            }
        }

        @Override
        public void onPhotoLocation(ImageProcessor.BitmapInfo info, String address) {
            if (meetController != null) {
                meetController.onMessageReceived(info, address);
            }
        }

        @Override
        public void onAddBinder() {
        }

        @Override
        public void onModuleVisibility(String moduleId, boolean visibility) {
        }

        @Override
        public void onAddNote() {
            if (meetController != null) {
                meetController.setUserName(getString(R.string.import_whiteboard));
            }
        }

        @Override
        public void onFileUriPicked(Uri fileUri) {
            if (meetController != null) {
                meetController.setAvatar(fileUri);
            }
        }

        @Override
        public void onWebUrlAdded(String url, String title) {
            if (meetController != null) {
                meetController.updateName(url, title);
            }
        }

        @Override
        public void onPagesImported(String binderId, List<FileItem> files) {
            if (meetController != null) {
                meetController.setParticipants(binderId, files);
            }
        }

        @Override
        public void onSessionUpdated(app.meet3.MeetSession session, app.meet3.MeetParticipant me) {
        }
    }

    @Override
    public void onDestroyView() {
        // Unregistering first stops call events from reaching views that are being torn down.
        EventBus.getDefault().unregister(this);
        if (mainHandler != null) {
            // Removes every pending tick and finish, so a finishWithDelay still waiting at this
            // point never closes the activity.
            mainHandler.removeCallbacksAndMessages(null);
        }
        // The ringtone would otherwise keep playing after the screen's views are gone.
        stopRingtoneAndRipple();
        if (dialog != null) {
            // Dismissed so the dialog does not outlive the view it was shown from.
            dialog.dismiss();
            dialog = null;
        }
        if (meetController != null) {
            meetController.onViewDestroy();
        }
        super.onDestroyView();
    }

    /** The state of the current call, as CallManager posts it. */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCallEvent(CallManager.CallEvent event) {
        // Other event types are ignored, and the payload of a state change is taken as a
        // CallState.
        if (event.getType() == CallManager.CallEventType.CALL_STATE_CHANGED) {
            onCallStateChanged((CallState) event.getPayload());
        }
    }

    /** The fragment manager of the panels inside this screen. */
    public FragmentManager getHostFragmentManager() {
        return getChildFragmentManager();
    }

    /** The same as getHostFragmentManager. */
    public FragmentManager yi() {
        return getHostFragmentManager();
    }

    /** Whether the full meet view is there; while it is not, only the call panel shows. */
    protected boolean isMeetViewAttached() {
        // A meet view that is GONE or INVISIBLE counts as not attached, as does a fragment not
        // added to an activity.
        return isAdded() && meetView != null && meetView.getVisibility() == View.VISIBLE;
    }

    /** Runs on each tick: shows the time since the meet connected. */
    protected void onSessionReady() {
        // Connected at 10:00:00.000 and ticked at 10:01:05.500 gives 65500 ms, divided down to 65
        // whole seconds and shown as 01:05. A tick before CONNECTED leaves the view unchanged.
        if (elapsedTimeView != null && connectedTimeMillis > 0L) {
            elapsedTimeView.setText(android.text.format.DateUtils.formatElapsedTime(
                    (System.currentTimeMillis() - connectedTimeMillis) / 1000L));
            elapsedTimeView.setVisibility(View.VISIBLE);
        }
    }

    /** A connected call shows its time; an ended one closes the screen. */
    protected void onCallStateChanged(CallState state) {
        Log.i(TAG, "onCallStateChanged: state={}", state);
        // A null state is ignored.
        if (state == null) {
            return;
        }
        switch (state) {
            case RINGING:
            case CONNECTING:
                // Both states before the connection show the connecting status.
                if (connectingStatusView != null) {
                    connectingStatusView.setVisibility(View.VISIBLE);
                }
                break;
            case CONNECTED:
                // The start time comes from LiveMeetManager rather than the clock here, so the
                // elapsed time counts from the meet's start as the manager reports it; a value of
                // 0 keeps the clock hidden.
                connectedTimeMillis = LiveMeetManager.getInstance().getMeetStartTime();
                if (connectingStatusView != null) {
                    connectingStatusView.setVisibility(View.GONE);
                }
                break;
            case ENDED:
                // Result code 0 becomes RESULT_CANCELED, and the finish is posted rather than run
                // inline, so it happens after the current message is handled.
                finishWithDelay(0, 0);
                break;
            default:
                break;
        }
    }

    /** Shows the call panel with the peer. */
    protected void setupCallPanel() {
        // Without the container neither the panel nor the subtitle is set.
        if (callPanelContainer == null) {
            return;
        }
        callPanelContainer.setVisibility(View.VISIBLE);
        if (subtitleView != null && contextMenuHelper != null) {
            // The subtitle shows only when a peer has been set in contextMenuHelper.
            subtitleView.setText(contextMenuHelper.getEmail());
            subtitleView.setVisibility(View.VISIBLE);
        }
    }

    protected void startRingtone() {
        if (getContext() == null) {
            return;
        }
        if (ringtone == null) {
            // getRingtone can return null when no ringtone can be made, hence the second null
            // check.
            ringtone = RingtoneManager.getRingtone(getContext(),
                    RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));
        }
        // The isPlaying check keeps a repeated call from restarting the sound.
        if (ringtone != null && !ringtone.isPlaying()) {
            ringtone.play();
        }
        if (rippleView != null) {
            // Grows the ripple from 1 to 1.5 times its size about its centre once per second,
            // repeating until stopRingtoneAndRipple clears it; a new call starts a new animation
            // in place of the old one.
            ScaleAnimation ripple = new ScaleAnimation(1f, 1.5f, 1f, 1.5f,
                    Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            ripple.setDuration(1000L);
            ripple.setRepeatCount(Animation.INFINITE);
            rippleView.setVisibility(View.VISIBLE);
            rippleView.startAnimation(ripple);
        }
    }

    protected void stopRingtoneAndRipple() {
        if (ringtone != null) {
            // Stopped but kept, so startRingtone can play it again.
            ringtone.stop();
        }
        if (rippleView != null) {
            rippleView.clearAnimation();
            rippleView.setVisibility(View.GONE);
        }
    }

    /** Closes the screen after the delay, with the result code. */
    protected void finishWithDelay(int resultCode, long delayMillis) {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            // The result is set at once while the finish waits; 0 maps to RESULT_CANCELED and any
            // other code passes through, for example RESULT_OK as -1.
            activity.setResult(resultCode == 0 ? Activity.RESULT_CANCELED : resultCode);
        }
        if (mainHandler != null) {
            // The finish reaches finishMeetActivity only if this message survives until its delay
            // ends.
            mainHandler.sendEmptyMessageDelayed(MSG_FINISH, delayMillis);
        }
    }

    /** Closes the screen when the meet is over; a subclass may keep it open. */
    protected void finishMeetActivity() {
        finishActivity();
    }

    protected void finishActivity() {
        FragmentActivity activity = getActivity();
        // The isFinishing check lets several paths, such as a posted finish and a leave callback,
        // close the screen without finishing twice.
        if (activity != null && !activity.isFinishing()) {
            activity.finish();
        }
    }

    /** Ends the meet for everyone, then closes the screen. */
    protected void endMeetSession() {
        // False here and true in leaveMeetSession is the only difference between ending and
        // leaving on this screen; closeScreen shows progress as soon as it is called, before the
        // request is made.
        LiveMeetManager.getInstance().leaveOrEndMeet(false, closeScreen());
    }

    private void leaveMeetSession() {
        calls.CallListener call = CallManager.getInstance().getCurrentCall();
        // With no current call, the plain meet is left with closeScreen's progress and finish.
        if (call == null) {
            LiveMeetManager.getInstance().leaveOrEndMeet(true, closeScreen());
            return;
        }
        // leaving a call hangs it up (for both, when only two are in it), and its screen closes
        showProgress();
        call.end(new app.callback.BooleanCallback<String>() {
            @Override
            public void onSuccess(String meetId) {
                hideProgress();
                // Success goes straight to finishActivity, so a subclass override of
                // finishMeetActivity is not asked here.
                finishActivity();
            }

            @Override
            public void onError(int errorCode, String message) {
                hideProgress();
                // On failure the screen stays open and the error is shown.
                showErrorCode(errorCode, message);
            }
        });
    }

    /**
     * Progress shows when the callback is built, and each outcome hides it; completion goes
     * through finishMeetActivity so a subclass can keep the screen.
     */
    private MeetCallback<Void> closeScreen() {
        showProgress();
        return new MeetCallback<Void>() {
            @Override
            public void onFailed(MeetError error) {
                hideProgress();
                showErrorCode(error.getCode(), error.getMessage());
            }

            @Override
            public void onCompleted(Void result) {
                hideProgress();
                finishMeetActivity();
            }
        };
    }

    /**
     * The host with files to save first looks for binders to save them to; without one the meet
     * ends directly. Others choose to leave or end.
     */
    private void onEndClicked() {
        LiveMeetManager manager = LiveMeetManager.getInstance();
        if (manager.isHost() && manager.hasFilesToSave()) {
            new BinderListPresenterImpl().fetchBinders(new BinderListCallback(this));
        } else {
            showEndOptions();
        }
    }

    void endDirectly() {
        endMeetSession();
    }

    /** Leave the meet, or end it for everyone when this user hosts it. */
    void showEndOptions() {
        if (getContext() == null) {
            return;
        }
        // Taken once and captured, so the options shown and the handling of the tap agree even if
        // the host role changes while the dialog is open.
        final boolean host = LiveMeetManager.getInstance().isHost();
        CharSequence[] options = host
                ? new CharSequence[]{getString(R.string.meet_end_for_all), getString(R.string.leave)}
                : new CharSequence[]{getString(R.string.leave)};
        // Kept in the dialog field so onDestroyView can dismiss it; each call replaces the earlier
        // reference.
        dialog = new AlertDialog.Builder(getContext())
                .setItems(options, (d, which) -> {
                    // For a host, item 0 is end for all and item 1 is leave; for anyone else the
                    // single item 0 is leave, which is why the host check is needed.
                    if (host && which == 0) {
                        endMeetSession();
                    } else {
                        leaveMeetSession();
                    }
                })
                .show();
    }

    /** A running share stops first; the share options show once it has. */
    private void onShareClicked() {
        LiveMeetManager manager = LiveMeetManager.getInstance();
        // Without a presenter the tap does nothing, not even show the menu.
        if (meetController == null) {
            return;
        }
        // Checked in a fixed order and only the first match acts on a tap, so co-browsing is
        // stopped before any screen or file share is looked at; the menu shows only when none of
        // these is running.
        if (manager.isCoBrowsing()) {
            meetController.endMeet(new DirectCloseCallback(this));
        } else if (manager.isTalvaVia()) {
            meetController.leaveMeet(new ExitCallback(this));
        } else if (manager.isScreenSharing()) {
            meetController.endSharing(new CloseCallback(this));
        } else if (isFileSharing()) {
            stopFileShareWithCallback(new DirectCloseCallback(this));
        } else {
            showShareOptions(shareButton);
        }
    }

    boolean isFileSharing() {
        return LiveMeetManager.getInstance().isFileSharing();
    }

    void stopFileShareWithCallback(MeetCallback<Void> callback) {
        LiveMeetManager.getInstance().stopFileShare(callback);
    }

    void showShareOptions(View anchor) {
        // No context or anchor, no menu.
        if (getContext() == null || anchor == null) {
            return;
        }
        // A new menu is built on each call.
        PopupMenu menu = new PopupMenu(getContext(), anchor);
        menu.getMenu().add(Menu.NONE, R.id.meet_share_screen, Menu.NONE, R.string.meet_share_screen);
        menu.getMenu().add(Menu.NONE, R.id.meet_share_file, Menu.NONE, R.string.meet_share_file);
        menu.getMenu().add(Menu.NONE, R.id.meet_share_cobrowse, Menu.NONE, R.string.start_co_browsing);
        menu.setOnMenuItemClickListener(item -> {
            // A handled item returns true; any other returns false.
            if (item.getItemId() == R.id.meet_share_screen && meetController != null) {
                // the presenter's screen share start (onEvent); the device's screen capture is the engine's
                meetController.onEvent(null);
                return true;
            }
            if (item.getItemId() == R.id.meet_share_file && shareFileHelper != null) {
                // Both go to the child fragment manager, so they belong to this fragment; the
                // import fragment is added before the selector opens.
                shareFileHelper.createFileImportFragment(getChildFragmentManager());
                shareFileHelper.showFileSelector(getChildFragmentManager());
                return true;
            }
            if (item.getItemId() == R.id.meet_share_cobrowse) {
                // the page to co-browse is asked for, and the co-browse started, by StartCoBrowseFragment
                UiUtils.startStackFromFragment(getActivity(), this, REQUEST_START_CO_BROWSE, MXStackActivity.class,
                        StartCoBrowseFragment.class.getName(), null);
                return true;
            }
            return false;
        });
        // Kept so hideShareDialog can dismiss it.
        shareMenu = menu;
        menu.show();
    }

    private static void setVisible(View view, boolean visible) {
        if (view != null) {
            // GONE rather than INVISIBLE, so a hidden view takes no space; a null view is skipped.
            view.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    private void toast(String text) {
        // A detached fragment or a null text shows nothing; showMessage relies on this by passing
        // null when detached.
        if (getContext() != null && text != null) {
            Toast.makeText(getContext(), text, Toast.LENGTH_SHORT).show();
        }
    }

    // LiveMeetView

    @Override
    public void updateParticipant(MeetError participant) {
        // Any participant change redraws the title and recording state through refresh.
        refresh();
    }

    @Override
    public void setVideoRect(boolean resetPosition, RectF rect) {
        if (videoView == null || rect == null) {
            return;
        }
        ViewGroup.LayoutParams params = videoView.getLayoutParams();
        // The rect's float size is cut to whole pixels, for example a width of 320.7 becomes 320.
        params.width = (int) rect.width();
        params.height = (int) rect.height();
        videoView.setLayoutParams(params);
        // Without resetPosition only the size changes and the view keeps its current position.
        if (resetPosition) {
            videoView.setX(rect.left);
            videoView.setY(rect.top);
        }
    }

    @Override
    public void showShape(RectF rect, ShapeTool tool, boolean visible) {
        // The position is always reset here before the video view is shown or hidden.
        setVideoRect(true, rect);
        setVisible(videoView, visible);
    }

    @Override
    public void removeParticipant(MeetError participant) {
        refresh();
    }

    @Override
    public void setHostName(String hostName) {
        // The host's name goes in the subtitle.
        showSubtitle(hostName);
    }

    @Override
    public void addParticipant(MeetError participant) {
        refresh();
    }

    @Override
    public void showShareDialog(CallState currentCallState) {
        // Opens the same menu as the share button, anchored on it.
        showShareOptions(shareButton);
    }

    @Override
    public void hideShareDialog() {
        if (shareMenu != null) {
            shareMenu.dismiss();
            shareMenu = null;
        }
    }

    @Override
    public void setButtons(boolean handRaised, boolean mute, boolean recording) {
        setHandRaised(handRaised);
        setMuteIcon(mute);
        setRecordingIcon(recording);
    }

    @Override
    public void setControlsVisible(boolean shown, boolean userTap) {
        // The controls are shown or hidden the same way whether or not the user tapped.
        setVisible(controlsView, shown);
    }

    @Override
    public void showParticipantList() {
        setVisible(participantContainer, true);
    }

    @Override
    public void hideParticipantList() {
        setVisible(participantContainer, false);
    }

    /** The peer (its name) is offline while the call rings. */
    @Override
    public void showMessage(String message, PresenceInteractor.PresenceData presenceData) {
        // getString needs an attached context, so a detached fragment passes null and nothing is
        // shown.
        toast(getContext() == null ? null : getString(R.string.ping_alert_user_offline, message));
    }

    @Override
    public void showStartDialog() {
        // The start dialog is the progress indicator.
        showProgress();
    }

    @Override
    public void updateUser(SessionParticipant participant) {
        refresh();
    }

    @Override
    public void removeUser(SessionParticipant participant) {
        refresh();
    }

    @Override
    public void showRecordingIndicator() {
        setVisible(recordingIndicator, true);
    }

    @Override
    public void hideRecordingIndicator() {
        setVisible(recordingIndicator, false);
    }

    @Override
    public void showMuteIcon() {
        setVisible(muteIcon, true);
    }

    @Override
    public void hideMuteIcon() {
        setVisible(muteIcon, false);
    }

    @Override
    public void setMuteIcon(boolean muted) {
        setVisible(muteIcon, muted);
    }

    @Override
    public void setMuteState(boolean muted) {
        // The same as setMuteIcon.
        setMuteIcon(muted);
    }

    @Override
    public void showNotice(int resId, String subject) {
        toast(getString(resId, subject));
    }

    @Override
    public void showBackground() {
        setVisible(backgroundView, true);
    }

    @Override
    public void hideBackground() {
        setVisible(backgroundView, false);
    }

    @Override
    public void finishMeet() {
        finishMeetActivity();
    }

    @Override
    public void onLeave() {
        finishMeetActivity();
    }

    @Override
    public void showSession(UserBinder sessionData, FolderItem user) {
        // A null session leaves the title as it was.
        if (sessionData != null) {
            showTitle(sessionData.getName());
        }
    }

    @Override
    public void showTitle(String title) {
        // Set and shown even when the title is null or empty.
        if (titleView != null) {
            titleView.setText(title);
            titleView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void hideTitle() {
        setVisible(titleView, false);
        // the own row's Dial in: the meet's dial-in numbers, their location picked in ContactPickerFragment
        UiUtils.startStackWithFragment(getActivity(), MeetContainerActivity.class, ContactDetailFragment.class.getName(), null);
    }

    @Override
    public void showSubtitle(String sub) {
        if (subtitleView != null) {
            subtitleView.setText(sub);
            subtitleView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void setChatBadge(int count) throws ChatBadgeException {
        if (chatBadgeView != null) {
            // The text is always updated, but only a count above 0 shows the badge: 3 shows "3",
            // while 0 hides it.
            chatBadgeView.setText(String.valueOf(count));
            chatBadgeView.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void showChatPanel() {
        if (chatContainer == null) {
            return;
        }
        // The chat fragment is added once, with this fragment's arguments; later calls reuse it,
        // and hideChatPanel only hides the container, so the chat is kept between showings.
        if (FragmentDialogs.findFragment(getHostFragmentManager(), R.id.meet_chat_container) == null) {
            FragmentDialogs.addFragment(getHostFragmentManager(), new MeetChatFragment(), getArguments(),
                    R.id.meet_chat_container);
        }
        chatContainer.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideChatPanel() {
        setVisible(chatContainer, false);
    }

    @Override
    public void toggleVideo() {
        if (meetController != null) {
            // Reads the presenter's state and flips it: video off becomes on, the presenter is
            // told, and setCameraIcon shows the video view.
            boolean enable = !meetController.isVideoEnabled();
            meetController.setVideoEnabled(enable);
            setCameraIcon(enable);
        }
    }

    @Override
    public void hideVideo() {
        setVisible(videoView, false);
    }

    @Override
    public void setCameraIcon(boolean enabled) {
        setVisible(videoView, enabled);
    }

    @Override
    public void showErrorCode(int code, String error) {
        // The message is preferred and the code is the fallback, for example code 404 with a null
        // message shows "404"; showFailure, onError3 and showWarning all come here.
        toast(error != null ? error : String.valueOf(code));
    }

    @Override
    public void showFailure(int code, String err) {
        showErrorCode(code, err);
    }

    @Override
    public void onError3(int code, String errCode) {
        showErrorCode(code, errCode);
    }

    @Override
    public void showWarning(int code, String warn) {
        showErrorCode(code, warn);
    }

    /** The call's peer: its picture (a path, or null) and its initials, shown on the call panel. */
    @Override
    public void showDialog(String err, String code) {
        // Looked up at call time; with no view or no avatar nothing is shown.
        com.belrazo.binder.ui.widget.MXAvatarImageView avatar = getView() == null ? null : getView().findViewById(R.id.meet_peer_avatar);
        if (avatar != null) {
            avatar.setImagePath(err, code);
            avatar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void setRecordingIcon(boolean isRecording) {
        setVisible(recordingIndicator, isRecording);
    }

    @Override
    public void setRecording(boolean recording) {
        setRecordingIcon(recording);
    }

    @Override
    public void setRecordingState(MeetSession.RecordingState state) {
        // The icon follows LiveMeetManager's flag rather than the passed state.
        refreshRecordingLayout();
    }

    @Override
    public void refreshRecordingLayout() {
        // While there is no presenter the icon is left unchanged, whatever the recording flag
        // says.
        if (meetController != null) {
            setRecordingIcon(LiveMeetManager.getInstance().isRecordingFlag());
        }
    }

    @Override
    public void setLockState(boolean locked) {
        setVisible(lockIcon, locked);
    }

    /** Redraws the title and the recording state; leaving the meet is the end button's (the presenter's refreshView). */
    @Override
    public void refresh() {
        // The title is redrawn before the recording icon.
        refreshToolbar();
        refreshRecordingLayout();
    }

    @Override
    public void refreshToolbar() {
        // The title comes from LiveMeetManager's session name.
        showTitle(LiveMeetManager.getInstance().getSessionName());
    }

    @Override
    public void showEndScreen() {
        setVisible(endScreen, true);
    }

    @Override
    public void hideEndScreen() {
        setVisible(endScreen, false);
    }

    @Override
    public void setOrgId(String orgId) {
        this.orgId = orgId;
    }

    @Override
    public void showSettings() {
        // Settings show the controls, and dismissSettings hides them.
        setControlsVisible(true, true);
    }

    @Override
    public void dismissSettings() {
        setControlsVisible(false, true);
    }

    @Override
    public void showRetry() {
        // Retry shows the connecting status, and showReconnect hides it.
        setVisible(connectingStatusView, true);
    }

    @Override
    public void showReconnect() {
        setVisible(connectingStatusView, false);
    }

    @Override
    public void setHandRaised(boolean isHost) {
        // The share button shows when the argument is true or LiveMeetManager reports this user as
        // presenter, and is gone otherwise.
        setVisible(shareButton, isHost || LiveMeetManager.getInstance().isPresenter());
    }

    @Override
    public void setStatus(int resId) {
        if (connectingStatusView != null) {
            // The status text is set, then shown.
            connectingStatusView.setText(resId);
            connectingStatusView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void setLayoutMode(int layout) {
        this.layoutMode = layout;
    }

    @Override
    public void onShareStarted() {
        // Starting a share shows the share icon and stopping hides it; updateShare and clearShare
        // take the same paths.
        showShareIcon();
    }

    @Override
    public void onShareStopped() {
        hideShareIcon();
    }

    @Override
    public void showShareIcon() {
        setVisible(shareIcon, true);
    }

    @Override
    public void hideShareIcon() {
        setVisible(shareIcon, false);
    }

    @Override
    public void requestPermission() {
        // Both permissions go in one request with request code 0; the answer comes back through
        // the fragment's onRequestPermissionsResult.
        requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA}, 0);
    }

    @Override
    public void setCallState(CallState state) {
        // Takes the same path as a CallManager event.
        onCallStateChanged(state);
    }

    @Override
    public void showToast(String message) {
        toast(message);
    }

    @Override
    public void onSaveFailed() {
        toast(getString(R.string.meet_save_failed));
    }

    @Override
    public void clearShare() {
        onShareStopped();
    }

    @Override
    public void updateShare() {
        onShareStarted();
    }

    /** A granted permission stays with the app until the user revokes it in the settings. */
    @Override
    public void revokePermission() {
    }
}
