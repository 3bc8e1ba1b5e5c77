/*
 * Bundles a BinderFeedsInteractor session, a Conversation, a Feed, a title and a ResultCallback
 * into one PendingCall. Every field is public and final, set once by the constructor and read
 * directly.
 */
package app.interactor;

import app.base.PendingCall;

import app.conversation.Conversation;
import app.model2.Feed;

public final class ActionParams implements PendingCall {
    public final ResultCallback callback;
    public final BinderFeedsInteractor session;
    public final Conversation team;
    public final Feed group;
    public final String title;

    public ActionParams(BinderFeedsInteractor session, Conversation team, Feed group, String title, ResultCallback callback) {
        this.session = session;
        this.team = team;
        this.group = group;
        this.title = title;
        this.callback = callback;
    }
}
