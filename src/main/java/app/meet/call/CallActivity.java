package app.meet.call;

import app.model2.BoardCollaborator;
import app.model2.Board;
import app.model2.User;
import app.model2.UserBinder;
import app.model2.UserRelation;
import app.interactor.MyProfileInteractorImpl;
import app.interactor.ResultCallback;
import app.media2.DisplayNames;
import app.media2.FeedPresenter;
import app.media2.ImageRecycler;
import app.media2.ActivityStack;
import app.media2.PhoneFormatter;
import app.page.BaseActivity;

import app.media2.BinderLauncher;
import app.res.R;
import app.res.MEPClient;

import app.interactor.AppContext;

import app.util.AppLifecycle;

import app.binder2.MepCoreManager;

import kotlin.Unit;

import broadcast.BroadcastSender;

import tracking.Tracker;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.Space;
import android.widget.TextView;

import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.util.DialogUtils;
import com.belrazo.binder.ui.widget.MXAvatarImageView;
import com.belrazo.mepsdk.domain.OpenChat;
import com.belrazo.mepsdk.waiting.WaitingRoomActivity;
import com.belrazo.util.Log;
import com.skyfishjy.library.RippleBackground;

import mehdi.sakout.fancybuttons.FancyButton;

/**
 * Base screen for a ringing call. Subclasses supply direction, caller data, and the accept,
 * decline and reply actions. Layout is built in onCreate and rebuilt in onNewIntent.
 */
abstract public class CallActivity extends BaseActivity implements CallView, View.OnClickListener {
    private static final String TAG = "e";
    private Button chatButton;
    private MXAvatarImageView avatarView;
    private ImageView pictureView;
    protected TextView brandNameView;
    private TextView nameText;
    private TextView detailText;
    private Space detailSpace;
    private TextView statusText;
    private TextView subtitleText;
    private FancyButton declineButton;
    private FancyButton acceptButton;
    private RippleBackground rippleBackground;
    private Vibrator vibrator;
    private MediaPlayer ringtonePlayer;
    private boolean active = true;
    protected Space brandSpace;
    protected View contentView;
    protected CallPresenter presenter;

