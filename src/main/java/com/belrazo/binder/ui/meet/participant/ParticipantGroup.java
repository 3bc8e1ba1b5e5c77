package com.belrazo.binder.ui.meet.participant;

import java.util.List;

import app.model2.SessionParticipant;

/**
 * One section of the meet's participant list: its type (1 waiting for approval, 2 in session,
 * 3 invitees), the title its header shows and the participants under it.
 */
class ParticipantGroup {
    private final int type;
    private final String title;
    private final List<SessionParticipant> participants;

    ParticipantGroup(int type, String title, List<SessionParticipant> participants) {
        this.type = type;
        this.title = title;
        this.participants = participants;
    }

    int getType() {
        return type;
    }

    String getTitle() {
        return title;
    }

    List<SessionParticipant> getParticipants() {
        return participants;
    }
}
