/*
 * Bundles ten values into one immutable PendingCall object: a session interactor, a conversation,
 * a user feed, two identity strings, a member list, a flag, a token, chat settings and a result
 * callback.
 */
package app.interactor;

import java.util.List;

import app.model2.Feed;
import app.chat.ChatSettings;
import app.conversation.Conversation;
import app.base.PendingCall;

public final class PresenceConfig implements PendingCall {
    public final BinderFeedsInteractor session;
    public final Conversation conversation;
    public final Feed user;
    public final String name;
    public final String email;
    public final List members;
    public final boolean enabled;
    public final String token;
    public final ChatSettings settings;
    public final ResultCallback callback;

    /**
     * Stores each argument as given, with no null checks; the members list is kept by reference,
     * so later changes made by the caller show through this object.
     */
    public PresenceConfig(BinderFeedsInteractor session, Conversation conversation, Feed user, String name,
                          String email, List members, boolean enabled, String token,
                          ChatSettings settings, ResultCallback callback) {
        this.session = session;
        this.conversation = conversation;
        this.user = user;
        this.name = name;
        this.email = email;
        this.members = members;
        this.enabled = enabled;
        this.token = token;
        this.settings = settings;
        this.callback = callback;
    }
}
