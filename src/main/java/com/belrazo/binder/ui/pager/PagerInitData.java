package com.belrazo.binder.ui.pager;

import app.model2.Board;
import app.model2.Entity;
import app.model2.FolderItem;
import app.model2.SignDocument;
import app.model2.Todo;
import app.model2.Transaction;

/**
 * Filled by the caller before CorePagerPresenter.initialize. The presenter reads all fields except
 * count and index.
 */
public class PagerInitData {
    private Board parentFolder;
    private FolderItem folder;
    private Entity page;
    private SignDocument source;
    /**
     * A non-null filter sends reload down the transaction branch, ahead of source and subscriber.
     */
    private Transaction filter;
    private Todo subscriber;
    private boolean multiOwner;
    private int count;
    /**
     * Defaults to -1, while count defaults to 0.
     */
    private int index = -1;

    public Board getParentFolder() {
        return parentFolder;
    }

    public FolderItem getFolder() {
        return folder;
    }

    public Entity getPage() {
        return page;
    }

    public SignDocument getSource() {
        return source;
    }

    public int getCount() {
        return count;
    }

    public int getIndex() {
        return index;
    }

    public Todo getSubscriber() {
        return subscriber;
    }

    public Transaction getFilter() {
        return filter;
    }

    public boolean isMultiOwner() {
        return multiOwner;
    }

    public void setParentFolder(Board parentFolder) {
        this.parentFolder = parentFolder;
    }

    public void setMultiOwner(boolean multiOwner) {
        this.multiOwner = multiOwner;
    }

    public void setFolder(FolderItem folder) {
        this.folder = folder;
    }

    public void setPage(Entity page) {
        this.page = page;
    }

    public void setSource(SignDocument source) {
        this.source = source;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setSubscriber(Todo subscriber) {
        this.subscriber = subscriber;
    }

    public void setFilter(Transaction filter) {
        this.filter = filter;
    }
}
