/*
 * Drives the pre-join screen for a meet. It shows a camera preview with audio and camera toggles,
 * asks for microphone and camera permissions, then hands the join to a MeetPresenter. onCreate
 * reads the arguments (a parceled binder, the anonymous flag and the session code) and builds an
 * AnonymousJoinPresenter. onViewCreated wires the buttons and attaches this view, which starts the
 * presenter's polling, and onStart syncs the button states with the current permissions.
 * audioMuted and cameraOn are tri-state Booleans whose null marks the device as unusable, and join
 * passes that state on to the presenter. The presenter's callbacks either navigate onward,
 * broadcast a close action and finish the activity, or show an error dialog whose OK button
 * finishes it.
 */
package app.meet.fragment;

import app.page.PresenterFragment;
import app.res.R;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.button.MaterialButton;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.meet.CameraHelper;
import com.belrazo.binder.ui.meet.CameraSettingsFragment;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.meetsdk.RenderViewGroup;
import com.belrazo.mepsdk.widget.CoverLoader;
import com.belrazo.mepsdk.widget.MXCoverView;
import com.belrazo.mxvideo.AVProvider;
import com.belrazo.mxvideo.util.MXCamerasUtil;
import com.belrazo.util.Log;

import runtime.BinderSource;

import java.util.ArrayList;

import app.model2.UserBinder;

import app.interactor.MyProfileInteractorImpl;

import parcel.ParcelUtils;

import app.binder2.MepCoreManager;

import broadcast.BroadcastSender;
import app.interactor.AppContext;
import app.dialog.AlertDialogBuilder;
import feed.FeedContract;

public class AnonymousJoinFragment extends PresenterFragment<MeetPresenter> implements MeetView {
    private static final String TAG = "n0";
    /**
     * Static, so it is shared by every instance. onCreate replaces it only when the arguments
     * carry "UserBinderVO" and otherwise keeps whatever value it had, and onDestroy resets it. The
     * non-anonymous join path returns early while it is null.
     */
    public static UserBinder userBinder = null;
    private MXCoverView coverView;
    private MaterialButton audioButton;
    private MaterialButton settingsButton;
    private MaterialButton cameraButton;
    private RenderViewGroup renderView;
    /**
     * Comes from the "is_anonymous" argument, which createArguments always sets to true. It
     * selects the credential-based join in onJoinClicked and the session-code setup in onCreate.
     */
    private boolean isAnonymous;
    /**
     * True means join muted, and null means audio is unavailable. onViewCreated replaces the FALSE
     * default with the presenter's stored auto-mute value.
     */
    private Boolean audioMuted = Boolean.FALSE;
    /**
     * Null means the camera cannot be used, for example when permission is missing. It is compared
     * with == Boolean.TRUE, which holds because every assignment uses the Boolean constants or
     * Boolean.valueOf, and both return the cached instances.
     */
    private Boolean cameraOn = Boolean.TRUE;
    /**
     * Set once in onViewCreated. The settings button is shown only when this and cameraOn are both
     * true.
     */
    private boolean frontCameraSupported = false;
    /**
     * Set when onJoinClicked has already stopped the preview, so onStop does not stop it a second
     * time. onStart resets it.
     */
    private boolean cameraStoppedByUser = false;

    /**
     * A result of 0 is PackageManager.PERMISSION_GRANTED.
     */
    private boolean hasPermission(String permission) {
        return androidx.core.content.ContextCompat.checkSelfPermission(requireContext(), permission) == 0;
    }

    private boolean isAudioEnabled() {
        return MepCoreManager.getInstance().getSessionManager().getConnectionManager().isAudioEnabled();
    }

    private static void onNavigationBack(FragmentActivity fragmentActivity, View view) {
        fragmentActivity.finish();
    }

