package app.contacts;

import java.util.List;

import app.model2.BoardCollaborator;

/**
 * The contact list's view, as ContactListPresenter drives it: a loading state, the sorted
 * contacts, and a redraw when their presence changes.
 */
public interface BinderFolder {

    void showLoading();

    void hideLoading();

    void setListItems(List<BoardCollaborator> contacts);

    void refreshList();
}
