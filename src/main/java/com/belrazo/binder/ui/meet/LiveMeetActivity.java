/*
 * Hosts the meet, audio-call or video-call screen. onCreate checks for a session key, sets up the
 * window, adds one fragment chosen by the "call_type" extra and then asks for missing permissions.
 * Permission results run one-shot audio and video tasks, so each is joined at most once per
 * activity instance. For attendees who are not hosts, audio joining first fetches the meet through
 * QueryMeetCallback or MeetObjCallback, and both end in joinAudio. Pause and resume switch the
 * manager's screen-share hidden state.
 */
package com.belrazo.binder.ui.meet;

import app.interactor.AppContext;

import app.audiocall.AudioCallFragment;
import app.call.CallFragment;
import app.config.BooleanResourceCache;
import app.device.DeviceInfo;
import app.media2.FragmentDialogs;
import app.meet.fragment.AbsMeetFragment;
import app.page.BaseActivity;
import app.res.R;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.WindowManager;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NavUtils;
import androidx.core.app.TaskStackBuilder;

import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.util.DialogUtils;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.meetsdk.MeetError;
import com.belrazo.mxvideo.util.MXCamerasUtil;
import com.belrazo.util.Log;

import java.util.Arrays;
import java.util.List;

public class LiveMeetActivity extends BaseActivity {
    static final String TAG = "LiveMeetActivity";
    /**
     * requestPermissions sends its requests through this helper with request code 8225, the same
     * code onRequestPermissionsResult filters on.
     */
    private final runtime.BinderSource<LiveMeetActivity> permissionHelper = runtime.BinderSource.create(this, true);
    /**
     * One-shot tasks. runJoinAudioBlock and runJoinVideoBlock set them to null after the first
     * run, so later permission results or onNewIntent calls never join twice.
     */
    private Runnable joinAudioTask = () -> LiveMeetActivity.this.startJoinAudioFlow();
    private Runnable joinVideoTask = () -> LiveMeetActivity.autoStartVideo();
    /**
     * Read from the "meet_foreground_notification" extra in onCreate. onPause rebuilds navigation
     * to the parent activity only when this is true.
     */
    private boolean foregroundNotification;

    /**
     * Joins meet audio over VoIP with the given mute state. The listener only logs, so a failed
     * join has no other effect here. It is package-private so the two meet callbacks can call it.
     */
    final void joinAudio(boolean muted) {
        LiveMeetManager.getInstance().joinAudioWithVoip2(muted, true,
                new LiveMeetManager.VoipListener() {
                    @Override
                    public void onVoipJoined() {
                        Log.d(TAG, "onAudioAutoJoined: ");
                    }

                    @Override
                    public void onVoipFailed(MeetError err) {
                        Log.e(TAG, "onAudioAutoJoinFailed: err={}", err);
                    }
                });
    }

    /**
     * The mute state is chosen in three steps. While recording, audio joins muted. With no roster
     * entry or as host, it joins unmuted. Otherwise resetFlag is set and the meet is fetched, with
     * retrieveMeet when online and getMeetObj when offline, so the callback can join with the
     * participant's mute-on-entry setting.
     */
    private void startJoinAudioFlow() {
        Log.i(TAG, "mJoinAudioBlock: MyRoster = {}", LiveMeetManager.getInstance().getMyRoster());

        if (LiveMeetManager.getInstance().isRecordingFlag()) {
            joinAudio(true);
            return;
        }

        if (LiveMeetManager.getInstance().getMyRoster() == null
                || LiveMeetManager.getInstance().getMyRoster().isHost()) {
            joinAudio(false);
            return;
        }

        LiveMeetManager.getInstance().resetFlag = true;
        if (DeviceInfo.isOnline()) {
            LiveMeetManager.getInstance()
                    .retrieveMeet(LiveMeetManager.getInstance().getSessionKey(), true,
                            new QueryMeetCallback(this));
        } else {
            LiveMeetManager.getInstance().getMeetObj(new MeetObjCallback(this));
        }
    }

    private static void autoStartVideo() {
        Log.d(TAG, "auto start video.");
        LiveMeetManager.getInstance().turnOnMyVideoById(MXCamerasUtil.getFrontCameraId(), null);
        LiveMeetManager.getInstance().resetVideoOnFlag();
    }

    /**
     * Callback handed to permissionHelper. It gets the list captured when the request was made,
     * not grant results, and runs the audio or video block for each of the two permissions that
     * list holds.
     */
    private void onPermissionsGranted(@NonNull List<String> missingPermissions, int requestCode) {
        if (missingPermissions.contains(Manifest.permission.RECORD_AUDIO)) {
            Log.i(TAG, "onCreate: mJoinAudioBlock");
            runJoinAudioBlock();
        }
        if (missingPermissions.contains(Manifest.permission.CAMERA)) {
            runJoinVideoBlock();
        }
    }

