package app.interactor;

import app.chat.ChatSettings;
import app.conversation.Conversation;
import app.model2.Entity;
import app.workflow.Callback;

import java.util.List;

/**
 * Carries the same fields as ListRequestHolder but implements Callback instead of PendingCall. In
 * its constructor session comes after channel, so arguments can't be moved between the two
 * unchanged.
 */
public final class FeedRequestHolder implements Callback {
    public final BinderFeedsInteractor client;
    public final String groupId;
    public final String name;
    public final List members;
    public final String token;
    public final Entity channel;
    public final Conversation session;
    public final ChatSettings options;
    public final ResultCallback callback;

    public FeedRequestHolder(BinderFeedsInteractor client, String groupId, String name, List members, String token, Entity channel, Conversation session, ChatSettings options, ResultCallback callback) {
        this.client = client;
        this.groupId = groupId;
        this.name = name;
        this.members = members;
        this.token = token;
        this.channel = channel;
        this.session = session;
        this.options = options;
        this.callback = callback;
    }
}
