package app.contacts;

import java.util.List;

import app.model2.Board;
import app.model2.BoardCollaborator;

/**
 * The contact list's presenter, as ContactListPresenter carries it out: it starts from a board,
 * loads the contacts (all or the board's) with or without their roles, and refreshes their
 * presence for the view.
 */
public interface BaseActivity {

    void attachBoard(Board board);

    void onLoadContacts(boolean fetchAll);

    void setFetchAll(boolean all);

    void setFetchPresence(boolean fetchPresence);

    void attachView(BinderFolder view);

    void detachView();

    void release();

    void refreshPresence(List<BoardCollaborator> contacts);
}