    /**
     * A request is made only when LiveMeetManager reports missing permissions. With an empty list,
     * neither join block is started from here.
     */
    private void requestPermissions() {
        List<String> missingPermissions = LiveMeetManager.getInstance().requestPermissions();
        if (!missingPermissions.isEmpty()) {
            permissionHelper.request(this,
                    missingPermissions.toArray(new String[0]),
                    8225, requestCode -> onPermissionsGranted(missingPermissions, requestCode));
        }
    }

    /**
     * For call type 0 while the device is in a phone call, a blocked message is shown and the
     * method returns before the task runs. The task is kept, so a later permission result can
     * still run it.
     */
    private void runJoinAudioBlock() {
        Log.i(TAG, "runJoinAudioBlock: ");
        if (getCallType(getIntent()) == 0
                && DialogUtils.isInPhoneCall(this)) {
            MXAlertDialog.showMessage(AppContext.getAppContext(), AppContext
                    .getResourceString(R.string.join_audio_blocked), null);
            return;
        }
        if (joinAudioTask != null) {
            joinAudioTask.run();
            joinAudioTask = null;
        }
    }

    private void runJoinVideoBlock() {
        Log.i(TAG, "runJoinVideoBlock: ");
        if (joinVideoTask != null) {
            joinVideoTask.run();
            joinVideoTask = null;
        }
    }

    /**
     * Defaults to 2 for a null intent and for a missing extra. onCreate maps 0 to CallFragment, 1
     * to AudioCallFragment and every other value to MeetFragment.
     */
    private int getCallType(@Nullable Intent intent) {
        return intent != null ? intent.getIntExtra("call_type", 2) : 2;
    }

