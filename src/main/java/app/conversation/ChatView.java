/*
 * View contract driven by ChatPresenter: member lists, presence state and updates, call progress,
 * board, meet and session events from EventBus payloads, and refresh, reset and loading changes.
 * The presenter calls it from asynchronous callbacks, mostly after checking it is still attached.
 */
package app.conversation;

import app.interactor.PresenceInteractor;
import app.model2.Board;
import app.model2.BoardCollaborator;
import app.page.BaseView;

import java.util.List;

public interface ChatView extends BaseView {


    void onTeamChanged();

    void onRequestAccepted();

    void onAcdUpdated();

    void onAcdAccepted();

    void resetState();

    void onSessionStarted();

    void onSessionEnded();

    void refreshView();

    void onConnectionLost();

    /**
     * Gets members followed by team collaborators, or only the peer from startNavigateToCall.
     */
    void showMembers(List<BoardCollaborator> boardCollaborators, Board binderObject);

    void showError();

    void showPreparing();

    void showPeerMember(BoardCollaborator peerMember);

    void setPresenceEnabled(boolean enable);

    void showConnecting();

    void updatePresence(PresenceInteractor.PresenceData presence);

    void showMeetId(String mid);

    void hideLoading();

    void onCallRinging();

    void onBoardClosed();

    void onJoinRequested();

    void onMeetUpdated();

    void showFilteredMembers(List<BoardCollaborator> boardCollaborators);
}
