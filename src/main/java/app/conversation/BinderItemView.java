/*
 * Declares the contract for one binder item in a conversation list. Through Presenter it is tied
 * to BinderListView as its view type and to UserBinder as the argument it is initialized with. Its
 * members fall into a few groups: the list of BoardCollaborator items, the board behind the item,
 * state flags and counts, selection, and calls that show tooltips, menus or messages.
 */
package app.conversation;

import android.view.View;

import app.media2.ActionEntry;
import app.model2.Board;
import app.model2.BoardCollaborator;
import app.model2.UserBinder;
import app.page.Presenter;

import java.util.List;
import java.util.Map;

/**
 * The first type argument is the view this presenter is attached to, and the second is what
 * initialize receives, matching how ContactInputPresenter binds its own view.
 */
public interface BinderItemView extends Presenter<BinderListView, UserBinder> {
    boolean getSelectedItems();

    void setItems(List<BoardCollaborator> items);

    void addItem(BoardCollaborator boardCollaborator);


    void setColor(int color);

    void updateItem(BoardCollaborator item);

    void removeItem(BoardCollaborator item);

    void deleteItem(BoardCollaborator item);

    void refresh();

    Board getBinder();

    List<BoardCollaborator> getItems();

    boolean isDirty();

    boolean isLoading();

    boolean isLocked();

    boolean isReadOnly();

    boolean isEditable();

    boolean isAvailable();

    boolean isArchived();

    boolean isPinned();

    boolean isFavorite();

    boolean isOnline();

    boolean isMuted();

    boolean isRecording();

    void showTooltip(View v, String s);

    void showMenu(View anchorView);

    void showMessage(String s);

    void setVisible(boolean visible);

    void setRead(boolean read);

    void setEnabledState(boolean enabled);

    void hideKeyboard();

    void setSelectionState(boolean selecting, boolean checked);

    void clearSelection();

    boolean isChecked();

    boolean isSelecting();

    int getItemCount();

    int getUnreadCount();

    String getTitle();

    String getSubtitle();
    Map<String, ActionEntry> getParticipants();
    boolean isCollapsed();
    boolean isExpanded();

}
