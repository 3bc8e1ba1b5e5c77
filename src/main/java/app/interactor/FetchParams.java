/*
 * Bundles the arguments of one BinderFileFolderInteractorImpl call into an immutable PendingCall;
 * the constructor assigns every public final field once and does nothing else.
 */
package app.interactor;

import java.util.List;

import app.conversation.Conversation;
import app.base.PendingCall;
import app.model2.FolderItem;

public final class FetchParams implements PendingCall {
    public final BinderFileFolderInteractorImpl client;
    public final Conversation user;
    /**
     * The lists and the callback use raw types, so element and result types are not checked here.
     */
    public final List list;
    public final int count;
    public final List keys;
    public final String query;
    public final FolderItem binder;
    public final List tags;
    public final boolean flagA;
    public final boolean flagB;
    public final ResultCallback callback;

    public FetchParams(BinderFileFolderInteractorImpl client, Conversation user,
                       List list, int count, List keys, String query,
                       FolderItem binder, List tags, boolean flagA,
                       boolean flagB, ResultCallback callback) {
        // Each argument is stored as passed, including null, since nothing here checks them.
        this.client = client;
        this.user = user;
        this.list = list;
        this.count = count;
        this.keys = keys;
        this.query = query;
        this.binder = binder;
        this.tags = tags;
        this.flagA = flagA;
        this.flagB = flagB;
        this.callback = callback;
    }
}
