package com.belrazo.binder.ui.webclip;

import app.page.Presenter;

import app.model2.FolderItem;
import app.model2.UserBinder;

public interface WebClipPresenter extends Presenter<Object, UserBinder> {

    /**
     * Adds a captured web clip image and its thumbnail to the given folder.
     */
    void saveWebClip(FolderItem binderFolder, String fullPageUri,
                     String filename, long width, long height, String thumbName, String extraData);

    /**
     * Saves url as a bookmark with the given title in binderFolder.
     */
    void saveBookmark(String url, FolderItem binderFolder, String title);
}
