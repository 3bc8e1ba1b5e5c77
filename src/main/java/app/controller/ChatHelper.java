package app.controller;

/**
 * The per-chat helper that a chat controller holds and hands to the chat screens.
 */
public class ChatHelper {

    private boolean showFeed;
    private boolean showMembers;
    private boolean showSearch;
    private boolean online;

    public void setShowFeed(boolean showFeed) {
        this.showFeed = showFeed;
    }

    public void setShowMembers(boolean showMembers) {
        this.showMembers = showMembers;
    }

    public void setShowSearch(boolean showSearch) {
        this.showSearch = showSearch;
    }

    public void setOnline(boolean online) {
        this.online = online;
    }

    /**
     * One member row of the list that a chat controller keeps.
     */
    public static class MemberItem {
    }
}
