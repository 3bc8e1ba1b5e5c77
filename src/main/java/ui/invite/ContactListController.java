package ui.invite;

import app.contact.ContactInfo;

/**
 * A contact list as a page that hosts it drives it (InviteContactsFragment): the host's callback
 * hears each picked or dropped contact as an item click.
 */
public interface ContactListController extends SelectionCallback {

    interface FlowObjectDetailView extends ui.invite.FlowObjectDetailView {

        void onContactItemClick(ContactInfo contactInfo);

        void onSearchStateChanged(boolean searchOn);

        /** A picked or dropped contact is the host's item click. */
        @Override
        default void onSelectionChanged(ContactInfo info) {
            onContactItemClick(info);
        }

        /** The hosting page has no done action of its own. */
        @Override
        default void setDoneEnabled(boolean enabled) {
        }
    }
}
