package app.actionitems;

import app.model2.UserBinder;

import java.util.List;

/**
 * The chat search screen, as its presenter drives it.
 */
public interface BinderListView {

    /** The held chats changed; the view shows them again. */
    void showBinders(List<UserBinder> binders);

    /** The full list of chats, to replace the shown one. */
    void showSortedBinders(List<UserBinder> binders);

    /** Chats that were added or changed. */
    void updateBinders(List<UserBinder> binders);

    void removeBinders(List<UserBinder> binders);

    /** A search's results: the matching chats held, then the further ones the server found. */
    void showChanges(List<UserBinder> inserted, List<UserBinder> removed);

    /** The search found nothing yet. */
    void showEmpty();
}
