/*
 * Drives a chat input bar that switches between typing and voice recording, and hands finished
 * text or audio to a listener. Call bind first: it finds the views, wires the touch and text
 * handlers, and observes the view model so a finished transcript fills the editor. A long press on
 * the mic records while held, a double tap locks recording, and dragging left by a third of the
 * screen cancels. A Handler drives the recording timer, the three-second hint timeout and the
 * delayed stop after release. The hold, lock and tap-pending flags are shared by the gesture
 * callbacks, the handler and stopRecording.
 */
package app.action2;

import app.interactor.AppContext;

import app.core.BroadcastActions;

import app.res.R;

import app.text.StringUtils;

import kotlin.Unit;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Selection;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.GestureDetectorCompat;
import androidx.core.widget.TextViewCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.material.button.MaterialButton;
import com.belrazo.binder.ui.chat.ChatInputViewModel;
import com.belrazo.binder.ui.chat.STTViewHelper;
import com.belrazo.binder.ui.chat.VoiceToTextViewModel;
import com.belrazo.binder.ui.chat.SpeechRecorder;
import com.belrazo.binder.ui.chat.VoiceRecorder;
import com.belrazo.binder.ui.chat.SttEditingDialog;
import com.belrazo.binder.ui.chat.SttState;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.util.DialogUtils;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.widget.EmojiconAutoMentionedTextView;
import com.belrazo.util.Log;

import app.media2.BinderUtil;
import app.media2.ChatMemberUtils;

import java.io.FileInputStream;
import java.io.IOException;

import app.binder2.AclManager;
import app.binder2.MepCoreManager;

import app.meet.MeetRoleChecker;

import app.util.DateFormatter;

import theme.ColorUtils;

import broadcast.BroadcastSender;

import resource.Resource;

import ui.mention.MentionListAdapter;

/**
 * STT input bar component: recording, transcript, send/attach logic.
 */
