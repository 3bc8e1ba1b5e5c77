package app.binder.share;

import app.model2.BoardCollaborator;

import java.util.List;

/** Hears the members that an AccountInfoHolder loads for a conversation. */
public interface MeetEditModel {
    void onUsersChanged(List<BoardCollaborator> people);
}
