package app.contact;

import app.model2.Feed;
import app.page.PlaybackState;

/**
 * One row of a chat list: the feed that it shows and the row type that picks its layout.
 */
public class ChatItem {
    private ezvcard.VCard vCard;

    private final Feed feed;
    // The row type; the adapter changes it to 28 (sign) or 8 (file) and refreshes the list.
    public int viewType;
    private boolean loaded;
    private boolean filesBound;
    private final PlaybackState playback;
    private boolean loading;
    private boolean editing;
    private boolean collapsed;
    // True once the row's "more" names link was clicked: the whole name list is shown.
    private boolean expanded;

    public ChatItem(Feed feed) {
        this(feed, typeOf(feed));
    }

    private ChatItem(Feed feed, int viewType) {
        this.feed = feed;
        this.viewType = viewType;
        this.playback = new PlaybackState(feed);
    }

    public static ChatItem create(Feed feed) {
        return new ChatItem(feed);
    }

    public static ChatItem createWithType(Feed feed, int type) {
        return new ChatItem(feed, type);
    }

    // Returns null for a missing feed.
    public static ChatItem from(Feed feed) {
        return feed == null ? null : create(feed);
    }

    // Position comments get the position comment row, meet feeds the meeting row, voice messages the media row,
    // comments on a flow's object and a to-do's comments and attachments the status row, to-dos the task row,
    // page comments the media row or the quoting file row, transactions the transaction row, e-sign documents the e-sign row (their signing events the reference row), files the file row, folder feeds the event row, the rest text.
    private static int typeOf(Feed feed) {
        if (feed == null) {
            return 1;
        }
        if (feed.isPositionComment()) {
            return 15;
        }
        if (feed.isMeetFeed()) {
            return 9;
        }
        // voice messages (a comment carrying media) get the media row, whose play button plays them
        if (feed.getBoardComment() != null && feed.getBoardComment().hasMedia()) {
            return 0;
        }
        // a comment on a flow's object (an action, a document), a to-do's comment or attachment: the
        // status row, which names what it is on (icon, title, owner) over the comment or file
        if (feed.getType() == 102 && feed.getFlow() != null || feed.getType() == 605 || feed.getType() == 606) {
            return 10;
        }
        // to-do feeds get the task row, whose menu forwards, completes or edits the to-do
        if (feed.isTodoFeed()) {
            return 11;
        }
        // page comments: a voice one the media row, the others the row that quotes the comment under its file
        if (feed.getPageComment() != null) {
            return feed.getPageComment().hasMedia() ? 0 : 5;
        }
        // transaction feeds get the transaction row, whose menu edits the transaction
        if (feed.getTransaction() != null) {
            return 29;
        }
        // e-sign feeds get the e-sign row, whose menu edits the document; a signing event (its
        // status, due date, reopening) the reference row, whose text tells of it
        if (feed.getFeedSignatureFile() != null) {
            switch (feed.getType()) {
                case 1200: case 1201: case 1204: case 1205: case 1208: case 1209:
                    return 31;
                default:
                    return 22;
            }
        }
        // file feeds get the file row, whose menu copies, shares or exports the file
        if (feed.getFile() != null) {
            return 8;
        }
        // a folder's creation, renaming or deletion gets the event row, whose text tells of it
        if (feed.getType() == 700 || feed.getType() == 701 || feed.getType() == 703) {
            return 3;
        }
        return 1;
    }

    // Takes the row type back from the feed, undoing a change made by the list.
    public void resetType() {
        viewType = typeOf(feed);
    }

    public Feed getFeed() {
        return feed;
    }

    public Feed getOriginalFeed() {
        return feed;
    }

    public int getType() {
        return viewType;
    }

    public int getViewType() {
        return getItemType();
    }

    // The item type that the menu, the click handler and the name line read: the status row (10) is
    // a to-do's comment or attachment (25) or a comment on a flow's object (24); getType() keeps the layout.
    public int getItemType() {
        if (viewType == 10) {
            return feed.getType() == 605 || feed.getType() == 606 ? 25 : 24;
        }
        return viewType;
    }

    public int getFeedType() {
        return feed.getType();
    }

    public int getEventType() {
        return feed.getType();
    }

    public int getItemSubtype() {
        return feed.getType();
    }

    // The feed's actor is the current user.
    public boolean isMine() {
        return feed != null && feed.isActorAvailable();
    }

    public boolean isMyMessage() {
        return isMine();
    }

    public boolean isOutgoing() {
        return isMine();
    }

    public boolean isOwn() {
        return isMine();
    }

    public boolean hasSignType() {
        return viewType == 28;
    }

    public boolean hasReply() {
        return feed != null && feed.hasReply();
    }

    public boolean isChat() {
        return viewType == 0 || viewType == 1;
    }

    // A feed made offline has not reached the server yet.
    public boolean isPending() {
        return feed.isOffline();
    }

    public boolean isReady() {
        return feed != null;
    }

    public boolean isEnabled() {
        return !isPending();
    }

    public ezvcard.VCard getVCard() {
        return vCard;
    }

    public void setVCard(ezvcard.VCard vCard) {
        this.vCard = vCard;
    }

    public void setLoaded(boolean loaded) {
        this.loaded = loaded;
    }

    public void setFilesBound(boolean filesBound) {
        this.filesBound = filesBound;
    }

    public PlaybackState getPlayback() {
        return playback;
    }

    // The mode of the row's playback.
    public Object getPlayState() {
        return playback.getMode();
    }

    public boolean isLoading() {
        return loading;
    }

    public boolean isEditing() {
        return editing;
    }

    public boolean isCollapsed() {
        return collapsed;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }
}
