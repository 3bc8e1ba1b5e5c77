/*
 * Declares the screen operations a contact list presenter can call. They show users, contacts,
 * search results, selections, presence data and teams split into two lists, show a toast with an
 * error code, and enable or disable an action.
 */
package app.contacts2;

import app.page.BaseView;

import java.util.Collection;
import java.util.List;

import app.model2.Team;
import app.model2.User;

import app.interactor.PresenceInteractor;

public interface ContactListView extends BaseView {

    void setListItems(List<? extends User> it);

    void showChatSplit(List<Team> it, List<Team> it2);

    void showContact(User it);

    void showContacts(List<? extends User> it, boolean isRefresh);

    void showMembers(Collection<PresenceInteractor.PresenceData> it);

    void showSearchResults(List<? extends User> it);

    void showSelected(List<? extends User> it);

    void showToast(int errorCode, String message);

    void setActionEnabled(boolean enabled);
}
