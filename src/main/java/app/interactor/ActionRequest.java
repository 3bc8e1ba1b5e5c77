/*
 * Bundles ten values into one Callback: a BinderFeedsInteractor session, a Feed, a title and
 * description, a user list, a notify flag, a token, a Conversation, ChatSettings and a
 * ResultCallback. All fields are public and final and are set once by the constructor.
 */
package app.interactor;

import app.workflow.Callback;

import java.util.List;

import app.chat.ChatSettings;
import app.conversation.Conversation;
import app.model2.Feed;

public final class ActionRequest implements Callback {
    public final ResultCallback callback;
    public final BinderFeedsInteractor session;
    public final Feed group;
    /**
     * This is a raw List, so its element type is not checked at compile time and readers must cast
     * each element.
     */
    public final List users;
    public final String description;
    public final String title;
    public final boolean notify;
    public final String token;
    public final Conversation request;
    public final ChatSettings options;

    public ActionRequest(BinderFeedsInteractor session, Feed group, String title, String description, List users, boolean notify, String token, Conversation request, ChatSettings options, ResultCallback callback) {
        this.session = session;
        this.group = group;
        this.title = title;
        this.description = description;
        this.users = users;
        this.notify = notify;
        this.token = token;
        this.request = request;
        this.options = options;
        this.callback = callback;
    }
}
