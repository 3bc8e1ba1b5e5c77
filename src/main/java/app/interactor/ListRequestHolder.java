/*
 * Holds the arguments of one list request, including the member list, channel and chat settings,
 * beside its BinderFeedsInteractor and ResultCallback. It travels as a PendingCall and has no
 * behavior of its own.
 */
package app.interactor;

import app.chat.ChatSettings;
import app.conversation.Conversation;
import app.model2.Entity;
import app.base.PendingCall;

import java.util.List;

public final class ListRequestHolder implements PendingCall {
    public final BinderFeedsInteractor client;
    public final Conversation session;
    public final String groupId;
    public final String name;
    /**
     * A raw List, so nothing checks the element type of members.
     */
    public final List members;
    public final String token;
    public final Entity channel;
    public final ChatSettings options;
    public final ResultCallback callback;

    public ListRequestHolder(BinderFeedsInteractor client, Conversation session, String groupId, String name, List members, String token, Entity channel, ChatSettings options, ResultCallback callback) {
        this.client = client;
        this.session = session;
        this.groupId = groupId;
        this.name = name;
        this.members = members;
        this.token = token;
        this.channel = channel;
        this.options = options;
        this.callback = callback;
    }
}
