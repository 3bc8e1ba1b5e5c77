package com.belrazo.binder.ui.meet;

import android.net.Uri;

import app.model2.BoardCollaborator;
import app.model2.FileItem;
import model.SessionConfig;
import model.ConnectCallback;
import app.model2.SessionParticipant;
import app.model2.UserBinder;
import app.page.Presenter;

import com.belrazo.meetsdk.MeetCallback;

import app.image.ImageProcessor;
import meet.session.MeetParams;

import java.util.List;

/**
 * Presenter bound to LiveMeetView; endMeet, joinMeet and leaveMeet2 report through
 * MeetCallback<Void>, and connectSession through ConnectCallback.
 */
public interface LiveMeetPresenter<T> extends Presenter<LiveMeetView, Void>
{
    void toggleMute();

    void hideProgress();

    boolean isRecording();
    boolean canRecord();

    boolean isAudioOnly();

    SessionParticipant getSessionUser();
    UserBinder getSession();

    void connectSession(SessionConfig sessionConfig, ConnectCallback callback);

    void setParticipants(String path, List<FileItem> participants);

    void onMeetEnded();

    void refreshView();

    void setMeetTitle(String meetTitle);

    void updateName(String oldName, String newName);

    void endMeet(MeetCallback<Void> callback);

    void joinMeet(MeetCallback<Void> callback);

    void showEndDialog();

    void startScreenShare();

    void stopScreenShare();

    void release();

    boolean isScreenSharing();

    MeetParams.MeetOptions getMeetOptions();

    void setVideoEnabled(boolean enable);

    void leaveMeet2(MeetCallback<Void> callback);

    void setChatMessage(String message);

    void clearChat();
    void dismissDialog();

    boolean hasPermission();
    boolean isHost();

    void setAudioEnabled(boolean enable);

    boolean isAudioEnabled();
    void setAvatar(Uri uri);
    void setLayout(int layoutMode);
    void setUserName(String name);
    void setCameraEnabled(boolean enable);
    void switchCamera();
    boolean isConnected();
    void reconnect();
    boolean isVideoEnabled();

    void resetState();
    void onMessageSent(ImageProcessor.PickedVideo video);
    boolean isMuted();
    void openChat();
    void showInvite(String msg, String title);
    String getMeetId();
    List<BoardCollaborator> getParticipants();

    /**
     * Takes any Object, so implementations decide by runtime type which events they handle.
     */
    void onEvent(Object event);

    void setVideoLayout();
    boolean isLocked();
    void onMessageReceived(ImageProcessor.BitmapInfo info, String info1);
}