    /**
     * A checked button means live audio, so the stored mute flag is the inverse. This listener
     * also fires when setAudioState calls setChecked, not only on user taps.
     */
    private void onAudioToggled(MaterialButton materialButton, boolean isChecked) {
        this.audioMuted = Boolean.valueOf(!isChecked);
    }

    /**
     * Runs only when the button is left unchecked after the click, which covers a button made
     * non-checkable because the microphone permission is missing. A grant then enables it through
     * the requestPermissions callback.
     */
    private void onAudioClicked(View view) {
        if (!this.audioButton.isChecked()) {
            ArrayList arrayList = new ArrayList(1);
            arrayList.add("android.permission.RECORD_AUDIO");
            requestPermissions(arrayList);
        }
    }

    private static void openSettings(FragmentActivity fragmentActivity, View view) {
        UiUtils.startStackWithFragment(fragmentActivity, Navigator.getActivityClass(8), CameraSettingsFragment.class.getName(), null);
    }

    /**
     * 0 and 8 are View.VISIBLE and View.GONE. Turning the camera on restarts the preview, and
     * turning it off hides the settings entry and releases the preview.
     */
    private void onCameraToggled(MaterialButton materialButton, boolean isChecked) {
        this.cameraOn = Boolean.valueOf(isChecked);
        if (this.cameraOn.booleanValue()) {
            this.settingsButton.setVisibility(this.frontCameraSupported ? 0 : 8);
            showPreview();
            return;
        }
        this.settingsButton.setVisibility(View.GONE);
        stopPreview();
    }

    /**
     * Same pattern as onAudioClicked, but for the camera permission.
     */
    private void onCameraClicked(View view) {
        if (!this.cameraButton.isChecked()) {
            ArrayList arrayList = new ArrayList(1);
            arrayList.add("android.permission.CAMERA");
            requestPermissions(arrayList);
        }
    }

    /**
     * The preview is stopped before joining and the flag is set, so the later onStop leaves the
     * camera alone.
     */
    private void onJoinClicked(View view) {
        if (this.cameraOn == Boolean.TRUE) {
            stopPreview();
            this.cameraStoppedByUser = true;
        }

        // The mute choice is saved as the auto-mute preference only while audio is available. A
        // null, meaning no audio, leaves the stored value unchanged.
        if (this.audioMuted != null) {
            this.presenter.setAutoMute(this.audioMuted);
        }

        boolean videoOn = this.cameraOn == Boolean.TRUE;
        // The anonymous path reads the credentials and session code from the arguments that
        // createArguments wrote. The other path needs both a presenter and the static binder, and
        // the binder's call flag picks an audio-call join over a scheduled-meet join.
        if (this.isAnonymous && getArguments() != null) {
            Bundle arguments = getArguments();
            this.presenter.joinAnonymously(arguments.getString("email"), arguments.getString("userName"), arguments.getString("password"), arguments.getString("sessioncode"), this.audioMuted, videoOn);
        } else {
            if (this.presenter == null || userBinder == null) {
                return;
            }
            if (userBinder.isMxCallFlagEnabled()) {
                this.presenter.joinAudio(this.audioMuted, videoOn);
            } else {
                this.presenter.startScheduledMeet(this.audioMuted, videoOn);
            }
        }
    }

    /**
     * OK on the join error dialog closes the hosting activity, so a failed join leaves the screen.
     */
    private void onErrorDismissed(DialogInterface dialogInterface, int i) {
        if (getActivity() != null) {
            getActivity().finish();
        }
    }

