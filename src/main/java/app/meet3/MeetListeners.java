/*
 * Holds what a chat controller exposes for a meet: the button callbacks, the mute, unmute, start,
 * stop and end listeners, a permission callback, and the meet settings. Only getters appear, so
 * any callback that was never assigned comes back as null.
 */
package app.meet3;

import android.widget.Button;

import app.callback.BooleanCallback;
import app.workflow.Callback;

import controller.ChatControllerContract;

import settings.MeetSettings;

public class MeetListeners implements ChatControllerContract {
    private BooleanCallback<Button> positiveButton;
    private BooleanCallback<Button> negativeButton;
    private Callback<Void> muteListener;
    private Callback<Void> unmuteListener;
    private Callback<Void> endListener;
    private Callback<Void> startListener;
    private Callback<Void> stopListener;
    /**
     * This callback receives a BooleanCallback<Boolean> rather than a plain value.
     */
    private Callback<BooleanCallback<Boolean>> permissionListener;

    public Callback<BooleanCallback<Boolean>> getPermissionListener() {
        return permissionListener;
    }

    public Callback<Void> getEndListener() {
        return endListener;
    }

    public Callback<Void> getStopListener() {
        return stopListener;
    }

    public Callback<Void> getStartListener() {
        return startListener;
    }

    public MeetSettings getSettings() {
        // With no settings stored, each call returns a fresh default MeetSettings. Changes made to
        // that instance are not kept.
        return settings == null ? new MeetSettings() : settings;
    }

    private MeetSettings settings;

    public BooleanCallback<Button> getPositiveButton() {
        return positiveButton;
    }

    public BooleanCallback<Button> getNegativeButton() {
        return negativeButton;
    }

    public Callback<Void> getUnmuteListener() {
        return unmuteListener;
    }

    public Callback<Void> getMuteListener() {
        return muteListener;
    }

}
