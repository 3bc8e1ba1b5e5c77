/*
 * Lets a host read picked contacts and search text, toggle inviting, and hear whether the search
 * box holds text.
 */
package app.invite;

import app.contact.ContactInfo;

import java.util.List;

public interface ContactPicker {

    void setInviteEnabled(boolean enabled);

    void setSearchListener(SearchTextListener listener);

    interface SearchTextListener {
        void onSearchChanged(boolean hasText);
    }

    List<ContactInfo> getSelectedContacts();

    /**
     * Get the current search text
     */
    String getSearchText();
}
