package ui.invite;

import app.contact.ContactInfo;

/**
 * A contact list (InviteContactsFragment) as a picking activity drives it: its callback hears the
 * picked contact and whether the list is empty.
 */
public interface ContactSelection {

    interface FlowObjectDetailView extends ui.invite.FlowObjectDetailView {

        void onSelected(ContactInfo<?> contactItem);

        void onEmptyStateChanged(boolean isEmpty);

        /** A picked contact is the listener's selection. */
        @Override
        default void onSelectionChanged(ContactInfo info) {
            onSelected(info);
        }

        /** The list turns its done action on exactly when it holds no contacts. */
        @Override
        default void setDoneEnabled(boolean enabled) {
            onEmptyStateChanged(enabled);
        }
    }
}
