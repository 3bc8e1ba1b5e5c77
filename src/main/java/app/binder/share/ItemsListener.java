package app.binder.share;

import app.model2.BoardCollaborator;

import java.util.List;

/** Told of the members that a conversation reports added. */
public interface ItemsListener {
    void onItemsAdded(List<? extends BoardCollaborator> members);
}
