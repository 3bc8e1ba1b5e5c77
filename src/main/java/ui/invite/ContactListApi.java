package ui.invite;

import app.contact.ContactInfo;

/**
 * A contact list (InviteContactsFragment) as an activity drives it: its listener hears the clicked
 * contact.
 */
public interface ContactListApi extends SelectionCallback {

    default void setListener(ContactListListener listener) {
        setCallback(listener);
    }

    interface ContactListListener extends FlowObjectDetailView {

        void onDataRefreshed(boolean firstTime);

        void onContactItemClick(ContactInfo info);

        /** A clicked contact is the listener's item click. */
        @Override
        default void onSelectionChanged(ContactInfo info) {
            onContactItemClick(info);
        }

        /** The activity enables its done action itself. */
        @Override
        default void setDoneEnabled(boolean enabled) {
        }
    }
}
