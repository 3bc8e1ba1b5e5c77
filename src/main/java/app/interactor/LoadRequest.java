/*
 * Immutable bundle for one load request. It holds the owning PageInteractorImpl, size, title,
 * location and token, timestamp, items with their conversation and chat settings, and the
 * ResultCallback to answer. All of these are public final fields set once in the constructor.
 * Because it implements Callback, the whole bundle can be passed wherever a Callback is accepted.
 */
package app.interactor;

import app.workflow.Callback;
import app.conversation.Conversation;
import app.chat.ChatSettings;

import java.util.List;

public final class LoadRequest implements Callback {
    public final PageInteractorImpl parent;
    public final int width;
    public final int height;
    public final String title;
    public final String url;
    public final String token;
    public final long timestamp;
    public final List items;
    public final Conversation dataSource;
    public final ChatSettings options;
    public final ResultCallback callback;

    public LoadRequest(PageInteractorImpl parent, int width, int height, String title, String url, String token, long timestamp, List items, Conversation dataSource, ChatSettings options, ResultCallback callback) {
        this.parent = parent;
        this.width = width;
        this.height = height;
        this.title = title;
        this.url = url;
        this.token = token;
        this.timestamp = timestamp;
        this.items = items;
        this.dataSource = dataSource;
        this.options = options;
        this.callback = callback;
    }
}