    /**
     * Factory method to create an intent for {@link LiveMeetActivity}
     *
     * @param context  Context
     * @param args     Extras passed on to the meet screen
     * @param callType Type of the call
     * @return {@link Intent}
     */
    public static Intent createIntent(@NonNull Context context, @Nullable Bundle args, int callType) {
        Intent intent = new Intent(context, Navigator.getActivityClass(4));
        // An Application context has no task of its own, so starting an activity from it needs
        // FLAG_ACTIVITY_NEW_TASK.
        if (context instanceof Application) {
            // always add the flag when using application context
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        if (args != null) {
            intent.putExtras(args);
        }
        // Written after the caller's extras, so a "call_type" inside args is overwritten by the
        // callType argument.
        intent.putExtra("call_type", callType);
        return intent;
    }

    /**
     * Same as createIntent, plus a "floating_orientation" extra. Both named extras are written
     * after args, so they win over same-named keys in it.
     */
    public static Intent createIntentWithOrientation(@NonNull Context context, @Nullable Bundle args, int orientation, int callType) {
        Intent intent = new Intent(context, Navigator.getActivityClass(4));
        if (context instanceof Application) {
            // always add the flag when using application context
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        if (args != null) {
            intent.putExtras(args);
        }
        intent.putExtra("floating_orientation", orientation);
        intent.putExtra("call_type", callType);
        return intent;
    }

    @Override
    protected boolean allowsLandscape() {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // With no session key the meet is over. OK in the dialog finishes the activity, and the
        // early return skips layout, fragments and permission requests.
        if (TextUtils.isEmpty(LiveMeetManager.getInstance().getSessionKey())) {
            Log.w(TAG, "onCreate: meet ended!");
            MXAlertDialog.showMessageWithPositive(this,
                    getString(R.string.meet_ended),
                    R.string.dialog_ok, this::finish);
            return;
        }
        // turn the screen on when the meet window is shown
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

        // handle display cutouts
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // The attributes are changed and written back with setAttributes so the window applies
            // the new cutout mode.
            WindowManager.LayoutParams attrs = getWindow().getAttributes();
            DisplayCutoutHelper.setCutoutMode(attrs,
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES);
            getWindow().setAttributes(attrs);
        }

        // The service starts only on a fresh creation, not on recreation from saved state, and
        // only when the start_meet_service boolean resource is enabled.
        if (savedInstanceState == null && BooleanResourceCache.getInstance().isEnabled(R.bool.start_meet_service)) {
            LiveMeetManager.getInstance().startMeetService(this);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // This must run before any WebView is created, so it comes before the layout is
            // inflated.
            WebView.enableSlowWholeDocumentDraw();
        }

        super.setContentView(R.layout.activity_live_meet);
        Intent intent = getIntent();
        Bundle data = null;
        if (intent != null) {
            foregroundNotification = intent.getBooleanExtra(
                    "meet_foreground_notification",
                    false);

            // All extras, including call_type, become the fragment's arguments.
            data = intent.getExtras();
        }

        // After recreation the fragment manager restores the existing fragment, so a new one is
        // added only when the container is empty.
        AbsMeetFragment fragment = (AbsMeetFragment) FragmentDialogs.findFragment(getSupportFragmentManager(),
                R.id.meet_container);
        if (fragment == null) {
            switch (getCallType(intent)) {
                case 0:
                    FragmentDialogs.addTaggedFragment(getSupportFragmentManager(), new CallFragment(), data,
                            CallFragment.class.getSimpleName(), R.id.meet_container);
                    break;
                case 1:
                    FragmentDialogs.addTaggedFragment(getSupportFragmentManager(), new AudioCallFragment(), data,
                            AudioCallFragment.class.getSimpleName(), R.id.meet_container);
                    break;
                default:
                    FragmentDialogs.addTaggedFragment(getSupportFragmentManager(), new MeetFragment(), data,
                            MeetFragment.class.getSimpleName(), R.id.meet_container);
                    break;
            }
        }

        // Volume keys control the voice call stream
        setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);

        requestPermissions();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Integer.MIN_VALUE is AudioManager.USE_DEFAULT_STREAM_TYPE, which hands the volume keys
        // back to the default stream.
        setVolumeControlStream(Integer.MIN_VALUE);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Permissions are asked for again, but join tasks that already ran stay null, so only a
        // task not yet run can start.
        requestPermissions();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // isFinishing is true only when the pause comes from finishing, so just backgrounding the
        // app does not navigate to the parent.
        if (super.isFinishing() && foregroundNotification) {
            /* For single activity app, if you only call finish then it will go
             back to home directly, rather than the parent activity of this
             activity. So we need to construct a intent for the parent activity,
             then invoking NavUtils.shouldUpRecreateTask() to see if you need to
              create your back stack. */
            Intent intent = NavUtils.getParentActivityIntent(this);
            // A null intent means no parent activity is declared. Returning here also skips
            // setScreenShareHidden below.
            if (intent == null) {
                return;
            }
            if (!NavUtils.shouldUpRecreateTask(this, intent) && !super.isTaskRoot()) {
                /* Navigate to parent, do not add a duplicate entry in the history
                 stack i.e. if the parent is already in the history stack then
                 parent activity will be brought to the frontstack and other
                 activities will be popped out of the history stack. */
                NavUtils.navigateUpTo(this, intent);
            } else {
                /* If the current task of your application is empty, you need to
                 construct a back stack so the user can get back to the parent
                 activity of your topmost activity, navigating "up" through your
                 app's hierarchy */
                TaskStackBuilder.create(this).addNextIntent(intent).startActivities();
            }
        }
        LiveMeetManager.getInstance().setScreenShareHidden(true);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 8225 matches requestPermissions. An empty grantResults means the request was
        // interrupted, and nothing is done.
        if (requestCode == 8225 && grantResults.length > 0) {
            Log.d(TAG, "onRequestPermissionsResult: permissions={}, grantResults={}",
                    (Object) permissions, grantResults);
            int index;
            // permissions and grantResults are parallel arrays, so an index found in one reads the
            // result in the other. indexOf gives -1 for a permission not in this request.
            List<String> permissionList = Arrays.asList(permissions);

            index = permissionList.indexOf(Manifest.permission.RECORD_AUDIO);
            Log.d(TAG, "onRequestPermissionsResult: index={}", index);
            if (index != -1) {
                if (grantResults[index] == PackageManager.PERMISSION_GRANTED) {
                    Log.i(TAG, "onRequestPermissionsResult: mJoinAudioBlock");
                    runJoinAudioBlock();
                } else {
                    Log.d(TAG, "RECORD_AUDIO permission denied");
                    // Without microphone access the meet is muted instead of audio being joined.
                    LiveMeetManager.getInstance().setMicMuted(true);
                }
            }

            index = permissionList.indexOf(Manifest.permission.CAMERA);
            Log.d(TAG, "onRequestPermissionsResult: index={}", index);
            if (index != -1) {
                if (grantResults[index] == PackageManager.PERMISSION_GRANTED) {
                    runJoinVideoBlock();
                } else {
                    Log.d(TAG, "CAMERA permission denied");
                    LiveMeetManager.getInstance().setSpeakerOn(true);
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reverses the hidden state set in onPause.
        LiveMeetManager.getInstance().setScreenShareHidden(false);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }
}
