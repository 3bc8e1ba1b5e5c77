package app.controller;

/**
 * The per-chat helper that a chat controller holds and hands to the chat screens: the chat's
 * style, its colours (0 leaves the screen's own colour) and the switches that it overrides.
 */
public class ChatHelper {

    /** The layout style of a chat's input bar. */
    public enum Style {
        STYLE_DEFAULT,
        STYLE_CLASSIC
    }

    private Style style = Style.STYLE_DEFAULT;
    private int backgroundColor;
    private int cardBackgroundColor;
    private int cardTextColor;
    private int doubleTickColor;
    private int systemIconColor;
    private int textColor;
    private int accentColor;
    private int ownTextColor;
    private int linkColor;
    private boolean emojiEnabled = true;
    private boolean chatEnabled = true;
    private boolean shareEnabled = true;
    private boolean recordingEnabled = true;
    private boolean enabled = true;
    private boolean signEnabled = true;
    private boolean annotationEnabled = true;
    /** The annotation tools the chat's pages offer: -1 keeps all (see AnnotationToolbar.setToolFilter). */
    private int toolFilter = -1;
    private boolean copyEnabled = true;
    private boolean addFileEnabled = true;
    /** How long (ms) after posting a message may be edited or deleted, and a flow comment edited; 0 is no limit. */
    private long editTimeLimit;
    private long deleteTimeLimit;
    private long flowEditTimeLimit;

    public Style getStyle() {
        return style;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public int getCardBackgroundColor() {
        return cardBackgroundColor;
    }

    public int getCardTextColor() {
        return cardTextColor;
    }

    public int getDoubleTickColor() {
        return doubleTickColor;
    }

    public int getSystemIconColor() {
        return systemIconColor;
    }

    public int getTextColor() {
        return textColor;
    }

    public int getAccentColor() {
        return accentColor;
    }

    public int getOwnTextColor() {
        return ownTextColor;
    }

    public int getLinkColor() {
        return linkColor;
    }

    public boolean isEmojiEnabled() {
        return emojiEnabled;
    }

    public boolean isChatEnabled() {
        return chatEnabled;
    }

    public boolean isCopyEnabled() {
        return copyEnabled;
    }

    public boolean isAddFileEnabled() {
        return addFileEnabled;
    }

    public long getEditTimeLimit() {
        return editTimeLimit;
    }

    public long getDeleteTimeLimit() {
        return deleteTimeLimit;
    }

    public long getFlowEditTimeLimit() {
        return flowEditTimeLimit;
    }

    public boolean isShareEnabled() {
        return shareEnabled;
    }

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

    public boolean isShowMembers() {
        return showMembers;
    }

    public void setShowSearch(boolean showSearch) {
        this.showSearch = showSearch;
    }

    public void setOnline(boolean online) {
        this.online = online;
    }

    private boolean notificationEnabled = true;
    private boolean editingEnabled = true;
    private boolean exportEnabled = true;

    /** Whether the chat's content may be shared: the share switch. */
    public boolean isSharingAllowed() {
        return shareEnabled;
    }

    /** Whether messages may be sent in the chat: the chat switch. */
    public boolean isMessagingAllowed() {
        return chatEnabled;
    }

    public boolean isNotificationAllowed() {
        return notificationEnabled;
    }

    public boolean isEditingAllowed() {
        return editingEnabled;
    }

    public boolean isExportAllowed() {
        return exportEnabled;
    }

    public boolean isRecordingEnabled() {
        return recordingEnabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isSignEnabled() {
        return signEnabled;
    }

    public boolean isAnnotationEnabled() {
        return annotationEnabled;
    }

    public int getToolFilter() {
        return toolFilter;
    }

    /**
     * One row of the list that a chat controller keeps: a quick link of the chat.
     */
    public static class MemberItem {
        private final app.actionitems.AppItem link;

        public MemberItem(app.actionitems.AppItem link) {
            this.link = link;
        }

        public app.actionitems.AppItem getLink() {
            return link;
        }
    }
}