public class SttInputBar {
    private static final String TAG = "h0";
    /**
     * Set by a double tap on the mic; recording then goes on without a finger on the button until
     * a tap, double tap or cancel ends it.
     */
    private boolean lockedRecording = false;
    /**
     * True while a single tap's voice-mode hint is showing; message 3 clears it, and further
     * confirmed taps are ignored until then.
     */
    private boolean tapPending = false;
    /**
     * Mirrors the last argument given to setTextOrVoiceState, except that a blocked switch during
     * a meet call resets it to false.
     */
    private boolean voiceButtonClicked = false;
    /**
     * Set by a long press; recording lasts only while the finger stays down, and release schedules
     * message 4 to stop it.
     */
    private boolean holdRecording = false;
    private boolean attachEnabled = false;
    private boolean sttAllowed = false;
    private boolean recording;
    private FragmentActivity activity;
    private MaterialButton attachButton;
    // Drag origins of the mic button and the recording panel
    private float micStartX = 0;
    private float panelStartX = 0;
    /**
     * Zero means no timer tick has run yet; the first what-0 tick stores the current time here.
     */
    private long recordStartTime = 0;
    private Button expandButton;
    private EmojiconAutoMentionedTextView inputEditText;
    private LinearLayout inputContainer;
    private Button shortcutButton;
    private MaterialButton submitButton;
    private MentionListAdapter mentionAdapter;
    private TextView micHint;
    private MaterialButton micButton;
    private ViewGroup overlayContainer;
    private ImageView floatingMicIcon;
    private RelativeLayout recordingPanel;
    private TextView timerText;
    private ImageView pulseIcon;
    private AlphaAnimation blinkAnimation;
    private VoiceToTextViewModel viewModel;
    private STTViewHelper sttHelper;
    private int[] windowLocation = new int[2];
    private SttInputListener listener;
    /**
     * The no-argument Handler binds to the looper of the thread that builds this object, so create
     * must run on a thread that has a looper. Message 0 is the timer tick, 3 ends the voice-mode
     * hint, and 4 stops a hold recording after release.
     */
    private Handler timerHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    long nowTime = System.currentTimeMillis();
                    // beginSttSession clears recordStartTime before sending the first tick, so
                    // each session measures from its own first tick.
                    if (recordStartTime == 0) {
                        recordStartTime = nowTime;
                    }
                    long recordTime = nowTime - recordStartTime;
                    // Caps a recording just under one minute. If a session started at t, the tick
                    // at t + 59,800 ms stops it; with ticks every 200 ms that is about 300
                    // updates.
                    if (recordTime >= 59800) {
                        // stopRecording ends with resumeRecordingIfHeld, so if the hold or lock
                        // flag is still set here a new recording starts straight away.
                        stopRecording();
                    } else if (recording) {
                        if (timerText != null) {
                            timerText.setText(
                                    DateFormatter.format(recordTime, "m:ss"));
                        }
                        // Re-posts itself only while recording is true, so clearing that flag ends
                        // the tick chain.
                        sendMessageDelayed(this.obtainMessage(0), 200);
                    }
                    break;
                // Sent three seconds after a tap enters voice mode with tapPending set; if no
                // recording has taken over by then, the bar goes back to text mode.
                case 3:
                    timerHandler.removeMessages(3);
                    holdRecording = false;
                    lockedRecording = false;
                    tapPending = false;
                    if (!holdRecording && !lockedRecording) {
                        setTextOrVoiceState(false);
                    }
                    break;
                case 4:
                    timerHandler.removeMessages(4);
                    // A double tap that locked recording after the finger lifted keeps the session
                    // running, because this check comes before any flag is cleared.
                    if (lockedRecording) return;
                    // The flags are cleared before stopRecording so that its resumeRecordingIfHeld
                    // call does not start a new recording.
                    holdRecording = false;
                    lockedRecording = false;
                    tapPending = false;
                    if (recording) {
                        stopRecording();
                    }
                    setTextOrVoiceState(false);
                    break;
            }
        }
    };

    /**
     * Plain factory; the instance has no views until bind is called.
     */
    public static SttInputBar create() {
        return new SttInputBar();
    }

    /**
     * Sets the adapter for the SttInputBar.
     *
     * @param adapter the MentionListAdapter to set
     * @return the SttInputBar instance
     */
    public SttInputBar setAdapter(MentionListAdapter adapter) {
        // The editor is only wired when bind has already run; called before bind, only the field
        // is stored and the editor never receives the adapter.
        this.mentionAdapter = adapter;
        if (inputEditText != null) {
            inputEditText.setAdapter(adapter);

            // Text typed after a mention trigger is passed to the adapter as a search, and the
            // trigger itself asks for missing members to be fetched.
            inputEditText.setOnAutoMentionedListener(
                    new EmojiconAutoMentionedTextView.AutoMentionListener() {
                        @Override
                        public void onMentionInput(CharSequence text) {
                            if (mentionAdapter != null) {
                                mentionAdapter.search(text.toString());
                            }
                        }

                        @Override
                        public void onMentionTriggered() {
                            if (mentionAdapter != null) {
                                ChatMemberUtils.fetchMissingMembers(mentionAdapter);
                            }
                        }
                    });
        }
        return this;
    }

    /**
     * Bind the SttInputBar to the activity and input layout.
     *
     * @param activity        the activity
     * @param inputRootLayout the input root layout
     * @param viewModel       the VoiceToTextViewModel
     * @return the SttInputBar instance
     */
    public SttInputBar bind(FragmentActivity activity, View inputRootLayout, VoiceToTextViewModel viewModel) {
        // Must run before setHintRes, showKeyboard and the other view-touching calls, because
        // initViews is what assigns the views. Both observers are tied to the activity's
        // lifecycle.
        this.activity = activity;
        this.viewModel = viewModel;
        initViews(inputRootLayout);
        viewModel.getSttStateLiveData().observe(activity, this::onSttEvent);
        viewModel.getTextResult().observe(activity, r -> onTranscriptReady(activity, r));
        return this;
    }

    /**
     * Forwards each STT state change to the listener unchanged; with no listener the event is
     * dropped.
     */
    private void onSttEvent(SttState event) {
        if (listener != null) {
            listener.onSttEventReceived(event);
        }
    }

    /**
     * Only a COMPLETED result changes the editor. It replaces the whole text with the transcript,
     * and a null resource is ignored.
     */
    private void onTranscriptReady(FragmentActivity activity, Resource<String> resource) {
        if (resource == null) return;

        if (resource.getStatus() == Resource.ResourceStatus.COMPLETED) {
            if (inputEditText != null) {
                showKeyboard();
                inputEditText.setText(resource.getData());
                // The 100 ms delay lets setText and the keyboard request settle before the cursor
                // is moved to the end and focus is requested.
                timerHandler.postDelayed(() -> {
                    focusInputAndShowKeyboard(activity);
                }, 100);
            }
        } else {
            Log.w(TAG, "onViewCreated: state ignored!");
        }
    }

    /**
     * Places the caret after the last character, so setSelection gets the current text length.
     */
    private void focusInputAndShowKeyboard(FragmentActivity activity) {
        inputEditText.setSelection(inputEditText.getText().length());
        inputEditText.requestFocus();
        UiUtils.showKeyboard(activity, inputEditText);
    }

    /**
     * Reads every child view from the given layout, attaches handlers, and then applies permission
     * checks that can hide the submit button, the mic and the editor.
     */
    private void initViews(View inputLayout) {
        // Initialize STTViewHelper
        sttHelper = new STTViewHelper(activity, inputLayout, viewModel, activity);
        attachButton = inputLayout.findViewById(R.id.button_icon_plus);
        attachButton.setOnClickListener(this::onTextButtonClick);
        overlayContainer = inputLayout.findViewById(R.id.overlay_container);
        inputContainer = inputLayout.findViewById(R.id.edit_input_container);
        micHint = inputLayout.findViewById(R.id.mic_hint);
        timerText = inputLayout.findViewById(R.id.timer_text);
        recordingPanel = inputLayout.findViewById(R.id.recording_panel);
        pulseIcon = inputLayout.findViewById(R.id.pulse_icon);
        micButton = inputLayout.findViewById(R.id.button_mic);
        expandButton = inputLayout.findViewById(R.id.button_expand);
        expandButton.setOnClickListener(this::showMentionPicker);
        shortcutButton = inputLayout.findViewById(R.id.button_shortcut);
        // The shortcut button depends on the account check here and again on every text change,
        // where it is also hidden while text is present.
        if (BinderUtil.isAccountReady()) {
            shortcutButton.setVisibility(View.VISIBLE);
        } else {
            shortcutButton.setVisibility(View.GONE);
        }
        shortcutButton.setOnClickListener(this::onSttButtonClick);
        submitButton = inputLayout.findViewById(R.id.button_submit);
        submitButton.setOnClickListener(this::onSendClicked);
        inputEditText = inputLayout.findViewById(R.id.edit_note_input);
        // Each edit recomputes the send, mic, attach and shortcut visibility, so an empty editor
        // shows the voice and attach controls and any text shows send.
        inputEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charsq, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence charsq, int start, int before, int count) {
                boolean isEmpty = TextUtils.isEmpty(charsq);
                boolean isNotEmpty = !isEmpty;
                updateSendState();
                setMicVisible(isEmpty);

                if (attachButton != null) {
                    setAttachVisible(isEmpty);
                }
                if (shortcutButton != null) {
                    shortcutButton.setVisibility((!isNotEmpty && BinderUtil.isAccountReady()) ? View.VISIBLE : View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable arg0) {
                // The expand button appears once the wrapped text reaches four lines, for example
                // a long paragraph shown on four or more lines.
                if (inputEditText.getLineCount() >= 4) {
                    expandButton.setVisibility(View.VISIBLE);
                } else {
                    expandButton.setVisibility(View.GONE);
                }
            }
        });
        // Notify the listener and set the soft input mode when the input gains focus
        inputEditText.setOnFocusChangeListener((v, hasFocus) -> onInputFocusChanged(v, hasFocus));
        inputEditText.setOnLongClickListener(v -> onInputLongClick(v));
        inputEditText.setOnClickListener(v -> onInputClick(v));

        TextView micIconView = inputLayout.findViewById(R.id.icon_mic);
        // Starts in text mode, which also sets the input container's full-width layout and the
        // idle mic icon.
        setTextOrVoiceState(false);

        if (micIconView != null) {
            // From Android 10 the mic icon's drawable tint is white in dark mode; otherwise the
            // tint is cleared. Older versions keep their default.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                if (DialogUtils.isDarkMode(AppContext.getAppContext())) {
                    TextViewCompat.setCompoundDrawableTintList(micIconView, ColorStateList.valueOf(Color.WHITE));
                } else {
                    TextViewCompat.setCompoundDrawableTintList(micIconView, null);
                }
            }

            // Drags only the recording panel, and only while a locked recording runs; it returns
            // true for every event, so the icon consumes all touches.
            micIconView.setOnTouchListener(new View.OnTouchListener() {
                float startX = 0;   // touch down x
                float lastX = 0;    // last move x

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            lastX = event.getRawX();
                            // Zero means no drag origin yet; it is reset to zero on release or
                            // cancel so the next press records a new origin.
                            if (startX == 0) {
                                startX = lastX;
                            }
                            break;

                        case MotionEvent.ACTION_MOVE:
                            if (recording && lockedRecording) {
                                float moveX = lastX - event.getRawX();
                                dragPanelBy(moveX);
                                lastX = event.getRawX();
                                // Cancels once the finger is more than a third of the screen width
                                // left of where it went down. With a 1080 px screen the limit is
                                // 360 px, so moving from 900 to 530 (−370) cancels.
                                if (event.getRawX() - startX < -(UiUtils.getScreenSize(activity).width / 3L)) {
                                    // Cancel recording
                                    cancelRecording();
                                    if (startX != 0) {
                                        startX = 0;
                                        resetMicPosition();
                                    }
                                }
                            }
                            break;

                        case MotionEvent.ACTION_UP:
                            // End drag if active
                            if (startX != 0) {
                                startX = 0;
                                resetMicPosition();
                            }
                            break;
                    }
                    return true;
                }
            });
        }

        // Long press records while held, double tap locks the recording, single tap toggles voice mode
        if (micButton != null) {
            // Gestures on the mic button: a long press starts a hold recording and shows the
            // floating mic. Double tap and single tap are handled by the listener set below.
            GestureDetectorCompat gestureDetector = new GestureDetectorCompat(activity, new GestureDetector.OnGestureListener() {
                @Override
                public boolean onDown(MotionEvent event) {
                    return false;
                }

                @Override
                public boolean onFling(MotionEvent event, MotionEvent event2, float velocityX, float velocityY) {
                    return false;
                }

                @Override
                public void onLongPress(MotionEvent event) {
                    // A long press cannot turn a locked recording into a hold recording.
                    if (lockedRecording) {
                        return;
                    }
                    // Without a listener runIfAllowed returns false, so no gesture can start a
                    // recording before setListener is called.
                    if (!runIfAllowed(null)) {
                        return;
                    }
                    // Removes a pending hint timeout so it cannot switch back to text mode in the
                    // middle of the recording.
                    timerHandler.removeMessages(3);
                    holdRecording = true;
                    lockedRecording = false;
                    tapPending = false;
                    // Enters voice mode only when a tap has not already done so.
                    if (!voiceButtonClicked) {
                        setTextOrVoiceState(true);
                    }
                    updateMicIcon(103);
                    startRecording();
                    positionFloatingMic();
                    floatingMicIcon.setVisibility(View.VISIBLE);
                }

                @Override
                public boolean onScroll(MotionEvent event, MotionEvent event2, float distanceX, float distanceY) {
                    return false;
                }

                @Override
                public void onShowPress(MotionEvent event) {
                }

                @Override
                public boolean onSingleTapUp(MotionEvent event) {
                    return false;
                }
            });
            // A double tap while recording stops it and returns to text mode; otherwise it starts
            // a locked recording with the 104 icon and no floating mic.
            gestureDetector.setOnDoubleTapListener(new GestureDetector.OnDoubleTapListener() {
                @Override
                public boolean onDoubleTap(MotionEvent event) {
                    if (!runIfAllowed(null)) {
                        return false;
                    }
                    // The flags are cleared before stopRecording so resumeRecordingIfHeld does not
                    // restart the session.
                    if (recording) {
                        holdRecording = false;
                        lockedRecording = false;
                        tapPending = false;
                        stopRecording();
                        setTextOrVoiceState(false);
                        return true;
                    }
                    timerHandler.removeMessages(3);
                    holdRecording = false;
                    lockedRecording = true;
                    tapPending = false;
                    if (!voiceButtonClicked) {
                        setTextOrVoiceState(true);
                    }
                    updateMicIcon(104);
                    startRecording();
                    return true;
                }

                @Override
                public boolean onDoubleTapEvent(MotionEvent event) {
                    return false;
                }

                @Override
                public boolean onSingleTapConfirmed(MotionEvent event) {
                    // A second confirmed tap while the hint is still pending does nothing and
                    // returns false.
                    if (tapPending) {
                        return false;
                    }
                    tapPending = true;
                    // A tap during a locked recording stops it; otherwise the tap enters voice
                    // mode and, since tapPending is now true, the three-second hint timeout is
                    // scheduled.
                    if (lockedRecording) {
                        holdRecording = false;
                        lockedRecording = false;
                        tapPending = false;
                        if (recording) {
                            stopRecording();
                        }
                        setTextOrVoiceState(false);
                    } else {
                        setTextOrVoiceState(true);
                    }
                    return true;
                }
            });
            // Handles drag and release itself and then passes every event to the gesture detector,
            // returning true so the button keeps the whole touch stream.
            micButton.setOnTouchListener(new View.OnTouchListener() {
                float startX = 0;   // touch down x
                float lastX = 0;    // last move x

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // The first touch captures the resting x of the mic and panel that
                    // resetMicPosition returns to. Zero counts as not captured, so an origin of
                    // exactly 0 is read again on each touch.
                    if (micStartX == 0) {
                        micStartX = micButton.getX();
                    }
                    if (panelStartX == 0) {
                        panelStartX = recordingPanel.getX();
                    }
                    int action = event.getAction();
                    // The drag origin is only taken when no recording is running, so pressing
                    // again during a locked recording does not move it.
                    if (action == MotionEvent.ACTION_DOWN && !recording) {
                        lastX = event.getRawX();
                        if (startX == 0) {
                            startX = lastX;
                        }
                    } else if (action == MotionEvent.ACTION_MOVE) {
                        // Only hold recordings drag the mic and panel together; a locked recording
                        // is dragged through the icon view instead.
                        if (recording && holdRecording) {
                            float moveX = lastX - event.getRawX();
                            dragMicBy(moveX);
                            lastX = event.getRawX();
                            // Same cancel rule as the icon view: more than a third of the screen
                            // width to the left of the press point.
                            if (event.getRawX() - startX < -(UiUtils.getScreenSize(activity).width / 3L)) {
                                // Cancel recording
                                cancelRecording();
                                if (startX != 0) {
                                    startX = 0;
                                    resetMicPosition();
                                }
                            }
                        }
                    } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                        // The listener is told on every release or cancel, whether or not anything
                        // was recording.
                        if (listener != null) {
                            listener.onTouchReleased();
                        }
                        if (holdRecording) {
                            // Stopping waits 300 ms, and message 4 returns early if a double tap
                            // has locked the recording by then.
                            timerHandler.sendEmptyMessageDelayed(4, 300);
                            if (startX != 0) {
                                startX = 0;
                                resetMicPosition();
                            }
                        }
                        floatingMicIcon.setVisibility(View.GONE);
                    }
                    // The gesture detector sees the event after the drag logic has run, so a long
                    // press or double tap works on the flags as they stand after this event.
                    gestureDetector.onTouchEvent(event);
                    return true;
                }
            });
        } else {
            Log.d(TAG, "setTextOrVoiceButtonClick(), mTextOrVoiceButton is null.");
        }

        // Create and configure the floating mic button icon
        floatingMicIcon = new ImageView(activity);
        // The floating mic is created once per bind and put on the window's decor view so it can
        // be drawn over the whole layout while recording.
        floatingMicIcon.setImageResource(R.drawable.ic_new_mic_on);
        floatingMicIcon.setScaleType(ImageView.ScaleType.CENTER);
        Drawable dr = ResourcesCompat.getDrawable(activity
                .getResources(), R.drawable.ic_xc_add_bg, null);
        // A multiply of 0xFF000000 sets the RGB channels to zero and the add colour then fills
        // them, so the background becomes a flat widget_color_dark while keeping its alpha shape.
        LightingColorFilter lightingColorFilter = new LightingColorFilter(0xFF000000, ColorUtils.getThemeColor(activity, R.attr.widget_color_dark, 0));

        dr.setColorFilter(lightingColorFilter);
        floatingMicIcon.setBackground(dr);

        int iconColor = ColorUtils.getThemeColor(activity, R.attr.widget_color_light, 0);
        floatingMicIcon.setColorFilter(iconColor);
        // The decor view is a window-level container, so the window coordinates used in
        // positionFloatingMic apply directly as translations.
        ViewGroup popupRoot = (ViewGroup) activity.getWindow().getDecorView();

        // Add to root layout so it can float above everything
        popupRoot.addView(floatingMicIcon, UiUtils.dpToPx(activity, 88f),
                UiUtils.dpToPx(activity, 88f));
        floatingMicIcon.setVisibility(View.GONE);

        boolean canMarkup = true;
        boolean canComment = true;
        // Both permissions default to true when there is no manager. canComment also needs meet
        // chat to be allowed, while canMarkup does not.
        AclManager manager = MepCoreManager.getInstance().getNotificationManager();
        if (manager != null) {
            canMarkup = MepCoreManager.getInstance().getNotificationManager().canMarkup();
            canComment = MepCoreManager.getInstance().getNotificationManager().canComment();
            canComment = canComment && MeetRoleChecker.isChatAllowed();
        }

        // Send starts enabled only with markup permission and existing text; the text watcher
        // updates it on later edits.
        submitButton.setEnabled(canMarkup && !TextUtils.isEmpty(inputEditText.getText().toString()));
        submitButton.setVisibility(canMarkup ? View.VISIBLE : View.GONE);
        if (micButton != null) {
            micButton.setEnabled(canComment);
            micButton.setVisibility(canComment ? View.VISIBLE : View.GONE);
        }

        // Without markup permission the editor cannot take focus or input and is removed from the
        // layout.
        inputEditText.setFocusable(canMarkup);
        inputEditText.setEnabled(canMarkup);
        inputEditText.setVisibility(canMarkup ? View.VISIBLE : View.GONE);

    }

    /**
     * Starts the speech engine only in the idle STT state; a tap in any other state is logged and
     * ignored.
     */
    private void onSttIconClicked(View view) {
        Log.d(TAG, "performSttIconClick: ");
        switch (viewModel.getSttState()) {
            case STT_IDLE:
                // The runnable is handed to the listener, and a true result also starts the engine
                // here.
                if (runIfAllowed(() -> launchSttEngine())) {
                    launchSttEngine();
                }
                break;

            default:
                Log.w(TAG, "performSttIconClick: status ignored!");
                break;
        }

    }


    /**
     * Ends any running speech recognition first, then prepares a new output file before the panel
     * is shown and the session begins.
     */
    private void startRecording() {
        broadcastSttStop();
        // Obtain recording file
        VoiceRecorder.getInstance().prepareOutputFile();
        String path = VoiceRecorder.getInstance().getOutputPath();
        // Null check
        if (path == null) {
            // A missing path is only logged; the panel, the listener call and the session still go
            // ahead with the null path.
            Log.e(TAG, "getRecordAbsPath() returns null");
        }
        setRecordingPanelVisible(true);
        // The listener receives the output path at start, before any audio has been captured.
        if (listener != null) listener.onRecordingSaved(path);
        beginSttSession();
    }

    /**
     * Centres the floating icon on the mic button in window coordinates. A mic at (900, 1700) and
     * 48×48 px has its centre at (924, 1724); a 264 px icon is then moved to (792, 1592).
     */
    private void positionFloatingMic() {
        micButton.getLocationInWindow(windowLocation);
        int centerX = windowLocation[0] + micButton.getWidth() / 2;
        int centerY = windowLocation[1] + micButton.getHeight() / 2;
        float x = centerX - floatingMicIcon.getWidth() / 2f;
        float y = centerY - floatingMicIcon.getHeight() / 2f;
        floatingMicIcon.setTranslationX(x);
        floatingMicIcon.setTranslationY(y);
    }

    /**
     * The attach button shows only when attaching is allowed and the caller asks to show it, which
     * the text watcher does only for an empty editor.
     */
    public void setAttachVisible(boolean isShown) {
        if (isShown && attachEnabled) {
            attachButton.setVisibility(View.VISIBLE);
        } else {
            attachButton.setVisibility(View.GONE);
        }
    }

    /**
     * Maps the state codes used here to the mic's icon. 101 and 102 also clear the button
     * background, while 103 and 104 change only the icon; any other code does nothing.
     */
    private void updateMicIcon(int state) {
        if (micButton == null) return;

        switch (state) {
            case 101:
                micButton.setBackgroundResource(0);
                micButton.setIconResource(R.drawable.ic_new_mic_on);
                break;
            case 102:
                micButton.setBackgroundResource(0);
                micButton.setIconResource(R.drawable.ic_new_mic_on);
                break;
            case 103:
                micButton.setIconResource(R.drawable.ic_new_mic_on);
                break;
            case 104:
                micButton.setIconResource(R.drawable.ic_new_meet_mic);
                break;
        }
    }

    /**
     * Fades the pulse icon between fully visible and invisible over 700 ms, back and forth, until
     * stopRecording or cancelRecording cancels it.
     */
    private void startPulseAnimation() {
        blinkAnimation = new AlphaAnimation(1.0f, 0.0f);
        blinkAnimation.setDuration(700);
        blinkAnimation.setRepeatCount(Animation.INFINITE);
        blinkAnimation.setRepeatMode(Animation.REVERSE);
        pulseIcon.startAnimation(blinkAnimation);
    }

    /**
     * The mic hint and the recording panel take turns: showing one hides the other.
     */
    private void setRecordingPanelVisible(boolean visible) {
        if (visible) {
            micHint.setVisibility(View.GONE);
            recordingPanel.setVisibility(View.VISIBLE);
        } else {
            micHint.setVisibility(View.VISIBLE);
            recordingPanel.setVisibility(View.GONE);
        }
    }

    /**
     * The mic needs both the caller's request and canUseStt, so a permission or meet-chat
     * restriction hides it even when the editor is empty.
     */
    private void setMicVisible(boolean isShown) {
        if (isShown && canUseStt()) {
            micButton.setVisibility(View.VISIBLE);
        } else {
            micButton.setVisibility(View.GONE);
        }
    }


    /**
     * Moves the mic and panel by the same amount and keeps the floating icon centred over the mic
     * as it moves.
     */
    private void dragMicBy(float moveX) {
        // Animate both mic and panel using the same arrangement
        animateMicAndPanel(moveX, moveX);

        // Center the floating mic over the mic button
        positionFloatingMic();
        floatingMicIcon.setVisibility(View.VISIBLE);
    }

    /**
     * Deltas are positive for leftward movement and are subtracted from x. The mic is kept between
     * 0 and screen width minus its width; the panel is not clamped. Zero duration applies the new
     * x values at once.
     */
    private void animateMicAndPanel(float micDelta, float panelDelta) {
        // Animate mic button and panel together as a set
        float endMicX = micButton.getX() - micDelta;
        if (endMicX < 0) {
            endMicX = 0;
        } else if (endMicX > UiUtils.getScreenSize(activity).width - micButton.getWidth()) {
            endMicX = UiUtils.getScreenSize(activity).width - micButton.getWidth();
        }
        // For example, a panel at x 40 with a delta of 20 moves to 20, even when this goes past
        // the screen edge.
        float endPanelX = recordingPanel.getX() - panelDelta;
        ObjectAnimator panelXAnim = ObjectAnimator.ofFloat(recordingPanel, "x", recordingPanel.getX(), endPanelX);

        ObjectAnimator micXAnim = ObjectAnimator.ofFloat(micButton, "x", micButton.getX(), endMicX);

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(micXAnim, panelXAnim);
        animatorSet.setDuration(0);
        animatorSet.start();
    }

    /**
     * Used while a locked recording runs; the mic button stays in place and only the panel follows
     * the finger.
     */
    private void dragPanelBy(float moveX) {
        // Animate only the panel
        float endPanelX = recordingPanel.getX() - moveX;
        ObjectAnimator panelXAnim = ObjectAnimator.ofFloat(recordingPanel, "x", recordingPanel.getX(), endPanelX);
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(panelXAnim);
        animatorSet.setDuration(0);
        animatorSet.start();
    }

    /**
     * Keeps the recorded file (stop with false), unlocks the orientation, and then checks the
     * file's length in finishRecording, which may still cancel it.
     */
    private void stopRecording() {
        if (listener != null) {
            listener.onSttStopped();
        }
        VoiceRecorder.getInstance().stop(false);
        // Orientation is locked and unlocked on every version except Android 8.0, here and in
        // beginSttSession and cancelRecording alike.
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
            DialogUtils.setOrientationLocked(false, activity);
        }
        // recording is cleared before finishRecording, so a cancel from there sees the session as
        // already stopped and the timer ticks end.
        recording = false;
        finishRecording();
        setRecordingPanelVisible(false);
        // The animation is created in beginSttSession, so stopRecording expects a session to have
        // started.
        blinkAnimation.cancel();
        resumeRecordingIfHeld();
    }

    /**
     * Asks the speech recognizer to close through a broadcast, and only when it is recording, so
     * voice messages and dictation never run at the same time.
     */
    private void broadcastSttStop() {
        if (SpeechRecorder.INSTANCE.isRecording()) {
            Log.d(TAG, "stopSttRecording: broadcasting...");
            Intent intent = new Intent(BroadcastActions.ACTION_DISMISS_STT);
            BroadcastSender.getInstance(activity).sendBroadcast(intent);
        }
    }

    /**
     * Reads the duration from the file's metadata through its file descriptor and reports the
     * recording only when it is longer than 0.8 s.
     */
    private void finishRecording() {
        String path = VoiceRecorder.getInstance().getOutputPath();
        // With no output path there is nothing to measure and nothing is reported or cancelled.
        if (TextUtils.isEmpty(path)) {
            return;
        }
        String duration;
        if (activity != null) {
            final MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
            long record_duration = 0;
            // Any failure to open or parse the file cancels the recording, so the listener never
            // receives an unreadable file.
            try (FileInputStream inputStream = new FileInputStream(path)) {
                mediaMetadataRetriever.setDataSource(inputStream.getFD());
                duration = mediaMetadataRetriever
                        .extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                if (!StringUtils.isEmpty(duration)) {
                    // check the recording duration
                    record_duration = Long.parseLong(duration);
                }
            } catch (Throwable ex) {
                // If reading fails, the recording is cancelled.
                Log.e(TAG, "uploadRecording()", ex);
                cancelRecording();
                return;
            } finally {
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        mediaMetadataRetriever.release();
                    } else {
                        mediaMetadataRetriever.release();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // The duration in milliseconds is converted to seconds: 750 ms gives 0.75 and is
            // cancelled, while 900 ms gives 0.9 and is passed on.
            if ((record_duration / 1000.0) > 0.8) {
                if (listener != null) {
                    listener.onRecordingFinished(path, record_duration);
                }

            } else {
                cancelRecording();
            }
        }
    }

    /**
     * The offset from the captured origin is used as the delta, so animateMicAndPanel moves both
     * views back to where they were on the first touch.
     */
    private void resetMicPosition() {
        float dx = micButton.getX() - micStartX;
        float dp = recordingPanel.getX() - panelStartX;
        animateMicAndPanel(dx, dp);

        // Reset scale
        ObjectAnimator scaleXAnim = ObjectAnimator.ofFloat(micButton, "scaleX", 1.0f, 1.0f);
        ObjectAnimator scaleYAnim = ObjectAnimator.ofFloat(micButton, "scaleY", 1.0f, 1.0f);

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(scaleXAnim, scaleYAnim);
        animatorSet.setDuration(500);
        animatorSet.start();

        // Hide floating icon back to center
        positionFloatingMic();
        floatingMicIcon.setVisibility(View.GONE);
    }

    /**
     * Closes any running speech recognition before the helper starts a new one.
     */
    private void launchSttEngine() {
        Log.d(TAG, "beforeStartStt: ");
        broadcastSttStop();
        sttHelper.start();
    }

    /**
     * Permission and precondition checks belong to the listener; with none set every gated action
     * is refused.
     */
    private boolean runIfAllowed(Runnable runnable) {
        if (listener != null) {
            return listener.requestRunIfAllowed(runnable);
        } else {
            return false;
        }
    }

    /**
     * Update the send state of the SttInputBar.
     */
    private void updateSendState() {
        // Send is shown whenever there is text or voice input is not usable, and it is enabled
        // only with text and markup permission.
        boolean isEmpty = TextUtils.isEmpty(inputEditText.getText());
        boolean isNotEmpty = !isEmpty;
        boolean isShown = isNotEmpty || !canUseStt();

        if (submitButton != null) {
            boolean canMarkup = true;
            // When there is no manager, markup permission defaults to true here as in initViews.
            if (MepCoreManager.getInstance().getNotificationManager() != null) {
                canMarkup = MepCoreManager.getInstance().getNotificationManager().canMarkup();
            }
            submitButton.setVisibility(isShown && canMarkup ? View.VISIBLE : View.GONE);
            submitButton.setEnabled(canMarkup && isNotEmpty);

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            // When send is hidden, the input container gets a 16 dp end margin instead, leaving
            // room for the mic.
            if (isShown) {
                params.setMargins(0, 0, 0, 0);
            } else {
                params.setMargins(0, 0, activity.getResources().getDimensionPixelSize(
                        R.dimen.dimen_16), 0);
            }
            inputContainer.setLayoutParams(params);
        }
    }

    /**
     * false is text mode: a full-width editor and the idle mic icon. true is voice mode: the
     * editor is collapsed to 1×1 px and the mic gets the voice icon.
     */
    private void setTextOrVoiceState(boolean isClicked) {
        Log.d(TAG, "onTextOrVoiceButtonClicked isClicked = " + isClicked);
        if (micButton != null) {
            voiceButtonClicked = isClicked;

            // Text mode drops any pending hint timeout so it cannot fire later.
            if (!isClicked) {
                timerHandler.removeMessages(3);
                inputContainer.setVisibility(View.VISIBLE);
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);

                // isShown is true only if the mic and all its parents are visible, so the margin
                // is applied only when the mic really takes space.
                if (micButton.isShown()) {
                    params.setMarginEnd(activity.getResources().getDimensionPixelSize(
                            R.dimen.dimen_16));
                }
                inputContainer.setLayoutParams(params);
                updateMicIcon(101);
                micHint.setVisibility(View.GONE);
            } else {
                // Voice mode is refused during an active meet call: an alert is shown and the
                // flags are reset so no recording starts.
                if (LiveMeetManager.isMeetInProgress()
                        && LiveMeetManager.getInstance().isCallActive()) {
                    String msg = AppContext.getResourceString(R.string.voice_message_unavailable_in_meet);
                    MXAlertDialog.showMessage(AppContext.getAppContext(), msg, null);
                    voiceButtonClicked = false;
                    tapPending = false;
                    return;
                }

                inputContainer.setVisibility(View.VISIBLE);
                // The container stays VISIBLE but is squeezed to one pixel; it is not removed from
                // the layout.
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(1, 1);
                inputContainer.setLayoutParams(params);
                updateMicIcon(102);
                // Only a tap-started voice mode shows the hint and times out after three seconds;
                // long-press and double-tap entries skip both.
                if (tapPending) {
                    timerHandler.sendEmptyMessageDelayed(3, 3000);
                }
                micHint.setVisibility(tapPending ? View.VISIBLE : View.GONE);
            }
        }
    }


    /**
     * Discards the recording (stop with true), clears every recording flag, returns to text mode
     * and tells the listener.
     */
    private void cancelRecording() {
        VoiceRecorder.getInstance().stop(true);
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
            DialogUtils.setOrientationLocked(false, activity);
        }
        recording = false;
        holdRecording = false;
        lockedRecording = false;
        setRecordingPanelVisible(false);
        setTextOrVoiceState(false);
        blinkAnimation.cancel();
        if (listener != null) {
            listener.onSttCancelled();
        }
    }

    /**
     * Voice input needs setSttAllowed(true), comment permission (true when there is no manager)
     * and meet chat to be allowed.
     */
    private boolean canUseStt() {
        boolean canComment = true;
        AclManager manager = MepCoreManager.getInstance().getNotificationManager();
        if (manager != null) {
            canComment = MepCoreManager.getInstance().getNotificationManager().canComment();
        }
        return sttAllowed && canComment && MeetRoleChecker.isChatAllowed();
    }

    /**
     * Listener for SttInputBar interactions.
     */
    public interface SttInputListener {
        /**
         * Receives editor text that is not only spaces and newlines; the editor has already been
         * cleared.
         */
        void onTextSubmitted(String text);

        void onMenuClicked(View view);

        /**
         * Called on each mic release or touch cancel, whether or not anything was recording.
         */
        void onTouchReleased();

        void onSttStarted();

        void onSttEventReceived(SttState state);

        void onSttCancelled();

        void onSttStopped();

        void onInputTapped();

        /**
         * Returns whether the gated action may go ahead; the mic gestures pass null, and the STT
         * button passes the engine start.
         */
        boolean requestRunIfAllowed(Runnable action);

        /**
         * Called when recording starts, with the output path, which may be null.
         */
        void onRecordingSaved(String path);

        /**
         * Called only for recordings longer than 0.8 s, with the duration in milliseconds read
         * from the file.
         */
        void onRecordingFinished(String path, long duration);
    }

    /**
     * Sets the selected state of the attach button.
     */
    public void setSelectedState(boolean isChanged) {
        // Only writes when the state changes, so repeated calls with the same value leave the
        // button untouched.
        if (attachButton != null && attachButton.isSelected() != isChanged) {
            attachButton.setSelected(isChanged);
        }
    }

    /**
     * Starts a new recording if a hold or lock flag is still set; stopRecording calls this at its
     * end.
     */
    public void resumeRecordingIfHeld() {
        if (holdRecording || lockedRecording) {
            startRecording();
        }
    }

    /**
     * Sets the "allow attach" flag, toggling visibility of the attach button.
     */
    public SttInputBar setAttachAllowed(boolean allowed) {
        // A false argument hides attach at once; true shows it now, and later text changes decide
        // after that.
        attachEnabled = allowed;
        setAttachVisible(allowed);
        return this;
    }


    /**
     * Sets the input hint text.
     */
    public SttInputBar setHintRes(int resId) {
        // Needs bind first, because the editor is dereferenced without a null check.
        inputEditText.setHint(resId);
        return this;
    }

    /**
     * Sets the view event listener.
     */
    public SttInputBar setListener(SttInputListener viewEventListener) {
        this.listener = viewEventListener;
        return this;
    }

    /**
     * The mic's visibility follows the flag here without regard to editor text, and send is
     * recomputed because its rule depends on canUseStt.
     */
    public SttInputBar setSttAllowed(boolean sttAllowed) {
        this.sttAllowed = sttAllowed;
        setMicVisible(sttAllowed);
        updateSendState();
        return this;
    }

    /**
     * Showing the keyboard needs a bound editor; any other call hides the keyboard and clears
     * focus.
     */
    protected void focusInput(boolean focus) {
        if (focus && inputEditText != null) {
            inputEditText.requestFocus();
            DialogUtils.showKeyboard(activity, inputEditText);
        } else {
            DialogUtils.hideKeyboard(activity, inputEditText);
            if (inputEditText != null) {
                inputEditText.clearFocus();
            }
        }
    }

    /**
     * Does nothing once release has cleared the helper.
     */
    public void startEditing() {
        Log.d(TAG, "startEditing: ");
        if (sttHelper != null) {
            sttHelper.startEditing();
        }
    }

    /**
     * recording must be true before the first tick, since the timer only re-posts while it is set.
     * The start time is cleared so the first tick measures from now.
     */
    public void beginSttSession() {
        recording = true;

        if (listener != null) listener.onSttStarted();

        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
            DialogUtils.setOrientationLocked(true, activity);
        }

        VoiceRecorder.getInstance().start();
        recordStartTime = 0;
        timerHandler.sendEmptyMessage(0);
        startPulseAnimation();
    }

    /**
     * Cancels a running recording and stops the timer ticks, then always hides the keyboard and
     * clears focus.
     */
    public void endSttSession() {
        if (recording) {
            cancelRecording();

            if (timerHandler != null) {
                timerHandler.removeMessages(0);
            }
        }

        focusInput(false);
    }


    /**
     * Clearing the field makes a second call do nothing and turns later startEditing calls into
     * no-ops.
     */
    public void release() {
        // Remove reference to helper
        if (sttHelper != null) {
            sttHelper.release();
            sttHelper = null;
        }
    }

    /**
     * Hide keyboard from input.
     */
    public void hideKeyboard() {
        DialogUtils.hideKeyboard(inputEditText);
    }

    /**
     * Show keyboard for input.
     */
    public void showKeyboard() {
        DialogUtils.showKeyboard(inputEditText);
    }

    /**
     * The editing dialog uses this callback to write its text back into the editor; it returns
     * null in place of a Unit value.
     */
    private Unit setEditorText(CharSequence charSequence) {
        inputEditText.setText(charSequence);
        return null;
    }

    /**
     * Copies the selection start from the dialog's text to the editor. The caret therefore moves
     * to the same offset in the editor's current text.
     */
    private Unit moveEditorCursor(CharSequence charSeq) {
        int cursor = Selection.getSelectionStart(charSeq);
        Selection.setSelection(inputEditText.getText(), cursor);
        return null;
    }

    /**
     * Sends by clicking the submit button, so the text goes through the same whitespace check and
     * clearing as a manual send; the argument itself is not used.
     */
    private Unit triggerSend(String text) {
        submitButton.performClick();
        return null;
    }

    /**
     * The dialog and this bar share an activity-scoped view model: the adapter, draft and
     * callbacks are stored there before the dialog is shown with the current caret position.
     */
    private void showMentionPicker(View view) {
        ChatInputViewModel shared = new ViewModelProvider(activity).get(ChatInputViewModel.class);
        shared.setPendingAttachment(mentionAdapter);
        shared.setDraftText(inputEditText.getText().toString());
        shared.setOnInputChanged(this::setEditorText);
        shared.setOnSubmitted(this::moveEditorCursor);
        shared.setOnNameChanged(this::triggerSend);

        SttEditingDialog.Companion.show(
                activity.getSupportFragmentManager(), activity.getString(R.string.edit_message),
                Selection.getSelectionStart(inputEditText.getText()));
    }

    /**
     * Listener for the attach button.
     */
    private void onTextButtonClick(View view) {
        // An unselected attach button hides the keyboard before the menu opens; a selected one
        // leaves focus alone.
        if (!view.isSelected())
            focusInput(false);
        if (listener != null)
            listener.onMenuClicked(view);
    }

    /**
     * Listener for STT button.
     */
    private void onSttButtonClick(View view) {
        // The shortcut button opens the STT engine through the same idle-state check as the STT
        // icon.
        onSttIconClicked(view);
    }

    /**
     * Listener for send button.
     */
    private void onSendClicked(View view) {
        String text = inputEditText.getText().toString();
        // Only spaces and newlines are removed for the emptiness check, so "  \n " is not sent,
        // while other text is sent exactly as typed, surrounding whitespace included.
        if (!TextUtils.isEmpty(text) && !TextUtils.isEmpty(
                text.replace(" ", "").replace("\n", ""))) {
            // The editor is cleared before the listener runs, which also brings back the mic and
            // attach controls through the text watcher.
            inputEditText.setText("");
            if (!TextUtils.isEmpty(text) && listener != null)
                listener.onTextSubmitted(text);
        }
    }

    private void onInputFocusChanged(View view, boolean hasFocus) {
        if (activity != null) {
            if (hasFocus && listener != null) {
                listener.onInputTapped();
            }

            // Resize mode is set on every focus change, gained or lost, so the layout shrinks
            // above the keyboard instead of being covered by it.
            activity.getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE |
                            WindowManager.LayoutParams.SOFT_INPUT_STATE_UNCHANGED);
        }
    }

    private boolean onInputLongClick(View view) {
        if (listener != null) {
            listener.onInputTapped();
        }
        focusInput(true);
        // Returning false leaves the long click unconsumed, so the editor's own long-press
        // behaviour still runs after focus and keyboard are requested.
        return false;
    }

    /**
     * Only notifies the listener; focus and keyboard are left to the editor's default click
     * handling.
     */
    private void onInputClick(View view) {
        if (listener != null) {
            listener.onInputTapped();
        }
    }


}
