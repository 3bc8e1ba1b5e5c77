package client;

/**
 * The host app's callbacks into the client: the listeners it registers and the ones the client
 * hands out to its screens.
 */
public interface MEPClientListener {

    /** Told when the user has been logged out. */
    interface UserLoggedOutListener {
        void onLoggedOut();
    }

    interface UnreadCountListener {
    }

    interface ChatMenuListener {
    }

    interface ChatSettingsListener {
    }

    interface ChatOpenListener {
    }

    interface MeetingListener {
    }

    interface DeleteChatListener {
    }

    interface UpgradeRequestListener {
    }

    interface ResendInvitationListener {
    }

    void setOnUserLoggedOutListener(UserLoggedOutListener listener);
}
