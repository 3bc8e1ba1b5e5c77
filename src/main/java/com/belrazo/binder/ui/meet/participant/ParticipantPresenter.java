/*
 * The contract for the meet participant screen's presenter. It covers actions on other
 * participants (mute, host, promote, re-invite, remove), actions on the user's own audio, and
 * queries on meet state, teams and invite rights.
 */
package com.belrazo.binder.ui.meet.participant;

import app.interactor.ResultCallback;
import app.model2.BoardCollaborator;
import app.model2.SessionParticipant;
import app.page.Presenter;

import com.belrazo.meetsdk.Roster;

import java.util.List;

public interface ParticipantPresenter extends Presenter<ParticipantView, Void> {

    void assignHost(SessionParticipant participant);

    void unmuteMyself();

    void reInvite(SessionParticipant participant);

    void muteParticipant(SessionParticipant participant);

    void startMeetingSession();

    void removeParticipant(SessionParticipant participant);

    /**
     * The implementation in this document reports the list through onSuccess even when the status
     * query fails.
     */
    void retrieveMembersRsvpStatus(List<Roster> members,
                                   ResultCallback<List<Roster>> callback);

    void unmuteParticipant(SessionParticipant participant);

    List<BoardCollaborator> getTeams();

    void promoteParticipant(SessionParticipant participant);

    void muteAllParticipants();

    boolean isMeetingActive();

    void muteMyself();

    /** Leaves the meet's VoIP audio. */
    void leaveVoip();

    /** Whether the user may invite others to the meet. */
    boolean canInvite();

}
