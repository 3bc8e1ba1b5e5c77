package ui.invite;

import java.util.List;

import app.contact.ContactInfo;

/**
 * An invite picker as its host drives it: the host's listener, the chosen items, and emails and
 * phone numbers typed in by hand.
 */
public interface SelectionCallback {

    void setCallback(FlowObjectDetailView listener);

    void setSelectAllEnabled(boolean enabled);

    List<ContactInfo> getSelectedItems();

    void removeSelectedItem(ContactInfo item);

    void addGoogleContactByEmail(String email);

    void addLocalContactByPhone(String phone);
}