    /**
     * Makes the render view visible before previewing into it. Any exception from the provider or
     * the settings falls back to the profile cover, so the screen never shows an empty render
     * area.
     */
    private void startPreview() {
        try {
            this.renderView.setVisibility(View.VISIBLE);
            AVProvider instance = AVProvider.getInstance(requireContext(), null);
            CameraHelper.applySettings(requireContext(), instance);
            instance.previewCamera(1, this.renderView, null);
            this.coverView.setVisibility(View.GONE);
        } catch (Exception e) {
            Log.w(TAG, "Video Preview error", e);
            this.renderView.setVisibility(View.GONE);
            this.coverView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The keys written here must match those read in onCreate and onJoinClicked. The "sessioncode"
     * key is all lower case in both places.
     */
    public static Bundle createArguments(String email, String userName, String password, String sessionCode) {
        Bundle bundle = new Bundle();
        bundle.putString("email", email);
        bundle.putString("userName", userName);
        bundle.putString("password", password);
        bundle.putString("sessioncode", sessionCode);
        bundle.putBoolean("is_anonymous", true);
        return bundle;
    }

    /**
     * When enabled, a null flag defaults to unmuted, and the button becomes checkable and is
     * checked exactly when not muted. For example, audioMuted TRUE leaves it unchecked. setChecked
     * fires onAudioToggled, which writes the flag back. When disabled, it clears the flag,
     * unchecks the button and then locks it, in that order, because an unchecked button cannot
     * change state.
     */
    private void setAudioState(boolean enabled) {
        if (enabled) {
            if (this.audioMuted == null) {
                this.audioMuted = Boolean.FALSE;
            }
            this.audioButton.setCheckable(true);
            boolean muted = this.audioMuted;
            MaterialButton view = this.audioButton;
            if (muted) {
                view.setChecked(false);
                return;
            } else {
                view.setChecked(true);
                return;
            }
        }
        this.audioMuted = null;
        this.audioButton.setChecked(false);
        this.audioButton.setCheckable(false);
    }

    /**
     * Mirrors setAudioState, where a checked button means the camera is on. When enabled it also
     * restarts the preview if the camera is on. When disabled it clears cameraOn, unchecks and
     * locks the button, and hides the settings entry.
     */
    private void setCameraState(boolean enabled) {
        if (enabled) {
            if (this.cameraOn == null) {
                this.cameraOn = Boolean.TRUE;
            }
            this.cameraButton.setCheckable(true);
            this.cameraButton.setChecked(this.cameraOn);
            this.settingsButton.setVisibility((this.frontCameraSupported && this.cameraOn.booleanValue()) ? 0 : 8);
            if (this.cameraOn) {
                showPreview();
                return;
            }
            return;
        }
        this.cameraOn = null;
        this.cameraButton.setChecked(false);
        this.cameraButton.setCheckable(false);
        this.settingsButton.setVisibility(View.GONE);
    }

    /**
     * Asks for every listed permission in one request. A full grant enables each state that was
     * asked for. A denial re-checks each permission on its own, because one of two requested
     * permissions may still have been granted, for example microphone yes and camera no.
     */
    private void requestPermissions(final ArrayList<String> arrayList) {
        this.permissionRequester.request(requireContext(), (String[]) arrayList.toArray(new String[0]), 8227, new BinderSource.PermissionCallback() {
            public void onAllPermissionsGranted(int i) {
                if (arrayList.contains("android.permission.RECORD_AUDIO")) {
                    AnonymousJoinFragment.this.setAudioState(true);
                }
                if (arrayList.contains("android.permission.CAMERA")) {
                    AnonymousJoinFragment.this.setCameraState(true);
                }
            }

            public void onAnyPermissionDenied(int i, boolean needRationale) {
                if (arrayList.contains("android.permission.RECORD_AUDIO") && AnonymousJoinFragment.this.hasPermission("android.permission.RECORD_AUDIO")) {
                    AnonymousJoinFragment.this.setAudioState(true);
                }
                if (arrayList.contains("android.permission.CAMERA") && AnonymousJoinFragment.this.hasPermission("android.permission.CAMERA")) {
                    AnonymousJoinFragment.this.setCameraState(true);
                }
            }
        });
    }

    /**
     * Previews only when the front camera id is 1. startPreview is posted to the calling thread's
     * looper, so it runs after the current callback returns rather than inside it.
     */
    private void showPreview() {
        if (MXCamerasUtil.getFrontCameraId() == 1) {
            new Handler().post(new Runnable() {
                public final void run() {
                    startPreview();
                }
            });
        }
    }

    /**
     * Unlike startPreview, a failure here is rethrown as an unchecked exception. The AVProvider
     * singleton is released only when LiveMeetManager holds no video provider, so a running meet
     * keeps its instance.
     */
    private void stopPreview() {
        try {
            AVProvider.getInstance(requireContext(), null).stopPreviewCamera(this.renderView, null);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        if (LiveMeetManager.getInstance().getVideoProvider() == null) {
            AVProvider.releaseInstance();
        }
        this.renderView.setVisibility(View.GONE);
        this.coverView.setVisibility(View.VISIBLE);
    }

    /**
     * The bundle comes from the presenter and carries the call peer. The close broadcast goes out
     * before the activity finishes.
     */
    public void onJoinSuccess(FeedContract meetParticipant, Bundle bundle) {
        Navigator.navigateToAudioCall(getActivity(), meetParticipant, bundle);
        BroadcastSender.getInstance(getActivity()).sendBroadcast(new Intent("action_anonymous_join_close"));
        getActivity().finish();
    }

    /**
     * Codes 4, 60020 and 60030 each have their own message, and any other code gets the default
     * one. The server message str is not shown. The dialog cannot be cancelled, so the only way
     * out is OK, which finishes the activity.
     */
    public void onJoinError(int i, String str) {
        String message;
        if (i == 4) {
            message = AppContext.getResourceString(R.string.error_code_4);
        } else if (i == 60020) {
            message = AppContext.getResourceString(R.string.error_code_60020);
        } else if (i == 60030) {
            message = AppContext.getResourceString(R.string.error_code_60030);
        } else {
            message = AppContext.getResourceString(R.string.error_code_default);
        }
        new AlertDialogBuilder(requireContext()).setMessage(message).setCancelable(false).setPositiveButton(R.string.dialog_positive, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
                onErrorDismissed(dialogInterface, i);
            }
        }).show();
    }

    /**
     * The session id is unused, and the live-meet screen opens with an empty bundle.
     */
    public void onJoinFinished(String str) {
        Bundle bundle = new Bundle();
        Navigator.navigateToLiveMeet(getContext(), bundle);
        BroadcastSender.getInstance(getActivity()).sendBroadcast(new Intent("action_anonymous_join_close"));
        getActivity().finish();
    }

    /**
     * Shown with the application context rather than the fragment's.
     */
    public void showError(String message) {
        MXAlertDialog.showMessage(AppContext.getAppContext(), message, null);
    }

    /**
     * The static binder must be set before initialize, because the presenter keeps the reference
     * it is given. The presenter is created here so it exists before onViewCreated reads
     * isAutoMute. The session code is passed on only for anonymous joins, and the polling uses it
     * when there is no binder.
     */
    public void onCreate(@Nullable Bundle bundle) {
        super.onCreate(bundle);
        if (getArguments() != null && getArguments().containsKey("UserBinderVO")) {
            userBinder = ((UserBinderVO) ParcelUtils.unwrap(super.getArguments().getParcelable("UserBinderVO"))).toUserBinder();
        }
        if (getArguments() != null && getArguments().containsKey("is_anonymous")) {
            this.isAnonymous = getArguments().getBoolean("is_anonymous", false);
        }
        this.presenter = new AnonymousJoinPresenter();
        ((MeetPresenter) this.presenter).initialize(userBinder);
        if (this.isAnonymous && getArguments() != null) {
            this.presenter.setSessionCode(getArguments().getString("sessioncode"));
        }
    }

    @Nullable
    public View onCreateView(@NonNull LayoutInflater layoutInflater, @Nullable ViewGroup viewGroup, @Nullable Bundle bundle) {
        return layoutInflater.inflate(R.layout.fragment_anonymous_join, viewGroup, false);
    }

    /**
     * Clears the shared binder so a later instance does not reuse it unless its own arguments
     * supply one.
     */
    public void onDestroy() {
        super.onDestroy();
        userBinder = null;
    }

    /**
     * Permissions are re-checked on every start, so a grant made in system settings takes effect
     * on return. Missing permissions are gathered into a single request of at most two entries.
     * When the connection manager has audio disabled, the audio button is hidden and the mute flag
     * is cleared.
     */
    public void onStart() {
        super.onStart();
        this.cameraStoppedByUser = false;
        ArrayList arrayList = new ArrayList(2);
        if (isAudioEnabled()) {
            this.audioButton.setVisibility(View.VISIBLE);
            if (hasPermission("android.permission.RECORD_AUDIO")) {
                setAudioState(true);
            } else {
                setAudioState(false);
                arrayList.add("android.permission.RECORD_AUDIO");
            }
        } else {
            this.audioMuted = null;
            this.audioButton.setVisibility(View.GONE);
        }
        if (hasPermission("android.permission.CAMERA")) {
            setCameraState(true);
        } else {
            setCameraState(false);
            arrayList.add("android.permission.CAMERA");
        }
        if (!arrayList.isEmpty()) {
            requestPermissions(arrayList);
        }
    }

    /**
     * Releases the camera when the screen leaves the foreground, unless the join has already
     * released it.
     */
    public void onStop() {
        super.onStop();
        if (this.cameraOn == Boolean.TRUE && !this.cameraStoppedByUser) {
            stopPreview();
        }
    }

    /**
     * frontCameraSupported and audioMuted are set before any button is wired, so the later onStart
     * builds the button states from them. attachView comes last because it triggers the
     * presenter's first status poll, which may call back into this view.
     */
    public void onViewCreated(View view, @Nullable Bundle bundle) {
        super.onViewCreated(view, bundle);
        FragmentActivity activity = requireActivity();
        this.frontCameraSupported = CameraHelper.isFrontCameraSupported(activity);
        this.audioMuted = ((MeetPresenter) this.presenter).isAutoMute();
        ((Toolbar) view.findViewById(R.id.toolbar)).setNavigationOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                onNavigationBack(activity, view);
            }

        });
        this.coverView = (MXCoverView) view.findViewById(R.id.cover_view);
        CoverLoader.loadItemCoverDefault(this.coverView, MyProfileInteractorImpl.getInstance().getCurrentUser());
        this.renderView = (RenderViewGroup) view.findViewById(R.id.render_view);
        this.audioButton = (MaterialButton) view.findViewById(R.id.audio_button);
        this.audioButton.addOnCheckedChangeListener(new MaterialButton.OnCheckedChangeListener() {
            public void onCheckedChanged(MaterialButton materialButton, boolean isChecked) {
                onAudioToggled(materialButton, isChecked);
            }
        });
        this.audioButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {
                onAudioClicked(view);
            }
        });
        this.settingsButton = (MaterialButton) view.findViewById(R.id.settings_button);
        this.settingsButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {
                openSettings(activity, view);
            }
        });
        this.cameraButton = (MaterialButton) view.findViewById(R.id.camera_button);
        this.cameraButton.addOnCheckedChangeListener(new MaterialButton.OnCheckedChangeListener() {
            public void onCheckedChanged(MaterialButton materialButton, boolean isChecked) {
                onCameraToggled(materialButton, isChecked);
            }
        });
        this.cameraButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {
                onCameraClicked(view);
            }
        });
        view.findViewById(R.id.join_button).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                onJoinClicked(view);
            }

        });
        this.presenter.attachView((MeetView) this);
    }

    /**
     * Reuses the 60020 error path, so a poll that reports 0 shows that message and then closes the
     * activity.
     */
    public void onAutoJoinTimeout() {
        onJoinError(60020, "");
    }
}
