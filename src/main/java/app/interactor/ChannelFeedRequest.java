/*
 * Holds, as public final fields, every argument of one channel feed request together with the
 * BinderFeedsInteractor and ResultCallback it belongs to. This lets the call be handed around as a
 * PendingCall; the class has no behavior of its own.
 */
package app.interactor;

import app.conversation.Conversation;
import app.model2.Entity;
import app.model2.Feed;
import app.base.PendingCall;

public final class ChannelFeedRequest implements PendingCall {
    public final BinderFeedsInteractor client;
    public final Conversation session;
    public final Feed feed;
    public final String groupId;
    public final long since;
    public final String token;
    public final Entity channel;
    public final ResultCallback callback;

    public ChannelFeedRequest(BinderFeedsInteractor client, Conversation session, Feed feed, String groupId, long since, String token, Entity channel, ResultCallback callback) {
        this.client = client;
        this.session = session;
        this.feed = feed;
        this.groupId = groupId;
        this.since = since;
        this.token = token;
        this.channel = channel;
        this.callback = callback;
    }
}