    /**
     * Closes through closeActivity, which skips this class's finish: active is not cleared, and
     * notification 4112 is cancelled only later in onDestroy.
     */
    private BroadcastReceiver screenOffReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
                closeActivity();
            }
        }
    };

    /**
     * Opens the live meet first, then finishes any WaitingRoomActivity instances on the stack.
     */
    public static void navigateToMeet(Context context) {
        Log.d(TAG, "navigateToMeet: ");
        Navigator.navigateToLiveMeet(context, null);
        ActivityStack stack = ActivityStack.getInstance();
        stack.finishActivitiesOf(WaitingRoomActivity.class);
    }

    /**
     * Cancels the fixed 4112 notification and the one whose id is the meet id. A non-numeric meet
     * id skips only the second.
     */
    private void cancelNotification() {
        NotificationManager notificationManager = (NotificationManager)
                getSystemService(NOTIFICATION_SERVICE);
        notificationManager.cancel(4112);
        try {
            notificationManager.cancel(Integer.parseInt(getMeetId()));
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
    }

    private void clearKeepScreenOn() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    public static Intent createIntent(Context context, String userId, String meetId) {
        // meetId only picks the target activity type, 5 without it and 22 with it. The only extra
        // added is user_id, and only when non-empty.
        final int type = TextUtils.isEmpty(meetId) ? 5 : 22;
        Intent intent = new Intent(context, Navigator.getActivityClass(type));
        // Starting an activity from an Application context requires FLAG_ACTIVITY_NEW_TASK.
        if (context instanceof Application) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        if (!TextUtils.isEmpty(userId))
            intent.putExtra("user_id", userId);
        return intent;
    }

    /**
     * Subtitle text depends on whether a meet is presenting, whether this is a one-on-one chat,
     * and whether the name is hidden.
     */
    private void showSubtitle(final BoardCollaborator user) {
        String subtitle = AppLifecycle.buildDetailText(
                user,
                isMeetRunning(),
                presenter.isOneOneChat(user),
                presenter.shouldHideName(user)
        );
        // An empty subtitle hides both the text and its spacer so no gap remains. Each view is
        // null-checked on its own.
        if (TextUtils.isEmpty(subtitle)) {
            if (detailText != null)
                detailText.setVisibility(View.GONE);
            if (detailSpace != null)
                detailSpace.setVisibility(View.GONE);
        } else {
            if (detailText != null) {
                detailText.setVisibility(View.VISIBLE);
                detailText.setText(subtitle);
            }
            if (detailSpace != null)
                detailSpace.setVisibility(View.VISIBLE);
        }
    }

    private void showPopupMenu(final View v) {
        final PopupMenu popup = new PopupMenu(this, v);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.menu_call_reply, popup.getMenu());
        // The listener returns whatever onMenuItemSelected returns, which is always false.
        popup.setOnMenuItemClickListener(item -> onMenuItemSelected(item));
        popup.show();
    }

    private void setupLayout(final Intent intent) {
        // From API 27 the activity-level setters are used; older versions get the equivalent
        // window flags instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                    WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON);
        }

        // These flags are added on every version, on top of the branch above.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Taps outside the window don't close the call screen.
        setFinishOnTouchOutside(false);
        setContentView(R.layout.activity_call);
        contentView = findViewById(R.id.content);
        // Reset on every setup, including when onNewIntent rebuilds the layout.
        active = true;

        IntentFilter screenOffFilter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        // Paired with unregisterReceiver in onDestroy.
        registerReceiver(screenOffReceiver, screenOffFilter);

        // MediaPlayer.create returns null when the sound can't be prepared, so every later use
        // checks for null. Looping keeps ringing until pause or release.
        ringtonePlayer = MediaPlayer.create(this, R.raw.ringtone);
        if (ringtonePlayer != null) {
            ringtonePlayer.setLooping(true);
        }

        // get a Vibrator object
        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);

        rippleBackground = findViewById(R.id.ripple_background);
        pictureView = findViewById(R.id.iv_picture);
        nameText = findViewById(R.id.tv_name);
        detailText = findViewById(R.id.tv_detail);
        detailSpace = findViewById(R.id.space_detail);

        statusText = findViewById(R.id.tv_status);
        chatButton = findViewById(R.id.btn_chat);
        chatButton.setVisibility(View.GONE);
        chatButton.setOnClickListener(this);
        declineButton = findViewById(R.id.btn_decline);
        declineButton.setOnClickListener(this);
        // Disabled until updateButtonState enables it; both branches below call it.
        declineButton.setEnabled(false);
        Drawable drawable = AppContext.getDrawable(R.drawable.ic_call_decline);
        // Multiply by black then add white turns every pixel white while keeping the icon's alpha.
        drawable.setColorFilter(new LightingColorFilter(Color.BLACK, Color.WHITE));
        declineButton.setIconResource(drawable);

        acceptButton = findViewById(R.id.btn_accept);
        acceptButton.setBackgroundColor(AppContext.getColor(R.color.call_accept));
        acceptButton.setOnClickListener(this);
        // Disabled until updateButtonState enables it.
        acceptButton.setEnabled(false);

        avatarView = findViewById(R.id.iv_avatar);
        subtitleText = findViewById(R.id.tv_subtitle);
        brandNameView = findViewById(R.id.tv_brand_name);
        brandNameView.setVisibility(View.VISIBLE);
        brandSpace = findViewById(R.id.space_brand);

        // An incoming call shows the picture and the caller name string. Otherwise the caller
        // object drives the avatar, name and subtitle.
        if (isIncoming()) {
            updateButtonState();
            statusText.setVisibility(View.VISIBLE);
            avatarView.setVisibility(View.GONE);
            pictureView.setVisibility(View.VISIBLE);
            // An empty name shows unknown_caller even with privacy push on. A real name is
            // replaced by private_caller when privacy push is on.
            if (TextUtils.isEmpty(getCallerName())) {
                nameText.setText(R.string.unknown_caller);
            } else {
                if (isPrivacyPushEnabled()) {
                    Log.i(TAG, "onNewIntent: privacy push enabled");
                    nameText.setText(R.string.private_caller);
                } else {
                    nameText.setText(getCallerName());
                }
            }
        } else {
            updateButtonState();
            statusText.setVisibility(View.GONE);
            BoardCollaborator caller = getCallerMember();
            // Video mode shows the picture. Voice mode shows the avatar, using the default one
            // when there is no caller.
            if (DialogUtils.isVideoMode(this)) {
                pictureView.setVisibility(View.VISIBLE);
                avatarView.setVisibility(View.GONE);
            } else {
                pictureView.setVisibility(View.GONE);
                avatarView.setVisibility(View.VISIBLE);
                avatarView.setBorder(2, Color.WHITE);
                if (caller == null) {
                    avatarView.setImageResource(R.drawable.default_avatar);
                } else {
                    String avatarUrl = FeedPresenter.getAvatarUrl(caller);
                    String initials = DisplayNames.combineInitials(caller.getFirstName(),
                            caller.getLastName());
                    avatarView.setImagePath(avatarUrl, initials);
                }
            }
            if (caller != null && !TextUtils.isEmpty(caller.getDisplayName())) {
                if (isPrivacyPushEnabled()) {
                    Log.i(TAG, "onNewIntent: privacy push enabled");
                    nameText.setText(R.string.private_caller);
                } else {
                    nameText.setText(caller.getDisplayName());
                }
                nameText.setVisibility(View.VISIBLE);
            } else {
                nameText.setVisibility(View.GONE);
            }

            // The subtitle is skipped when there is no caller or privacy push is on, so caller
            // details stay off screen.
            if (caller != null && !isPrivacyPushEnabled()) {
                showSubtitle(caller);
            }
        }

        // Must run after acceptButton is bound, since the button is passed in. It accepts just as
        // a tap would.
        if (intent != null && intent.getBooleanExtra("auto_accept", false)) {
            acceptCall(acceptButton);
        }

        // The chat button stays hidden from above until the async check decides.
        checkOneOneChat();
    }

    /**
     * Enables both buttons and sets the subtitle by call direction. Safe to call before the views
     * are bound, since each is null-checked.
     */
    private void updateButtonState() {
        if (declineButton != null) {
            declineButton.setBackgroundColor(AppContext.getColor(R.color.call_decline));
            declineButton.setIconResource(R.drawable.ic_call_decline_enabled);
            declineButton.setEnabled(true);
        }

        if (subtitleText != null) {
            if (isIncoming()) {
                subtitleText.setText(R.string.call_subtitle_incoming);
            } else if (isOutgoing()) {
                subtitleText.setText(R.string.call_subtitle_incoming);
            } else {
                subtitleText.setText(R.string.call_subtitle);
            }
        }

        if (acceptButton != null) {
            acceptButton.setEnabled(true);
        }
    }

    private void checkOneOneChat() {
        checkHasOneOneChat(new ResultCallback<Boolean>() {
            @Override
            public void onSuccess(final Boolean hasOneOneChat) {
                // On error this is not reached, so the button stays hidden.
                chatButton.setVisibility(shouldShowChatButton(hasOneOneChat) ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onError2(int errorCode, String errorMessage) {
                Log.e(TAG, "hasOneOneChat errorCode={}, message={}", errorCode,
                        errorMessage);
            }
        });
    }

    private void keepScreenOn() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Returns false with no caller, with privacy push on, when policy hides the name from a guest
     * or internal user, or when the caller has a title. Otherwise it is true only if there is a
     * display id (when enabled), an email, or a phone number still non-empty after formatting.
     */
    private boolean shouldHideName() {
        User caller = getCallerMember();
        if (caller == null) {
            return false;
        }
        if (isPrivacyPushEnabled()) {
            return false;
        }
        User me = MyProfileInteractorImpl.getInstance().getCurrentUser();
        if (me.isGuestUser() && !AppLifecycle.isDetailVisibleToClient(caller)) {
            return false;
        } else if (me.isInternalUser() && !AppLifecycle.isDetailVisibleToMember(caller)) {
            return false;
        } else if (!TextUtils.isEmpty(caller.getTitle())) {
            return false;
        } else return (AppLifecycle.isUniqueIdEnabled() && !TextUtils.isEmpty(caller.getDisplayId())) ||
                !TextUtils.isEmpty(caller.getEmail()) ||
                !TextUtils.isEmpty(PhoneFormatter.formatPhoneNumber(caller.getPhoneNumber())) ||
                !TextUtils.isEmpty(caller.getDisplayEmail()) ||
                !TextUtils.isEmpty(PhoneFormatter.formatPhoneNumber(caller.getDisplayPhoneNumber()));

    }

    /**
     * Order matters. Disabled notifications, an existing meet, or an incoming call always hide the
     * button first. An existing one-on-one chat then shows it.
     */
    private boolean shouldShowChatButton(boolean hasOneOneChat) {
        if (!MepCoreManager.getInstance().getNotificationManager().isEnabled()) {
            return false;
        }
        if (isAlreadyInMeet()) {
            return false;
        }
        if (isIncoming()) {
            return false;
        }
        if (hasOneOneChat) {
            return true;
        }
        // Without a one-on-one chat, the button needs meet enabled, meet permission, and no
        // session timeout.
        if (MEPClient.isMeetEnabled()) {
            if (!hasMeetPermission()) {
                return false;
            }
            return !MepCoreManager.getInstance().getSessionManager().getUserSession().isTimeoutEnabled();
        }
        return false;
    }

    /**
     * False before a presenter is set and after onDestroy clears it.
     */
    protected boolean isMeetRunning() {
        return presenter != null && presenter.isPresenting();
    }

    @Override
    public void onNameChanged(final String name) {
    }

    @Override
    public void onHangUp() {
    }

    /**
     * The meet is opened before this screen closes.
     */
    @Override
    public void showMeetJoined() {
        navigateToMeet(this);
        closeActivity();
    }

    /**
     * A null activity only logs and returns. Otherwise meetId and userId go to activity type 24
     * through AppLifecycle.
     */
    protected void showSessionExpiredDialog(Activity act, final String userId) {
        Log.d(TAG, "showSessionExpiredDialog: activity={}, userId={}", act, userId);
        if (act == null) {
            Log.w(TAG, "showSessionExpiredDialog: invalid context!");
            return;
        }
        Intent intent = new Intent("com.belrazo.action.ACCEPT_TO_JOIN_MEET");
        intent.setClass(this, Navigator.getActivityClass(24));
        intent.putExtra("meetId", getMeetId());
        intent.putExtra("userId", userId);
        AppLifecycle.startWithIntent(intent);
    }

    @Override
    public void showMessageSent() {
        // Finishes through this class's finish, which cancels 4112, then broadcasts
        // call_leave_message.
        finish();
        BroadcastSender.getInstance(CallActivity.this).sendBroadcast(new Intent("com.belrazo.action.call_leave_message"));
    }

    @Override
    public void showMeet(final UserBinder meetBoard) {
        AppContext.openBinder(meetBoard.getBoardId(), 0L, null);
    }

    @Override
    public void showChannel(final UserRelation relation) {
        // The chat opens once the check calls back. startChatActivity ignores the flag and always
        // returns null.
        MyProfileInteractorImpl.getInstance().observeFlowState(hasOneOneChat -> startChatActivity(relation, hasOneOneChat));
    }

    private Unit startChatActivity(UserRelation relation, Boolean hasOneOneChat) {
        Intent intent = OpenChat.ChatActivity.startIntentForRelation(CallActivity.this, relation);
        startActivity(intent);
        return null;
    }

    @Override
    public void onIdle() {

    }

    /**
     * Calls Activity.finish directly, skipping this class's finish, so active stays true and 4112
     * is cancelled only in onDestroy.
     */
    public void closeActivity() {
        super.finish();
    }

    @Override
    public void onUserJoined() {
        Log.d(TAG, "onUserJoined: ");
        closeActivity();
    }

    @Override
    public void onMeetEnded() {
        closeActivity();
    }

    /** The meet runs: the user joins its live session, and the meet opens as a joined meet does. */
    @Override
    public void showActiveMeet(final Board meetBoard) {
        for (UserBinder session : meetBoard.getSessions()) {
            if (session.isLiveMeet()) {
                LiveMeetManager.getInstance().joinScheduledMeet(session, new LiveMeetManager.MeetJoinListener() {
                    @Override
                    public void onJoined(String meetId) {
                        showMeetJoined();
                    }

                    @Override
                    public void onJoinFailed(int errorCode, String message) {
                        Log.e(TAG, "showActiveMeet: errorCode={}, message={}", errorCode, message);
                    }

                    @Override
                    public void onStateChanged(LiveMeetManager.PersonalRoomState state) {
                    }
                });
                return;
            }
        }
    }

    /**
     * The full finish path: marks the screen inactive and cancels notification 4112 before
     * finishing.
     */
    @Override
    public void finish() {
        active = false;
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).
                cancel(4112);
        super.finish();
    }

    @Override
    public void dismiss() {
        // Like closeActivity, this skips this class's finish.
        super.finish();
    }

    @Override
    public void setMyName(final String name) {
        Log.d(TAG, "setMyName: name={}", name);
        // The name is shown only when non-empty, in video mode, and when shouldHideName is false.
        // Otherwise the name and its spacer are both hidden.
        if (!TextUtils.isEmpty(name) && DialogUtils.isVideoMode(this) && !shouldHideName()) {
            brandNameView.setText(name);
            brandNameView.setVisibility(View.VISIBLE);
            brandSpace.setVisibility(View.VISIBLE);
        } else {
            brandNameView.setVisibility(View.GONE);
            brandSpace.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Accept and decline each record the same trackMeetAction after their action runs.
        if (id == R.id.btn_accept) {
            acceptCall(v);
            Tracker tracker = Tracker.getInstance();
            tracker.trackMeetAction(getMeetId());
        } else if (id == R.id.btn_decline) {
            declineCall(v);
            Tracker tracker = Tracker.getInstance();
            tracker.trackMeetAction(getMeetId());
        } else if (id == R.id.btn_chat) {
            showPopupMenu(v);
        }
    }

    private boolean onMenuItemSelected(final MenuItem item) {
        int id = item.getItemId();
        String reply = "";
        if (id == R.id.item_message_1) {
            reply = getString(R.string.reply_message_1);
        } else if (id == R.id.item_message_2) {
            reply = getString(R.string.reply_message_2);
        } else if (id == R.id.item_message_3) {
            reply = getString(R.string.reply_message_3);
        }
        // The close item sends an empty reply with dismiss set. Unknown items send an empty reply
        // without it.
        sendReply(reply, id == R.id.item_close);
        return false;
    }

    abstract protected boolean isIncoming();

    protected boolean isOutgoing() {
        return false;
    }

    protected boolean isPrivacyPushEnabled() {
        return false;
    }

    abstract protected boolean isAlreadyInMeet();

    abstract protected boolean hasMeetPermission();

    abstract protected void sendReply(String text, boolean dismiss);

    abstract protected void declineCall(View view);

    abstract protected void acceptCall(View view);

    abstract protected void checkHasOneOneChat(ResultCallback<Boolean> resultCallback);

    abstract protected String getMeetId();

    abstract protected String getCallerName();

    abstract protected BoardCollaborator getCallerMember();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupLayout(getIntent());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears RingCallManager's last ring call once this screen is gone.
        RingCallManager.getInstance().setLastRingCall(null);
        // Matches registerReceiver in setupLayout.
        unregisterReceiver(screenOffReceiver);
        // make sure the notifications are cancelled in onDestroy

        cancelNotification();

        // Nulled after release so the null checks elsewhere skip it.
        if (ringtonePlayer != null) {
            ringtonePlayer.release();
            ringtonePlayer = null;
        }

        if (presenter != null) {
            presenter.cleanup();
            presenter = null;
        }

        ImageRecycler.recycleImages(avatarView);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (presenter != null) {
            // Only detached here; the presenter is released and cleared in onDestroy.
            presenter.detachView();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // disable the BACK and HOME keys
        if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_HOME) {
            // Returning true consumes the key, so Back never reaches the default handling that
            // would close the call screen.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A new call intent rebuilds the whole layout on the same instance.
        setupLayout(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Screen-on, ringtone and vibration stop while paused and restart in onResume.
        clearKeepScreenOn();
        if (ringtonePlayer != null && ringtonePlayer.isPlaying()) {
            ringtonePlayer.pause();
        }
        if (vibrator.hasVibrator()) {
            vibrator.cancel();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        keepScreenOn();
        if (DialogUtils.shouldVibrate(this) && vibrator.hasVibrator()) {
            // vibrate for 1 second, pause for 1 second, repeat from index 0
            long[] pattern = {0, 1000, 1000};
            // Keeps vibrating until vibrator.cancel in onPause.
            vibrator.vibrate(pattern, 0);
        }
        // The ringtone stays silent while a live meet is in progress. It starts only if not
        // already playing, so a paused ringtone resumes.
        if (DialogUtils.shouldPlayRingtone(this) && !LiveMeetManager.isMeetInProgress()) {
            if (ringtonePlayer != null) {
                if (!ringtonePlayer.isPlaying()) {
                    ringtonePlayer.start();
                }
            }
        }
    }

}
