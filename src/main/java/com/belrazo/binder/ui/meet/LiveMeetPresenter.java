/*
 * Presenter contract for the live meet screen, built on the generic Presenter with LiveMeetView as
 * its view and Void as its init data. The three default methods map Presenter's initialize,
 * attachView and detachView onto onCreate, onViewCreate and onViewDestroy. Implementers therefore
 * override only the on* hooks. The remaining abstract methods are the commands and queries that
 * the view layer calls on the presenter.
 */
package com.belrazo.binder.ui.meet;

import android.net.Uri;

import app.model2.BoardCollaborator;
import app.model2.FileItem;
import app.model2.AgentItem;
import app.model2.EntryItem;
import app.model2.SessionParticipant;
import app.model2.UserBinder;
import app.page.Presenter;

import com.belrazo.meetsdk.MeetCallback;

import app.image.ImageProcessor;
import meet.session.MeetParams;

import java.util.List;

/**
 * Presenter bound to LiveMeetView; endMeet, endSharing and leaveMeet report through
 * MeetCallback<Void>.
 */
public interface LiveMeetPresenter<T> extends Presenter<LiveMeetView, Void>
{
    /**
     * Reached through initialize, so any Presenter caller ends up here with the Void data.
     */
    void onCreate(Void data);

    /**
     * Reached through attachView; the view passed here is the one later calls should update.
     */
    void onViewCreate(LiveMeetView view);

    /**
     * Reached through detachView, the point at which the view given to onViewCreate should no
     * longer be touched.
     */
    void onViewDestroy();

    @Override
    default void initialize(Void data) {
        // Overriding this instead of onCreate would skip onCreate unless the override calls it
        // itself.
        onCreate(data);
    }

    @Override
    default void attachView(LiveMeetView view) {
        onViewCreate(view);
    }

    @Override
    default void detachView() {
        onViewDestroy();
    }

    void toggleMute();

    void stopCoBrowse();

    boolean canSaveMeet();
    boolean canRecord();

    boolean isAudioOnly();

    SessionParticipant getSessionUser();
    UserBinder getSession();

    void shareAgentFiles(AgentItem data, EntryItem visitor);

    void setParticipants(String path, List<FileItem> participants);

    void unlockMeet();

    void refreshView();

    void setMeetTitle(String meetTitle);

    void updateName(String oldName, String newName);

    /**
     * The result arrives later through the callback, not as a return value; endSharing and
     * leaveMeet work the same way.
     */
    void endMeet(MeetCallback<Void> callback);

    void endSharing(MeetCallback<Void> callback);

    void showEndDialog();

    void startScreenShare();

    void stopScreenShare();

    void startSharing();

    boolean isScreenSharing();

    MeetParams.RecordingStatus getMeetOptions();

    void setVideoEnabled(boolean enable);

    void leaveMeet(MeetCallback<Void> callback);

    void setChatMessage(String message);

    void clearChat();
    void dismissDialog();

    boolean hasPermission();
    boolean isHost();

    void endFilePresenter(boolean cb);

    boolean isAudioEnabled();
    void setAvatar(Uri uri);
    void setLayout(int layoutMode);
    void setUserName(String name);
    void setCameraEnabled(boolean enable);
    void switchCamera();
    boolean isConnected();
    void reconnect();
    boolean isVideoEnabled();

    void turnOffCamera();
    void onMessageSent(ImageProcessor.PickedVideo video);
    boolean isMuted();
    void openChat();
    void showInvite(String msg, String title);
    String getMeetId();
    List<BoardCollaborator> getParticipants();

    void onEvent(Object event);

    void unMuteAll();
    boolean isLocked();
    void onMessageReceived(ImageProcessor.BitmapInfo info, String info1);
}
