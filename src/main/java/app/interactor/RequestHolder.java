/*
 * Carries one request's session, group, name, token and url, with the BinderFeedsInteractor and
 * ResultCallback it belongs to, as public final fields so it can be passed on as a PendingCall.
 */
package app.interactor;

import app.conversation.Conversation;
import app.base.PendingCall;

public final class RequestHolder implements PendingCall {
    public final BinderFeedsInteractor client;
    public final Conversation session;
    public final String groupId;
    public final String name;
    public final String token;
    public final String url;
    public final ResultCallback callback;

    public RequestHolder(BinderFeedsInteractor client, Conversation session, String groupId, String name, String token, String url, ResultCallback callback) {
        this.client = client;
        this.session = session;
        this.groupId = groupId;
        this.name = name;
        this.token = token;
        this.url = url;
        this.callback = callback;
    }

}
