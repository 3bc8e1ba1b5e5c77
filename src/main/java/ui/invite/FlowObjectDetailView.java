package ui.invite;

import app.contact.ContactInfo;
import app.contacts2.ContactItem;

/**
 * Hears an invite picker's selection (InviteContactsFragment.setCallback): each change, a veto on
 * selecting an item, and whether the done action is on.
 */
public interface FlowObjectDetailView {

    void onSelectionChanged(ContactInfo info);

    boolean canSelect(ContactItem item);

    void setDoneEnabled(boolean enabled);
}
