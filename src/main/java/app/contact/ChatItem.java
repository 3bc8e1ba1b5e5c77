package app.contact;

import app.model2.Feed;

/**
 * One row of a chat list: the feed that it shows.
 */
public class ChatItem {

    private final Feed feed;

    public ChatItem(Feed feed) {
        this.feed = feed;
    }

    public Feed getFeed() {
        return feed;
    }
}
