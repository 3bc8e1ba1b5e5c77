package com.belrazo.mepsdk.timeline;

import java.util.ArrayList;
import java.util.List;

import app.binder2.MepCoreManager;
import app.interactor.ResultCallback;

/**
 * The user's binders for the timeline: the chat list of the registered presenter, and loading
 * the next page of the user's boards from the server.
 */
public final class UserBinderManager {

    public static final UserBinderManager instance = new UserBinderManager();

    private Object owner;
    private ChatProvider listHolder;

    private UserBinderManager() {
    }

    /** The chats of the user's binders in chat order; empty while no timeline holds the list. */
    public static List<ChatWrapper> getChatWrappers() {
        ChatProvider holder = instance.listHolder;
        return holder != null ? holder.getItems() : new ArrayList<>();
    }

    public void register(Object presenter) {
        owner = presenter;
    }

    /** Drops the chat list when its presenter leaves. */
    public void unregister(Object presenter) {
        if (owner == presenter) {
            owner = null;
            listHolder = null;
        }
    }

    public void setListHolder(ChatProvider listHolder) {
        this.listHolder = listHolder;
    }

    public ChatProvider getListHolder() {
        return listHolder;
    }

    /** Loads the next page of the user's boards; new ones reach the chat list first. */
    public void syncBinders(ResultCallback<Void> callback) {
        MepCoreManager.getInstance().getMessageManager().loadBinders(callback);
    }
}
