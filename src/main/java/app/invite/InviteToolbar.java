package app.invite;

import android.view.View;

import app.contact.ContactInfo;

/**
 * Toolbar for invite pages: title, progress indicator, action visibility and click callbacks.
 */
public interface InviteToolbar {
    void setTitle(String title);
    void setProgressVisible(boolean visible);
    void setActionsVisible(boolean visible);
    /** Shows only the contacts whose name holds the query; an empty query shows them all. */
    void filterMembers(String query);

    interface InviteToolbarListener {
        void onCreateProjectClick(View anchor);
        void onCreateSocialClick(View anchor);
        void collapseActionView();
        void onMemberSelected(ContactInfo contactInfo);
    }
}
