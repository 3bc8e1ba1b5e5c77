/*
 * The screen contract that ParticipantPresenterImpl drives: whole-list and per-participant
 * updates, online and audio states, mute lock, invite result, and resource-id messages.
 */
package com.belrazo.binder.ui.meet.participant;

import app.model2.SessionParticipant;
import app.page.BaseView;

import com.belrazo.meetsdk.AudioSession;
import com.belrazo.meetsdk.Roster;

import java.util.List;

public interface ParticipantView extends BaseView {

    void refreshList();

    void onParticipantAdded(SessionParticipant roster);

    void onParticipantUpdated(SessionParticipant roster);

    void onParticipantRemoved(SessionParticipant roster);

    void onInviteSent();

    void setMuteLocked(boolean locked);

    void updateOnlineParticipants(List<Roster> onlineParticipants);

    void onAudioStatesChanged(List<AudioSession.AudioState> audioStatList);

    void showToast(int resId);

    void showMessage(int resId);

    /**
     * The presenter passes the roster list itself after filling in the RSVP states, so these are
     * live roster objects.
     */
    void setListItems(List<Roster> participants);

    /** Hides the loading indicator of the screen's action menu; screens without one keep this no-op. */
    default void hideLoadingDialog() {
    }
}
